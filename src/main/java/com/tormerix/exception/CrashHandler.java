package com.tormerix.exception;

import android.content.Context;
import android.util.Log;

/**
 * Uncaught-exception handler of the application (installed by BaseApplication when debug is 0):
 * it logs the crash and then hands it on to the handler that was installed before it, so the
 * platform (or a test runner) still sees the failure.
 */
public class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  private static final String TAG = CrashHandler.class.getName();
  private static CrashHandler instance;
  private Thread.UncaughtExceptionHandler previousHandler;
  private Context context;

  private CrashHandler() {}

  /**
   * Synchronized so two threads calling first can't make two handlers with different previous
   * handlers.
   */
  public static synchronized CrashHandler getInstance()
  {
    if (instance == null) {
      instance = new CrashHandler();
    }
    return instance;
  }

  /**
   * Installs this handler as the default one; a second call keeps the first previous handler.
   */
  public void init(Context context)
  {
    this.context = context;
    Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
    // Skipping when this is already installed keeps previousHandler from pointing at this handler,
    // which would recurse on every crash.
    if (current != this)
    {
      this.previousHandler = current;
      Thread.setDefaultUncaughtExceptionHandler(this);
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex)
  {
    // Written with android.util.Log directly: LogUtil is switched off after ServiceManager.init.
    Log.e(TAG, "Uncaught exception in thread " + thread.getName()
        + (this.context != null ? " of " + this.context.getPackageName() : ""), ex);
    // With no earlier handler the trace is printed and the thread ends; nothing here kills the
    // process.
    if (this.previousHandler != null) {
      this.previousHandler.uncaughtException(thread, ex);
    } else {
      ex.printStackTrace();
    }
  }
}
