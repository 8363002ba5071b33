package com.lanvebex.catjwsinfra.catjwsitools.frontend;

/**
 * Error of a frontend: bad option, artifact that cannot be read or turned into a model.
 */
public class FrontendException extends CompilerException
{
	/**
	 * Being a CompilerException, it is caught and reported by Main.main like any compiler error.
	 */
	public FrontendException(String message)
	{
		super(message);
	}

	public FrontendException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
