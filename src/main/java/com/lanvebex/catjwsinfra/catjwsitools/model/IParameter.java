package com.lanvebex.catjwsinfra.catjwsitools.model;

import java.util.Set;

/**
 * A parameter of a method, with its type and its directions.
 */
public interface IParameter extends IModelElement
{
	/**
	 * Token for a parameter direction; IN sorts before OUT.
	 */
	public static class Direction implements Comparable
	{
		public static final Direction IN = new Direction("IN", 0);
		public static final Direction OUT = new Direction("OUT", 1);

		private String _name;
		private int _rank;

		/**
		 * Private, so IN and OUT are the only directions.
		 */
		private Direction(String name, int rank) { _name = name; _rank = rank; }

		/**
		 * Orders by rank: IN (0) minus OUT (1) gives -1. A non-Direction argument throws
		 * ClassCastException.
		 */
		public int compareTo(Object o) { return _rank - ((Direction)o)._rank; }

		public String toString() { return _name; }
	}

	IType getType();

	/**
	 * Returns the set of Direction of the parameter: IN, OUT or both.
	 */
	Set getDirections();
}
