/*
 * Static helpers for a device launcher. They check for installed packages, find a local 192.168
 * address, start a Wi-Fi hotspot, turn Wi-Fi on and join a given network, open settings pages or
 * other apps by a short page name, and power on a fiscal device through a sysfs node. Apart from
 * the instance field, the methods share no state, and most of them take a Context to reach Android
 * system services. Several block the calling thread with Thread.sleep, for 5 to 14 seconds, so a
 * caller on the main thread stalls for that long.
 */
package ru.quaralix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RecoverySystem;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import ru.quaralix.activity.MainActivity;

public class SettingsHelper {

    /**
     * Holds the most recently constructed instance; each new SettingsHelper overwrites it.
     */
    private static SettingsHelper m_instance = null;

    private static final String TAG = "stshlp";

    public SettingsHelper() {
        m_instance = this;
    }

    /**
     * Returns true when the package has at least one activity the PackageManager can resolve for a
     * bare intent limited to that package; a null or empty result gives false.
     */
    public static boolean checkPackage(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent().setPackage(packageName);
        List<ResolveInfo> resolves = pm.queryIntentActivities(i,
                PackageManager.GET_INTENT_FILTERS);

        if(resolves != null && resolves.size() >= 1)
        {
            return true;
        }

        return false;
    }

