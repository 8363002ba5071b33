package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IReplicaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Represents replica type in the model.
 */
public class ReplicaType extends TypeBase implements IReplicaType
{
	/**
	 * A null schema or schema type on either side counts as a match, so an untyped replica equals
	 * every replica; hashCode is the same for all replicas, as they may be equal.
	 */
	public boolean equals(java.lang.Object o)
	{
		if (o instanceof ReplicaType)
		{
			ReplicaType that = (ReplicaType)o;
			
			String thisSchema = getSchema();
			String thatSchema = that.getSchema();
			
			String thisSchemaType = getSchemaType();
			String thatSchemaType = that.getSchemaType();
			
			if (thisSchema != null && thatSchema != null && !thisSchema.equals(thatSchema))
				return false;
			else if (thisSchemaType != null && thatSchemaType != null && !thisSchemaType.equals(thatSchemaType))
				return false;
			else
				return true;
		}
		else
			return false;
	}
	
	public int hashCode()
	{
		return ReplicaType.class.hashCode();
	}
	
	/**
	 * Creates a replica type.
	 */
	public ReplicaType(QName name, String documentation, List additionalDocumentation)
	{
		super(name, documentation, additionalDocumentation);
	}
	
	public String getSchema()
	{
		// the schema name follows the dataset namespace prefix and its separator
		return _name.equals(UNTYPED_QNAME) ? null : _name.getNamespaceURI().substring("urn:com:lanvebex:plmdataset".length() + 1);
	}
	
	public String getSchemaType()
	{
		return _name.equals(UNTYPED_QNAME) ? null : _name.getLocalPart();
	}
	
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		visitor.visitReplicaType(this);
	}
	
	/**
	 * Typed replicas have CAA level 1; untyped ones report -1.
	 */
	
	public int getCaaLevel()
	{
		// Only the untyped name yields a null schema type, so every other name reports level 1.
		return getSchemaType() != null ? 1 : -1;
	}
}
