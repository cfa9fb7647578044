/*
 * Static helpers for device control and status: reboot, shutdown request, uptime, build date,
 * memory figures, setting the clock, a device identifier and battery level. Reboot and setting the
 * time rely on system-level Android permissions. Errors are handled unevenly: some methods print
 * them, some return a fallback value, and setDateTime(Context, long) lets them propagate.
 */
package ru.quaralix.common;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class QtSysUtils {

    public static void reboot(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A null reason requests an ordinary reboot.
            pm.reboot(null);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void poweroff(Context context) {
        try {
            // KEY_CONFIRM false asks for shutdown without a confirmation dialog.
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
            Intent shutdown = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
            shutdown.putExtra("android.intent.extra.KEY_CONFIRM", false);
            shutdown.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shutdown);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String uptime() {
        // Milliseconds since boot, including deep sleep, as a plain decimal string.
        long _uptime = SystemClock.elapsedRealtime();
        return String.format("%d", _uptime);
    }
    public static String osBuildDate() {
        // Build.TIME is milliseconds since the epoch, formatted day-first in the default time
        // zone.
        Date d = new Date(Build.TIME);
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return formatter.format(d);
    }

    public static long getTotalSystemMemory(Context context) {
        // Total memory in bytes as reported by ActivityManager.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); activityManager.getMemoryInfo(mi); return mi.totalMem;
    }

    public static long getAvailableSystemMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); activityManager.getMemoryInfo(mi); return mi.availMem;
    }

    public static void setDateTime(Context context, long ts) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ts is milliseconds since the epoch; unlike the overload below, failures are thrown to
        // the caller.
        am.setTime(ts);
    }

    public static boolean setDateTime(Context context, int nYear, int nMonth, int nDay, int nHour, int nMinute, int nSecond ) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, so nMonth 3 becomes March. Milliseconds keep their
            // current value, because set does not clear them.
            calendar.set(nYear, nMonth-1, nDay, nHour, nMinute, nSecond);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setTime(calendar.getTimeInMillis());
            return true;
        }
        catch(Exception e) {
            Log.e("GH_LOG", e.toString());
            return false;
        }
    }

    /**
     * Tries getImei, then getDeviceId, then ANDROID_ID, moving on when a value is empty or a call
     * throws. The result can still be null.
     */
    public static String getIMEI(Context context) {
        String res = null;
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    res = tm.getImei();
                } catch (final Exception e) {
                }
                if (res == null || res.length() == 0) {
                    try {
                        res = tm.getDeviceId();
                    } catch (final Exception e) {
                    }
                }
            }
            if (res == null || res.length() == 0) {
                res = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        catch (final Exception e) { }   // на всякий случай в конце и не останавливаем прогу
        return res;
    }

    public static float getBatteryLevel(Context context) {
        // Registering a null receiver just returns the last sticky battery broadcast.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50% when the level or scale is unknown
        if(level == -1 || scale == -1) {
            return 50.0f;
        }

        // Level 90 on scale 200 gives 45.0, a percentage independent of the scale.
        return (((float)level / (float)scale) * 100.0f);
    }

}
