/*
 * Stand-in for the terminal's capability service "com.pos.service.servicemanager": one system
 * processor, listeners of several users, none of the optional hardware.
 */
package terminal;

import com.pos.sdk.servicemanager.IPosServiceManagerService;

class CapabilityService extends IPosServiceManagerService.Stub {
    @Override
    public boolean isSupportHwKeypad() {
        return false;
    }

    @Override
    public boolean isSupportMultiUsersCallback() {
        return true;
    }

    @Override
    public boolean isSupportSetPrtParamByBatteryLevel() {
        return false;
    }

    @Override
    public boolean isSupportSetPrtParamByBatteryVoltage() {
        return false;
    }

    @Override
    public boolean isSupportCardHotSwapNewKeyEvent() {
        return false;
    }

    @Override
    public boolean isSupportFeature(String feature) {
        return false;
    }

    @Override
    public int getNumberOfSp() {
        return 1;
    }

    @Override
    public boolean isSupportBluetoothDockPrinter() {
        return false;
    }
}
