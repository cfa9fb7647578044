/*
 * Checks PinpadBinder's key handling and cryptography against values recomputed here with JCE and
 * Bouncy Castle. Keys go into an area and an index, and work keys arrive encrypted under the main
 * key. Each test recomputes the expected KCV, ciphertext, MAC, PIN block or digest from the clear
 * keys and compares. PIN entry is driven by typing on Terminal and idling the main looper. The
 * listener set in setUp records each confirm, cancel or error in confirmed, and the shown keys in
 * shownKeys. The static helpers at the end give 3DES with a 16-byte key, SM4, XOR, hex and the MAC
 * computation.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.tormerix.aidl.OnPinInputListener;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import terminal.Card;
import terminal.Terminal;

/** Keys, KCVs, data encryption, MAC, PIN entry, key owners, DUKPT, RSA and SM2 through the PED stand-in, checked with JCE. */
@RunWith(RobolectricTestRunner.class)
public class PinpadBinderTest {
	/**
	 * Clear 16-byte keys: the main key, then the data, PIN and MAC work keys loaded under it.
	 */
	private static final byte[] TMK = unhex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] TEK = unhex("1111111111111111222222222222222A");
	private static final byte[] TPK = unhex("3131313131313131C1C1C1C1C1C1C1C1");
	private static final byte[] TAK = unhex("89ABCDEF0123456776543210FEDCBA98");
	/**
	 * The 16-byte user ID the SM2 calls take; the digest test also hashes it into Z.
	 */
	private static final byte[] UUID = unhex("31323334353637383132333435363738");
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listener results in order: the confirmed data as a string, "offline" for an empty confirm,
	 * "cancel", or an Integer error code.
	 */
	private final List<Object> confirmed = new ArrayList<Object>();
	private byte[] shownKeys;
	private PinpadBinder pinpad;

	@Before
	public void setUp() throws Exception {
		ServiceManager.getInstence().init(app);
		// A new binder is built for every test after ServiceManager init, and its listener is set
		// before any PIN entry starts.
		pinpad = new PinpadBinder(app);
		pinpad.setOnPinInputListener(new OnPinInputListener() {
			public void onInput(int key, int x) { }
			// ISO-8859-1 maps each byte to one char, so the DUKPT test can recover the exact bytes
			// with getBytes.
			public void onConfirm(byte[] data, boolean isNull) { confirmed.add(isNull ? "offline" : new String(data, java.nio.charset.StandardCharsets.ISO_8859_1)); }
			public void onCancel() { confirmed.add("cancel"); }
			public void onError(int code) { confirmed.add(code); }
			public void onPinpadShow(byte[] keys) { shownKeys = keys; }
		});
	}

	/**
	 * Loads index 1 of the area: the main key in clear, the PIN and MAC keys encrypted under it
	 * without a KCV, and the TD key with its KCV. That KCV is the first 8 hex digits of the TEK
	 * encrypting a zero block.
	 */
	private void loadDesKeys(int area) throws Exception {
		assertTrue(pinpad.loadMainKeyByArea(area, 1, hex(TMK)));
		assertTrue(pinpad.loadPinKeyByArea(area, 1, hex(des3(TMK, TPK, true)), null));
		assertTrue(pinpad.loadTDKeyByArea(area, 1, hex(des3(TMK, TEK, true)), hex(des3(TEK, new byte[8], true)).substring(0, 8)));
		assertTrue(pinpad.loadMacKeyByArea(area, 1, hex(des3(TMK, TAK, true)), null));
	}

	@Test
	public void loadsKeysByAreaAndComputesWithThem() throws Exception {
		loadDesKeys(1);
		assertKcv(TMK, pinpad.calcKcvForMainKeyByArea(1, 1));
		// a work key whose check value does not match is refused
		assertFalse(pinpad.loadPinKeyByArea(1, 1, hex(des3(TMK, TPK, true)), "00000000"));
		assertKcv(TPK, pinpad.calcKcvForWorkKeyByArea(1, 1, 1));
		assertKcv(TEK, pinpad.calcKcvForWorkKeyByArea(1, 1, 2));
		assertKcv(TAK, pinpad.calcKcvForWorkKeyByArea(1, 1, 3));

		String data = "00112233445566778899AABBCCDDEEFF";
		String enc = pinpad.encryptDataByArea(1, 1, 2, data);
		// Data encryption under work key type 2 must equal plain 3DES ECB of the two blocks under
		// the TEK.
		assertEquals(hex(des3(TEK, unhex(data), true)), enc);
		assertEquals(data, pinpad.decryptDataByArea(1, 1, 2, enc));
		String iv = "0102030405060708";
		String cbc = pinpad.encryptDataCBCByArea(1, 1, 2, data, iv);
		assertEquals(hex(des3cbc(TEK, unhex(iv), unhex(data))), cbc);
		assertEquals(data, pinpad.decryptDataCBCByArea(1, 1, 2, cbc, iv));

		// a track: '=' as D, its length in front, zero-padded to whole blocks, under the TEK
		String track = "6225880123456789=25121010000000000";
		// The 34-character track gives "34" then 34 digits: 36 hex digits, or 18 bytes. Twelve
		// zeros pad it to 24 bytes, three DES blocks.
		String padded = "34" + track.replace('=', 'D') + "000000000000";
		assertEquals(hex(des3(TEK, unhex(padded), true)), pinpad.encryptMagTrackByArea(1, 1, track));
	}

	@Test
	public void macModels() throws Exception {
		loadDesKeys(1);
		String macData = "0102030405060708090A0B0C";
		// The 12 data bytes are padded with zeros to 16, two DES blocks, and both models are
		// checked on that input.
		byte[] d = Arrays.copyOf(unhex(macData), 16);
		// model 3: XOR of the blocks, hex-expanded, two encryptions under the TAK
		assertEquals(hex(unionPayMac(TAK, d, false)), pinpad.calcMACByArea(1, 1, macData, 3));
		// model 0 goes to the PED: ANSI X9.9 CBC MAC with the TAK
		byte[] c = des3cbc(TAK, new byte[8], d);
		// The MAC is the last CBC block, bytes 8 to 15 of the output, computed with a zero IV.
		assertEquals(hex(Arrays.copyOfRange(c, 8, 16)), pinpad.calcMACByArea(1, 1, macData, 0));
		try {
			pinpad.calcMACByArea(1, 1, macData, 5);
			fail("MAC model 5");
		} catch (Exception expected) {
		}
	}

	@Test
	public void sm4KeysEncryptAndMac() throws Exception {
		assertTrue(pinpad.loadMainKeySM4ByArea(2, 1, hex(TMK)));
		assertTrue(pinpad.loadTDKeySM4ByArea(2, 1, hex(sm4(TMK, TEK, true)), null));
		assertTrue(pinpad.loadMacKeySM4ByArea(2, 1, hex(sm4(TMK, TAK, true)), null));
		String data = "00112233445566778899AABBCCDDEEFF";
		String enc = pinpad.encryptDataSM4ByArea(2, 1, 2, data);
		assertEquals(hex(sm4(TEK, unhex(data), true)), enc);
		assertEquals(data, pinpad.decryptDataSM4ByArea(2, 1, 2, enc));
		String macData = "0102030405060708090A0B0C0D0E0F1011";
		// The 17 bytes are padded to 32, two SM4 blocks; the SM4 MAC works on 16-byte blocks.
		assertEquals(hex(unionPayMac(TAK, Arrays.copyOf(unhex(macData), 32), true)), pinpad.calcMACSM4ByArea(2, 1, macData, 3));
	}

	@Test
	public void protectKeyCarriesMainKeyAndMainKeyUpdates() throws Exception {
		byte[] tlk = unhex("FEDCBA98765432100123456789ABCDEF");
		assertTrue(pinpad.loadProtectKeyByArea(4, hex(tlk)));
		assertKcv(tlk, pinpad.calcKcvForProtectKeyByArea(4));
		String encTmk = hex(des3(tlk, TMK, true));
		// A KCV of 000000 must be refused; the real 6-hex-digit KCV is accepted.
		assertFalse(pinpad.loadMainKeyWithKcvByArea(4, 1, encTmk, "000000"));
		assertTrue(pinpad.loadMainKeyWithKcvByArea(4, 1, encTmk, hex(des3(TMK, new byte[8], true)).substring(0, 6)));
		assertKcv(TMK, pinpad.calcKcvForMainKeyByArea(4, 1));

		// the new main key comes encrypted under the old one
		assertTrue(pinpad.loadMainKeyByArea(5, 1, hex(TMK)));
		assertTrue(pinpad.UpdateMainKeyByArea(5, 1, hex(des3(TMK, TEK, true))));
		assertKcv(TEK, pinpad.calcKcvForMainKeyByArea(5, 1));
	}

	@Test
	public void snKeyMacsTheUniqueCode() throws Exception {
		byte[] snk = unhex("00112233445566778899AABBCCDDEEFF");
		assertTrue(pinpad.loadSnKey(hex(snk)));
		String sn = "P8000123456789", data = "20240101";
		// The serial and the data as ASCII make 22 bytes, padded to 32 and MACed in the SM4 form.
		// The unique code is the resulting 8 ASCII characters.
		byte[] m = unionPayMac(snk, Arrays.copyOf((sn + data).getBytes("US-ASCII"), 32), true);
		assertEquals(new String(m, "US-ASCII"), pinpad.getEncryptedUniqueCode(sn, data));
	}

	@Test
	public void onlinePinBlockReachesTheListener() throws Exception {
		loadDesKeys(1);
		// Resets the tone record so the count below sees only this entry's beep.
		ShadowToneGenerator.reset();
		pinpad.inputOnlinePinByArea(1, 1, "6225880123456789", new byte[] {4, 6});
		type("1234");
		// The PIN field is 04 and the PIN, padded with F. It is XORed with 0000 plus the 12 PAN
		// digits before the last one: 588012345678 from 6225880123456789.
		byte[] block = xor(unhex("041234FFFFFFFFFF"), unhex("0000588012345678"));
		// The listener must receive that block encrypted under the TPK, as hex text.
		assertEquals(Arrays.<Object>asList(hex(des3(TPK, block, true))), confirmed);
		assertEquals("the pinpad beeps", 1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void sm4OnlinePinBlockIsSixteenBytesUnderTheTpk() throws Exception {
		assertTrue(pinpad.loadMainKeySM4ByArea(2, 1, hex(TMK)));
		assertTrue(pinpad.loadPinKeySM4ByArea(2, 1, hex(sm4(TMK, TPK, true)), null));
		pinpad.inputOnlinePinSM4ByArea(2, 1, "6225880123456789", new byte[] {4, 6});
		type("1234");
		// The listener's hex is decrypted under the TPK to recover the clear 16-byte block.
		byte[] block = sm4(TPK, unhex((String) confirmed.get(0)), false);
		// The 16-byte form pads the PIN field with F to 32 hex digits, and after the same 12
		// digits the PAN field is zero-padded.
		assertEquals(hex(xor(unhex("041234FFFFFFFFFFFFFFFFFFFFFFFFFF"), unhex("00005880123456780000000000000000"))), hex(block));
	}

	@Test
	public void sm2EncryptionComesBackOnlyUnderItsUuid() {
		byte[] data = "amount 1961.00".getBytes();
		byte[] enc = bytes(pinpad.GM_SM2_Encrypt(data, UUID));
		assertArrayEquals(data, bytes(pinpad.GM_SM2_Decrypt(enc, UUID)));
		// Under another UUID decryption gives null, not different bytes.
		assertNull(pinpad.GM_SM2_Decrypt(enc, unhex("0002")));
	}

	@Test
	public void sm2SignatureVerifiesUntilAByteChanges() {
		byte[] data = "receipt 42".getBytes();
		byte[] signature = bytes(pinpad.GM_SM2_Sign(data, UUID));
		assertTrue(pinpad.GM_SM2_Verify(data, UUID, signature));
		data[0] ^= 1;
		assertFalse(pinpad.GM_SM2_Verify(data, UUID, signature));
	}

	@Test
	public void sm2DigestIsSm3OfZAndTheMessage() throws Exception {
		byte[] key = Terminal.sm2PublicKey(UUID);
		byte[] message = "message digest".getBytes();
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		MessageDigest sm3 = MessageDigest.getInstance("SM3", new BouncyCastleProvider());
		// ENTL is the ID length in bits as two bytes: 16 * 8 = 128, which gives 00 80.
		sm3.update(new byte[] {0, (byte) (UUID.length * 8)});
		sm3.update(UUID);
		sm3.update(sm2.getCurve().getA().getEncoded());
		sm3.update(sm2.getCurve().getB().getEncoded());
		sm3.update(sm2.getG().getAffineXCoord().getEncoded());
		sm3.update(sm2.getG().getAffineYCoord().getEncoded());
		sm3.update(key);
		// digest() returns Z and resets the SM3 state, so this starts a fresh hash of Z followed
		// by the message.
		sm3.update(sm3.digest());
		sm3.update(message);
		assertArrayEquals(sm3.digest(), bytes(pinpad.GM_SM2_Digest(key, message, UUID)));
	}

	@Test
	public void pinpadLayoutFollowsTheKeysTheDeviceShows() throws Exception {
		loadDesKeys(1);
		// 104 bytes give 8 bytes to each of 13 keys, filled 0 to 103 so every slice shows where it
		// came from.
		byte[] map = new byte[104];
		for (int i = 0; i < map.length; i++) {
			map[i] = (byte) i;
		}
		pinpad.setPinpadMode(0);
		pinpad.inputOnlinePinByArea(1, 1, "6225880123456789", new byte[] {4, 6});
		shadowOf(Looper.getMainLooper()).idle();
		// The nine digits 1 to 9 fill positions 0 to 8, position 9 is not compared, and position
		// 10 holds 0.
		assertEquals("random mode: the app draws the digits in order", "1234567890",
				new String(shownKeys, 0, 9, "US-ASCII") + (char) shownKeys[10]);
		pinpad.setPinpadLayout(map);
		byte[] keys = Terminal.pinpadKeys(), layout = Terminal.pinpadLayout();
		for (int i = 0; i < keys.length; i++) {
			// Slot 9 and slots above 10 keep their own entry. A digit key takes the entry of its
			// digit, 1 to 9 at 0 to 8 and 0 at 10. For example, a device key showing '5' gets map
			// bytes 32 to 39.
			int from = (i == 9 || i > 10) ? i : keys[i] == '0' ? 10 : keys[i] - '1';
			assertArrayEquals("key " + i, Arrays.copyOfRange(map, from * 8, from * 8 + 8), Arrays.copyOfRange(layout, i * 8, i * 8 + 8));
		}
		// Typing the PIN ends this entry before the mode changes.
		type("1234");
		pinpad.setPinpadMode(1);
		pinpad.inputOnlinePinByArea(1, 1, "6225880123456789", new byte[] {4, 6});
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals("fixed mode: the device's keys as shown", Terminal.pinpadKeys(), shownKeys);
		pinpad.setPinpadLayout(map);
		// In fixed mode the layout reaches the device unchanged.
		assertArrayEquals(map, Terminal.pinpadLayout());
		type("1234");
		pinpad.setPinpadMode(0);
	}

	@Test
	public void offlinePinIsVerifiedByTheCard() throws Exception {
		Terminal.insertCard(Terminal.ICC, new Card().atr("3B6800000073C84013009000").pin("4321"));
		// Each entry asks for 4 digits with a limit of 30; the card's PIN is 4321, so the first
		// try is wrong.
		pinpad.inputOfflinePin(new byte[] {4}, 30);
		type("1234");
		pinpad.inputOfflinePin(new byte[] {4}, 30);
		type("4321");
		assertEquals(2, confirmed.size());
		// The wrong PIN ends as an error whose low 16 bits are the card's status word 63C2; the
		// right one confirms as offline.
		assertEquals(0x63C2, ((Integer) confirmed.get(0)) & 0xFFFF);
		assertEquals("offline", confirmed.get(1));
	}

	@Test
	public void dukptKeysFollowTheKsn() throws Exception {
		// ANSI X9.24-1 test key: BDK, KSN, IPEK, and for counter 1 the derived key and PIN block
		String bdk = "0123456789ABCDEFFEDCBA9876543210", ksn0 = "FFFF9876543210E00000";
		byte[] ipek = unhex("6AC292FAA1315B4D858AB3A3D7D5933A");
		// The TIK is accepted only with the 6-hex-digit KCV of the IPEK encrypting a zero block.
		assertFalse(pinpad.loadDukptTIK(2, hex(ipek), ksn0, "000000"));
		assertTrue(pinpad.loadDukptTIK(2, hex(ipek), ksn0, hex(des3(ipek, new byte[8], true)).substring(0, 6)));
		assertTrue(pinpad.loadDukptTIKByBDK(1, bdk, ksn0));

		pinpad.inputOnlinePinDukpt(1, 0, 30, "4012345678909", new byte[] {4});
		type("1234");
		byte[] ret = ((String) confirmed.get(0)).getBytes("ISO-8859-1");
		// Byte 0 is not checked. Bytes 1 to 8 are the encrypted PIN block, and bytes 9 to 18 the
		// KSN, whose counter is now 1.
		assertEquals("1B9C1845EB993A7A", hex(Arrays.copyOfRange(ret, 1, 9)));
		assertEquals("FFFF9876543210E00001", hex(Arrays.copyOfRange(ret, 9, 19)));
		PosByteArray ksn = new PosByteArray();
		assertEquals(0, pinpad.getKsnForNextTime(1, ksn));
		// getKsnForNextTime reports E00001, the KSN this PIN entry just used.
		assertEquals("FFFF9876543210E00001", hex(Arrays.copyOf(ksn.buffer, ksn.len)));

		// The key for counter 1. The MAC key XORs it with one variant mask; the data key XORs it
		// with another and is then encrypted under itself.
		byte[] base = unhex("042666B49184CFA368DE9628D0397BC9");
		byte[] macKey = xor(base, unhex("000000000000FF00000000000000FF00"));
		byte[] dataKey = xor(base, unhex("0000000000FF00000000000000FF0000"));
		dataKey = des3(dataKey, dataKey, true);
		byte[] data = unhex("4142434445464748");
		PosByteArray out = new PosByteArray(), ksnOut = new PosByteArray();
		// calDesForDukpt takes the KSN read above and fills ksnOut, which calMacForDukpt then
		// takes. Both results must equal plain 3DES ECB under these keys.
		assertEquals(0, pinpad.calDesForDukpt(1, 1, data, 8, ksn.buffer, ksnOut, out));
		assertEquals(hex(des3(dataKey, data, true)), hex(Arrays.copyOf(out.buffer, out.len)));
		assertEquals(0, pinpad.calMacForDukpt(1, 0, data, ksnOut, out));
		assertEquals(hex(des3(macKey, data, true)), hex(Arrays.copyOf(out.buffer, out.len)));
	}

	@Test
	public void keyOwnersGuardTheirKeys() throws Exception {
		// Registers other.app as owner for area 3, index 1, 6; this app has no permission until
		// that owner is deleted.
		assertTrue(pinpad.addKeyOwner(3, 1, 6, "other.app"));
		assertFalse(pinpad.OwnerPermission(3, 1, 6));
		try {
			pinpad.encryptDataByArea(3, 1, 2, "0011223344556677");
			fail("TD key of another owner");
		} catch (Exception expected) {
			// The refusal message must mention the owner, so it comes from the ownership check.
			assertTrue(expected.getMessage(), expected.getMessage().contains("owner"));
		}
		assertTrue(pinpad.deleteKeyOwner(3, 1, 6, "other.app"));
		assertTrue(pinpad.OwnerPermission(3, 1, 6));
	}

	@Test
	public void refusesAreasIndexesAndModesOutOfRange() {
		// Each pair has one value just outside what is accepted: area 0 or 61, index 0 or 1001.
		for (int[] ai : new int[][] {{0, 1}, {61, 1}, {1, 0}, {1, 1001}}) {
			try {
				pinpad.loadMainKeyByArea(ai[0], ai[1], hex(TMK));
				fail("area " + ai[0] + " index " + ai[1]);
			} catch (Exception expected) {
			}
		}
		try {
			pinpad.setPinpadMode(2);
			fail("pinpad mode 2");
		} catch (Exception expected) {
		}
	}

	@Test
	public void rsaKeyPairSignsAndDecrypts() throws Exception {
		pinpad.GenerateRsaKeyPair(1);
		// The public key comes back X.509-encoded, so JCE can rebuild it and verify the binder's
		// signature on its own.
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
		// PKCS#1 v1.5 encryption with the public key must be undone by the binder's private key.
		assertEquals("secret", new String(pinpad.decryptByRsaPri(1, c.doFinal("secret".getBytes()))));

		byte[] cert = pinpad.getRsaPublicKey(1);
		// The public key bytes are stored as the certificate in slot 2 and must read back
		// unchanged.
		assertTrue(pinpad.storeCertificate(2, cert));
		assertArrayEquals(cert, pinpad.getCertificate(2));
		pinpad.removeRSAKey(1);
		// After removeRSAKey the public key lookup returns null.
		assertNull(pinpad.getRsaPublicKey(1));
	}

	/** Types a PIN on the pad and lets its callbacks run. */
	private static byte[] bytes(PosByteArray out) {
		// Only the first len bytes of buffer are the result.
		return Arrays.copyOf(out.buffer, out.len);
	}

	private static void type(String pin) {
		// Terminal takes the digits, and idling the main looper runs the listener callbacks they
		// cause.
		Terminal.enterPin(pin);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertKcv(byte[] key, String kcv) throws Exception {
		// A KCV must be at least six hex digits and a prefix of the key encrypting a zero block.
		assertTrue("kcv " + kcv, kcv != null && kcv.length() >= 6 && hex(des3(key, new byte[8], true)).startsWith(kcv));
	}

	/** XOR of the blocks as hex; its first half encrypted, XORed with the second, encrypted; 8 hex digits as ASCII. */
	private static byte[] unionPayMac(byte[] key, byte[] padded, boolean sm4) throws Exception {
		int bs = sm4 ? 16 : 8;
		byte[] x = new byte[bs];
		// XORs every byte into its position modulo the block size; for 16 DES bytes this is block
		// 0 XOR block 1.
		for (int i = 0; i < padded.length; i++) x[i % bs] ^= padded[i];
		// hex gives 2 * bs ASCII characters, used as two halves of bs bytes.
		byte[] ascii = hex(x).getBytes();
		byte[] e = sm4 ? sm4(key, Arrays.copyOf(ascii, bs), true) : des3(key, Arrays.copyOf(ascii, bs), true);
		e = xor(e, Arrays.copyOfRange(ascii, bs, 2 * bs));
		// Only the first 8 hex digits are kept, returned as ASCII bytes.
		return hex(sm4 ? sm4(key, e, true) : des3(key, e, true)).substring(0, 8).getBytes();
	}

	static byte[] des3(byte[] k16, byte[] data, boolean enc) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24(k16), "DESede"));
		return c.doFinal(data);
	}

	static byte[] des3cbc(byte[] k16, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24(k16), "DESede"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static byte[] k24(byte[] k16) {
		// DESede in JCE takes 24 bytes, so the 16-byte key becomes K1 K2 K1, which is two-key
		// 3DES.
		byte[] k = Arrays.copyOf(k16, 24);
		System.arraycopy(k16, 0, k, 16, 8);
		return k;
	}

	static byte[] sm4(byte[] key, byte[] data, boolean enc) throws Exception {
		// SM4 comes from the Bouncy Castle provider, passed explicitly.
		Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
		c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
		return c.doFinal(data);
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] r = a.clone();
		// The result has a's length, so b must be at least as long.
		for (int i = 0; i < r.length; i++) r[i] ^= b[i];
		return r;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		// Each byte becomes two uppercase hex digits.
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		// Two hex digits make one byte; an odd last character is dropped by s.length() / 2.
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
