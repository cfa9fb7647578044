/*
 * Application entry point that stores itself as the static instance and runs optional startup
 * steps driven by integer flags in config.xml, read through XMLmanager. The crash handler is
 * installed when debug is 0, the database manager when initDataBase is 1, and the service manager
 * when initServiceManager is 1. If a step's try block throws, its init is still called from the
 * catch block.
 */
package com.tormerix.base.application;

import android.app.Application;

import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.database.DataBaseManager;
import com.tormerix.exception.CrashHandler;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.widgets.ViewSet;

public class BaseApplication
  extends Application
{
  private static BaseApplication instance;
  
  public static BaseApplication getApp()
  {
    return instance;
  }
  
  public static BaseApplication getInstance()
  {
    return instance;
  }
  
  public void onCreate()
  {
    super.onCreate();
    ViewSet.getScreen(this);
    // The instance is assigned before the init steps, so getApp and getInstance return this object
    // while they run; before onCreate both return null.
    instance = this;
    try
    {
      // The flag is read once for the log line and again for the test, each time through a new
      // XMLmanager.
      LogUtil.si(getClass(), "The debug flag is " + new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "debug"));
      if (new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "debug") == 0) {
        CrashHandler.getInstance().init(getApplicationContext());
      }
    }
    catch (InitException crashException)
    {
      crashException.printStackTrace();
      CrashHandler.getInstance().init(getApplicationContext());
    }
    try
    {
      LogUtil.si(getClass(), "The initDataBase flag is " + new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initDataBase"));
      if (new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initDataBase") == 1) {
        DataBaseManager.getInstance().init(getApplicationContext());
      }
    }
    catch (InitException dataBaseException)
    {
      dataBaseException.printStackTrace();
      DataBaseManager.getInstance().init(getApplicationContext());
    }
    try
    {
      LogUtil.si(getClass(), "The initServiceManager flag is " + new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initServiceManager"));
      if (new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initServiceManager") == 1) {
        ServiceManager.getInstence().init(getApplicationContext());
      }
    }
    catch (Exception serviceException)
    {
      serviceException.printStackTrace();
      try
      {
        // The retry is wrapped on its own so that a second failure is only printed and onCreate
        // still returns normally.
        ServiceManager.getInstence().init(getApplicationContext());
      }
      catch (Exception retryException)
      {
        retryException.printStackTrace();
      }
    }
  }
}
