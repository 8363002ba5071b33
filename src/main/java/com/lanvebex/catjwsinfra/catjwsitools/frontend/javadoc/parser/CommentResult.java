package com.lanvebex.catjwsinfra.catjwsitools.frontend.javadoc.parser;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a javadoc comment says: its description and its block tags.
 */
public class CommentResult
{
	/**
	 * Returns the text before the first block tag, or null when there is none.
	 */
	public String getDescription()
	{
		return _description;
	}

	/**
	 * Returns the descriptions of the @param tags by parameter name, and of @return under
	 * "return".
	 */
	public Map getParametersDescription()
	{
		return _parametersDescription;
	}

	/**
	 * Returns the QName of the replica type of each @replica tag, by parameter name ("return" for
	 * the return value, "_Property" for a bean property).
	 */
	public Map getReplicas()
	{
		return _replicas;
	}

	/**
	 * Returns the other block tags, each as "@tag text".
	 */
	public List getOtherComments()
	{
		return _otherComments;
	}

	/**
	 * Returns the level of the @caaLevel tag, -1 without.
	 */
	public int getCaaLevel()
	{
		return _caaLevel;
	}

	/**
	 * Returns the GUID of the @iid tag, null without.
	 */
	public GUID getIid()
	{
		return _iid;
	}

	/**
	 * CommentModel sets these fields directly. The getters return these same collections, so a
	 * caller's changes show in this result.
	 */
	String _description;
	Map _parametersDescription = new HashMap();
	Map _replicas = new HashMap();
	List _otherComments = new ArrayList();
	int _caaLevel = -1;
	GUID _iid;
}
