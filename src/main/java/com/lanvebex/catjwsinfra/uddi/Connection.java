package com.lanvebex.catjwsinfra.uddi;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.net.MalformedURLException;
import java.util.Properties;

import org.uddi4j.client.UDDIProxy;

/**
 * Connection to the UDDI registry whose inquiry URL is the environment variable
 * <code>CATJWSUddiRegistry</code> of the session: a uddi4j proxy with Apache Axis as its SOAP
 * transport.
 */
public class Connection {

    /** Environment variable of the UDDI registry's inquiry URL. */
    public static final String REGISTRY_VARIABLE = "CATJWSUddiRegistry";

    /** The inquiry proxy. */
    private final InquiryProxy _inquiryProxy;

    /**
     * Constructor.
     * @param session the session whose environment names the registry
     * @throws UDDIConnectionException when the registry URL is not set or not a URL
     */
    public Connection(CATSession session) throws UDDIConnectionException {
        CATEnvironment environment = session.getEnv();
        // A session without an environment is handled like an unset variable.
        String url = environment != null ? environment.getValue(REGISTRY_VARIABLE, null) : null;
        if (url == null) {
            throw new UDDIConnectionException(REGISTRY_VARIABLE + " is not set", null);
        }
        Properties config = new Properties();
        // uddi4j reads its transport class and inquiry URL from these properties; only the inquiry
        // URL is configured.
        config.setProperty("org.uddi4j.TransportClassName", "org.uddi4j.transport.ApacheAxisTransport");
        config.setProperty("org.uddi4j.inquiryURL", url);
        try {
            // A malformed URL surfaces here, while the proxy is built, rather than at the first
            // inquiry.
            _inquiryProxy = new InquiryProxy(new UDDIProxy(config));
        } catch (MalformedURLException e) {
            throw new UDDIConnectionException("Invalid UDDI registry URL: " + url, e);
        }
    }

    /**
     * Get the proxy for the inquiries of the registry.
     * @return the inquiry proxy
     */
    public InquiryProxy getInquiryProxy() {
        return _inquiryProxy;
    }
}
