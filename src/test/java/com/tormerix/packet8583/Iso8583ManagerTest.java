/*
 * Packs and unpacks ISO 8583 messages with Iso8583Manager, using the field layout from
 * assets/packet8583.xml. The tests check the byte layout by hand: message id, bitmap, length
 * prefixes and where each field starts. purchase builds the same 64-bit message for two tests.
 * Each unpacked message is read back field by field, and in one case it is packed again to the
 * same bytes.
 */
package com.tormerix.packet8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.tormerix.packet8583.factory.Iso8583Manager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Iso8583Manager over the layout in assets/packet8583.xml. */
@RunWith(RobolectricTestRunner.class)
public class Iso8583ManagerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private static final String TRACK2 = "6225880112345678D251210100000000"; // 32 digits
	private static final String TRACK2_ODD = TRACK2 + "0";                // 33 digits

	/**
	 * Turns int literals into bytes so that values of 0x80 and above need no casts.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	private static Iso8583Manager purchase(Context ctx) throws Exception {
		Iso8583Manager m = new Iso8583Manager(ctx);
		m.setBit("msgid", "0200");
		m.setBit(2, "6225880112345678");
		m.setBit(3, "000000");
		m.setBit(4, "000000000100");
		m.setBit(11, "000123");
		m.setBit(35, TRACK2_ODD);
		m.setBit(41, "TERM0001");
		m.setBit(49, "156");
		return m;
	}

	@Test
	public void pack64AndUnpack() throws Exception {
		Iso8583Manager m = purchase(ctx);
		byte[] icc = new byte[300];
		for (int i = 0; i < icc.length; i++) icc[i] = (byte) (i * 7);
		m.setBinaryBit(55, icc);
		m.setBit(60, "22000001");
		byte[] msg = m.pack();

		assertArrayEquals(bytes(0x02, 0x00), Arrays.copyOfRange(msg, 0, 2));
		// The bitmap marks fields 2, 3, 4, 11, 35, 41, 49, 55 and 60: 0x70 covers bits 2 to 4,
		// 0x20 bit 11, 0x20 in byte 5 bit 35, 0x80 bit 41, 0x82 bits 49 and 55, and 0x10 bit 60.
		assertArrayEquals(bytes(0x70, 0x20, 0x00, 0x00, 0x20, 0x80, 0x82, 0x10), Arrays.copyOfRange(msg, 2, 10));
		// field 35: 33 digits -> a prefix of 17 bytes, then 17 bytes
		assertEquals(0x17, msg[2 + 8 + 9 + 3 + 6 + 3]);
		// field 55: hex LLL prefix of 300 is 0x01 0x2C
		assertArrayEquals(bytes(0x01, 0x2C), Arrays.copyOfRange(msg, 60, 62));
		// Field 55 starts at offset 60 because the parts before it take 2 + 8 + 9 + 3 + 6 + 3 + 18
		// + 8 + 3 bytes. After field 55's 302 bytes come the 2 + 4 bytes of field 60.
		assertEquals(62 + 300 + 2 + 4, msg.length);

		Iso8583Manager back = new Iso8583Manager(ctx);
		back.unpack(msg);
		assertEquals("0200", back.getBit("msgid"));
		assertEquals("6225880112345678", back.getBit(2));
		assertEquals("000000000100", back.getBit(4));
		assertEquals("000123", back.getBit(11));
		// The odd 33 digits fill 17 bytes with one spare nibble, so only the start of the read
		// value is checked.
		assertTrue(back.getBit(35), back.getBit(35).startsWith(TRACK2_ODD));
		assertEquals("TERM0001", back.getBit(41));
		assertEquals("156", back.getBit(49));
		assertArrayEquals(icc, back.getBitBytes(55));
		assertEquals("22000001", back.getBit(60));
		assertNull(back.getBit(12)); // absent from the message
		// Packing the unpacked message again must give the same bytes.
		assertArrayEquals("an unpacked message packs as it came", msg, back.pack());
	}

	@Test
	public void pack128AndUnpack() throws Exception {
		Iso8583Manager m = new Iso8583Manager(ctx);
		m.setBit("msgid", "0800");
		m.setBit(11, "000001");
		m.setBit(35, TRACK2);
		m.setBit(70, "301");
		byte[] msg = m.pack();
		// The first bitmap's top bit, 0x80, announces a second bitmap, which makes 16 bytes; 0x04
		// in byte 9 is field 70.
		assertArrayEquals(bytes(0x80, 0x20, 0, 0, 0x20, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0),
				Arrays.copyOfRange(msg, 2, 18));
		// Field 11 takes 3 bytes, the 32-digit track takes 1 prefix byte plus 16 bytes, and field
		// 70's three digits take 2 bytes.
		assertEquals(2 + 16 + 3 + 17 + 2, msg.length);

		Iso8583Manager back = new Iso8583Manager(ctx);
		back.unpack(msg);
		assertEquals("000001", back.getBit(11));
		assertEquals(TRACK2, back.getBit(35));
		// Field 70 was set as 301 and reads back left-padded to four digits.
		assertEquals("0301", back.getBit(70));
	}

	@Test
	public void macDataMatchesThePackedMessage() throws Exception {
		Iso8583Manager m = purchase(ctx);
		// The range from msgid to 63 covers every field set, so the MAC data equals the whole
		// packed message.
		byte[] macData = m.getMacData("msgid", "63");
		byte[] msg = m.pack();
		assertEquals("a 64-bit message keeps one bitmap", 0, msg[2] & 0x80);
		assertArrayEquals(msg, macData);
		// the range ends the MAC data: up to field 11 only
		byte[] head = m.getMacData("msgid", "11");
		// 2 + 8 + 9 + 3 + 6 + 3 = 31 bytes: the message id, the bitmap and fields 2, 3, 4 and 11.
		assertArrayEquals(Arrays.copyOfRange(msg, 0, 2 + 8 + 9 + 3 + 6 + 3), head);
	}

	@Test
	public void valueTooLongAndUnknownField() throws Exception {
		try {
			new Iso8583Manager(ctx).setBit(4, "1234567890123");
			fail("13 digits fit no 6-byte amount");
		} catch (IllegalArgumentException expected) {
		}
		Iso8583Manager m = new Iso8583Manager(ctx);
		m.setBit("msgid", "0800");
		m.setBit(41, "TERMINAL9");
		// A value longer than field 41's 8 characters is cut to 8 instead of being rejected,
		// unlike the over-long amount above.
		assertEquals("TERMINAL", m.getBit(41));
		byte[] before = m.pack();
		// Field 5 is not in the layout, so setting it is ignored, it reads back null and the
		// packed bytes do not change.
		m.setBit(5, "1");
		assertNull(m.getBit(5));
		assertArrayEquals(before, m.pack());
	}
}
