/*
 * Backs a settings dialog for the service directory. onCreate fills the text fields from the
 * current environment and its CATSetting repository, and onSave writes the edited values back and
 * reports the outcome in the feedback label. The publish URI is kept as an environment variable,
 * while the remote credentials, SSL store passwords and proxy credentials are kept in two
 * CATSetting sections. Passwords are Base64-decoded on load and Base64-encoded on save, so both
 * methods must use the same keys and the same encoding. Both methods get the environment from
 * ServiceDirectoryController and leave the stored settings alone when it is null. A fully
 * successful save ends by asking the controller to update the service directory.
 */
package com.lanvebex.catjwsinfra.directory;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.catjsyenv.CATEnvException;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;
import com.lanvebex.catjsystem.catjsysso.CATBase64Utils;
import com.lanvebex.catjwsinfra.InternalServiceManager;
import com.lanvebex.catjwsinfra.TraceUtils;
import com.lanvebex.catjwsinfra.directory.impl.ServiceDirectory;

public class ServiceDirectorySettings extends CATUserDialog
{
   /**
    * Passed to the superclass as the catalog name, and used in onSave as the catalog key for the
    * save success and failure messages.
    */
   public static final String CATALOG_NAME = "ServiceDirectorySettings" ;

   // Parameters widgets - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - --
   public CATTextField _textFieldPublishUri ;

   /**
    * Remote server credentials. The three password fields hold decoded text, which onSave encodes
    * again before storing.
    */
   public CATTextField _textFieldRemoteUsername ;
   public CATTextField _textFieldRemotePassword ;
   public CATTextField _textFieldTrustStorePassword ;
   public CATTextField _textFieldKeyStorePassword ;

   /**
    * Proxy credentials, kept in the section named by ServiceDirectory.CATSETTING_PROXY_REPOSITORY
    * rather than in ServiceDirectoryRemoteSettings.
    */
   public CATTextField _textFieldProxyUsername ;
   public CATTextField _textFieldProxyPassword ;

   // User Feedback widgets - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   public CATLabel     _labelFeedback ;

   public ServiceDirectorySettings()
   {
   }

   public ServiceDirectorySettings( CATDialog iDialogParent, String iDialogName)
   {
      super( iDialogParent, iDialogName, ServiceDirectorySettings.CATALOG_NAME) ;
   }

