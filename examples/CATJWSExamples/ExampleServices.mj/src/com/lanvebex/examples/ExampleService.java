/*
 * Computes each answer of the example service from its arguments alone, keeping no state between
 * calls; scale reuses addDays to move its date, and only sum throws a CATServiceException itself,
 * with error 1 of the ExampleService catalog.
 */
package com.lanvebex.examples;

import com.lanvebex.catjsystem.catjsyreplica.Replica;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.catjwsitype.StringArrayHolder;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implementation of the example service; its errors come from the ExampleService catalog.
 */
public class ExampleService implements IExampleService
{
    public String greet(String name) throws CATServiceException
    {
        return "Hello, " + name + "!";
    }

    public int sum(int[] values) throws CATServiceException
    {
        int sum = 0;
        for (int i = 0; i < values.length; i++)
        {
            // Checks before adding, so the first negative stops the loop: {4, -5} throws with
            // arguments "-5" and "1", the value and its index.
            if (values[i] < 0)
                throw new CATServiceException(1, new String[] { String.valueOf(values[i]), String.valueOf(i) }, "ExampleService");
            sum += values[i];
        }
        return sum;
    }

    public Measure scale(Measure measure, int factor) throws CATServiceException
    {
        Measure scaled = new Measure();
        scaled.setLabel(measure.getLabel() + " x" + factor);
        double[] values = measure.getValues();
        double[] scaledValues = new double[values.length];
        for (int i = 0; i < values.length; i++)
            scaledValues[i] = values[i] * factor;
        scaled.setValues(scaledValues);
        // The date moves by as many days as the factor, so a factor of 3 moves it 3 days.
        scaled.setDate(addDays(measure.getDate(), factor));
        return scaled;
    }

    public boolean reverse(StringArrayHolder words) throws CATServiceException
    {
        String[] value = words.getValue();
        String[] reversed = new String[value.length];
        for (int i = 0; i < value.length; i++)
            reversed[value.length - 1 - i] = new StringBuilder(value[i]).reverse().toString();
        words.setValue(reversed);
        // False only for an empty array.
        return value.length > 0;
    }

    public GregorianCalendar addDays(GregorianCalendar date, long days) throws CATServiceException
    {
        // Cloned so that the caller's calendar is left unchanged.
        GregorianCalendar moved = (GregorianCalendar)date.clone();
        moved.add(Calendar.DAY_OF_MONTH, (int)days);
        return moved;
    }

    public Measure[] swap(Measure[] measures) throws CATServiceException
    {
        Measure[] swapped = new Measure[measures.length];
        for (int i = 0; i < measures.length; i++)
            swapped[measures.length - 1 - i] = measures[i];
        return swapped;
    }

    public Replica annotate(Replica part) throws CATServiceException
    {
        // Counts only the direct children of the root, and changes the given Replica itself rather
        // than a copy.
        part.getRoot().setAttribute("elements", String.valueOf(part.getRoot().getChildren().size()));
        return part;
    }
}
