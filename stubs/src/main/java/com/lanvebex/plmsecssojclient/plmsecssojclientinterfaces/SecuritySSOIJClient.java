// Stand-in for the single-sign-on client interface (see SecuritySSOJClientFactory).
package com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces;

import com.lanvebex.plmsecssobase.SSOCredential;

public interface SecuritySSOIJClient
{
    /**
     * The credentials of the application, of every instance when id is empty.
     */
    SSOCredential[] getAllCredentialsForApplication(String application, String id);

    SSOCredential getAuthenticationCredential();

    void setAuthenticationCredential(SSOCredential credential);
}
