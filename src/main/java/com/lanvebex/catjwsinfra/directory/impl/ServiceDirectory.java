package com.lanvebex.catjwsinfra.directory.impl;

import com.lanvebex.catjsystem.catjsyhttp.HttpConnection;
import com.lanvebex.catjsystem.catjsyhttp.IDeserializable;
import com.lanvebex.catjsystem.catjsyhttp.ISerializable;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnString;
import com.lanvebex.catjsystem.catjsypersistency.CATConnection;
import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;
import com.lanvebex.catjsystem.catjsypersistency.CATResultSet;
import com.lanvebex.catjsystem.catjsypersistency.CATTable;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;
import com.lanvebex.catjwsinfra.directory.InterfaceInfo;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Registry Implementation.
 * We could use lifecycle to call preRequest/postRequest around all process methods call and release connections.
 * Then, calls to get/releaseConnection can go inside process method.
 * We could also have some setters/getters to check statements, and keep them as much as possible.
 */
public class ServiceDirectory implements IServiceDirectory {

    public static final String CATENVIRONMENT_SD_URI = "CATJWSServiceDirectory";
    public static final String CATSETTING_SD_REPOSITORY = "ServiceDirectoryRemoteSettings";    
    public static final String CATSETTING_SD_REMOTE_USR = "ServiceDirectoryRemoteUsr";    
    public static final String CATSETTING_SD_REMOTE_PWD = "ServiceDirectoryRemotePwd";
    public static final String CATSETTING_SD_SSL_TRUSTSTORE_PWD = "ServiceDirectorySSLTrustStorePwd";
    public static final String CATSETTING_SD_SSL_KEYSTORE_PWD = "ServiceDirectorySSLKeyStorePwd";
    public static final String CATSETTING_PROXY_REPOSITORY = "ServiceDirectoryProxySettings";
    public static final String CATSETTING_PROXY_USR = "ServiceDirectoryProxyUsr";
    public static final String CATSETTING_PROXY_PWD = "ServiceDirectoryProxyPwd";
    

    private static final CATIMonitor mon = CATMonitorManager.get("ServiceDirectory");

    private static final int MAXCHARLENGTH = 255;

    private static final String SERVICE = "SERVICE";
    private static final String NAME = "NAME";
    private static final String VALUE = "VALUE";
    private static final String INTERFACE = "INTERFACE";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String ACCESSPOINT = "ACCESSPOINT";

    private CATTable _categoryTable = new CATTable(
        "CATEGORY",
        new CATColumn[]{ new CATColumnString(ServiceDirectory.SERVICE, ServiceDirectory.MAXCHARLENGTH),
                         new CATColumnString(ServiceDirectory.NAME, ServiceDirectory.MAXCHARLENGTH),
                         new CATColumnString(ServiceDirectory.VALUE, ServiceDirectory.MAXCHARLENGTH)
                        }
        );
    
    private CATTable _serviceTable = new CATTable(
        "SERVICES", 
        new CATColumn[]{ new CATColumnString(ServiceDirectory.SERVICE, ServiceDirectory.MAXCHARLENGTH),
                         new CATColumnString(ServiceDirectory.INTERFACE, ServiceDirectory.MAXCHARLENGTH),
                         new CATColumnString(ServiceDirectory.DESCRIPTION, ServiceDirectory.MAXCHARLENGTH),
                         new CATColumnString(ServiceDirectory.ACCESSPOINT, ServiceDirectory.MAXCHARLENGTH)
                        }
        );
    
