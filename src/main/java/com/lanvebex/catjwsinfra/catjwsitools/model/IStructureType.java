package com.lanvebex.catjwsinfra.catjwsitools.model;

import java.util.List;

/**
 * A structure (bean) type and its fields.
 */
public interface IStructureType extends IType
{
	/**
	 * Returns the fields of the structure, in declaration order.
	 */
	List getFields();
}
