package com.lanvebex.catjwsinfra.catjwsitools.frontend.javadoc.parser;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.GUID;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Parses javadoc comments: the description, then the block tags @param, @return, @replica,
 * @caaLevel, @iid and any other.
 */
public class CommentModel
{
	/**
	 * Namespace prefix of the replica schemas named by @replica.
	 */
	static final String DATASET_NAMESPACE = "urn:com:lanvebex:plmdataset:";

	/**
	 * Parses the text of a comment, with or without its delimiters and leading stars.
	 * @throws FrontendException on a @caaLevel, @iid or @replica tag that cannot be read
	 */
	public CommentResult parseComment(String text) throws FrontendException
	{
		CommentResult result = new CommentResult();

		// Gather the description and each block tag, joining their lines with single spaces
		List blocks = new ArrayList();
		StringBuffer current = new StringBuffer();
		String body = text.trim();
		// The delimiters are removed only when present, so bare comment text parses the same way.
		if (body.startsWith("/**"))
			body = body.substring(3);
		if (body.endsWith("*/"))
			body = body.substring(0, body.length() - 2);
		String[] lines = body.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Every leading star is stripped, so a line starting with "** text" yields "text".
			while (line.startsWith("*"))
				line = line.substring(1).trim();
			// A line starting with @ closes the current block. Block 0 is therefore always the
			// description, even when empty, and tags start at index 1.
			if (line.startsWith("@")) {
				blocks.add(current.toString());
				current.setLength(0);
			}
			// Blank lines are dropped, so paragraph breaks collapse into a single space.
			if (line.length() > 0) {
				if (current.length() > 0)
					current.append(' ');
				current.append(line);
			}
		}
		blocks.add(current.toString());

		String description = (String)blocks.get(0);
		result._description = description.length() > 0 ? description : null;

		for (int i = 1; i < blocks.size(); i++) {
			String block = (String)blocks.get(i);
			// The limit of 3 keeps the whole rest of the tag text in words[2], unsplit.
			String[] words = block.split("\\s+", 3);
			String tag = words[0].substring(1);
			// A @param without a name fails this test and ends up among the other comments.
			if (tag.equals("param") && words.length > 1) {
				result._parametersDescription.put(words[1], words.length > 2 ? words[2] : "");
			} else if (tag.equals("return")) {
				// The text is cut after the tag word rather than taken from words, so every word
				// after @return is kept.
				result._parametersDescription.put("return", block.substring(words[0].length()).trim());
			} else if (tag.equals("replica")) {
				// For example, "@replica item ds:Part" stores under "item" the QName
				// (DATASET_NAMESPACE + "ds", "Part"). A missing third word or a leading colon
				// throws.
				int colon = words.length > 2 ? words[2].indexOf(':') : -1;
				if (colon <= 0)
					throw new FrontendException("Invalid @replica tag, <name> <schema>:<type> expected: " + block);
				// Only the first word after the colon is the type; any text after it is ignored.
				String schemaType = words[2].substring(colon + 1).split("\\s+")[0];
				result._replicas.put(words[1],
					new QName(DATASET_NAMESPACE + words[2].substring(0, colon), schemaType));
			} else if (tag.equals("caaLevel")) {
				try {
					// A missing level is parsed as "", which fails and is reported as an invalid
					// tag.
					result._caaLevel = Integer.parseInt(words.length > 1 ? words[1] : "");
				} catch (NumberFormatException e) {
					throw new FrontendException("Invalid @caaLevel tag: " + block, e);
				}
			} else if (tag.equals("iid")) {
				if (words.length < 2)
					throw new FrontendException("Invalid @iid tag: " + block);
				// The GUID constructor throws FrontendException on malformed text.
				result._iid = new GUID(words[1]);
			} else {
				result._otherComments.add(block);
			}
		}
		return result;
	}
}
