/*
 * Wraps a single calendar in a public field that the constructor, setter and getter pass through
 * unchanged. The same object is shared with the caller, so changes to it show here.
 */
package com.lanvebex.catjwsinfra.catjwsitype;

import java.util.GregorianCalendar;

public class GregorianCalendarHolder
       implements Holder
{
    // Attributs publics
    //------------------
    
    public GregorianCalendar value;
    
    
    // Constructeurs
    //--------------
    
    public GregorianCalendarHolder()
    {}

    
    public GregorianCalendarHolder(GregorianCalendar value)
    {
        this.value = value;
    }
    

    // Methodes publiques
    //-------------------
  
    public void setValue(GregorianCalendar value)
    {
        // Null is stored as given and later returned.
        this.value = value;
    }
    

    public GregorianCalendar getValue()
    {
      return value;
    }
}
