/*
 * Drives the terminal's contactless indicator LEDs and beeper through one shared
 * PosAccessoryManager, with one public method per reader event. Each event reads the display type
 * from Property on every call, and 0 leaves the LEDs untouched. For events with two patterns, 1
 * selects the _Option1 pattern and any other value selects _Option2. Patterns run on the caller's
 * thread, including the sleeps inside the Runnables, which are invoked with run() rather than
 * started; only the beeper sequence runs on its own thread.
 */
package com.bw.jni;

import android.content.Context;

import com.tormerix.define.Property;
import com.pos.sdk.accessory.PosAccessoryManager;

public class ContactlessLedDisplay {
    /**
     * Obtained once at class load and shared by all static methods; the constructor stores
     * nothing, so instances add no state.
     */
    private static PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();

    public ContactlessLedDisplay(Context context) {
    }

    /**
     * Switches off the four LED ids used by this class; every pattern except Option2 processing
     * starts from this, so earlier flashes do not linger.
     */
    public static void closeAll() {
        mPosAccessoryManager.setLed(16, false);
        mPosAccessoryManager.setLed(32, false);
        mPosAccessoryManager.setLed(128, false);
        mPosAccessoryManager.setLed(64, false);
    }

    public static void EventNameNoReady() {
        if (Property.getInstance().getContatctlessLedDisplayType() == 0) {
            return;
        }
        closeAll();
    }

    public static void EventNameIdle() {
        if (Property.getInstance().getContatctlessLedDisplayType() == 0) {
            return;
        }
        closeAll();
        mPosAccessoryManager.setLedFlash(16, 200, 5000);
    }

    public static void EventNameReadyRead() {
        if (Property.getInstance().getContatctlessLedDisplayType() == 0) {
            return;
        }
        closeAll();
        mPosAccessoryManager.setLedFlash(16, 60000, 0);
    }

    public static void EventNameProcessing() {
        if (Property.getInstance().getContatctlessLedDisplayType() == 0) {
            return;
        }
        if (Property.getInstance().getContatctlessLedDisplayType() == 1) {
            EventNameProcessing_Option1();
        } else {
            EventNameProcessing_Option2();
        }
    }

    public static void EventNameCardReadSuccessfully() {
        if (Property.getInstance().getContatctlessLedDisplayType() == 0) {
            return;
        }
        if (Property.getInstance().getContatctlessLedDisplayType() == 1) {
            EventNameCardReadSuccessfully_Option1();
        } else {
            EventNameCardReadSuccessfully_Option2();
        }
    }

    public static void EventNameProcessingError() {
        if (Property.getInstance().getContatctlessLedDisplayType() == 0) {
            return;
        }
        if (Property.getInstance().getContatctlessLedDisplayType() == 1) {
            EventNameProcessingError_Option1();
        } else {
            EventNameProcessingError_Option2();
        }
    }

    public static void EventNameCardnotremoved() {
        if (Property.getInstance().getContatctlessLedDisplayType() == 0) {
            return;
        }
        if (Property.getInstance().getContatctlessLedDisplayType() == 1) {
            EventNameCardnotremoved_Option1();
        } else {
            EventNameCardnotremoved_Option2();
        }
    }


    private static void EventNameProcessing_Option1() {
        closeAll();
    }

    private static void EventNameCardReadSuccessfully_Option1() {
        closeAll();
        // run() is called directly, so this block executes synchronously and holds the caller for
        // about 930 ms (60 + 60 + 60 + 750) before the final closeAll; exceptions, including an
        // interrupt during sleep, are swallowed.
        new Runnable() {

            @Override
            public void run() {
                try {
                    closeAll();
                    // LEDs 16, 64, 32 and 128 are set flashing 60 ms apart, giving a staggered
                    // sequence, and all are turned off after a further 750 ms.
                    mPosAccessoryManager.setLedFlash(16, 60000, 0);
                    Thread.sleep(60);
                    mPosAccessoryManager.setLedFlash(64, 60000, 0);
                    Thread.sleep(60);
                    mPosAccessoryManager.setLedFlash(32, 60000, 0);
                    Thread.sleep(60);
                    mPosAccessoryManager.setLedFlash(128, 60000, 0);
                    Thread.sleep(750);
                    closeAll();
                } catch (Exception e) {
                }

            }
        }.run();
    }

    private static void EventNameProcessingError_Option1() {
        closeAll();
    }


    private static void EventNameCardnotremoved_Option1() {
        closeAll();
    }


    private static void EventNameProcessing_Option2() {
        // Unlike the other patterns this does not call closeAll first, so any LED already on stays
        // on alongside 16 and 64.
        mPosAccessoryManager.setLedFlash(16, 200, 5000);
        mPosAccessoryManager.setLedFlash(64, 200, 5000);
    }

    private static void EventNameCardReadSuccessfully_Option2() {
        // Same synchronous staggered sequence as Option1 but with three LEDs (16, 64, 32), holding
        // the caller about 870 ms (60 + 60 + 750).
        new Runnable() {

            @Override
            public void run() {
                try {
                    closeAll();
                    mPosAccessoryManager.setLedFlash(16, 60000, 0);
                    Thread.sleep(60);
                    mPosAccessoryManager.setLedFlash(64, 60000, 0);
                    Thread.sleep(60);
                    mPosAccessoryManager.setLedFlash(32, 60000, 0);
                    Thread.sleep(750);
                    closeAll();
                } catch (Exception e) {
                }

            }
        }.run();
    }

    private static void EventNameProcessingError_Option2() {
        new Runnable() {

            @Override
            public void run() {
                try {
                    closeAll();
                    // Nothing in this pattern switches LED 128 off again, so it keeps flashing
                    // until a later closeAll.
                    mPosAccessoryManager.setLedFlash(128, 60000, 0);
                    // Three beeps of 100 ms with hz 1500, separated by 250 ms; beep returns at
                    // once because the sequence runs on its own thread.
                    beep(100, 250, 3, 1500);
                } catch (Exception e) {
                }

            }
        }.run();
    }

    private static void EventNameCardnotremoved_Option2() {
        new Runnable() {

            @Override
            public void run() {
                try {
                    closeAll();
                    mPosAccessoryManager.setLedFlash(128, 60000, 0);
                } catch (Exception e) {
                }

            }
        }.run();
    }

    /**
     * Starts a new thread per call, so overlapping calls can beep at the same time. The gap is
     * skipped after the last beep, so number 3 with offtime 250 sleeps twice, 500 ms in total.
     * Exceptions inside the thread are printed, not passed back to the caller.
     */
    private static void beep(final int ontime, final int offtime, final int number, final int hz) throws Exception {//蜂鸣number次，每次ontime，间隔offtime
        new Thread() {
            public void run() {
                super.run();
                try {
                    for (int i = 0; i < number; i++) {
                        mPosAccessoryManager.setBeep(true, hz, ontime);
                        if (i < number - 1) Thread.sleep(offtime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }
}
