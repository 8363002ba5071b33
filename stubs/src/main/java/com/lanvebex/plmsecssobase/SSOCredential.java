// Stand-in for the single-sign-on client's credential: a named value of an application instance.
package com.lanvebex.plmsecssobase;

public class SSOCredential
{
    private String name;
    private String value;
    private String applicationID;

    public SSOCredential()
    {
    }

    public SSOCredential(String name, String value, String applicationID)
    {
        this.name = name;
        this.value = value;
        this.applicationID = applicationID;
    }

    public String getCredentialName()
    {
        return name;
    }

    public void setCredentialName(String name)
    {
        this.name = name;
    }

    public String getCredentialValue()
    {
        return value;
    }

    public void setCredentialValue(String value)
    {
        this.value = value;
    }

    public String getCredentialApplicationID()
    {
        return applicationID;
    }
}
