package com.tormerix.database.exception;

import com.tormerix.base.exception.BwBaseException;

/**
 * Database failure (not initialised, bad table configuration, SQL error). Unchecked, as its base
 * BwBaseException, so SQLiteOpenHelper overrides may declare it.
 */
public class BwDatabaseException
  extends BwBaseException
{
  /**
   * Fixed so a serialized instance can still be read after the class changes.
   */
  private static final long serialVersionUID = 1L;

  public BwDatabaseException(String message)
  {
    super(message);
  }
}