    /**
     * Registers the given services. A service already registered is kept if it still answers a ping,
     * otherwise it is removed and registered again.
     */
    public void addServices(ServiceInfo services[]) throws CATServiceException {
        if (mon.isTracing(1))
            mon.traceText("addServices " + dump(services));

        check(services);

        if (services == null)
            return;
                
        List toadd = new ArrayList();
        
        // get a connection
        CATConnection conn = getConnection();
        
        String condCol[] = { ServiceDirectory.SERVICE };
        // "%" as the condition value is meant to match every service id, giving the full list of
        // registered services.
        String condVal[] = { "%" };
        String retCol[] = { ServiceDirectory.SERVICE, ServiceDirectory.ACCESSPOINT };
        List result = new ArrayList();

        // Get all previously registered services ////////////////////////
        CATResultSet resSet = null;
        try {
            resSet = conn.select(_serviceTable,condCol,condVal,retCol);
            // Collect service id and access point of each registered service
            while( resSet.next() )
            {
                result.add( new String[]{resSet.getString(ServiceDirectory.SERVICE), resSet.getString(ServiceDirectory.ACCESSPOINT)} );
            }    
        }
        catch(Exception e) {
            // A failed read is an error: the requested services are not inserted again.
            e.printStackTrace();
            throw new CATServiceException(e);
        }
        finally {
            if( resSet != null )
                resSet.close();
        }
        // Work is done
        releaseConnection(conn); 
        // Prepare the operations ////////////////////////
        for (int i = 0; i < services.length; i++) {
            ServiceInfo si = services[i];
            // Default true: a service id not found among registered services is inserted.
            boolean newService = true;
            // For each previously registered service
            for( Iterator itForeach = result.iterator(); itForeach.hasNext(); )
            {
                // Get the data which is expected to be : [0] service, [1] ServiceAccessPoint
                String[] p = (String[])itForeach.next();
                // See if the service to add is equal to the previously registered
                if( p[0].equals( si.getServiceId() ) )
                {
                    // If the registered service answers...
                    if( pingService(p[1]) )
                    {
                        // ...the service is the same and we skip it
                        newService = false;
                    }
                    else
                    {
                        // The registered service does not answer, so it is removed
                        // from the service directory 
                        removeServices( new String[]{ p[0] } );
                    }
                    // Service ids are expected to be unique in the table, so only the first
                    // matching row is considered.
                    break;
                }
            }
            // Inserts are deferred until every existing entry has been checked, so removals and
            // pings finish before any insert.
            if( newService )
                toadd.add(si);
        }
        
        // Add the required services
        for( Iterator itForeach = toadd.iterator(); itForeach.hasNext(); )
        {
            ServiceInfo si = (ServiceInfo)itForeach.next();
            addService( si );
        }    
    }
    
    /**
     * Inserts the service and its categories.
     */
    private void addService(ServiceInfo service) throws CATServiceException {
        // get a connection
        CATConnection conn = getConnection();
        
        try {
                // Add categories
                CategorizationInfo cat[] = service.getCategorization();
                // A service with no categories still gets its service row.
                if( cat != null && cat.length > 0 )
                {
                    String colname[] = { ServiceDirectory.SERVICE, ServiceDirectory.NAME, ServiceDirectory.VALUE };
                    String values[][] = new String[cat.length][];
                    for (int j = 0; j < cat.length; j++) 
                    {
                        String tmpval[] = { service.getServiceId(), cat[j].getName(), cat[j].getValue() };
                        values[j] = tmpval;
                    } 
                    // Categories are inserted before the service row; if the service insert then
                    // fails, the category rows are deleted below.
                    conn.insert(_categoryTable,colname,values);
                }

                // Add service
                String scolname[] = { ServiceDirectory.SERVICE, ServiceDirectory.INTERFACE, ServiceDirectory.DESCRIPTION, ServiceDirectory.ACCESSPOINT };
                String svalues[][] = { { service.getServiceId(), service.getInterface().getInterfaceId(), service.getDescription(), service.getAccessPoint() } };
                conn.insert(_serviceTable,scolname,svalues);
        } catch (RuntimeException e) {
           e.printStackTrace();
           conn.delete(_categoryTable, new String[] { ServiceDirectory.SERVICE }, new String[] { service.getServiceId() });
           throw new CATServiceException(e);
        }
        // Work is done
        releaseConnection(conn);
    }

