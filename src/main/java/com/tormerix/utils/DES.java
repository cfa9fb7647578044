package com.tormerix.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES and triple DES in ECB mode over hex text. */
public class DES {

	/** mode value that asks DES_3_ECB to decrypt; any other value encrypts. */
	private static final int DECRYPT = 1;

	/**
	 * Encrypts (mode != 1) or decrypts (mode 1) hexData, a whole number of 8-byte blocks, under
	 * hexKey: 8 bytes single DES, 16 bytes two-key (K1 K2 K1) or 24 bytes three-key triple DES.
	 * Returns upper-case hex; throws IllegalArgumentException for bad lengths.
	 */
	public static String DES_3_ECB(String hexData, String hexKey, int mode) {
		byte[] data = BCDHelper.StrToBCD(hexData);
		byte[] key = BCDHelper.StrToBCD(hexKey);
		// StrToBCD pads an odd-length hex string on the left before this check counts bytes.
		if (data == null || key == null || data.length % 8 != 0) {
			throw new IllegalArgumentException("DES data must be a multiple of 8 bytes");
		}
		// Always run as DESede: a single key repeated as K K K gives the same result as single
		// DES.
		byte[] k24 = new byte[24];
		switch (key.length) {
			case 8:
				System.arraycopy(key, 0, k24, 0, 8);
				System.arraycopy(key, 0, k24, 8, 8);
				System.arraycopy(key, 0, k24, 16, 8);
				break;
			case 16:
				System.arraycopy(key, 0, k24, 0, 16);
				// The two-key form reuses K1 as the third key: K1 K2 K1.
				System.arraycopy(key, 0, k24, 16, 8);
				break;
			case 24:
				System.arraycopy(key, 0, k24, 0, 24);
				break;
			default:
				throw new IllegalArgumentException("DES key must be 8, 16 or 24 bytes");
		}
		try {
			// NoPadding, so the block-size check above is what keeps doFinal from throwing
			// IllegalBlockSizeException.
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode == DECRYPT ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
			byte[] out = c.doFinal(data);
			return BCDHelper.bcdToString(out, 0, out.length);
		} catch (java.security.GeneralSecurityException e) {
			// Wrapped so the method declares no checked exception.
			throw new IllegalStateException(e);
		}
	}
}
