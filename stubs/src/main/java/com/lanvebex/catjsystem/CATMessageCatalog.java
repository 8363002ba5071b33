// Stand-in for the platform's message catalogs: reads resources/msgcatalog/<catalog>.CATNls
// (plain "key = value" lines) from the first entry of CATInstallPath that holds it.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CATMessageCatalog
{
    private final CATEnvironment env;
    private final Map<String, Properties> catalogs = new HashMap<>();

    public CATMessageCatalog(CATEnvironment env, String language)
    {
        this.env = env;
    }

    /**
     * Returns the message of the key in the catalog, or null.
     */
    public synchronized String get(String catalog, String key)
    {
        Properties messages = catalogs.get(catalog);
        if (messages == null) {
            messages = new Properties();
            String paths = env.getValue("CATInstallPath", null);
            if (paths != null) {
                for (String path : paths.split(File.pathSeparator)) {
                    File file = new File(path, "resources/msgcatalog/" + catalog + ".CATNls");
                    if (file.isFile()) {
                        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                            messages.load(reader);
                        } catch (IOException e) {
                            CATTrace.getTrace("CATMessageCatalog").printStackTrace(e);
                        }
                        break;
                    }
                }
            }
            catalogs.put(catalog, messages);
        }
        return messages.getProperty(key);
    }
}
