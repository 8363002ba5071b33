package com.lanvebex.catjwsinfra;

/**
 * What a service error carries to its caller: a code, a message and the message arguments.
 */
public interface ICATServiceException {

  int getErrorCode();

  String getMessage();

  /**
   * The values that go with the message, as strings.
   */
  String[] getErrorArguments();
}
