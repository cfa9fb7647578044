/*
 * Pins the byte and string conversions of BCDHelper, BCDASCII, EncodeUtil, SimpleUtil, AppUtil,
 * DoCardInfoHelper and StringListConvert to exact expected outputs, one family per test. The b
 * helper lets byte arrays be written as unsigned hex.
 */
package com.tormerix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The BCD, hex, TLV, track 2 and amount rules the EMV, PIN pad and ISO 8583 code rest on. */
public class ConversionsTest {

	/**
	 * Each int is narrowed to its low eight bits, so 0x9F becomes the signed byte -97 and values
	 * above 0x7F need no casts at the call site.
	 */
	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = (byte) v[i];
		}
		return r;
	}

	@Test
	public void hexPacksBothWaysAndPadsOddLengthOnTheLeft() {
		// Five digits are an odd count, so a zero goes in front: "12000" becomes "012000" and
		// packs to 01 20 00.
		assertArrayEquals(b(0x01, 0x20, 0x00), BCDHelper.StrToBCD("12000"));
		assertArrayEquals(b(0x05), BCDHelper.StrToBCD("5"));
		assertArrayEquals(new byte[0], BCDHelper.StrToBCD(""));
		assertArrayEquals(b(0x9F, 0x02), BCDHelper.StrToBCD("9f02"));
		// Unpacking keeps that padding zero, giving six characters; the next call starts at byte 1
		// and reads two bytes.
		assertEquals("012000", BCDHelper.bcdToString(BCDHelper.StrToBCD("12000"), 0, 3));
		assertEquals("2000", BCDHelper.bcdToString(b(0x01, 0x20, 0x00), 1, 2));
		// only the first nChars characters count
		assertArrayEquals(b(0x12, 0x34), BCDHelper.stringToBcd("12345", 4));
		assertArrayEquals(b(0x01, 0x23), BCDHelper.stringToBcd("123", 3));
		// the log form: pairs separated by single spaces, nothing for length 0
		assertEquals("9F 26 08", BCDHelper.hex2DebugHexString(b(0x9F, 0x26, 0x08, 0x01), 3));
		assertEquals("", BCDHelper.hex2DebugHexString(b(0x9F), 0));
		// Both arrays are compared from their own offsets: from 1 they hold 2, 3 and match, from 0
		// the bytes 1 and 9 differ.
		assertTrue(BCDHelper.memcmp(b(1, 2, 3), 1, b(9, 2, 3), 1, 2));
		assertFalse(BCDHelper.memcmp(b(1, 2, 3), 0, b(9, 2, 3), 0, 2));
		assertArrayEquals("VISA".getBytes(), BCDHelper.trim(b('V', 'I', 'S', 'A', 0, 0)));
	}

	@Test
	public void asciiDigitsPackByAlignment() {
		byte[] ascii = "123".getBytes();
		// For an odd digit count the boolean picks where the padding nibble goes: true puts it
		// first (01 23), false last (12 30).
		assertArrayEquals(b(0x01, 0x23), BCDASCII.fromASCIIToBCD(ascii, 0, 3, true));
		assertArrayEquals(b(0x12, 0x30), BCDASCII.fromASCIIToBCD(ascii, 0, 3, false));
		// a track 2 separator '=' packs as D and comes back as 'D'
		byte[] track = BCDASCII.fromASCIIToBCD("4761=2512", 0, 9, false);
		assertArrayEquals(b(0x47, 0x61, 0xD2, 0x51, 0x20), track);
		assertEquals("4761D2512", new String(BCDASCII.fromBCDToASCII(track, 0, 9, false)));
		byte[] dst = new byte[3];
		BCDASCII.fromBCDToASCII(b(0x01, 0x23), 0, dst, 0, 3, true);
		assertEquals("123", new String(dst));
		assertEquals("9F0607", BCDASCII.bytesToHexString(b(0x9F, 0x06, 0x07, 0xA0), 3));
	}

	@Test
	public void isoEncodingsOfLengthsBitsAndPadding() {
		assertArrayEquals(b(0x01, 0x23), EncodeUtil.bcd(123, 2));
		assertArrayEquals(b(0x37), EncodeUtil.bcd(37, 1));
		assertEquals("1000000000000001", EncodeUtil.binary(b(0x80, 0x01)));
		assertArrayEquals(b(0x80, 0x01), EncodeUtil.binary("1000000000000001"));
		assertEquals("0A1B", EncodeUtil.hex(b(0x0A, 0x1B)));
		assertNull(EncodeUtil.hex(null));
		// The count is how many pad characters are added, not a target width: "42" plus three
		// zeros is "00042"; a negative count adds none.
		assertEquals("00042", EncodeUtil.addBlankLeft("42", 3, "0"));
		assertEquals("42  ", EncodeUtil.addBlankRight("42", 2, " "));
		assertEquals("42", EncodeUtil.addBlankLeft("42", -1, "0"));
		assertTrue(SimpleUtil.isNumeric("55"));
		assertFalse(SimpleUtil.isNumeric("5a"));
		assertFalse(SimpleUtil.isNumeric(""));
	}

	@Test
	public void tlvAppendAndParseAgree() {
		byte[] buf = new byte[300];
		byte[] cryptogram = b(1, 2, 3, 4, 5, 6, 7, 8);
		int off = AppUtil.TLVAppend((short) 0x9F26, cryptogram, 0, buf, 0, 8);
		// The returned offset is just past the element: two tag bytes, one length byte and eight
		// value bytes end at 11, and the one-byte tag 0x95 adds 1 + 1 + 5 to reach 18.
		assertEquals(11, off);
		off = AppUtil.TLVAppend((short) 0x95, b(0, 0, 0, 0x80, 0), 0, buf, off, 5);
		assertEquals(18, off);
		byte[] modulus = new byte[200];
		off = AppUtil.TLVAppend((short) 0xDF02, modulus, 0, buf, off, 200);
		assertEquals(18 + 2 + 2 + 200, off);

		short[] t = AppUtil.TLVParse(buf, 0);
		// Each result is tag, offset of the value and value length; 0x9F26 needs a cast because it
		// lies above the positive short range.
		assertArrayEquals(new short[] { (short) 0x9F26, 3, 8 }, t);
		t = AppUtil.TLVParse(buf, 11);
		assertArrayEquals(new short[] { 0x95, 13, 5 }, t);
		t = AppUtil.TLVParse(buf, 18);
		assertArrayEquals(new short[] { (short) 0xDF02, 22, 200 }, t);

		// three-byte tags only through TLVParse_new
		byte[] three = b(0xDF, 0x8B, 0x02, 0x01, 0x07);
		// The high bit of 0x8B says the tag goes on into a third byte; only the int result of
		// TLVParse_new can hold it, and TLVParse returns null.
		assertArrayEquals(new int[] { 0xDF8B02, 4, 1 }, AppUtil.TLVParse_new(three, 0));
		assertNull(AppUtil.TLVParse(three, 0));
		// a tag or length cut off by the end of the buffer
		assertNull(AppUtil.TLVParse_new(b(0x9F), 0));
		assertNull(AppUtil.TLVParse_new(b(0x9F, 0x02), 0));
		assertNull(AppUtil.TLVParse_new(b(0xDF, 0x02, 0x81), 0));
		assertArrayEquals(b(0x9F, 0x26), AppUtil.shortToByte2((short) 0x9F26));
	}

	@Test
	public void amountsGoToTheKernelAsTwelveDigits() {
		// The amount is left-padded to twelve digits; null and empty input both give twelve zeros.
		assertEquals("000000001000", AppUtil.transAmtFormat2("1000"));
		assertEquals("000000000000", AppUtil.transAmtFormat2(null));
		assertEquals("000000000000", AppUtil.transAmtFormat2(""));
		assertEquals("0050", AppUtil.fillZeroLeft("50", 4));
		assertEquals("6222021234567890", AppUtil.removeTailF("6222021234567890FFF"));
	}

	@Test
	public void track2GivesPanExpiryServiceCodeAndMaskedPan() {
		byte[] track2 = "6222021234567890=25121010000000000000".getBytes();
		String pan = DoCardInfoHelper.GetCardNumber(track2, track2.length);
		assertEquals("6222021234567890", pan);
		assertEquals("2512", DoCardInfoHelper.getMagCardExtDate(track2));
		assertEquals("101", DoCardInfoHelper.getMagCardServerCode(track2));
		// Masking keeps the first six and last four digits and turns the six between into
		// asterisks.
		assertEquals("622202******7890", DoCardInfoHelper.formatCardNum(pan, true));
		// track 2 equivalent data of a chip card: 'D' separator, 'F' padding
		byte[] chip = "4761739001010010D2012121001233990003F".getBytes();
		assertEquals("4761739001010010", DoCardInfoHelper.GetCardNumber(chip, chip.length));
		assertEquals("2012", DoCardInfoHelper.getMagCardExtDate(chip));
		assertNull(DoCardInfoHelper.getMagCardExtDate("4761739001010010".getBytes()));
	}

	@Test
	public void propertiesAndVersionsNeverFailOutsideAndroid() {
		assertEquals("user", AppUtil.getProp("ro.build.type", "user"));
		assertTrue(AppUtil.ifSpVersionDown356("V3.5.5_20180101"));
		// A leading V and a suffix after an underscore are accepted; 3.5.6 itself and 4.0.1 give
		// false, and an empty version gives true.
		assertFalse(AppUtil.ifSpVersionDown356("3.5.6"));
		assertFalse(AppUtil.ifSpVersionDown356("V4.0.1"));
		assertTrue(AppUtil.ifSpVersionDown356(""));
	}

	@Test
	public void keyOwnersRoundTrip() {
		List<Object> owners = new ArrayList<Object>(Arrays.asList("ru.quaralix.app", "com.example.pay"));
		assertEquals(owners, StringListConvert.StringToList(StringListConvert.ListToString(owners)));
		assertEquals(new ArrayList<Object>(), StringListConvert.StringToList(StringListConvert.ListToString(new ArrayList<Object>())));
	}
}
