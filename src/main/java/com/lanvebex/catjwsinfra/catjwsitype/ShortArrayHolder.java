/*
 * Wraps a short array in a public field. The constructor and setter keep the caller's reference
 * rather than a copy, as in the long array holder.
 */
package com.lanvebex.catjwsinfra.catjwsitype;

public class ShortArrayHolder
       implements Holder
{
    // Attributs publics
    //------------------
    
    public short value[];
    
    
    // Constructeurs
    //--------------

    public ShortArrayHolder()
    {}

    public ShortArrayHolder(short[] value)
    {    
        // Shared array: element changes made by the caller appear in getValue.
        this.value = value;
    }

    // Methodes publiques
    //-------------------
  
    public void setValue(short [] value) {
        this.value = value;
    }
    

    public short [] getValue()
    {
        return value;
    }    

}
