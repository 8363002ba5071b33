/*
 * Serves as the pool key for a C++ server connection. Application, instance, user, password and
 * HTTP session id decide equality and hash, while the SSO token travels along without taking part,
 * so keys that differ only in token are equal. toString masks the password and token for traces.
 */
package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

class SSOKey
{
	String _application;
	String _instance;
	String _user;
	String _password;
	
	/**
	 * Carried with the connection but left out of equals and hashCode.
	 */
	String _ssoToken;
	String _sessionId;
	
	/**
	 * Leaves _sessionId null; compareString treats two nulls as equal, so such keys match only
	 * keys that have no session id.
	 */
	public SSOKey(String appli, String instance, String user, String password,String token)
	{
		_application	= appli;
		_instance		= instance;
		_user			= user;
		_password		= password;
		_ssoToken		= token;
	}
	
	public SSOKey(String appli, String instance, String user, String password,String token,String sessionId)
	{
		_application	= appli;
		_instance		= instance;
		_user			= user;
		_password		= password;
		_ssoToken		= token;
		_sessionId		= sessionId;
	}

	public boolean equals(Object o)
	{
		if ( o instanceof SSOKey )
		{
			SSOKey id = (SSOKey) o;
			if (		compareString(_application,id._application)
					&&	compareString(_instance,id._instance)
					&&	compareString(_user,id._user)
					&& 	compareString(_password,id._password)
					&&	compareString(_sessionId,id._sessionId)
			)return true;
			else return false;

			
		}
		else return false;
	}


	public int hashCode()
	{
		int hash = 0;
	
		// Combines the hashes of the non-null fields by XOR, matching equals because both use the
		// same five fields. Equal strings in two fields cancel out: for example, user "a" and
		// password "a" together add nothing to the hash.
		if ( _application != null ) hash ^= _application.hashCode();
		if ( _instance != null )	hash ^= _instance.hashCode();
		if ( _user != null )		hash ^= _user.hashCode();
		// FIXME: Faut il ajouter le mot de passe a la fonction de hashage ???
		if ( _password != null )	hash ^= _password.hashCode();
		if ( _sessionId != null )	hash ^= _sessionId.hashCode();

		return hash;		
	}
	
	private boolean compareString(String a, String b)
	{
		if ( a== null )
			return (( b == null ));
		else 
			return a.equals(b);
	}
	
	public String getUser()
	{
		return _user;
	}

	public String getPassword()
	{
		return _password;
	}

	public String getApplication()
	{
		return _application;
	}	
	
	public String getInstance()
	{
		return _instance;
	}	
    
	public String getSSOToken()
	{
		return _ssoToken;
	}	
	public String getSessionId()
	{
		return _sessionId;
	}	

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("SSOKey(");
		buffer.append(_application);
		buffer.append(", ");		
		buffer.append(_instance);
		buffer.append(", ");		
		buffer.append(_user);
		buffer.append(", ");		
		// secrets are masked, this string ends up in traces
		buffer.append(_password != null ? "****" : null);
		buffer.append(", ");		
		buffer.append(_ssoToken != null ? "****" : null);
		buffer.append(", ");		
		buffer.append(_sessionId);
		buffer.append(")");
		return buffer.toString();
	}
}
