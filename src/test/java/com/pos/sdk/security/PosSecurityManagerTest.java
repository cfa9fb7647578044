/*
 * Checks the PED manager's key loading, DES calculation and PIN-block path against an independent
 * JCE 3DES. Both tests load keys the same way: first the TMK in clear at index 1, then the work
 * key at index 3, encrypted under the TMK and sent with a check value. PedCalDes and
 * PedGetPinBlock then name the work key by index 3. Expected results come from tdes, so the
 * manager's output is compared with a standard cipher rather than with itself. The PIN test
 * registers a listener, drains the main looper so any posted callbacks run, and unregisters the
 * listener in finally.
 */
package com.pos.sdk.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class PosSecurityManagerTest {
    private static final byte[] TMK = Terminal.hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WORK_KEY = Terminal.hex("11223344556677888877665544332211");

    /** 3DES with a double-length key, independent of the PED. */
    private static byte[] tdes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        // A 16-byte key K1K2 becomes the 24-byte K1K2K1 that DESede expects: copyOf pads the key
        // to 24 bytes, and the arraycopy puts K1's first 8 bytes at 16..23.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance(transformation);
        // ECB takes no IV; CBC needs one, passed as an IvParameterSpec.
        if (iv == null) {
            c.init(mode, new SecretKeySpec(k, "DESede"));
        } else {
            c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /** Loads the TMK in clear, then the work key encrypted under it with its KCV. */
    private static int loadWorkKey(PosSecurityManager ped, int type, byte[] kcv) throws Exception {
        // PedKeyInfo's arguments run source type, source index, destination type, destination
        // index, algorithm, key length and key. Here the TMK goes to index 1 from source type 0,
        // with a zeroed five-byte check buffer.
        assertEquals(0, ped.PedWriteKey(new PedKeyInfo(0, 0, PosSecurityManager.PED_TMK, 1, 0, 16, TMK), new PedKcvInfo(0, new byte[5])));
        byte[] wrapped = tdes(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", TMK, null, WORK_KEY);
        // The check buffer is a length byte followed by the KCV, so a 4-byte KCV gives 5 bytes,
        // the first of which is 4.
        byte[] check = new byte[kcv.length + 1];
        check[0] = (byte) kcv.length;
        System.arraycopy(kcv, 0, check, 1, kcv.length);
        // The work key is written to index 3 of the given type, unwrapped by TMK index 1 and
        // checked in mode 1 against that buffer.
        return ped.PedWriteKey(new PedKeyInfo(PosSecurityManager.PED_TMK, 1, type, 3, 0, 16, wrapped), new PedKcvInfo(1, check));
    }

    @Test
    public void keyWithWrongKcvIsRefusedAndRightOneEncrypts() throws Exception {
        PosSecurityManager ped = PosSecurityManager.getDefault();
        // The KCV is the first 4 bytes of the work key's encryption of eight zero bytes.
        byte[] kcv = Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", WORK_KEY, null, new byte[8]), 4);
        byte[] wrongKcv = kcv.clone();
        // Flipping the lowest bit of the first byte makes the value disagree, so the load must be
        // refused.
        wrongKcv[0] ^= 1;
        assertNotEquals(0, loadWorkKey(ped, PosSecurityManager.PED_TDK, wrongKcv));
        // After the refusal no usable key sits at index 3, so a calculation with it fails.
        assertNotEquals(0, ped.PedCalDes(3, PosSecurityManager.PED_CALC_DES_MODE_ECB_ENC, new byte[8], new PosByteArray()));
        assertEquals(0, loadWorkKey(ped, PosSecurityManager.PED_TDK, kcv));

        byte[] data = Terminal.hex("00112233445566778899AABBCCDDEEFF");
        PosByteArray out = new PosByteArray();
        // A clone is passed so that data stays unchanged as the input for the expected value and
        // for the CBC calls below.
        assertEquals(0, ped.PedCalDes(3, PosSecurityManager.PED_CALC_DES_MODE_ECB_ENC, data.clone(), out));
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", WORK_KEY, null, data), out.buffer);

        // CBC with an IV: the manager folds the IV into the first block
        byte[] iv = Terminal.hex("0102030405060708");
        assertEquals(0, ped.PedCalDes(3, PosSecurityManager.PED_CALC_DES_MODE_CBC_ENC, data.clone(), iv, out));
        byte[] cipher = out.buffer;
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", WORK_KEY, iv, data), cipher);
        // Decrypting with the same IV must give back the plain data, which closes the CBC round
        // trip.
        assertEquals(0, ped.PedCalDes(3, PosSecurityManager.PED_CALC_DES_MODE_CBC_DEC, cipher, iv, out));
        assertArrayEquals(data, out.buffer);
    }

    @Test
    public void pinBlockComesBackThroughTheListener() throws Exception {
        PosSecurityManager ped = PosSecurityManager.getDefault();
        // This load uses a 3-byte KCV, so its check buffer is 4 bytes and starts with 3.
        byte[] kcv = Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", WORK_KEY, null, new byte[8]), 3);
        assertEquals(0, loadWorkKey(ped, PosSecurityManager.PED_TPK, kcv));
        // A one-slot array lets the anonymous listener hand the PIN block back. It stays null
        // until onPedPinBlockRet runs, and a nonzero error code stores an empty array.
        final byte[][] result = new byte[1][];
        PosSecurityManager.EventListener listener = new PosSecurityManager.EventListener() {
            public void onInfo(PosSecurityManager app, int arg1, int arg2) { }
            public void onError(PosSecurityManager app, int arg1, int arg2) { }
            public void onKeyboardShow(PosSecurityManager app, byte[] keyMap, int arg1) { }
            public void onKeyboardInput(PosSecurityManager app, int keyValue) { }
            public void onPedPinBlockRet(PosSecurityManager app, int errCode, byte[] pinblock) {
                result[0] = errCode == 0 ? pinblock : new byte[0];
            }
            public void onPedVerifyPin(PosSecurityManager app, int errCode, byte[] alghorithm) { }
            public void onHwSelfCheckRet(PosSecurityManager app, int checkMask, int checkRet) { }
            public void onHwSensorTriggered(PosSecurityManager app, int num, byte[] sensorValue, byte[] triggerTime) { }
            public void onPedKeyManageRet(PosSecurityManager app, int retVal) { }
        };
        ped.registerListener(listener);
        try {
            // PAN 4012345678909 -> PAN block 0000 123456789090
            byte[] panBlock = Arrays.copyOf("0000123456789090".getBytes("US-ASCII"), 24);
            assertEquals(0, ped.PedGetPinBlock(PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, 3,
                    PosSecurityManager.PED_PINBLOCK_TPK_FMT_ISO9564_0, 30000, panBlock, "4,5,6"));
            // Draining the looper before any PIN entry must deliver no PIN block.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, result[0]);
            // Typing the PIN completes the entry, and the second idle lets the resulting callback
            // run.
            Terminal.enterPin("1234");
            shadowOf(Looper.getMainLooper()).idle();

            // The block comes back as a length byte, 8, followed by the 8 encrypted bytes.
            assertEquals(9, result[0].length);
            assertEquals(8, result[0][0]);
            byte[] clear = tdes(Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding", WORK_KEY, null, Arrays.copyOfRange(result[0], 1, 9));
            // ISO 9564 format 0: the PIN field is control 0, length 4, the digits 1234 and F
            // padding. The clear block is that field XORed with the PAN field, byte by byte.
            byte[] pinField = Terminal.hex("041234FFFFFFFFFF");
            byte[] panField = Terminal.hex("0000123456789090");
            for (int i = 0; i < 8; i++) {
                assertEquals(pinField[i] ^ panField[i], clear[i]);
            }
        } finally {
            ped.unregisterListener(listener);
        }
    }
}
