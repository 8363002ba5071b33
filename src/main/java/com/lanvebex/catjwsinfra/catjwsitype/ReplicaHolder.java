/*
 * Wraps one Replica in a public field. The constructor or setter fills it, and the getter or
 * direct field access reads it back.
 */
package com.lanvebex.catjwsinfra.catjwsitype;

import com.lanvebex.catjsystem.catjsyreplica.Replica;

public class ReplicaHolder
       implements Holder
{
    // Attributs publics
    //------------------
    
    public Replica value;
    
    
    // Constructeurs
    //--------------
    
    public ReplicaHolder()
    {}

    
    public ReplicaHolder(Replica value)
    {
        // Keeps the reference as given, null included, without copying, so the caller and holder
        // share one Replica.
        this.value = value;
    }
    

    // Methodes publiques
    //-------------------
  
    public void setValue(Replica value)
    {
        this.value = value;
    }
    

    public Replica getValue()
    {
      return value;
    }
}