    public ServiceInfo queryService(String serviceId) throws CATServiceException {
        if (mon.isTracing(1))
            mon.traceText("queryService " + serviceId);

        // Use getServiceInfo method
        String colname1[] = { ServiceDirectory.SERVICE };
        String values1[] = { serviceId };
        // Returns null when no service has this id.
        ServiceInfo ret = getServiceInfo(colname1, values1);
        
        if (mon.isTracing(1))
            mon.traceText("queryService return " + dump(new ServiceInfo[] { ret }));

        return ret;
    }

    /**
     * Returns all services when infos is null or empty, otherwise the services having every given categorization,
     * or null when none matches.
     */
    public ServiceInfo[] queryServices(CategorizationInfo infos[]) throws CATServiceException {
        if (mon.isTracing(1))
            mon.traceText("queryServices " + dump(infos));

        ServiceInfo ret[] = null;

        // A null array, as an empty one, selects every service.
        check(infos);

        if (infos == null || infos.length == 0) {
            // get a connection
            CATConnection conn = getConnection();
            
            List servicesToGet = new ArrayList();   
                 
            // Get all services
            String retCol2[] = {ServiceDirectory.SERVICE,ServiceDirectory.INTERFACE,ServiceDirectory.DESCRIPTION,ServiceDirectory.ACCESSPOINT};
            // Empty condition arrays select every row of the service table.
            String condCol2[] = {};
            String condVal2[] = {};
            CATResultSet resSet = null;
            try {
                resSet = conn.select(_serviceTable,condCol2,condVal2,retCol2);
                
                while( resSet.next() )
                { 
                    ServiceInfo si = new ServiceInfo();

                    // Description et ID
                    si.setServiceId(resSet.getString(ServiceDirectory.SERVICE));
                    si.setDescription(resSet.getString(ServiceDirectory.DESCRIPTION));
                    
                    // Interface 
                    InterfaceInfo ii = new InterfaceInfo();
                    ii.setInterfaceId(resSet.getString(ServiceDirectory.INTERFACE));
                    si.setInterface(ii);
                    
                    si.setAccessPoint(resSet.getString(ServiceDirectory.ACCESSPOINT));
                    
                    servicesToGet.add(si);
                }               
            }
            catch(Exception e) {
                e.printStackTrace();
                throw new CATServiceException(e);
            }
            finally {
                    if( resSet != null )
                            resSet.close();
            }
            
            ret = new ServiceInfo[servicesToGet.size()];
            // Transform the list into an array
            servicesToGet.toArray(ret);
        
            for (int j = 0; j < ret.length; j++) 
            {
                String retCol3[] = {ServiceDirectory.NAME,ServiceDirectory.VALUE};
                String condCol3[] = {ServiceDirectory.SERVICE};
                String condValues[] = {ret[j].getServiceId()};
                
                CATResultSet resSet2 = null;
                try {
                    // One category query per service; categories are attached to each ServiceInfo
                    // in place.
                    resSet2 = conn.select(_categoryTable,condCol3,condValues,retCol3);
                    List result = new ArrayList();
                    while( resSet2.next() )
                    {
                        CategorizationInfo ci = new CategorizationInfo();
                        ci.setName(resSet2.getString(ServiceDirectory.NAME));
                        ci.setValue(resSet2.getString(ServiceDirectory.VALUE));    
                                // Add it to the categorizations
                        result.add( ci );
                    }                    
                    CategorizationInfo tmpRet[] = new CategorizationInfo[result.size()];
                            result.toArray(tmpRet);
                    
                    ret[j].setCategorization(tmpRet);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    throw new CATServiceException(e);
                }
                finally {
                    if( resSet2 != null )
                        resSet2.close();
                }
            }
            // Work is done
            releaseConnection(conn); 
        } // FIN if (infos.length == 0)
        // The array was given as non null with length > 0
        else {
            // get a connection
            CATConnection conn = getConnection();
            
            // condCol = condition columns of the query
            String condCol[] = { ServiceDirectory.NAME, ServiceDirectory.VALUE };
            String retCol2[] = { ServiceDirectory.SERVICE };
            List resultServices = null;

            for (int j = 0; j < infos.length; j++) {
                // resultServices2 is the temporary list which will contain the SERVICE names of the resultSet
                List resultServices2 = new ArrayList();
                // The query to perform
                String condVal1[] = { infos[j].getName(), infos[j].getValue() };
                // Perform the query. For each found result, add the services in resultServices2
                
                CATResultSet resSet = null;
                try {
                    // NAME and VALUE serve here as condition columns, with SERVICE as the only
                    // returned column.
                    resSet = conn.select(_categoryTable,condCol,condVal1,retCol2);

                    while( resSet.next() )
                    {
                        resultServices2.add(resSet.getString(ServiceDirectory.SERVICE));
                    }                    
                }
                catch(Exception e) {
                    e.printStackTrace();
                    throw new CATServiceException(e);
                }
                finally{
                    if( resSet != null )
                        resSet.close();
                }
                
                // Keeps only the services found for every categorization so far. Example: [A, B]
                // then [B, C] leaves [B].
                if( resultServices != null )
                {
                    // List contains already the first query services
                    // We must remove the unwanted elements (those who are missing on the second query)
                    List commonServices = new ArrayList();
                    for( Iterator itForeach = resultServices.iterator(); itForeach.hasNext(); )
                    {
                        String p = (String)itForeach.next();
                        // Matching is a linear contains scan, so cost grows with the product of
                        // the two list sizes.
                        if( resultServices2.contains(p) )
                        {
                            commonServices.add(p);
                        }
                    }
                    resultServices = commonServices;
                }
                else
                    resultServices = resultServices2;
            } // End of information retrieval loop

            // Work is done
            releaseConnection(conn); 

            // resultServices is not empty if we have some data
            if (resultServices != null && resultServices.size() > 0) {
                String condCol1[] = { ServiceDirectory.SERVICE };
                String condVal1[] = null;
                ret = new ServiceInfo[resultServices.size()];

                // For each service name, query its full ServiceInfo and fill in the array ret.
                for (int j = 0; j < ret.length; j++) 
                {
                    condVal1 = new String[] { (String) resultServices.get(j) };
                    // Substitute current ret case by the result of the new query
                    ret[j] = getServiceInfo(condCol1,condVal1);
                }
            }
        }

        if (mon.isTracing(1))
            mon.traceText("queryServices return " + dump(ret));

        return ret;
    }

