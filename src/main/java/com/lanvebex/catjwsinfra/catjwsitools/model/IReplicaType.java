package com.lanvebex.catjwsinfra.catjwsitools.model;

import javax.xml.namespace.QName;

/**
 * Model references the replica by the name representing its schema derived type.
 * A replica named UNTYPED_QNAME represents no specific schema type.
 */
public interface IReplicaType extends IType
{
	/**
	 * The untyped name uses a different namespace from the dataset prefix that
	 * ReplicaType.getSchema strips, so it is checked first to avoid parsing it.
	 */
	static final QName UNTYPED_QNAME = new QName("urn:com:lanvebex:CATJWSInfra", "replica2Type");

	/**
	 * Returns schema name of the replica<br>
	 * It is null for an untyped replica.
	 */
	String getSchema();
	
	/**
	 * Returns schema type name of the replica<br>
	 * It is null for an untyped replica.
	 */
	String getSchemaType();
}
