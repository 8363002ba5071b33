/*
 * An empty marker interface with no methods that tags the holder classes.
 */
package com.lanvebex.catjwsinfra.catjwsitype;

public interface  Holder
{
};
