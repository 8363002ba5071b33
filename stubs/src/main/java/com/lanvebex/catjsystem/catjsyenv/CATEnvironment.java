// Stand-in for the platform's environment: the variables of the process environment (or of a given
// map), overlaid by those of an optional properties file, which setValue, delVariable and save write.
package com.lanvebex.catjsystem.catjsyenv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CATEnvironment
{
    private final Map<String, String> variables;
    private final File file;
    private final Properties overlay = new Properties();
    private final Set<String> deleted = new HashSet<>();

    /**
     * @param file the environment file, or null for the process environment alone
     */
    public CATEnvironment(File file) throws CATEnvException
    {
        this.variables = System.getenv();
        this.file = file;
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                overlay.load(in);
            } catch (IOException e) {
                throw new CATEnvException("Unable to read " + file, e);
            }
        }
    }

    /**
     * An environment of the given variables, without file.
     */
    public CATEnvironment(Map<String, String> variables)
    {
        this.variables = variables;
        this.file = null;
    }

    public synchronized String getValue(String name, String defaultValue)
    {
        String value = overlay.getProperty(name);
        if (value == null && !deleted.contains(name))
            value = variables.get(name);
        return value != null ? value : defaultValue;
    }

    public synchronized void setValue(String name, String value)
    {
        overlay.setProperty(name, value);
        deleted.remove(name);
    }

    /**
     * Removes the variable from the file, and hides the process's one from this environment.
     */
    public synchronized void delVariable(String name)
    {
        overlay.remove(name);
        deleted.add(name);
    }

    public synchronized void save() throws CATEnvException
    {
        if (file == null)
            throw new CATEnvException("No environment file to save", null);
        try (OutputStream out = new FileOutputStream(file)) {
            overlay.store(out, null);
        } catch (IOException e) {
            throw new CATEnvException("Unable to write " + file, e);
        }
    }
}
