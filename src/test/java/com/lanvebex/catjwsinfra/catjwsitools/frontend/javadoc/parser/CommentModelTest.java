/*
 * Checks that CommentModel.parseComment splits a doc comment into a description, parameter texts,
 * replica QNames, a CAA level, an iid and the remaining tags, and that it throws FrontendException
 * for tag values it cannot parse.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.javadoc.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;

import java.util.Arrays;

import javax.xml.namespace.QName;

import org.junit.Test;

public class CommentModelTest
{
    @Test
    public void readsTheDescriptionAndEachTag() throws Exception
    {
        // Wrapped lines are joined with one space and the blank line ends the description; a
        // @param or @return text runs on over its continuation lines; each @replica maps a name to
        // a schema-qualified type name.
        CommentResult r = new CommentModel().parseComment("/**\n * Finds a part\n *   by its name.\n *\n"
            + " * @param name the name\n *        of the part\n * @return the part\n"
            + " * @replica return PartSchema:Part\n * @replica _Owner PeopleSchema:Person\n"
            + " * @caaLevel 2\n * @iid 6f0b1c2d-3e4f-4a5b-8c6d-7e8f9a0b1c2d\n * @since 2\n * @see Other\n */");
        assertEquals("Finds a part by its name.", r.getDescription());
        assertEquals("the name of the part", r.getParametersDescription().get("name"));
        assertEquals("the part", r.getParametersDescription().get("return"));
        // The schema prefix before the colon becomes part of the namespace, so PartSchema:Part
        // gives the namespace urn:com:lanvebex:plmdataset:PartSchema and the local name Part.
        assertEquals(new QName("urn:com:lanvebex:plmdataset:PartSchema", "Part"), r.getReplicas().get("return"));
        assertEquals(new QName("urn:com:lanvebex:plmdataset:PeopleSchema", "Person"), r.getReplicas().get("_Owner"));
        assertEquals(2, r.getCaaLevel());
        // The iid prints in upper case inside braces, whatever case the comment used.
        assertEquals("{6F0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C2D}", r.getIid().toString());
        // Tags the model does not interpret are kept word for word, in the order they appear.
        assertEquals(Arrays.asList("@since 2", "@see Other"), r.getOtherComments());

        // A comment with only a tag has no description, a CAA level of -1, no iid and no replicas.
        CommentResult bare = new CommentModel().parseComment("@param x");
        assertNull(bare.getDescription());
        assertEquals(-1, bare.getCaaLevel());
        assertNull(bare.getIid());
        assertTrue(bare.getReplicas().isEmpty());
    }

    @Test
    public void refusesTagsItCannotRead()
    {
        // The three values are a non-numeric level, an iid that is not a UUID, and a replica type
        // without a schema prefix.
        for (String bad : new String[] { "@caaLevel two", "@iid 1234", "@replica part Part" }) {
            try {
                new CommentModel().parseComment(bad);
                fail(bad);
            } catch (FrontendException e) {
                // refused
            }
        }
    }
}
