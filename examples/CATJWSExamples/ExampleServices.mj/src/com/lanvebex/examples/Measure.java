package com.lanvebex.examples;

import java.util.GregorianCalendar;

/**
 * Values measured at a date.
 * @caaLevel 1
 */
public class Measure
{
    private String _label;
    private double[] _values;
    private GregorianCalendar _date;

    public Measure()
    {
    }

    /**
     * What is measured.
     */
    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String label)
    {
        _label = label;
    }

    /**
     * The values measured.
     */
    public double[] getValues()
    {
        // This is the stored array itself, not a copy, so changes made through it change this
        // measure. setValues stores its argument the same way.
        return _values;
    }

    public void setValues(double[] values)
    {
        _values = values;
    }

    /**
     * When they were measured.
     */
    public GregorianCalendar getDate()
    {
        // The stored calendar itself is returned and setDate stores its argument, so a caller
        // changing it changes this measure.
        return _date;
    }

    public void setDate(GregorianCalendar date)
    {
        _date = date;
    }
}
