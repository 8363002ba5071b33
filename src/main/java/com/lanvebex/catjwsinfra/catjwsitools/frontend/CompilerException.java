/*
 * Carries a compiler error message, optionally together with the exception that caused it.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend;

/**
 * Error of the web-service compiler.
 */
public class CompilerException extends Exception
{
	public CompilerException(String message)
	{
		super(message);
	}

	public CompilerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
