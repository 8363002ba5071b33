package com.lanvebex.catjwsinfra.catjwsitype;

// Classe
public class StringArrayHolder
       implements Holder
{
    // Attributs publics
    //------------------
    
    public String value[];
    
    
    // Constructeurs
    //--------------

    public StringArrayHolder()
    {}

    
    public StringArrayHolder(String[] value)
    {
        
        // Null stays null; an empty array becomes a new empty array.
        if (value == null)
        {
            this.value = null;

        } // Fin de if (value == null)
        else
        {
            // Shallow copy: a later swap of an element in the caller's array does not affect this
            // holder.
            this.value = new String[value.length];
            System.arraycopy(value, 0, this.value, 0, value.length);
            
        } // Fin de else
    }

    // Methodes publiques
    //-------------------
  
    public void setValue(String[] value) {
        
        if (value == null) {
            this.value = null;
        } // Fin de if (value == null)
        else {
            this.value = new String[value.length];
            System.arraycopy(value, 0, this.value, 0, value.length);
        } // Fin de else
    }
    

    /**
     * Returns the internal copy directly, so writes by the caller change what this holder holds.
     */
    public String[] getValue()
    {
      return value;
    }
}
