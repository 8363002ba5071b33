package com.lanvebex.examples;

import com.lanvebex.catjsystem.catjsyreplica.Replica;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.catjwsitype.StringArrayHolder;

import java.util.GregorianCalendar;

/**
 * Example service: computes its answers from what it is sent.
 * @caaLevel 1
 * @iid {6F0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C2D}
 */
public interface IExampleService
{
    /**
     * Greets someone.
     * @param name the name to greet
     * @return the greeting
     */
    String greet(String name) throws CATServiceException;

    /**
     * Adds numbers; a negative number is refused.
     * @param values the numbers to add
     * @return their sum
     */
    int sum(int[] values) throws CATServiceException;

    /**
     * Multiplies the values of a measure and moves its date by as many days.
     * @param measure the measure to scale
     * @param factor the factor
     * @return the scaled measure
     */
    Measure scale(Measure measure, int factor) throws CATServiceException;

    /**
     * Reverses the order of the words, and each word.
     * @param words the words, reversed on return
     * @return whether there were words
     */
    boolean reverse(StringArrayHolder words) throws CATServiceException;

    /**
     * Moves a date by a number of days.
     * @param date the date
     * @param days the number of days
     * @return the moved date
     */
    GregorianCalendar addDays(GregorianCalendar date, long days) throws CATServiceException;

    /**
     * Reverses the order of the measures, keeping each one as it is.
     * @param measures the measures
     * @return the measures in reverse order
     */
    Measure[] swap(Measure[] measures) throws CATServiceException;

    /**
     * Marks a part with the number of its elements.
     * @param part the part
     * @return the part, its root carrying an attribute "elements"
     */
    Replica annotate(Replica part) throws CATServiceException;
}
