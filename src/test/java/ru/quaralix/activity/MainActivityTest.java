/*
 * Runs MainActivity and the barcode scan path under Robolectric and checks, through HostLog, the
 * calls that reach the host. Each test makes its HostLog before anything starts, so only lines
 * written during that test are read.
 */
package ru.quaralix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.services.ServiceManager;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import ru.quaralix.HostLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startTellsTheHostStoragePathSdkPrinterAndActivityState() throws Exception {
        HostLog host = new HostLog();
        // setup() carries the activity through create, start and resume; the pause after it must
        // be the last call the host hears.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication(), controller.get().getApplication());
        controller.pause();

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        List<String> lines = host.lines();
        // The storage path has to arrive first, ahead of the SDK and printer reports; the other
        // checks pass the whole list as the message so a failure shows what arrived.
        assertEquals("sendSdCardPath(" + path + ")", lines.get(0));
        // the SDK the application brought up (config.xml initServiceManager 1)
        assertTrue(lines.toString(), lines.contains("sendServiceVersionResult(" + PosAccessoryManager.getDefault().getVersion(5) + ")"));
        assertTrue(lines.toString(), lines.contains("sendPrinterInitResult(OK)"));
        assertTrue(lines.toString(), lines.contains("sendPrinterVersion(printer0)"));
        assertTrue(lines.toString(), lines.contains("sendCheckSdkServiceInstalledResult(false)"));
        assertTrue(lines.contains("activityResumedState()"));
        assertEquals("activityPausedState()", lines.get(lines.size() - 1));
    }

    @Test
    public void scanResultReachesTheHost() throws Exception {
        HostLog host = new HostLog();
        Application app = RuntimeEnvironment.getApplication();
        // a ServiceManager of this test's application: the shared one keeps the binders of the first
        Field instence = ServiceManager.class.getDeclaredField("instence");
        // The static field is saved, cleared so getInstence builds a fresh instance, and put back
        // in finally for later tests.
        instence.setAccessible(true);
        Object shared = instence.get(null);
        instence.set(null, null);
        try {
            ServiceManager.getInstence().init(app);
            scan(host, app);
        } finally {
            instence.set(null, shared);
        }
    }

    private static void scan(HostLog host, Application app) throws Exception {
        assertTrue(MainActivity.startScan(10000));
        // The shadow application records the capture activity instead of starting it.
        assertEquals(MipcaActivityCapture.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // what the capture screen broadcasts once it has read a code
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", "4601234567893").putExtra("resultCode", 0));
        // The receiver runs on the main looper, so it must be idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sendBarcodeResult(4601234567893)", host.lines().get(0));

        assertTrue(MainActivity.startScan(10000));
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", "timeout").putExtra("resultCode", 2));
        shadowOf(Looper.getMainLooper()).idle();
        // lines() rereads from the same start, so this second answer sits at index 1; resultCode 2
        // becomes a log message with the code and text instead of a barcode result.
        assertEquals("sendLogMessage(scan 2 timeout)", host.lines().get(1));
    }
}
