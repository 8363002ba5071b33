package com.lanvebex.catjwsinfra.catjwsipool;

import java.util.Stack;

/**
 * The pool class represents the effective pool containing the objects to be reused.
 */
public class Pool {

    // Nombre minimal d'objets conservés par cleanPool
    private int _minSize;

    // Point d'accès aux objets
    private PooledObjectFactory _factory;

    // Pile des objets inutilisés
    private Stack _unusedObjects;
    
    /**
     * Crée un nouveau pool d'objets de taille initiale <i>size</i> correspondant à l'objet <i>factory</i>
     * 
     * <b>Exemple</b> <code>Pool pool = new Pool(5, new MyPooledObjectFactory())</code>
     * 
     * @param size Le nombre d'objets servant à initialiser le pool
     * @param factory La fabrique des objets
     */
    public Pool(int size, PooledObjectFactory factory)
    {
        // La taille minimale vaut au moins 1
        if( size > 0 )
            _minSize = size;
        else
            _minSize = 1;
        // Fabrique des objets
        _factory = factory;
        // Crée le registre d'objet inutilisé
        _unusedObjects = new Stack();
        // On remplit le registre avec size objets
        // On se sécurise avec un synchronized sur les opérations
        synchronized(_unusedObjects)
        {
            // Fills with the requested size, not _minSize, so a size of 0 or less creates no
            // object even though _minSize becomes 1.
            for( int i=0; i < size; i++ )
            {
                // A failed or null creation is skipped, so the pool may start with fewer than size
                // objects.
                Object o = null;
                try
                {
                    o = _factory.createObject();
                }
                catch(Exception e)
                {
                  e.printStackTrace();
                }
                if( o != null )
                    _unusedObjects.push( o );
            }
        }
    }

    /**
     * Retourne un objet du pool. Si le pool contient des objets, l'un d'eux est retiré du pool
     * et retourné. Si le pool est vide, on crée un nouvel objet
     */
    public Object get()
    {
        // Stays null when the pool is empty and the factory throws or returns null; callers must
        // handle a null result.
        Object o  = null;
        // Pop or creation happens under the stack lock, so two threads never receive the same
        // pooled object.
        synchronized(_unusedObjects)
        {
            // Le registre des objets contient des objets disponibles
            if( _unusedObjects.size() > 0 )
                // On retire l'objet de la liste pour ne pas le réutiliser
                // sans le vouloir
                o = _unusedObjects.pop();
            else
            {
                // Aucun objet disponible. On le crée
                try
                {
                    o = _factory.createObject();
                }
                catch(Exception e)
                {
                   e.printStackTrace();
                }
            }
        }
        return o;
    }
    
    /**
     * Retourne l'objet donné en paramètre au pool.
     */
    public void put( Object o )
    {
        synchronized(_unusedObjects)
        {
            // Nothing prevents pushing the same object twice or pushing null; either would later
            // be handed out by get.
            _unusedObjects.push( o );
        }
    }
    
    /**
     * Retire les instances superflues du pool
     */
    protected void cleanPool()
    {
        // The unsynchronized size test only decides whether to loop; the test is repeated under
        // the lock so a concurrent get cannot make this pop below _minSize.
        while( _unusedObjects.size() > _minSize )
        {
            synchronized(_unusedObjects) 
            {
                if( _unusedObjects.size() > _minSize )
                    _unusedObjects.pop();
            }
        }
    }
}
