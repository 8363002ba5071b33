package com.lanvebex.catjwsinfra.catjwsitools.frontend.wsdl;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * {@link Authenticator} used to log in to the WSDL server.
 * @see WSDLFrontend
 */
final class WSDLAuthenticator extends Authenticator {
    /**
     * Held by reference, not copied.
     */
    private final WSDLFrontend frontend;

    /**
     * Creates an instance of the {@link WSDLAuthenticator} that will use WSDL credentials contained in the given {@link WSDLFrontend}.
     * @param frontend The {@link WSDLFrontend} that will provide the credentials used by this {@link Authenticator}.
     */
    WSDLAuthenticator(WSDLFrontend frontend) {
        this.frontend = frontend;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Credentials are read from the frontend on every challenge, so changes to _user or
        // _password after construction take effect; a null _password would throw
        // NullPointerException here.
        return new PasswordAuthentication(frontend._user, frontend._password.toCharArray());
    }
}
