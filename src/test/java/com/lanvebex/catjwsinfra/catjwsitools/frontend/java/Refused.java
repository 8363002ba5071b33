/*
 * Each nested type fails one check of the Java frontend: an extra checked exception, a non-public
 * interface, a parameter bean with no no-arg constructor, and beans with no getter-setter pair of
 * one type. Refused itself is rejected because it is a class and not an interface.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.java;

import com.lanvebex.catjwsinfra.CATServiceException;

/**
 * Fixtures that the Java frontend refuses.
 */
public class Refused
{
    public interface NoThrows
    {
        void run() throws java.io.IOException, CATServiceException;
    }

    interface Hidden
    {
        void run() throws CATServiceException;
    }

    public static class NoDefaultConstructor
    {
        public NoDefaultConstructor(int value) {}
        public int getValue() { return 0; }
        public void setValue(int value) {}
    }

    public static class NoProperties
    {
        public int getValue() { return 0; }
    }

    public static class SettersOfOtherTypes
    {
        public int getValue() { return 0; }
        public void setValue(String value) {}
        public boolean isOn() { return false; }
        public void setOn() {}
    }

    public interface TakesBadBean
    {
        void run(NoDefaultConstructor bean) throws CATServiceException;
    }
}