   public void onCreate( CATDialog iDialog, CATNotification iNotif, Object iSource)
   {
      // Obtain the current environment to read service directory settings from
      CATEnvironment env = ServiceDirectoryController.getEnvironment() ;

      // Set the content of the different parameters text fields with default values
      if (env != null)
      {
         // Each value starts null, so a read that fails or finds nothing leaves its field empty.
         // For example, if the third getString throws, the username and password keep what was
         // read, and both store passwords stay null and display as empty.
         String publishUri = null ;

         String remoteUsername = null ;

         String remotePassword = null ;
         String remoteTrustStorePassword = null ;
         String remoteKeyStorePassword = null ;

         String proxyUsername = null ;

         String proxyPassword = null ;

         // Load service directory stored settings from the environment
         publishUri = env.getValue( "CATJWSServiceDirectory", null) ;

         try
         {
            // Settings exceptions are caught apart from the URI read, so a repository failure
            // still lets the URI and any values read before it reach the fields. The failure is
            // only traced and is not shown to the user.
            CATSetting repository = new CATSetting( env, true) ;

            remoteUsername = repository.getString( "ServiceDirectoryRemoteSettings",
                              "ServiceDirectoryRemoteUsr", null) ;

            remotePassword = repository.getString( "ServiceDirectoryRemoteSettings",
                              "ServiceDirectoryRemotePwd", null) ;

            remoteTrustStorePassword = repository.getString( "ServiceDirectoryRemoteSettings",
                              "ServiceDirectorySSLTrustStorePwd", null) ;
            remoteKeyStorePassword = repository.getString( "ServiceDirectoryRemoteSettings",
                              "ServiceDirectorySSLKeyStorePwd", null) ;

            proxyUsername = repository.getString( ServiceDirectory.CATSETTING_PROXY_REPOSITORY,
                              ServiceDirectory.CATSETTING_PROXY_USR, null) ;
            proxyPassword = repository.getString( ServiceDirectory.CATSETTING_PROXY_REPOSITORY,
                              ServiceDirectory.CATSETTING_PROXY_PWD, null) ;
         }
         catch (CATSettingException isExc)
         {
            TraceUtils.traceError( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
               "Unable to read Service Directory remote server settings") ;

            TraceUtils.traceException( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
               isExc) ;
         }

         // Decode password once read
         remotePassword = ( remotePassword != null) ? new String( CATBase64Utils.decode( remotePassword)) : null ;
         // Decoding runs after the try, so values read before a failure are still decoded. A null
         // value stays null and is shown as an empty field.
         remoteTrustStorePassword = ( remoteTrustStorePassword != null) ?
            new String( CATBase64Utils.decode( remoteTrustStorePassword)) : null ;
         remoteKeyStorePassword = ( remoteKeyStorePassword != null) ?
            new String( CATBase64Utils.decode( remoteKeyStorePassword)) : null ;

         proxyPassword = ( proxyPassword != null) ? new String( CATBase64Utils.decode( proxyPassword)) : null ;

         // Set the controls text to what has been read from the environment
         _textFieldPublishUri.setText( (publishUri != null) ? publishUri : "") ;
         _textFieldRemoteUsername.setText( (remoteUsername != null) ? remoteUsername : "") ;
         _textFieldRemotePassword.setText( (remotePassword != null) ?
            remotePassword : "") ;
         _textFieldTrustStorePassword.setText( (remoteTrustStorePassword != null) ?
            remoteTrustStorePassword : "") ;
         _textFieldKeyStorePassword.setText( (remoteKeyStorePassword != null) ?
            remoteKeyStorePassword : "") ;
         _textFieldProxyUsername.setText( (proxyUsername != null) ? proxyUsername : "") ;
         _textFieldProxyPassword.setText( (proxyPassword != null) ? proxyPassword : "") ;
      }

      // Clears feedback left by an earlier save, even when no environment is available, using a
      // single space rather than an empty title.
      _labelFeedback.setTitle( " ") ;
   }

