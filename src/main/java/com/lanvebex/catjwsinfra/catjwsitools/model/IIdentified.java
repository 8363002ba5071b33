package com.lanvebex.catjwsinfra.catjwsitools.model;

/**
 * Element carrying an identifier unique in the process.
 */
public interface IIdentified
{
	/**
	 * Returns the identifier; no two elements of the process share it.
	 */
	int getIdentifier();
}
