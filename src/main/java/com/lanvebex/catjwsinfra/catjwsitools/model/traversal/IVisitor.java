/*
 * Double dispatch over the model: an element's acceptVisitor calls the one method here that
 * matches its kind, as Parameter and StructureType do. A visitor therefore handles each kind of
 * element in its own method, with no type checks. Those two acceptVisitor methods call only their
 * own method and do not walk their children. Any method may stop the walk with a
 * CompilerException, which acceptVisitor passes on.
 */
package com.lanvebex.catjwsinfra.catjwsitools.model.traversal;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IField;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IReplicaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IStructureType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;

/**
 * Visitor of the model: one method per model class.
 */
public interface IVisitor
{
	void visitModel(IModel model) throws CompilerException;

	void visitInterface(IInterface iface) throws CompilerException;

	void visitMethod(IMethod method) throws CompilerException;

	void visitParameter(IParameter parameter) throws CompilerException;

	void visitType(IType type) throws CompilerException;

	void visitArrayType(IArrayType type) throws CompilerException;

	void visitStructureType(IStructureType type) throws CompilerException;

	void visitField(IField field) throws CompilerException;

	void visitReplicaType(IReplicaType type) throws CompilerException;
}
