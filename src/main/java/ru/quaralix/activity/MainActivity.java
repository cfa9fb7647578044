package ru.quaralix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.services.PrinterBinder;
import com.tormerix.services.ServiceManager;

import ru.quaralix.common.SettingsHelper;

/**
 * The app's launcher. It tells the Qt side where external storage is, when the activity is
 * resumed or paused, what the SDK and printer brought up by the application report, and the
 * barcodes the host asks for with startScan.
 */
public class MainActivity extends Activity {

    /** The package of the SDK launcher the host checks for (SettingsHelper's "myself" page). */
    static final String SDK_SERVICE_PACKAGE = "ru.quaralix.org.sdklauncher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the printer calls are guarded. If they fail, the exception text is sent as the init
        // result and the package check below still runs.
        MainActivityJavaNatives.sendSdCardPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        // ServiceManager.init ran in the application (config.xml initServiceManager)
        MainActivityJavaNatives.sendServiceVersionResult(ServiceManager.getInstence().SDK_VERSION);
        try {
            PrinterBinder printer = ServiceManager.getInstence().getPrinter();
            // "OK" needs at least one printer. The version is sent only if the first call did not
            // throw.
            MainActivityJavaNatives.sendPrinterInitResult(printer.getPrinterNum() > 0 ? "OK" : "NO PRINTER");
            MainActivityJavaNatives.sendPrinterVersion(printer.getPrinterInfoForNow().getName());
        } catch (Exception e) {
            MainActivityJavaNatives.sendPrinterInitResult(e.toString());
        }
        MainActivityJavaNatives.sendCheckSdkServiceInstalledResult(
                String.valueOf(SettingsHelper.checkPackage(this, SDK_SERVICE_PACKAGE)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivityJavaNatives.activityResumedState();
    }

    @Override
    protected void onPause() {
        // The paused state is sent before super.onPause.
        MainActivityJavaNatives.activityPausedState();
        super.onPause();
    }

    /**
     * Host entry: one scan through the SDK's scanner; the code goes to sendBarcodeResult, a scan
     * that ends without one to sendLogMessage. Returns false when the scan could not start.
     */
    public static boolean startScan(long timeout) {
        // Results arrive later through the callback. true only means the scan request was made
        // without an exception.
        try {
            ServiceManager.getInstence().getScan().startScan(timeout, new OnBarcodeCallBack() {
                @Override
                public void onScanResult(String result) {
                    MainActivityJavaNatives.sendBarcodeResult(result);
                }

                @Override
                public void onFinish(int code, String msg) {
                    MainActivityJavaNatives.sendLogMessage("scan " + code + " " + msg);
                }
            });
            return true;
        } catch (Exception e) {
            MainActivityJavaNatives.sendLogMessage("scan " + e.toString());
            return false;
        }
    }
}
