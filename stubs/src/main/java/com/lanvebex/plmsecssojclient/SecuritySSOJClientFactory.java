// Stand-in for the single-sign-on client: the credentials of the applications come from the first
// resources/server/SSOCredentials.properties of the install path (lines
// <application>.<instance>.<name> = <value>); the signed-in user's credential is kept in memory.
package com.lanvebex.plmsecssojclient;

import com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces.SecuritySSOIJClient;
import com.lanvebex.plmsecssobase.SSOCredential;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SecuritySSOJClientFactory
{
    private final Properties credentials = new Properties();

    /**
     * @param installPath the install path (a path list)
     */
    public SecuritySSOJClientFactory(String installPath) throws IOException
    {
        for (String entry : installPath.split(File.pathSeparator)) {
            File file = new File(entry, "resources/server/SSOCredentials.properties");
            if (file.isFile()) {
                try (Reader reader = new FileReader(file)) {
                    credentials.load(reader);
                }
                break;
            }
        }
    }

    public SecuritySSOIJClient getSSOClient()
    {
        return new SecuritySSOIJClient() {
            private SSOCredential authentication;

            public SSOCredential[] getAllCredentialsForApplication(String application, String id)
            {
                List<SSOCredential> found = new ArrayList<>();
                for (String key : credentials.stringPropertyNames()) {
                    String[] parts = key.split("\\.", 3);
                    if (parts.length == 3 && parts[0].equals(application) && (id.isEmpty() || parts[1].equals(id)))
                        found.add(new SSOCredential(parts[2], credentials.getProperty(key), parts[1]));
                }
                return found.toArray(new SSOCredential[0]);
            }

            public SSOCredential getAuthenticationCredential()
            {
                return authentication;
            }

            public void setAuthenticationCredential(SSOCredential credential)
            {
                authentication = credential;
            }
        };
    }
}
