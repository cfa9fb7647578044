package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Keys, KCVs, data encryption, MAC, key owners and RSA through the PED stand-in, checked with JCE. */
@RunWith(RobolectricTestRunner.class)
public class PinpadBinderTest {
	private static final byte[] TMK = unhex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] TEK = unhex("1111111111111111222222222222222A");
	private static final byte[] TPK = unhex("3131313131313131C1C1C1C1C1C1C1C1");
	private static final byte[] TAK = unhex("89ABCDEF0123456776543210FEDCBA98");
	private final Application app = RuntimeEnvironment.getApplication();
	private PinpadBinder pinpad;

	@Before
	public void setUp() {
		ServiceManager.getInstence().init(app);
		pinpad = new PinpadBinder(app);
	}

	@Test
	public void loadsKeysByAreaAndComputesWithThem() throws Exception {
		assertTrue(pinpad.loadMainKeyByArea(1, 1, hex(TMK)));
		assertKcv(TMK, pinpad.calcKcvForMainKeyByArea(1, 1));
		// work keys come encrypted under the TMK, with or without a check value
		assertFalse(pinpad.loadPinKeyByArea(1, 1, hex(des3(TMK, TPK, true)), "00000000"));
		assertTrue(pinpad.loadPinKeyByArea(1, 1, hex(des3(TMK, TPK, true)), null));
		assertTrue(pinpad.loadTDKeyByArea(1, 1, hex(des3(TMK, TEK, true)), hex(des3(TEK, new byte[8], true)).substring(0, 8)));
		assertTrue(pinpad.loadMacKeyByArea(1, 1, hex(des3(TMK, TAK, true)), null));
		assertKcv(TPK, pinpad.calcKcvForWorkKeyByArea(1, 1, 1));
		assertKcv(TEK, pinpad.calcKcvForWorkKeyByArea(1, 1, 2));

		String data = "00112233445566778899AABBCCDDEEFF";
		String enc = pinpad.encryptDataByArea(1, 1, 2, data);
		assertEquals(hex(des3(TEK, unhex(data), true)), enc);
		assertEquals(data, pinpad.decryptDataByArea(1, 1, 2, enc));

		// MAC model 3: XOR of the blocks, hex-expanded, two encryptions under the TAK
		String macData = "0102030405060708090A0B0C";
		byte[] x = new byte[8];
		byte[] d = Arrays.copyOf(unhex(macData), 16);
		for (int i = 0; i < 16; i++) x[i % 8] ^= d[i];
		byte[] ascii = hex(x).getBytes();
		byte[] e = des3(TAK, Arrays.copyOf(ascii, 8), true);
		for (int i = 0; i < 8; i++) e[i] ^= ascii[8 + i];
		String mac = hex(des3(TAK, e, true)).substring(0, 8);
		assertEquals(hex(mac.getBytes()), pinpad.calcMACByArea(1, 1, macData, 3));
	}

	@Test
	public void sm4KeysEncrypt() throws Exception {
		assertTrue(pinpad.loadMainKeySM4ByArea(2, 1, hex(TMK)));
		assertTrue(pinpad.loadTDKeySM4ByArea(2, 1, hex(sm4(TMK, TEK)), null));
		String data = "00112233445566778899AABBCCDDEEFF";
		assertEquals(hex(sm4(TEK, unhex(data))), pinpad.encryptDataSM4ByArea(2, 1, 2, data));
	}

	@Test
	public void keyOwnersGuardTheirKeys() throws Exception {
		assertTrue(pinpad.addKeyOwner(3, 1, 6, "other.app"));
		assertFalse(pinpad.OwnerPermission(3, 1, 6));
		try {
			pinpad.encryptDataByArea(3, 1, 2, "0011223344556677");
			fail("TD key of another owner");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("owner"));
		}
		assertTrue(pinpad.deleteKeyOwner(3, 1, 6, "other.app"));
		assertTrue(pinpad.OwnerPermission(3, 1, 6));
	}

	@Test
	public void refusesAreasAndIndexesOutOfRange() {
		for (int[] ai : new int[][] {{0, 1}, {61, 1}, {1, 0}, {1, 1001}}) {
			try {
				pinpad.loadMainKeyByArea(ai[0], ai[1], hex(TMK));
				fail("area " + ai[0] + " index " + ai[1]);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void rsaKeyPairSignsAndDecrypts() throws Exception {
		pinpad.GenerateRsaKeyPair(1);
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinpad.getRsaPublicKey(1)));
		byte[] sig = pinpad.signBySha256WithRsa(1, "receipt 42");
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(pub);
		v.update("receipt 42".getBytes("UTF-8"));
		assertTrue(v.verify(sig));
		assertTrue(pinpad.verifySignBySha256WithRsa(1, sig, "receipt 42"));
		assertFalse(pinpad.verifySignBySha256WithRsa(1, sig, "receipt 43"));

		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, pub);
		assertEquals("secret", new String(pinpad.decryptByRsaPri(1, c.doFinal("secret".getBytes()))));
	}

	private static void assertKcv(byte[] key, String kcv) throws Exception {
		assertTrue("kcv " + kcv, kcv != null && kcv.length() >= 6 && hex(des3(key, new byte[8], true)).startsWith(kcv));
	}

	static byte[] des3(byte[] k16, byte[] data, boolean enc) throws Exception {
		byte[] k = Arrays.copyOf(k16, 24);
		System.arraycopy(k16, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	static byte[] sm4(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
		return c.doFinal(data);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
