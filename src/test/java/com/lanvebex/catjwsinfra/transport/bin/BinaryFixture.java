package com.lanvebex.catjwsinfra.transport.bin;

import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.catjwsitype.StringArrayHolder;
import com.lanvebex.examples.Measure;

import java.util.GregorianCalendar;

/**
 * Fixture interface whose calls the binary engine writes and reads.
 */
public interface BinaryFixture
{
    /**
     * Must stay the only method: the tests take getMethods()[0] and the first WSDL method as this
     * one.
     */
    Measure[] pair(Measure first, Measure second, GregorianCalendar date, int[][] grid, StringArrayHolder words)
        throws CATServiceException;
}
