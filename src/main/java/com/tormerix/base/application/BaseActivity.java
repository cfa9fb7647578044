/*
 * Base activity that finishes itself after a period without user input. A Handler holds one
 * pending timeout message. Touches, key releases, activity results and resume re-arm it through
 * resetTimeOut, while pause, destroy, save-state and user-leave remove it. The length is 60
 * seconds when GlobalTransData holds a terminal at creation, and setTimeoutSec can change it at
 * any time. Subclasses can override handlerTimeoutMsg to react to the timeout some other way than
 * finishing.
 */
package com.tormerix.base.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

public class BaseActivity
  extends Activity
{
  private static final int MSG_TIME_OUT = 30;
  protected GlobalTransData mApp;
  /**
   * The Handler is bound to the looper of the thread that constructs the activity, so the timeout
   * callback runs there. Pending timeouts all carry MSG_TIME_OUT, so removeMessages with that code
   * cancels them.
   */
  protected Handler mHandler = new Handler()
  {
    public void handleMessage(Message message)
    {
      // Only MSG_TIME_OUT triggers the timeout; any other code returns at once.
      if (message.what != MSG_TIME_OUT) {
        return;
      }
      BaseActivity.this.handlerTimeoutMsg();
    }
  };
  /**
   * Stays 0 unless a terminal is set or setTimeoutSec is called; with 0 no timeout message is
   * sent.
   */
  private long mTimeoutSec = 0L;
  
  protected long getTimeoutSec()
  {
    return this.mTimeoutSec;
  }
  
  /**
   * The default reaction to the timeout is to close the activity; overriding this changes what an
   * idle period does.
   */
  protected void handlerTimeoutMsg()
  {
    finish();
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    resetTimeOut();
    super.onActivityResult(requestCode, resultCode, intent);
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.mApp = GlobalTransData.getInstance();
    // Only here does the timeout get its 60 second default; onResume then arms it through
    // resetTimeOut.
    if (this.mApp.mTerm != null) {
      this.mTimeoutSec = 60L;
    }
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
  }
  
  protected void onDestroy()
  {
    LogUtil.si(getClass(), "onDestroy");
    this.mHandler.removeMessages(MSG_TIME_OUT);
    super.onDestroy();
  }
  
  protected void onPause()
  {
    LogUtil.si(BaseActivity.class, "onPause");
    // The pending timeout is cancelled so that an activity in the background is not finished by a
    // stale message.
    this.mHandler.removeMessages(MSG_TIME_OUT);
    super.onPause();
  }
  
  protected void onResume()
  {
    LogUtil.si(getClass(), "onResume");
    resetTimeOut();
    super.onResume();
  }
  
  protected void onSaveInstanceState(Bundle outState)
  {
    LogUtil.si(getClass(), "onSaveInstanceState");
    this.mHandler.removeMessages(MSG_TIME_OUT);
    super.onSaveInstanceState(outState);
  }
  
  protected void onUserLeaveHint()
  {
    LogUtil.si(getClass(), "onUserLeaveHint");
    this.mHandler.removeMessages(MSG_TIME_OUT);
    super.onUserLeaveHint();
  }
  
  /**
   * Every touch passes through here before it reaches the views, so any tap restarts the idle
   * countdown.
   */
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    resetTimeOut();
    return super.dispatchTouchEvent(event);
  }
  
  public Handler getHandler()
  {
    return this.mHandler;
  }
  
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    LogUtil.si(getClass(), "onKeyUp" + keyCode);
    resetTimeOut();
    return super.onKeyUp(keyCode, event);
  }
  
  public boolean onTouchEvent(MotionEvent event)
  {
    LogUtil.si(getClass(), "onTouchEvent");
    resetTimeOut();
    return super.onTouchEvent(event);
  }
  
  public void resetTimeOut()
  {
    // Removing first keeps at most one timeout pending; for example, an mTimeoutSec of 60 posts
    // one message due in 60000 ms.
    this.mHandler.removeMessages(MSG_TIME_OUT);
    if (this.mTimeoutSec > 0L) {
      this.mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 1000L * this.mTimeoutSec);
    }
  }
  
  public void setTimeoutSec(long timeoutSec)
  {
    // The new value takes effect at once: 0 or less cancels the pending timeout and arms no new
    // one.
    this.mTimeoutSec = timeoutSec;
    LogUtil.si(getClass(), "setTimeoutSec" + timeoutSec);
    resetTimeOut();
  }
}
