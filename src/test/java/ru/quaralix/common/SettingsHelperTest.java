/*
 * Covers SettingsHelper and QtSysUtils: which intent each settings page key starts on a given
 * model, how the package check sees launchable apps, and what the hotspot and fiscal power calls
 * write. It also checks the battery, IMEI, memory, uptime and build date values. Started
 * activities are only recorded by the shadow application and read back one by one through
 * started().
 */
package ru.quaralix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ru.quaralix.activity.MainActivity;

/** The host's system pages, package check, fiscal power and device values. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started() {
        // Each call removes the intent it returns; null means nothing was started since the
        // previous call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachSettingsPageStartsItsIntent() {
        // Key and expected action for the "other" model; "eth" falls back to the general settings
        // screen there.
        String[][] pages = {
                {"fullSts", Settings.ACTION_SETTINGS}, {"date", Settings.ACTION_DATE_SETTINGS},
                {"wifi", Settings.ACTION_WIFI_SETTINGS}, {"display", Settings.ACTION_DISPLAY_SETTINGS},
                {"security", Settings.ACTION_SECURITY_SETTINGS}, {"eth", Settings.ACTION_SETTINGS},
                {"gsm", Settings.ACTION_WIRELESS_SETTINGS}, {"bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS}};
        for (String[] page : pages) {
            SettingsHelper.showSettingsPage(page[0], "other", app);
            Intent intent = started();
            assertEquals(page[0], page[1], intent.getAction());
            // Exactly FLAG_ACTIVITY_NEW_TASK, which a start from the application context rather
            // than an activity needs.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        }
        // On tps570 the security and Ethernet pages use explicit Settings components instead of
        // actions.
        SettingsHelper.showSettingsPage("security", "tps570", app);
        assertEquals("com.android.settings.ChooseLockGeneric", started().getComponent().getClassName());
        SettingsHelper.showSettingsPage("eth", "tps570", app);
        assertEquals("com.android.settings.Settings$EthernetSettingsActivity", started().getComponent().getClassName());
        SettingsHelper.showSettingsPage("mobileData", "other", app);
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", started().getComponent().getClassName());
        SettingsHelper.showSettingsPage("hkb", "other", app);
        // hkb starts nothing on this model.
        assertNull(started());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsHelper.showSettingsPage("showMe", "other", activity);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), back.getComponent());
        // Starting from an activity, showMe brings MainActivity to the top rather than a second
        // copy, hence SINGLE_TOP and CLEAR_TOP with NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
    }

    @Test
    public void installedAppsAreCheckedAndOpened() {
        String pkg = "ru.quaralix.org.sdklauncher";
        // checkPackage stays false until the package manager lists an activity of that package
        // with a MAIN/LAUNCHER filter.
        assertFalse(SettingsHelper.checkPackage(app, pkg));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        assertTrue(SettingsHelper.checkPackage(app, pkg));

        SettingsHelper.showSettingsPage("myself", "other", app);
        // The myself key opens that launcher activity.
        assertEquals(main, started().getComponent());
        SettingsHelper.showSystemFileManager("/storage/emulated/0", app);
        assertNull("no file manager installed", started());
    }

    @Test
    public void hotspotIsConfiguredWithTheHostsNetworkAndClientLimit() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // Wi-Fi is off first; the call returns an empty string and stores the client limit as a
        // system setting.
        assertEquals("", SettingsHelper.startHotspot(app, "kassa", "secret12", "1"));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "wifi_hotspot_max_client_num"));
        WifiConfiguration conf = wifi.getConfiguredNetworks().get(0);
        assertEquals("kassa", conf.SSID);
        assertEquals("secret12", conf.preSharedKey);
        SettingsHelper.startHotspot(app, "kassa", "secret12", "0");
        // A limit of 0 is stored as 5, while 1 is stored as given.
        assertEquals(5, Settings.System.getInt(app.getContentResolver(), "wifi_hotspot_max_client_num"));
    }

    @Test
    public void fiscalPowerOnWritesOneToTheNodeTheSettingNames() throws Exception {
        File node = File.createTempFile("taxdev_pwren", "");
        // The property names the node the call writes, so the test points it at a temporary file,
        // then clears the property and deletes the file.
        System.setProperty("cs10.fiscal.pwren", node.getPath());
        try {
            SettingsHelper.cs10FiscalPowerOn();
            assertEquals("1", new String(Files.readAllBytes(node.toPath())));
        } finally {
            System.clearProperty("cs10.fiscal.pwren");
            node.delete();
        }
    }

    @Test
    public void deviceValues() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // Level over scale as a percentage: 30 / 200 = 0.15, so 15.0.
        assertEquals(15.0f, QtSysUtils.getBatteryLevel(app), 0.001f);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("no IMEI: the Android id", "a1b2c3d4e5f60718", QtSysUtils.getIMEI(app));
        // Once the telephony shadow reports an IMEI it takes precedence over ANDROID_ID.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("352099001761481");
        assertEquals("352099001761481", QtSysUtils.getIMEI(app));

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2 GiB and 1L << 30 is 1 GiB; both getters pass MemoryInfo's fields through.
        info.totalMem = 2L << 30;
        info.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(2L << 30, QtSysUtils.getTotalSystemMemory(app));
        assertEquals(1L << 30, QtSysUtils.getAvailableSystemMemory(app));
        // Compared with elapsedRealtime read right after, so the value must come from the same
        // clock as a decimal string.
        assertEquals(String.valueOf(SystemClock.elapsedRealtime()), QtSysUtils.uptime());
        // Two dot-separated two-digit groups, a four-digit year, a space and a colon-separated
        // time.
        assertTrue(QtSysUtils.osBuildDate().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }
}
