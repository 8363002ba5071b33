package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.examples.Measure;

import java.util.GregorianCalendar;

/**
 * Fixture interface whose requests the codecs read and write.
 */
public interface SoapFixture
{
    /**
     * Takes a calendar, primitives of four types, two arrays and a single Measure.
     */
    void take(GregorianCalendar when, float f, double d, boolean b, byte y, int[] numbers, Measure[] measures,
              Measure measure) throws CATServiceException;
}
