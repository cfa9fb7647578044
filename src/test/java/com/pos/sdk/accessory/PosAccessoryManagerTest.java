/*
 * Drives the PosAccessoryManager singleton and checks, through the Terminal class, what reached
 * the device side: the version string format, LED states, flash timings, beeps and raw commands.
 * Replies to raw commands reach registered EventListeners through the main looper, so the tests
 * idle Robolectric's main looper before looking at them. The last test shows that a listener may
 * unregister itself inside its own callback and then gets no further replies.
 */
package com.pos.sdk.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class PosAccessoryManagerTest {

    @Test
    public void versionsLedsAndBeeperReachTheTerminal() {
        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        String sdk = accessory.getVersion(PosAccessoryManager.VERSION_TYPE_SDK);
        // The SDK version must be three dot-separated numbers, an underscore and eight digits; the
        // digits are then compared as a number, e.g. 1.2.3_20180101 gives 20180101, above
        // 20171110.
        assertTrue(sdk, sdk.matches("\\d+\\.\\d+\\.\\d+_\\d{8}"));
        assertTrue(sdk, Integer.parseInt(sdk.split("_")[1]) > 20171110);
        assertEquals(sdk, accessory.getSdkVersion());

        // Blue on and red off cover both LED states; Terminal reports a flash as its two timing
        // arguments in call order, and each beep as its two arguments.
        accessory.setLed(PosAccessoryManager.LED_BLUE, true);
        accessory.setLed(PosAccessoryManager.LED_RED, false);
        accessory.setLedFlash(PosAccessoryManager.LED_GREEN, 200, 5000);
        accessory.setBeep(true, 2700, 150);
        assertTrue(Terminal.isLedOn(PosAccessoryManager.LED_BLUE));
        assertFalse(Terminal.isLedOn(PosAccessoryManager.LED_RED));
        assertArrayEquals(new int[] {200, 5000}, Terminal.ledFlash(PosAccessoryManager.LED_GREEN));
        assertArrayEquals(new int[] {2700, 150}, Terminal.beeps().get(0));
    }

    @Test
    public void rawCommandReplyComesToTheListener() {
        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        final List<byte[]> replies = new ArrayList<byte[]>();
        PosAccessoryManager.EventListener listener = new PosAccessoryManager.EventListener() {
            public void onInfo(PosAccessoryManager manager, int type, int value) { }
            public void onError(PosAccessoryManager manager, int errorCode, int errorSource) { }
            public void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] rawRet) {
                replies.add(rawRet);
            }
        };
        accessory.registerListener(listener);
        try {
            // The frame is passed as given, and Terminal must record exactly these bytes as its
            // first raw command.
            byte[] cmd = {0x02, 0x00, 0x04, 0x01, 0x31, 0x41, 0x03, 0x00};
            PosByteArray resp = new PosByteArray();
            // A zero return means the send succeeded; resp is filled by the call, and the listener
            // must later get the same bytes.
            assertEquals(0, accessory.transmitRawCmd(true, cmd, resp));
            assertArrayEquals(cmd, Terminal.rawCommands().get(0));
            // The reply reaches the listener only through the main looper, so nothing arrives
            // until it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, replies.size());
            assertArrayEquals(resp.buffer, replies.get(0));
        } finally {
            // Unregistering in finally keeps this listener off the shared singleton for later
            // tests, even when an assert fails.
            accessory.unregisterListener(listener);
        }
    }

    @Test
    public void aListenerMayUnregisterFromItsOwnCallback() {
        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        final List<byte[]> replies = new ArrayList<byte[]>();
        accessory.registerListener(new PosAccessoryManager.EventListener() {
            public void onInfo(PosAccessoryManager manager, int type, int value) { }
            public void onError(PosAccessoryManager manager, int errorCode, int errorSource) { }
            public void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] rawRet) {
                replies.add(rawRet);
                // The manager must allow removal during its own dispatch; the second command then
                // finds no listener, so only one reply is recorded.
                manager.unregisterListener(this);
            }
        });
        byte[] cmd = {0x02, 0x00, 0x04, 0x01, 0x31, 0x41, 0x03, 0x00};
        // Two sends with the looper idled after each: the second reply must not reach the removed
        // listener.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, accessory.transmitRawCmd(true, cmd, new PosByteArray()));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, replies.size());
    }
}
