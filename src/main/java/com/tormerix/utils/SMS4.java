package com.tormerix.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/** SM4 (GB/T 32907) block cipher in ECB mode, by BouncyCastle's engine. */
public class SMS4 {

	/** SM4-ECB decryption of data (a whole number of 16-byte blocks) under a 16-byte key. */
	public static byte[] decodeSMS4(byte[] data, byte[] key) {
		// An empty data array passes this check and gives an empty result.
		if (data == null || key == null || key.length != 16 || data.length % 16 != 0) {
			throw new IllegalArgumentException("SM4 needs a 16-byte key and 16-byte blocks");
		}
		SM4Engine engine = new SM4Engine();
		// false selects decryption. The engine is created per call, so concurrent callers share no
		// cipher state.
		engine.init(false, new KeyParameter(key));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			engine.processBlock(data, i, out, i);
		}
		return out;
	}
}