    /**
     * Scans every address of every network interface and keeps the last one whose text starts with
     * "192.168.". If there is no such address, or enumeration throws, the empty string is
     * returned.
     */
    public static String getHotspotAddress(Context context) {
        String ip = "";

        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    String localIp = inetAddress.getHostAddress();

                    if (localIp.startsWith("192.168.")) {// May be local
                        // hotspot address
                        intf.getName();

                        // A later match overwrites an earlier one, so with two 192.168 addresses
                        // on different interfaces the one enumerated last wins.
                        ip = localIp;
                    }
                }
            }
        }
        catch (Exception e) {
        }

        return ip;
    }

    /**
     * Sets the client limit, turns station Wi-Fi off if it is on, then enables the access point
     * through the hidden setWifiApEnabled method via reflection. Reflection failures are only
     * logged, and the method always returns an empty string whatever happens.
     */
    public static String startHotspot(Context context, String ssid, String pass, String connupp)
    {
        GhLogger.log(TAG, "BEFORE_APP_HOTSPOT: " + ssid);

        // A connupp of "1" allows one client; any other value, such as "0" or "2", leaves the
        // limit at 5.
        int cu = 5;
        if(connupp.equals("1"))
        {
            cu = 1;
        }

        Settings.System.putInt(context.getContentResolver(), "wifi_hotspot_max_client_num", cu);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null)
        {
            if(wifiManager.isWifiEnabled())
            {
                wifiManager.setWifiEnabled(false);
                try
                {
                    // Waits five seconds after switching Wi-Fi off before the access point is
                    // configured and enabled.
                    Thread.sleep(5000);
                }
                catch(Exception exx) {}
            }
        }
        WifiConfiguration netConfig = new WifiConfiguration();

        // Unlike checkWifi, the SSID and key are passed without added quotes.
        netConfig.SSID = ssid;
        netConfig.preSharedKey = pass;

        GhLogger.log(TAG, "INIT_CONF " + netConfig.SSID);

        netConfig.hiddenSSID = false;
        netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        // 4 - WPA2_PSK (скрытая константа)
        netConfig.allowedKeyManagement.set(4);
        netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        try
        {
            wifiManager.addNetwork(netConfig);
            // setWifiApEnabled is not public API, so it is looked up by name; if it is missing,
            // the NoSuchMethodException lands in the catch below.
            Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setWifiApEnabled.invoke(wifiManager, netConfig, true);
        }
        catch(Exception ttex)
        {
            GhLogger.log(TAG, ttex.toString());
        }

        return "";
    }

    /**
     * Acts only when Wi-Fi is off. It turns Wi-Fi on, joins the given WPA network and reports, as
     * Russian text, whether any network is connected or connecting afterwards. If Wi-Fi was
     * already on, nothing is changed and only that fact is reported. On any exception the log
     * built so far is replaced by the exception text.
     */
    public static String checkWifi(Context ctx, String ssid, String pass) {
        String wifiCheckLog = "";

        try {
            WifiManager wifiManager = (WifiManager) ctx
                    .getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                wifiCheckLog += "WiFi был выключен. Включение WiFi\n";
                wifiManager.setWifiEnabled(true);
                Thread.sleep(7000);
                wifiCheckLog += "Пытаюсь подключиться к сети quaralix\n";

                WifiConfiguration conf = new WifiConfiguration();

                // WifiConfiguration expects a quoted SSID and passphrase for a named WPA network,
                // e.g. ssid quaralix becomes "quaralix".
                conf.SSID = "\"".concat(ssid).concat("\"");
                conf.preSharedKey = "\"".concat(pass).concat("\"");

                // The configuration is saved so it persists; the disconnect is done before
                // enabling so that reconnect picks up the new network.
                int netId = wifiManager.addNetwork(conf);
                wifiManager.saveConfiguration();
                wifiManager.disconnect();
                // Passing true for disableOthers makes this the only enabled network, so the
                // device does not fall back to another saved one.
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
                Thread.sleep(7000);

                ConnectivityManager connManager = (ConnectivityManager) ctx
                        .getApplicationContext().getSystemService(
                                android.content.Context.CONNECTIVITY_SERVICE);

                // The active network may be of any type, so the "internet" result reflects any
                // connection, not just this Wi-Fi one.
                NetworkInfo mWifi = connManager.getActiveNetworkInfo();

                boolean internet = false;

                if (mWifi != null) {
                    if (mWifi.isConnectedOrConnecting()) {
                        internet = true;
                    }
                }

                wifiCheckLog += "Интернет: " + (internet ? "есть" : "нет") + "\n";

            } else {
                wifiCheckLog += "WiFi уже был включен до этого\n";
            }
        } catch (Exception exc) {
            wifiCheckLog = exc.toString();
        }

        GhLogger.log(TAG, "WIFI_CHECK_RESULT: " + wifiCheckLog);

        return wifiCheckLog;
    }

    /**
     * Dispatches on pageName. The first five cases start their own activity or action and return
     * early. The rest set openIntent, which is started at the end with FLAG_ACTIVITY_NEW_TASK.
     * Names that match no case, plus "hkb" and "inputMethod", leave openIntent null, so nothing is
     * started at the end.
     */
    public static void showSettingsPage(String pageName, String model, Context ctx)
    {
        GhLogger.log(TAG, "showSettingsPage " + pageName);
        // Пытаемся отобразить по имени
        Intent openIntent = null;

        if(pageName.equals("showMe"))
        {
            Intent i = new Intent(ctx, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
            // drops the activities above it instead of creating a second copy. NEW_TASK is needed
            // when ctx is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return;
        }
        else if(pageName.equals("hitob"))
        {
            // getLaunchIntentForPackage returns null when the package is not installed, and
            // nothing is opened then. The same applies to the other
            // launch intents used below.
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage("org.lanter.hits");
            if(i != null)
            {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
            return;
        }
        else if(pageName.equals("rtest"))
        {
            try
            {
                // используем обновление из памяти
                File otaPkg = new File("/sdcard/Download/ota/update.zip");
                // installPackage reboots into recovery to apply the package; any failure, such as
                // a missing file, is silently ignored.
                RecoverySystem.installPackage(ctx, otaPkg);
            }
            catch(Exception _dd){}

            return;
        }
        else if(pageName.equals("storka"))
        {
            try
            {
                // StatusBarManager is reached by reflection through the "statusbar" service;
                // expandSettingsPanel pulls down the quick-settings panel.
                Object barmanager = ctx.getSystemService("statusbar");
                Class<?> barmanclass = Class.forName("android.app.StatusBarManager");
                Method schvm = barmanclass.getMethod("expandSettingsPanel");
                schvm.invoke(barmanager);
            }
            catch(Exception ex)
            {
                GhLogger.log(TAG, "NOT_FOUND: " + ex.toString());
            }
            return;
        }
        else if(pageName.equals("fullSts"))
        {
            openIntent = new Intent(Settings.ACTION_SETTINGS);
        }
        else if(pageName.equals("mtkFileManager"))
        {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage("com.mediatek.filemanager");
            // A missing file manager is skipped, as in showSystemFileManager.
            if(i != null)
            {
                i.putExtra("saved_path", "/storage/emulated/0");
            }
            openIntent = i;
        }
        else if(pageName.equals("appStore"))
        {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage("org.fdroid.fdroid");
            if(i != null)
            {
                i.putExtra("extraTab", true);
            }
            openIntent = i;
        }
        else if(pageName.equals("tvqs"))
        {
            String mod = Build.MODEL;

            // Lowercasing lets the model check match regardless of case; the model argument in
            // later branches is compared exactly, case included.
            mod = mod.toLowerCase();

            if(mod.equals("mhr-01-f-3") || mod.equals("mhr-01-f-3-dev") || mod.equals("mhr-01-f-3-ltb") || mod.equals("mhr-01-f-3-lfp"))
            {
                Intent i = ctx.getPackageManager().getLaunchIntentForPackage("com.islonline.isllight.mobile.android");
                openIntent = i;
            }
            else
            {
                Intent i = ctx.getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.market");
                openIntent = i;
            }
        }
        else if(pageName.equals("myself"))
        {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage("ru.quaralix.org.sdklauncher");
            openIntent = i;
        }
        else if(pageName.equals("date"))
        {
            openIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        }
        else if(pageName.equals("wifi"))
        {
            openIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        }
        else if(pageName.equals("inputMethod"))
        {
            // вот тут с showInputMethodPicker
            InputMethodManager imeManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The picker is shown directly, so openIntent stays null for this page.
            imeManager.showInputMethodPicker();
        }
        else if(pageName.equals("display"))
        {
            openIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        }
        else if(pageName.equals("security")) // Безопасность
        {
            if(model.equals("tps570") || model.equals("tps390") || model.equals("limon")
                    || model.equals("irbis") || model.equals("i80alpha"))
            {
                // setClassName makes the intent explicit, so it opens this Settings activity; the
                // action string is kept only as a carrier.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.setClassName("com.android.settings", "com.android.settings.ChooseLockGeneric");
                openIntent = intent;
            }
            else
            {
                // все остальные
                openIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
        }
        else if(pageName.equals("eth"))
        {
            if(model.equals("tps570"))
            {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
				intent.setClassName("com.android.settings", "com.android.settings.Settings$EthernetSettingsActivity");
				openIntent = intent;
            }
            else
            {
                openIntent = new Intent(Settings.ACTION_SETTINGS);
            }
        }
        else if(pageName.equals("mobileData"))
        {
            openIntent = new Intent(Settings.ACTION_SETTINGS);
            openIntent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        }
        else if(pageName.equals("gsm"))
        {
            openIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        }
        else if(pageName.equals("bluetooth"))
        {
            openIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        }
        else if(pageName.equals("hkb"))
        {
            // ничего не открываем
        }

        if(openIntent != null)
        {
            // setFlags replaces any flags already on the launch intents, leaving NEW_TASK as the
            // only flag, which is required when starting from a non-Activity context.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(openIntent);
        }
    }

    /**
     * Opens the MediaTek file manager at saved_path when one is given; if that app is not
     * installed, nothing happens.
     */
    public static void showSystemFileManager(String saved_path, Context context)
    {
        Intent i = context.
                getPackageManager().getLaunchIntentForPackage("com.mediatek.filemanager");

        if(i != null)
        {
            if(saved_path != null)
            {
                i.putExtra("saved_path", saved_path);
            }
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * On success the caller is blocked for about five seconds.
     */
    public static void cs10FiscalPowerOn()
    {
        GhLogger.log(TAG, "cs10FiscalPowerOn detected");
        try
        {
            // Writing "1" to this sysfs node switches the device on; the 5 second sleep gives it
            // time to come up before the caller uses it. Errors are logged and not passed on.
            // The node's path is a setting (system property cs10.fiscal.pwren), the device's by default.
            FileOutputStream pwron =  new FileOutputStream(
                    new File(System.getProperty("cs10.fiscal.pwren", "/sys/devices/platform/tax_dev/taxdev_pwren")));
            pwron.write("1".getBytes());
            pwron.close();
            Thread.sleep(5000);
            GhLogger.log(TAG, "cs10FiscalPowerOn after power on");
        }
        catch(Exception ex)
        {
            GhLogger.log(TAG, "cs10FiscalPowerOn exception: " + ex.toString());
            ex.printStackTrace();
        }
    }
}
