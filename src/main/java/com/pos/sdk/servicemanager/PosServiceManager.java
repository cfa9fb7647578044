/*
 * Gives app code one shared entry point to the capability service. Each method looks the service
 * up by name, forwards the query through the Binder proxy and returns its answer. Remote failures
 * and a missing service never reach the caller: the exception is printed and replaced by false, or
 * by 0 for getNumberOfSp. A failure therefore looks the same as a negative answer.
 */
package com.pos.sdk.servicemanager;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.utils.PosUtils;

public class PosServiceManager {
    private static final String TAG = "PosServiceManager";
    private static final boolean DEBUG = PosConstants.DEBUG;
    /**
     * Created eagerly when the class loads, so the constructor and its PosUtils.checkVersion call
     * run once, before getDefault first returns.
     */
    private static PosServiceManager mInstance = new PosServiceManager();


    private PosServiceManager() {
        PosUtils.checkVersion(TAG);
    }

    public static PosServiceManager getDefault() {
        // Always returns the single instance created at class load.
        return mInstance;
    }

    /**
     * Looks the service up by name on every call rather than caching it, so a restarted service is
     * picked up. If the name is not registered, asInterface returns null and the call below throws
     * NullPointerException, which the catch blocks turn into the default answer.
     */
    private IPosServiceManagerService getService() {
        return IPosServiceManagerService.Stub.asInterface(ServiceManager.getService("com.pos.service.servicemanager"));
    }

    public boolean isSupportHwKeypad() {
        try {
            return getService().isSupportHwKeypad();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }
    public boolean isSupportMultiUsersCallback() {
        try {
            return getService().isSupportMultiUsersCallback();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isSupportSetPrtParamByBatteryLevel() {
        try {
            return getService().isSupportSetPrtParamByBatteryLevel();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }
    public boolean isSupportSetPrtParamByBatteryVoltage() {
        try {
            return getService().isSupportSetPrtParamByBatteryVoltage();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }
    public boolean isSupportCardHotSwapNewKeyEvent() {
        try {
            return getService().isSupportCardHotSwapNewKeyEvent();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The feature string is passed through as given, null included.
     */
    public boolean isSupportFeature(String feature) {
        try {
            return getService().isSupportFeature(feature);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A failure yields 0, which callers cannot tell apart from a service that reports zero.
     */
    public int getNumberOfSp() {
        try {
            return getService().getNumberOfSp();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Like the other boolean queries, a missing or failing service reads as false.
     */
    public boolean isSupportBluetoothDockPrinter() {
        try {
            return getService().isSupportBluetoothDockPrinter();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }
}
