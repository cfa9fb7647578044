package com.tormerix.packet8583.exception;

import com.tormerix.base.exception.BwBaseException;

/**
 * ISO 8583 configuration or field error. Unchecked, as its base BwBaseException, so the SAX
 * handler's startElement may declare it.
 */
public class Packet8583Exception
  extends BwBaseException
{
  /**
   * Fixed so a serialized instance can still be read after the class changes.
   */
  private static final long serialVersionUID = 1L;

  public Packet8583Exception(String message)
  {
    super(message);
  }
}
