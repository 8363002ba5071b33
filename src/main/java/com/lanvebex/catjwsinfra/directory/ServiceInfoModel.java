package com.lanvebex.catjwsinfra.directory;

import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjwsinfra.TraceUtils;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table model of directory services. The query result is kept in the parent's cache under
 * "ServiceInfos" as a Hashtable keyed by service id, and every accessor reads it back from there.
 */
public final class ServiceInfoModel extends CATKeyTableModel
{
   private ServiceDirectoryInquiry _parent ;

   private String   _interfaceDescIdFilter ;
   private long     _queryDuration ;

   public ServiceInfoModel( ServiceDirectoryInquiry iParent)
   {
      _interfaceDescIdFilter = null ;
      // -1 means no query has been timed yet.
      _queryDuration = -1L ;

      _parent = iParent ;
   }

   public long getQueryDuration()
   {
      return _queryDuration ;
   }

   /**
    * A null filter keeps every service. A new filter takes effect only on the next refreshContent.
    */
   public void setFilter( String iFilter)
   {
      _interfaceDescIdFilter = iFilter ;
   }

   /**
    * Returns the number of services the directory returned before the id and filter checks, not
    * the number stored. On a thrown error the repository is cached as it stands: null if the
    * failure came before it was created, otherwise partly filled. Either way it replaces the
    * previous cache.
    */
   private int queryImplementations()
   {
      // The result data container
      Hashtable infoRepository = null ;
      // Get the number of implementations (max amount) retrieved
      int resultCount = 0 ;

      // Make service directory query
      try
      {
         // Starts empty, so a missing directory gives zero results instead of a null array.
         ServiceInfo[] results = new ServiceInfo[0] ;

         // Fills the service descriptor search criteria
         CategorizationInfo[] criteria = new CategorizationInfo[0] ;

         // Make the query on a service directory in subscribed state
         long dateStart = Calendar.getInstance().getTime().getTime() ;

         // With no directory, no query is made and the timed interval covers nothing.
         IServiceDirectory sd = ServiceDirectoryController.getServiceDirectory() ;
         if (sd != null) results = sd.queryServices( criteria) ;

         long dateEnd = Calendar.getInstance().getTime().getTime() ;
         // Wall-clock milliseconds; a start of 1000 and an end of 1250 give 250. It is left
         // unchanged when the query throws.
         _queryDuration = dateEnd - dateStart ;

         // Store number of service descriptor implementations
         resultCount = (results != null) ? results.length : 0 ;

         // Populate data repository
         infoRepository = new Hashtable( resultCount) ;

         for (int i = 0 ; i < resultCount ; ++i)
         {
            // Get the Service Info object of the result
            ServiceInfo result = results[i] ;

            String implId = result.getServiceId() ;
            // Check unique identifier to insure retrieved info is not degenerated
            if ((implId != null) == false) continue ;
            // Keep only the implementations of the filtered interface, when there is a filter
            if ((_interfaceDescIdFilter != null) && ((result.getInterface() == null) || !_interfaceDescIdFilter.equals( result.getInterface().getInterfaceId()))) continue ;

            // A later result with an already stored id replaces the earlier one.
            infoRepository.put( implId, result) ;
         }
      }
      catch (Throwable exc)
      {
         TraceUtils.traceError( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
            "Service Directory query failed") ;

         TraceUtils.traceException( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
            exc) ;
      }

      // Feed results into the local cache of the parent
      _parent.cacheData( "ServiceInfos", infoRepository) ;

      return resultCount ;
   }

   /**
    * The query must run before the parent refresh, so the table reads the new cache.
    */
   public void refreshContent()
   {
      // To re-query the corresponding object data, we override the table model's refresh method
      queryImplementations() ;

      // Let the parent class refresh the table
      super.refreshContent() ;
   }

   public int getColumnCount()
   {
      return 3 ;
   }

   public int getColumnWidth( int iKeyCol)
   {
      // Widths for the three shown columns; other indexes use the parent class value.
      if (iKeyCol == 0) return 50 ;
      else if (iKeyCol == 1) return 50 ;
      else if (iKeyCol == 2) return 32 ;
      else if (iKeyCol == 3) return 10 ;
      else return super.getColumnWidth( iKeyCol) ;
   }

