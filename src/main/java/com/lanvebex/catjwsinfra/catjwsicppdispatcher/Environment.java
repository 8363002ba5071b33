package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The environment of the C++ side of the process, offered by CATServiceUtilities when no session
 * has one.
 * <p>
 * Its native form is a text of lines NAME=value; in a value, a backslash is written "\\" and a
 * line break "\n".
 */
public class Environment
{
    private static CATEnvironment _environment;

    /**
     * Reads the native form of an environment.
     */
    public static Map convertToMap(String text)
    {
        Map variables = new HashMap();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            // A line with no '=', or one starting with '=', is skipped. The name ends at the first
            // '=', so a value may itself contain '='.
            int equal = lines[i].indexOf('=');
            if (equal <= 0)
                continue;
            StringBuffer value = new StringBuffer();
            String escaped = lines[i].substring(equal + 1);
            for (int c = 0; c < escaped.length(); c++)
            {
                char ch = escaped.charAt(c);
                // A backslash followed by any char but 'n' yields that char, so "a\\\\b" gives
                // "a\\b". A lone backslash at the end is kept.
                if (ch == '\\' && c + 1 < escaped.length())
                {
                    ch = escaped.charAt(++c);
                    if (ch == 'n')
                        ch = '\n';
                }
                value.append(ch);
            }
            // A repeated name keeps its last value.
            variables.put(lines[i].substring(0, equal), value.toString());
        }
        return variables;
    }

    /**
     * Sets the environment of the C++ side.
     */
    public static synchronized void setup(Map variables)
    {
        // Both methods are synchronized, so a reader sees either the old environment or the new
        // one.
        _environment = new CATEnvironment(variables);
    }

    /**
     * Returns the environment of the C++ side, or null before setup.
     */
    public static synchronized CATEnvironment getEnvironment()
    {
        return _environment;
    }
}
