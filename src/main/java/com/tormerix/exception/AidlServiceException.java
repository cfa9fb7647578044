package com.tormerix.exception;

/**
 * Thrown by the SDK entry points (ServiceManager getters, binder argument checks) when a call
 * cannot be served; the message says why.
 */
public class AidlServiceException
  extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * This one is checked, unlike the BwBaseException subclasses, so callers must catch or declare
   * it.
   */
  public AidlServiceException(String message)
  {
    super(message);
  }
}
