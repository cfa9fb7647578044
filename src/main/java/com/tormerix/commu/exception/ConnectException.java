package com.tormerix.commu.exception;

/**
 * A connect, send, receive or disconnect of a Connection failed; the code goes to the
 * CommuListener with the message.
 */
public class ConnectException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  /**
   * Where SocketConnection throws this, the code is one of Connection's ERR_ values, 3 to 6.
   */
  private final int errorCode;

  public ConnectException(int errorCode, String message)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return this.errorCode;
  }
}