   public int getColumnAlignment( int iKeyCol)
   {
      return 0 ;
   }

   public String getColumnTitle( int iKeyCol)
   {
      String res = "" ;

      CATMessageCatalog msgCat = ServiceDirectoryController.getMessageCatalog() ;

      // Column 2 has no title branch and gets an empty string.
      if ( iKeyCol == 0)
      {
         res = (msgCat != null) ? msgCat.get( "ServiceDirectoryInquiry",
            "Implementation.Name") : "" ;
      }
      else if ( iKeyCol == 1)
      {
         res = (msgCat != null) ? msgCat.get( "ServiceDirectoryInquiry",
            "Implementation.InterfaceName") : "" ;
      }

      return res ;
   }

   /**
    * Always at least 1: 5 cached services give 5, while an empty or missing cache gives 1, the row
    * that shows the NoData message.
    */
   public int getKeyCount()
   {
      // Basic table parameters
      int resultCount = 0 ;

      // To have a feedback message when no results, we always return at least one key
      Hashtable infoRepository = (Hashtable) _parent.restoreFromCache( "ServiceInfos") ;
      if (infoRepository != null)
      {
         resultCount = infoRepository.size() ;
         if (resultCount == 0) ++resultCount ;
      }
      else
      {
         resultCount = 1 ;
      }

      return resultCount ;
   }

   /**
    * Copies keys in Hashtable enumeration order, skipping the first iIndexStart and stopping when
    * oKeys is full. With 5 keys, a start of 2 and an array of length 2, the third and fourth keys
    * are copied. When no key is copied the slots keep their contents, and getCell shows NoData for
    * a null key.
    */
   public void getKeys( int iIndexStart, String[] oKeys)
   {
      // Get the cached result set
      Hashtable infoRepository = (Hashtable) _parent.restoreFromCache( "ServiceInfos") ;
      if (infoRepository == null) return ;

      String key = null ;
      int iCurrent = 0 ;
      int oCurrent = 0 ;
      for (Enumeration e = infoRepository.keys() ; e.hasMoreElements() ;)
      {
         // Return only keys starting from the given index
         key = (String) e.nextElement() ;
         if ((iCurrent >= iIndexStart) && (oCurrent < oKeys.length)) oKeys[oCurrent++] = key ;
         ++iCurrent ;
      }
   }

   public String getCell( String iKey, int iKeyCol)
   {
      String res = null ;

      // Get message catalog
      CATMessageCatalog msgCat = ServiceDirectoryController.getMessageCatalog() ;

      // If we have no key, display a default "no data" message
      boolean doDefaultCell = false ;

      Hashtable infoRepository = (Hashtable) _parent.restoreFromCache( "ServiceInfos") ;
      // NoData is shown for a missing cache, a null or unknown key, a null interface or access
      // point, and any column beyond 2.
      if (infoRepository == null) doDefaultCell = true ;
      else if ((iKey != null) == false) doDefaultCell = true ;
      else
      {
         // Get the service information corresponding to the given implementation key
         ServiceInfo info = (ServiceInfo) infoRepository.get( iKey) ;
         if (info == null) doDefaultCell = true ;
         else
         {
            // Building cell content (0-based column)
            if ((iKeyCol == 0) == true)
            {
               res = info.getServiceId() ;
            }
            else if ((iKeyCol == 1) == true)
            {
               InterfaceInfo intInfo = info.getInterface() ;
               if (intInfo != null) res = intInfo.getInterfaceId() ;
               else doDefaultCell = true ;
            }
            else if ((iKeyCol == 2) == true)
            {
               if (info.getAccessPoint() != null) res = info.getAccessPoint() ;
               else doDefaultCell = true ;
            }
            else
            {
               doDefaultCell = true ;
            }
         }
      }

      // If cell was built "as expected" (i.e. not defaulted), we're fine
      if (doDefaultCell == false) return res ;

      // Default cell content: "No Data" is available in the catalog
      return (msgCat != null) ? msgCat.get( "ServiceDirectoryInquiry", "NoData") : "" ;
   }
}
