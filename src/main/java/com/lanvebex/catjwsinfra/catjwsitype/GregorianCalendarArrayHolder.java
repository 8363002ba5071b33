/*
 * Holds an array of calendars in a public field. The constructor and setter store a fresh copy of
 * the caller's array, so later changes to that array's slots do not reach the holder. The getter
 * hands back the stored array itself.
 */
package com.lanvebex.catjwsinfra.catjwsitype;

import java.util.GregorianCalendar;

public class GregorianCalendarArrayHolder
       implements Holder
{
    // Attributs publics
    //------------------
    
    public GregorianCalendar value[];
    
    
    // Constructeurs
    //--------------
    
    public GregorianCalendarArrayHolder()
    {}

    
    public GregorianCalendarArrayHolder(GregorianCalendar[] value)
    {
        
        // A null argument is kept as null rather than turned into an empty array, so getValue may
        // return null.
        if (value == null)
        {
            this.value = null;
            
        } // Fin de if (value == null)
        
        else
        {
        // The copy is shallow: both arrays point to the same GregorianCalendar objects, so
        // changing a calendar's date is still seen on both sides.
        this.value = new GregorianCalendar[value.length];
        System.arraycopy(value, 0, this.value, 0, value.length);       
        
        } // Fin de else
    }
    

    // Methodes publiques
    //-------------------
  
    public void setValue(GregorianCalendar[] value) {
        
        if (value == null) {
            this.value = null;
        } // Fin de if (value == null)
        else {
            this.value = new GregorianCalendar[value.length];
            System.arraycopy(value, 0, this.value, 0, value.length);
        } // Fin de else
    }
    

    public GregorianCalendar[] getValue()
    {
      // Returns the internal array, not a copy.
      return value;
    }
}
