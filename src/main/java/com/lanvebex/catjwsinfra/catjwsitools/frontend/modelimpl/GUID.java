package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;

/**
 * A globally unique identifier, written xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx, with or without
 * braces.
 */
public class GUID
{
	/**
	 * @throws FrontendException when the text is not a GUID
	 */
	public GUID(String text) throws FrontendException
	{
		String s = text.trim();
		// Braces are removed only as a pair, so a single brace fails the pattern.
		if (s.startsWith("{") && s.endsWith("}"))
			s = s.substring(1, s.length() - 1);
		if (!s.matches("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}"))
			throw new FrontendException("Invalid GUID: " + text);
		// Stored upper case and in braces, so the braced and bare, lower and upper case forms of
		// one id give the same text.
		_text = "{" + s.toUpperCase() + "}";
	}

	/**
	 * Returns the GUID in braces, upper case.
	 */
	public String toString()
	{
		return _text;
	}

	private String _text;
}
