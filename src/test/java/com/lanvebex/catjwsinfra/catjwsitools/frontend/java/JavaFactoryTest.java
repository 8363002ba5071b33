/*
 * Turns Java classes into model types through JavaFactory.createType, going from a class to its
 * external name and back, and checks the results for arrays, holders and beans, along with the
 * refusals of beans without usable properties. One factory gives the same object when the same
 * class is asked for again, which is why assertSame is used. getV5Location is also checked for how
 * it derives a framework and module from a file path in either source layout.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.ArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IField;
import com.lanvebex.catjwsinfra.catjwsitools.model.IStructureType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitype.StringArrayHolder;
import com.lanvebex.examples.Measure;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * The rules by which Java types become model types.
 */
public class JavaFactoryTest
{
    /**
     * A fresh factory for each test, so types cached by one test never reach another.
     */
    JavaFactory factory() throws FrontendException
    {
        return new JavaFactory(null, null, new HashSet());
    }

    /**
     * Goes through the external QName, as the frontend does when it meets a type by name.
     */
    IType type(JavaFactory factory, Class c) throws FrontendException
    {
        return factory.createType(JavaFactory.getExternalName(c));
    }

    @Test
    public void arraysOfBuiltInTypesArePredefinedOthersNamedByDimensions() throws Exception
    {
        JavaFactory factory = factory();
        IArrayType ints = (IArrayType)type(factory, int[].class);
        // Arrays of built-in types map to predefined array types, such as int[] to INTARRAY_QNAME
        // with item element intItem.
        assertEquals(IArrayType.INTARRAY_QNAME, ints.getName());
        assertEquals("intItem", ints.getElementName());
        assertSame(ints, type(factory, int[].class));
        // an array type equals itself only, even where a name is given twice
        assertNotEquals(ints, new ArrayType(IArrayType.INTARRAY_QNAME, ints.getDimensions(), "intItem"));
        assertEquals(IArrayType.DATETIMEARRAY_QNAME, type(factory, java.util.GregorianCalendar[].class).getName());

        // Internal names follow Class.getName: int[][] gives "[[I", and String[] in namespace
        // java.lang gives "[Ljava.lang.String;".
        assertEquals("[[I", JavaFactory.getInternalName(new QName("int[][]")));
        assertEquals("[Ljava.lang.String;", JavaFactory.getInternalName(new QName("java.lang", "String[]")));
        IArrayType matrix = (IArrayType)type(factory, int[][].class);
        // Other arrays are named in the framework namespace from the element name with "Array"
        // added per dimension, so int[][] becomes intArrayArrayType and Measure[] becomes
        // MeasureArrayType.
        assertEquals(new QName("urn:com:lanvebex:framework", "intArrayArrayType"), matrix.getName());
        assertEquals(2, matrix.getDimensions().size());
        assertEquals(IType.INT_QNAME, matrix.getElementType().getName());
        IArrayType measures = (IArrayType)type(factory, Measure[].class);
        assertEquals("MeasureArrayType", measures.getName().getLocalPart());
        assertTrue(measures.getElementType() instanceof IStructureType);
    }

    @Test
    public void holdersMapToTheTypeTheyHold() throws Exception
    {
        JavaFactory factory = factory();
        // A holder maps to the very type of what it holds, so StringArrayHolder and String[] give
        // one object.
        assertSame(type(factory, String[].class), type(factory, StringArrayHolder.class));
    }

    @Test
    public void beansBecomeStructuresOfTheirPropertiesOrAreRefused() throws Exception
    {
        JavaFactory factory = factory();
        // A bean becomes a structure whose fields are its properties, with capitalized names.
        IStructureType measure = (IStructureType)type(factory, Measure.class);
        assertEquals(new QName("urn:com:lanvebex:framework", "Measure"), measure.getName());
        List names = new ArrayList();
        for (Object f : measure.getFields())
            names.add(((IField)f).getName().getLocalPart() + ":" + ((IField)f).getType().getName().getLocalPart());
        // Sorted because field order is not part of the check.
        names.sort(null);
        assertEquals("[Date:dateTime, Label:string, Values:doubleArrayType]", names.toString());
        // The double[] type lists the structure among its referents, because the Values field uses
        // it.
        assertTrue(type(factory, double[].class).getReferents().contains(measure));
        assertSame(measure, type(factory, Measure.class));

        // NoProperties has a getter without a setter, and SettersOfOtherTypes pairs its getters
        // with setters of another type or with no argument, so neither has a property.
        for (Class bean : new Class[] { Refused.NoProperties.class, Refused.SettersOfOtherTypes.class }) {
            try {
                type(factory, bean);
                fail();
            } catch (FrontendException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Bean class " + bean.getName() + " does not have any properties"));
            }
        }
    }

    @Test
    public void v5LocationComesFromEitherLayout() throws Exception
    {
        // A path through Framework/PublicInterfaces gives that pair, and one through
        // Framework/Module.mj/src gives the framework and the module without ".mj"; a path with
        // neither layout fails.
        assertArrayEquals(new String[] { "FwA", "PublicInterfaces" },
            JavaFrontend.getV5Location(new File("/ws/FwA/PublicInterfaces/a/b/I.java")));
        assertArrayEquals(new String[] { "FwB", "ModB" },
            JavaFrontend.getV5Location(new File("/ws/FwB/ModB.mj/src/a/src/I.java")));
        try {
            JavaFrontend.getV5Location(new File("/ws/FwC/ModC/src/a/I.java"));
            fail();
        } catch (FrontendException e) {
            assertEquals("JavaFrontend error: Unable to compute the framework of file /ws/FwC/ModC/src/a/I.java", e.getMessage());
        }
    }
}
