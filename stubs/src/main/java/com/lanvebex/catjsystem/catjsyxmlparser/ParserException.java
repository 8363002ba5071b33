// Stand-in for the platform's XML parsing error.
package com.lanvebex.catjsystem.catjsyxmlparser;

public class ParserException extends Exception
{
    public ParserException()
    {
    }

    public ParserException(String message)
    {
        super(message);
    }
}