   public void onSave( CATDialog iDialog, CATNotification iNotif, Object iSource)
   {
      // Starts true and is cleared by any failing step, so a failed URI save, a failed repository
      // save or a missing environment each lead to the failure message.
      boolean isSuccessful = true ;

      // Obtain the current environment to write service directory settings into
      CATEnvironment env = ServiceDirectoryController.getEnvironment() ;
      if (env != null)
      {
         // Obtain the content of the different parameters text fields
         String publishUri = InternalServiceManager.getServiceDirectoryUri( _textFieldPublishUri.getText().trim()) ;
         // Update the field content to display what is actually saved in the environment
         _textFieldPublishUri.setText( publishUri) ;

         // The non-password fields are stored as typed, without trimming; only the URI above is
         // trimmed and normalized.
         String remoteUsername = _textFieldRemoteUsername.getText() ;
         String remotePassword = _textFieldRemotePassword.getText() ;
         String remoteTrustStorePassword = _textFieldTrustStorePassword.getText() ;
         String remoteKeyStorePassword = _textFieldKeyStorePassword.getText() ;

         String proxyUsername =  _textFieldProxyUsername.getText() ;
         String proxyPassword =  _textFieldProxyPassword.getText() ;

         // Encode passwords before storing it
         String encodedRemotePassword = (remotePassword != null) ? CATBase64Utils.encode( remotePassword.getBytes()) : null ;
         // Mirrors the decoding in onCreate. String.getBytes here and new String there both use
         // the platform default charset, so values round-trip on the same platform.
         String encodedRemoteTSPassword = (remoteTrustStorePassword != null) ?
            CATBase64Utils.encode( remoteTrustStorePassword.getBytes()) : null ;
         String encodedRemoteKSPassword = (remoteKeyStorePassword != null) ?
            CATBase64Utils.encode( remoteKeyStorePassword.getBytes()) : null ;

         String encodedProxyPassword = (proxyPassword != null) ? CATBase64Utils.encode( proxyPassword.getBytes()) : null ;

         // The URI is written and the environment saved in its own try, before the repository
         // step, so a failure here still lets the credentials be saved.
         try
         {
            TraceUtils.traceInfo( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
               "Saving Service Directory URI setting") ;

            // A blank URI deletes the CATJWSServiceDirectory variable instead of storing an empty
            // value. onCreate then reads it as null and shows an empty field.
            if (publishUri.trim().length() == 0) env.delVariable( "CATJWSServiceDirectory") ;
            else env.setValue( "CATJWSServiceDirectory", publishUri) ;

            // Save changes to the environment
            env.save() ;
         }
         catch (CATEnvException isExc)
         {
            TraceUtils.traceError( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
               "Unable to save Service Directory URI setting") ;

            TraceUtils.traceException( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
               isExc) ;

            isSuccessful = false ;
         }

         // Each section is saved with saveRepo right after its values are set. If the remote
         // section throws, the proxy section is neither set nor saved, while an earlier successful
         // saveRepo still stands.
         try
         {
            TraceUtils.traceInfo( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
               "Saving Service Directory remote server settings") ;

            // Use dedicated Service Directory settings from current repository
            CATSetting repository = new CATSetting( env, true) ;

            // Set the service directory remote registry settings
            repository.setString( "ServiceDirectoryRemoteSettings",
               "ServiceDirectoryRemoteUsr", remoteUsername,
               0) ;
            repository.setString( "ServiceDirectoryRemoteSettings",
               "ServiceDirectoryRemotePwd", encodedRemotePassword,
               0) ;
            repository.setString( "ServiceDirectoryRemoteSettings",
               "ServiceDirectorySSLTrustStorePwd",
               encodedRemoteTSPassword, 0) ;
            repository.setString( "ServiceDirectoryRemoteSettings",
               "ServiceDirectorySSLKeyStorePwd",
               encodedRemoteKSPassword, 0) ;
            // Save the service directory remote registry settings section
            repository.saveRepo( "ServiceDirectoryRemoteSettings") ;

            // Set the service directory proxy settings
            repository.setString( ServiceDirectory.CATSETTING_PROXY_REPOSITORY, ServiceDirectory.CATSETTING_PROXY_USR,
               proxyUsername, 0) ;
            repository.setString( ServiceDirectory.CATSETTING_PROXY_REPOSITORY, ServiceDirectory.CATSETTING_PROXY_PWD,
               encodedProxyPassword, 0) ;
            // Save the service directory proxy settings section
            repository.saveRepo( ServiceDirectory.CATSETTING_PROXY_REPOSITORY) ;
         }
         catch (CATSettingException isExc)
         {
            TraceUtils.traceError( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
               "Unable to Service Directory remote server settings in current CATSetting repository") ;

            TraceUtils.traceException( ServiceDirectoryController.SERVICE_DIRECTORY_TRACE,
               isExc) ;

            // Marking failure here also stops the controller from applying the new settings below.
            isSuccessful = false ;
         }

         // Set service directory new settings
         if ( isSuccessful == true) ServiceDirectoryController.updateServiceDirectory() ;
      }
      // Without an environment nothing is saved
      else isSuccessful = false ;

      // User feedback is shown in the feedback label
      CATMessageCatalog msgCat = ServiceDirectoryController.getMessageCatalog() ;
      // Without a message catalog the label gets a single space, so the user sees no text for
      // either outcome.
      if ( isSuccessful == true)
      {
         _labelFeedback.setTitle( (msgCat != null) ? msgCat.get( ServiceDirectorySettings.CATALOG_NAME,
            "LabelFeedback.Title.SaveSuccess") : " ") ;
      }
      else
      {
         _labelFeedback.setTitle( (msgCat != null) ? msgCat.get( ServiceDirectorySettings.CATALOG_NAME,
            "LabelFeedback.Title.SaveFailure") : " ") ;
      }
   }
}
