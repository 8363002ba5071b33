/*
 * A structure field whose name, documentation and type are kept by TypedElement; this class adds
 * only the visitor hook.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IField;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of a structure field model element.
 */
class Field extends TypedElement implements IField
{
	Field(QName name, String documentation, List additionalDocumentation, IType type)
	{
		super(name, documentation, additionalDocumentation, type);
	}

	/**
	 * {@inheritDoc}
	 */
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		// Double dispatch: the visitor's visitField runs with this field, which is how Main's
		// printer prints it and its type.
		visitor.visitField(this);
	}
}
