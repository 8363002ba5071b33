/*
 * Attaches a per-server session cookie and optional credentials to outgoing JAX-RPC SOAP calls,
 * and records the cookie seen on responses. Requests and responses meet through a static map keyed
 * by a normalized server URL, so a cookie captured by one handler instance is reused by every
 * other. Credentials come from the handler configuration read in init, which must run before
 * requests for them to be sent.
 */
package com.lanvebex.catjwsinfra.handlers.axis10;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

public class SessionHandler
    implements Handler
{
  private String _userName;
  private String _password;
  // Session cookies shared by all handler instances and their threads, keyed by server URL.
  private static Map<String, String> _urlToSession = new ConcurrentHashMap<>();

  private static final String URL_PROPERTY = "transport.url";
  private static final String COOKIE_PROPERTY = "Cookie";

  private static String toServerKey(String iServerUrl) {
    String oServerKey = null;
    if (iServerUrl != null) {
      try {
        URL urlObj = new URL(iServerUrl);
        oServerKey = new URL(urlObj.getProtocol(), urlObj.getHost(), urlObj.getPort(), urlObj.getPath()).toExternalForm();
      } catch (MalformedURLException me) {
        me.printStackTrace();
      }
    }
    return oServerKey;
  }

  public boolean handleRequest(MessageContext context) {

    SOAPMessageContext soapContext = (SOAPMessageContext)context;

    String serverKey = toServerKey((String)soapContext.getProperty(URL_PROPERTY));
    if (serverKey != null) {
      String session = _urlToSession.get(serverKey);
      if (session != null) {
        soapContext.setProperty(COOKIE_PROPERTY, session);
      }
    }

    // Credentials are added only when init found a username in the configuration.
    if (_userName != null) {
      soapContext.setProperty("javax.xml.rpc.security.auth.username", _userName);
      soapContext.setProperty("javax.xml.rpc.security.auth.password", _password);
    }
    return true;
  }

  public boolean handleResponse(MessageContext context) {

    SOAPMessageContext soapContext = (SOAPMessageContext)context;

    String serverKey = toServerKey((String)soapContext.getProperty(URL_PROPERTY));
    if (serverKey != null) {
      String cookie = (String)soapContext.getProperty(COOKIE_PROPERTY);
      if (cookie != null) {
        // Only the first cookie for a server is kept, and later responses carrying a different
        // cookie leave the stored value unchanged.
        _urlToSession.putIfAbsent(serverKey, cookie);
      }
    }

    return true;
  }

  /**
   * Faults continue down the chain without touching the session map.
   */
  public boolean handleFault(MessageContext context) {
    return true;
  }

  public QName[] getHeaders() {
    return null;
  }

  public void init(HandlerInfo config) {
    Map map = config.getHandlerConfig();
    if (map != null) {
      _userName = (String) map.get("javax.xml.rpc.security.auth.username");
      _password = (String) map.get("javax.xml.rpc.security.auth.password");
    }
  }

  public void destroy() {
  }
}
