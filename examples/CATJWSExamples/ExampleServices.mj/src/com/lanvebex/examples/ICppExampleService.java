package com.lanvebex.examples;

import com.lanvebex.catjwsinfra.CATServiceException;

/**
 * Example service implemented in C++: its component answers from what it is sent.
 * @caaLevel 1
 * @iid {3A7C2E91-5B4D-4F60-9E1A-2C8B7D6F0E13}
 */
public interface ICppExampleService
{
    /**
     * Greets someone, naming the component that answers.
     * @param name the name to greet
     * @return the greeting
     */
    String greet(String name) throws CATServiceException;

    /**
     * Multiplies two numbers.
     * @param a the first number
     * @param b the second number
     * @return their product
     */
    int multiply(int a, int b) throws CATServiceException;
}
