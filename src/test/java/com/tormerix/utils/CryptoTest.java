package com.tormerix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

import ru.quaralix.cachboxtouch.CUPParam;

/** DES, triple DES, SM4 and CBC chaining against published vectors; the shipped EMV parameters. */
public class CryptoTest {

	@Test
	public void desAndTripleDesEcbMatchPublishedVectors() {
		// FIPS 81 ECB example: "Now is the time for all " under 0123456789ABCDEF
		String plain = "4E6F77206973207468652074696D6520666F7220616C6C20";
		String cipher = "3FA40E8A984D48156A271787AB8883F9893D51EC4B563B53";
		// Mode 0 encrypts and 1 decrypts. A 16-digit key is single DES, and a lower-case key works
		// the same.
		assertEquals(cipher, DES.DES_3_ECB(plain, "0123456789ABCDEF", 0));
		assertEquals(plain, DES.DES_3_ECB(cipher, "0123456789abcdef", 1));
		// check value of the two-key triple DES key 0123456789ABCDEF FEDCBA9876543210
		assertEquals("08D7B4FB629D0885", DES.DES_3_ECB("0000000000000000", "0123456789ABCDEFFEDCBA9876543210", 0));
		// The 48-digit form with K3 equal to K1 is the same key, so it must decrypt back to zeros.
		assertEquals("0000000000000000", DES.DES_3_ECB("08D7B4FB629D0885",
				"0123456789ABCDEFFEDCBA98765432100123456789ABCDEF", 1));
	}

	@Test
	public void xorWithIvMakesCbcOfEcb() {
		// FIPS 81 CBC example: IV 1234567890ABCDEF, key 0123456789ABCDEF
		byte[] plain = BCDHelper.StrToBCD("4E6F77206973207468652074696D6520666F7220616C6C20");
		byte[] chain = BCDHelper.StrToBCD("1234567890ABCDEF");
		StringBuilder out = new StringBuilder();
		// CBC is built by hand: each block is XORed with the previous ciphertext, the IV first,
		// then run through ECB. 24 bytes make exactly three blocks.
		for (int i = 0; i < plain.length; i += 8) {
			byte[] block = MacUtil.XorBcd(Arrays.copyOfRange(plain, i, i + 8), chain, 8);
			String c = DES.DES_3_ECB(BCDHelper.bcdToString(block, 0, 8), "0123456789ABCDEF", 0);
			out.append(c);
			chain = BCDHelper.StrToBCD(c);
		}
		assertEquals("E5C7CDDE872BF27C43E934008C389C0F683788499A7C05F6", out.toString());
		// the tail of the chain is the X9.9 style MAC of the data
		assertArrayEquals(BCDHelper.StrToBCD("683788499A7C05F6"), chain);
		// FFF0 XOR F0FF gives 0F0F.
		assertArrayEquals(BCDHelper.StrToBCD("0F0F"), PSAM.XOR(BCDHelper.StrToBCD("FFF0"), BCDHelper.StrToBCD("F0FF")));
	}

	@Test
	public void sm4DecryptsTheStandardsExample() {
		// GB/T 32907 example 1: key and plaintext 0123456789ABCDEFFEDCBA9876543210
		byte[] key = BCDHelper.StrToBCD("0123456789ABCDEFFEDCBA9876543210");
		byte[] cipher = BCDHelper.StrToBCD("681EDF34D206965E86B3E94F536E4246");
		assertArrayEquals(key, SMS4.decodeSMS4(cipher, key));
	}

	/** Every record parses to its end, and every CA key's checksum is SHA-1(RID, index, modulus, exponent). */
	@Test
	public void shippedAidAndCaRecordsAreWellFormed() throws Exception {
		for (String rec : CUPParam.aid_data) {
			byte[] d = BCDHelper.StrToBCD(rec);
			// Every AID record must begin with tag 9F06.
			assertEquals(0x9F06, AppUtil.TLVParse_new(d, 0)[0]);
			int i = 0;
			while (i < d.length) {
				int[] t = AppUtil.TLVParse_new(d, i);
				// Each step jumps past the value. Landing exactly on d.length proves nothing is
				// truncated or left over, and a null from the parser fails the test here.
				i = t[1] + t[2];
			}
			assertEquals(rec, d.length, i);
		}
		for (String rec : CUPParam.ca_data) {
			byte[] d = BCDHelper.StrToBCD(rec);
			byte[] rid = null, idx = null, mod = null, exp = null, sum = null;
			int i = 0;
			while (i < d.length) {
				short[] t = AppUtil.TLVParse(d, i);
				byte[] v = Arrays.copyOfRange(d, t[1], t[1] + t[2]);
				switch (t[0]) {
					case (short) 0x9F06: rid = v; break;
					case (short) 0x9F22: idx = v; break;
					case (short) 0xDF02: mod = v; break;
					case (short) 0xDF04: exp = v; break;
					case (short) 0xDF03: sum = v; break;
					default: break;
				}
				i = t[1] + t[2];
			}
			// The digest order is RID, index, modulus, exponent. A missing tag leaves null, and
			// update then fails.
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(rid);
			sha1.update(idx);
			sha1.update(mod);
			sha1.update(exp);
			// The record's first 20 characters name the failing key in the message.
			assertArrayEquals(rec.substring(0, 20), sum, sha1.digest());
		}
	}
}
