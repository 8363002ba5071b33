/*
 * Checks that a pool made by the pool manager builds its objects at once, makes new ones when it
 * is empty, and hands back the last one returned first.
 */
package com.lanvebex.catjwsinfra.catjwsipool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PoolTest
{
    int made;

    PooledObjectFactory factory = () -> "object " + (made++);

    @Test
    public void poolIsFilledAtItsSizeAndGrowsAndShrinksToIt()
    {
        Pool pool = PoolManager.getInstance().createPool(2, factory);
        assertEquals(2, made);
        Object a = pool.get();
        Object b = pool.get();
        Object c = pool.get();
        assertEquals("object 2", c);
        pool.put(a);
        pool.put(b);
        pool.put(c);
        assertSame(c, pool.get());
        pool.put(c);
        // With a, b and c returned, cleaning back to size 2 drops c, so b and then a come out,
        // followed by a new "object 3".
        pool.cleanPool();
        assertSame(b, pool.get());
        assertSame(a, pool.get());
        assertEquals("object 3", pool.get());

        made = 0;
        // A pool of size zero makes nothing up front and creates objects only when they are asked
        // for.
        Pool empty = new Pool(0, factory);
        assertEquals(0, made);
        assertEquals("object 0", empty.get());
    }
}
