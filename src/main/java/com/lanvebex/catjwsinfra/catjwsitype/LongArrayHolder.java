/*
 * Wraps a long array in a public field. Unlike the calendar and string array holders, it keeps the
 * caller's own array reference instead of copying it.
 */
package com.lanvebex.catjwsinfra.catjwsitype;

public class LongArrayHolder
       implements Holder
{
    // Attributs publics
    //------------------
    
    public long value[];
    
    
    // Constructeurs
    //--------------

    public LongArrayHolder()
    {}

    public LongArrayHolder(long[] value)
    {    
        // Writes to the caller's array later show through getValue.
        this.value = value;
    }

    // Methodes publiques
    //-------------------
  
    public void setValue(long [] value) {
        this.value = value;
    }
    

    public long[] getValue()
    {
        return value;
    }    

}
