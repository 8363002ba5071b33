package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception carrying an error code, an error message and optional message
 * arguments.
 * 
 */

public class CATServiceException extends Exception implements ICATServiceException {
  private Throwable _cause;
  private int _errorCode;
  private String _errorMessage;
  private String[] _errorArgs;

  private static CATIMonitor _monitor = CATMonitorManager.get("CATJWSInfra");

  public CATServiceException() {
    this(0, null, "CATJWSInfra");
  }

  /**
   * Constructor requires and integer error code as an argument
   * 
   * @param errorCode Integer error code associated with the exception
   */

  public CATServiceException(int errorCode) {
    this(errorCode, null, "CATJWSInfra");
  }

  /**
   * Constructor looks up the error message for the integer error code in the
   * given message catalog
   * 
   * @param errorCode Integer error code associated with the exception
   * @param messageKey Message catalog from which the error message is taken
   */

  public CATServiceException(int errorCode, String messageKey) {
    this(errorCode, null, messageKey);
  }

  /**
   * Constructor uses CATJWSInfra message catalog and requires errorCode and an
   * array of error arguments
   * 
   * @param errorCode Integer error code associated with the exception
   */

  public CATServiceException(int errorCode, String[] args) {
    this(errorCode, args, "CATJWSInfra");
  }

  /**
   * Constructor requires parameters pertaining to error message. In context, the
   * error message for the exception is obtained from the given message catalog
   * designated by its key.
   * 
   * @param errorCode Integer error code associated with the exception
   * @param args      Array of arguments for obtaining the error message
   * @param messageKey Message catalog from which this exception inserts a message
   */

  public CATServiceException(int errorCode, String[] args, String messageKey) {
    generateError(errorCode, args, messageKey);
  }

  /**
   * Wraps the given exception; the error message is its stack trace
   * @param cause the exception cause
   * 
   */

  public CATServiceException(Throwable cause) {
    // Wrapping a throwable always uses code 105, and the message is the full stack trace text of
    // the cause.
    _errorCode = 105;
    _cause = cause;
    _errorMessage = toString(cause);
  }

  /**
   * Constructor requires parameters pertaining to error message. In context, the
   * error message is passed in as an argument.
   * 
   * @param errorCode Integer error code associated with the exception
   */

  public CATServiceException(int errorCode, String errorMessage, String[] args) {
    // This stores the message directly, with no catalog lookup and no placeholder formatting.
    _errorCode = errorCode;
    _errorMessage = errorMessage;
    _errorArgs = args;
  }

  /**
   * Returns the error code associated with this exception
   */

  public int getErrorCode() {
    return _errorCode;
  }

  /**
   * Sets the error code associated with this exception
   * 
   * @param errorCode Integer error code associated with the exception
   */

  public void setErrorCode(int errorCode) {
    _errorCode = errorCode;
  }

  /**
   * Returns the error message associated with this exception
   */

  public String getMessage() {
    return _errorMessage;
  }

  /**
   * Sets the error message associated with this exception
   */

  public void setMessage(String message) {
    _errorMessage = message;
  }

  /**
   * Gets an array that contains exception error arguments
   * 
   * @return Array containing all the error arguments
   */

  public String[] getErrorArguments() {
    return _errorArgs;
  }

  /**
   * Sets the error arguments for this exception. An array containing relevant
   * error arguments is passed to this method
   * 
   * @param args Array containing all the error arguments
   */

  public void setErrorArguments(String[] args) {
    _errorArgs = args;
  }

  /**
   * Resolves the message from the session catalog, else a newly built English catalog, else falls
   * back to "Error Code: N". Never throws: a failure to build the catalog is only traced.
   */
  private void generateError(int errorCode, String[] args, String messageKey) {
    _errorCode = errorCode;
    _errorArgs = args;
    CATMessageCatalog catalog = null;

    CATSession session = CATSession.getCurrentSession();
    if (session != null) {
      catalog = session.getMessageCatalog();
    }

    if (catalog == null) {
      try {
        CATEnvironment environment = CATServiceUtilities.getInstance().getCurrentEnvironment();
        catalog = new CATMessageCatalog(environment, "English");
      } catch (Exception e) {
        if (_monitor.isTracing(1)) {
          _monitor.traceException("Unable to create the English message catalog", e);
        }
      }
    }

    String message = null;
    if (catalog != null && messageKey != null) {
      // The catalog entry key is "Error_" followed by the code, so code 105 is looked up as
      // "Error_105" under the given message key.
      message = catalog.get(messageKey, "Error_" + errorCode);
      if (message != null) {
        _errorMessage = message;
        // Placeholders are substituted only when at least one argument is given; otherwise the
        // catalog text is kept as is.
        if (args != null && args.length > 0) {
          _errorMessage = formatMessage(message, args);
        }
      }
    }

    // When the key is null or the catalog has no entry, the message is never left null.
    if (_errorMessage == null) {
      _errorMessage = "Error Code: " + errorCode;
    }
  }

  /**
   * Replaces every placeholder /p1, /p2, ... in the message with the matching
   * argument.
   */
  static String formatMessage(String message, String[] args) {
    if (args != null) {
      int count = args.length;
      for (int i = count - 1; i >= 0; i--) {
        // Placeholders are replaced from the last down, each over the output of the previous
        // pass, so "/p10" is replaced before "/p1" could match its start.
        String ph = "/p" + (i + 1);
        StringBuffer buffer = new StringBuffer();
        int index1 = 0;
        int index2 = 0;
        do {
          index2 = message.indexOf(ph, index1);
          if (index2 == -1) {
            buffer.append(message.substring(index1));
            message = buffer.toString();
            break;
          }
          buffer.append(message.substring(index1, index2));
          buffer.append(args[i]);
          // Scanning resumes after the inserted placeholder in the original text, so an argument
          // that itself contains "/p1" is not expanded again in this pass.
          index1 = index2 + ph.length();
        } while (true);
      }
    }
    return message;
  }

  /**
   * Displays the exception object in a user readable form
   */

  public String toString() {
    if (_cause != null)
      return super.toString() + "\ncause:\n" + _cause;
    else
      return super.toString();
  }

  public Throwable getCause() {
    return _cause;
  }

  /**
   * The cause's own trace is printed first, then this exception's trace, because the cause is kept
   * in a private field rather than in Throwable's cause chain.
   */
  public void printStackTrace() {
    if (_cause != null)
      _cause.printStackTrace();
    super.printStackTrace();
  }

  public void printStackTrace(PrintStream s) {
    if (_cause != null)
      _cause.printStackTrace(s);
    super.printStackTrace(s);
  }

  public void printStackTrace(PrintWriter s) {
    if (_cause != null)
      _cause.printStackTrace(s);
    super.printStackTrace(s);
  }

  public static String toString(Throwable t) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The writer is flushed before the stream is read so that no buffered trace text is lost.
    PrintWriter s = new PrintWriter(os);
    t.printStackTrace(s);
    s.flush();
    String str = os.toString();
    s.close();
    return str;
  }

  public String getStackTraceAsString() {
    return toString(this);
  }
}
