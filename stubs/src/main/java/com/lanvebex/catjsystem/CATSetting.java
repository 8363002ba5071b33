// Stand-in for the platform's CATSetting: settings repositories, one properties file each,
// <repository>.properties in the folder of environment variable CATUserSettingPath.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CATSetting
{
    private final CATEnvironment env;
    private final Map<String, Properties> repositories = new HashMap<>();

    public CATSetting(CATEnvironment env, boolean readOnly) throws CATSettingException
    {
        this.env = env;
    }

    public synchronized String getString(String repository, String key, String defaultValue) throws CATSettingException
    {
        return load(repository).getProperty(key, defaultValue);
    }

    /**
     * @param value the new value, or null to remove the key
     */
    public synchronized void setString(String repository, String key, String value, int flag) throws CATSettingException
    {
        Properties props = load(repository);
        if (value == null)
            props.remove(key);
        else
            props.setProperty(key, value);
    }

    public synchronized void saveRepo(String repository) throws CATSettingException
    {
        File file = file(repository);
        if (file == null)
            throw new CATSettingException("No CATUserSettingPath to save repository " + repository, null);
        Properties props = load(repository);
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new CATSettingException("Unable to write " + file, e);
        }
    }

    private Properties load(String repository) throws CATSettingException
    {
        Properties props = repositories.get(repository);
        if (props == null) {
            props = new Properties();
            File file = file(repository);
            if (file != null && file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    throw new CATSettingException("Unable to read " + file, e);
                }
            }
            repositories.put(repository, props);
        }
        return props;
    }

    private File file(String repository)
    {
        String folder = env.getValue("CATUserSettingPath", null);
        return folder == null ? null : new File(folder, repository + ".properties");
    }
}