    /**
     * TODO How not to forget to release connection ? Include connection in the service info ?
     * TODO try/finally secures the code and is faster than cause cost of 1 interface for each service. 
     * @param condCol1
     * @param condVal1
     * @return ServiceInfo
     * @throws CATServiceException
     */
    private ServiceInfo getServiceInfo(String[] condCol1, String[] condVal1) throws CATServiceException {
        // Null when no service row matches the condition.
        ServiceInfo result = null;
        
        // get a connection
        CATConnection conn = getConnection();
           
        String retCol2[] = {ServiceDirectory.SERVICE,ServiceDirectory.INTERFACE,ServiceDirectory.DESCRIPTION,ServiceDirectory.ACCESSPOINT};
        
        CATResultSet resSet = null;
        try {
            resSet = conn.select(_serviceTable,condCol1,condVal1,retCol2);

           // Only one item is retrieved, no while()
           if( resSet.next() )
           {
                // Initializes the ServiceInfo
                result = new ServiceInfo();
                result.setServiceId(resSet.getString(ServiceDirectory.SERVICE));
                result.setDescription(resSet.getString(ServiceDirectory.DESCRIPTION));
                result.setAccessPoint(resSet.getString(ServiceDirectory.ACCESSPOINT));

                // Creation of the interface
                InterfaceInfo interinfo = new InterfaceInfo();
                interinfo.setInterfaceId(resSet.getString(ServiceDirectory.INTERFACE));
                
                result.setInterface(interinfo);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new CATServiceException(e);
        }
        finally {
            if( resSet != null )
            {
                resSet.close();
            }
        }
        
        // TODO Could release connection here
        // Read the categories of the service
        if( result != null )
        {
            String servName[] = { ServiceDirectory.SERVICE };
            String servVal[] = { result.getServiceId() };
            // return parameters from query
            String retCol[] = { ServiceDirectory.NAME, ServiceDirectory.VALUE };
            CATResultSet resSet2 = null;
            try {
                resSet2 = conn.select(_categoryTable,servName,servVal,retCol);
                List result2 = new ArrayList();
                while( resSet2.next() )
                {
                    CategorizationInfo ci = new CategorizationInfo();
                    ci.setName(resSet2.getString(ServiceDirectory.NAME));
                    ci.setValue(resSet2.getString(ServiceDirectory.VALUE));
                    result2.add( ci );
                }
                
                CategorizationInfo tmpRet[] = new CategorizationInfo[result2.size()];
                result2.toArray(tmpRet);
                
                result.setCategorization(tmpRet);
                
            }
            catch(Exception e) {
                e.printStackTrace(); 
                throw new CATServiceException(e);
            }
            finally {
                if( resSet2 != null )
                    resSet2.close();
            }
        }
  
        // Work is done
        releaseConnection(conn); 
        return result;
    }
    
    /**
     * Does nothing, so each get/release pair leaves the connection as returned by the persistency
     * manager.
     */
    private static final void releaseConnection(CATConnection connection)
    {
    	// Connections are not released here.
    }
    
    public void removeServices(String[] serviceIds) throws CATServiceException {
        if (mon.isTracing(1))
            mon.traceText("removeServices " + dump(serviceIds));

        if (serviceIds == null || serviceIds.length == 0)
            return;
        
        //get a connection
        CATConnection conn = getConnection();
                    
        for (int i = 0; i < serviceIds.length; i++) {
            String col[] = { ServiceDirectory.SERVICE };
            String val[] = { serviceIds[i] };
            // Categories are deleted before the service row, matching the insert order in reverse.
            conn.delete(_categoryTable,col,val);
            conn.delete(_serviceTable,col,val);
        }

        //work is done
        releaseConnection(conn);
    }

    /**
     * Formats the given services for tracing.
     */
    public final static String dump(ServiceInfo a[]) {
        StringBuffer sb = new StringBuffer();
        if (a != null) {
            sb.append("ServiceInfo").append('[').append(a.length).append(']');
            for (int i = 0; i < a.length; i++) {
                sb.append('\n').append("services").append('[').append(i).append(']').append('=');
                if (a[i] == null) {
                    sb.append("null");
                } else {
                    sb.append(a[i].getDescription()).append(' ');
                    sb.append(a[i].getServiceId()).append(' ');
                    sb.append(a[i].getAccessPoint()).append(" Interface ");
                    sb.append(a[i].getInterface().getInterfaceId()).append(' ');
                    sb.append(dump(a[i].getCategorization()));
                }
            }
        } else {
            sb.append("null");
        }
        return sb.toString();
    }

    /**
     * Formats the given categorizations for tracing.
     */
    private final static String dump(CategorizationInfo a[]) {
        StringBuffer sb = new StringBuffer();
        sb.append("CategoryInfos(");

        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (i > 0)
                    sb.append(", ");
                sb
                    .append('(')
                    .append(a[i].getName())
                    .append(", ")
                    .append(a[i].getValue())
                    .append(')');
            }
        } else {
            sb.append("null");
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Rejects services with a missing or too long field.
     */
    private final static void check(ServiceInfo a[]) throws CATServiceException {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                // Every text field must be non-null and at most MAXCHARLENGTH characters, the
                // width of the table columns; a 256-character id is rejected.
                if (a[i].getDescription() == null || a[i].getDescription().length() > MAXCHARLENGTH)
                    throw new CATServiceException(new IllegalArgumentException("Error in ServiceInfo description"));
                if (a[i].getServiceId() == null || a[i].getServiceId().length() > MAXCHARLENGTH)
                    throw new CATServiceException(new IllegalArgumentException("Error in ServiceInfo serviceId"));
                if (a[i].getAccessPoint() == null || a[i].getAccessPoint().length() > MAXCHARLENGTH)
                    throw new CATServiceException(new IllegalArgumentException("Error in ServiceInfo accessPoint"));
                // A null interface or a null array element throws NullPointerException rather than
                // CATServiceException.
                if (a[i].getInterface().getInterfaceId() == null
                    || a[i].getInterface().getInterfaceId().length() > MAXCHARLENGTH)
                    throw new CATServiceException(
                        new IllegalArgumentException("Error in ServiceInfo Interface interfaceId"));
                // A null categorization array is accepted.
                check(a[i].getCategorization());
            }
        }
    }

    /**
     * Rejects categorizations with a missing or too long name or value.
     */
    private final static void check(CategorizationInfo a[]) throws CATServiceException {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i].getName() == null || a[i].getName().length() > MAXCHARLENGTH)
                    throw new CATServiceException(new IllegalArgumentException("Error in CategorizationInfo name"));
                if (a[i].getValue() == null || a[i].getValue().length() > MAXCHARLENGTH)
                    throw new CATServiceException(new IllegalArgumentException("Error in CategorizationInfo value"));
            }
        }
    }

    /**
     * Formats the given strings for tracing.
     */
    private final static String dump(String a[]) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append(a[i]);
            }
        } else {
            sb.append("null");
        }
        sb.append(')');
        return sb.toString();
    }
    /**
     * Instance field written by the ping callback, so concurrent pings on one instance can
     * overwrite each other's result.
     */
    private boolean alive;

    /**
     * Pings the access point and tells whether the service answers.
     * 
     * @param accessPoint
     * @return boolean
     */
    private boolean pingService(String accessPoint)
    {
        HttpConnection connexion = new HttpConnection();
        alive = false;
        
        try {
            Hashtable header = new Hashtable();
            header.put("Content-Type", "text/plain");
                
            // The access point must already contain a query string, since the ping flag is
            // appended with '&'.
            connexion.transport(
                accessPoint + "&ping=true",
                header,
                new ISerializable() {
                    // Nothing is written: the ping request sends an empty body.
                    public void serialize(OutputStream os)
                        throws TransportException {
                    }
                },
                new IDeserializable() {
                    public void deserialize(InputStream is)
                        throws TransportException {
                        StringWriter str = new StringWriter();
                        int c;                        
                        try
                        {
                            while ((c = is.read()) != -1){
                                str.write(c);
                            }                        
                            // Only a body of exactly "alive" counts; surrounding whitespace or a
                            // newline fails the ping.
                            alive = "alive".equals(str.toString());
                        }
                        catch(IOException e)
                        {
                            if (mon.isTracing(1)) 
                                mon.traceException("Error caught while pinging service", e);
                        }    
                    }
                });
        }
        catch(TransportException e)
        {
            // An authentication request (401 or 407) means the service is up
            int status = connexion.getResponseStatus();
            // An authentication challenge proves the service answered, so it is treated as alive;
            // any other transport error leaves it dead.
            if( status == 401 || status == 407 )
                alive = true;
        }
        catch(Throwable t)
        {
            if (mon.isTracing(1)) 
                mon.traceException("Error caught while pinging service", t);
        }

        // False by default whenever the ping fails or the body differs.
        return alive;
    }
       
    /**
    *  Gets a checked connection to the "JSystem" database and throws an exception if none is available.
    *   
    *  @return Database Connection
    *  @see CATConnection
    *  @see CATPersistencyManager
    */
   private static final CATConnection getConnection() throws CATServiceException {
      // The returned connection is checked before use; a missing connection becomes a
      // CATServiceException.
      CATConnection conn = CATPersistencyManager.getConnection("JSystem");
      
      if( conn != null )
      {
    	  conn.check();
          return conn;
      }
      else
      {
        throw new CATServiceException(new RuntimeException("Error in getConnection"));
      }
   }
}
