package com.tormerix.commu.exception;

/**
 * A configuration (XML asset) or connection set-up could not be read: code 0 the file is
 * missing, 1 a parameter is wrong or missing.
 */
public class InitException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  /**
   * SSLSocketConnection uses code 1 for every failure of its set-up.
   */
  private final int errorCode;

  public InitException(int errorCode, String message)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return this.errorCode;
  }
}
