/*
 * Converts the whole image to one grey byte per pixel once, in the constructor, then serves
 * zxing's row and matrix requests from that array. Later changes to the image are not seen.
 */
package com.tormerix.zxing.utils;

import com.google.zxing.LuminanceSource;

import java.awt.image.BufferedImage;

/**
 * 把 BufferedImage 转为 zxing 识别用的亮度数据
 * Luminance of a java.awt BufferedImage for zxing decoding (QRUtil.read); transparent pixels count
 * as white.
 */
public final class BufferedImageLuminanceSource extends LuminanceSource {

	private final byte[] luminances;

	public BufferedImageLuminanceSource(BufferedImage image) {
		this(toLuminances(image), image.getWidth(), image.getHeight());
	}

	private BufferedImageLuminanceSource(byte[] luminances, int width, int height) {
		super(width, height);
		this.luminances = luminances;
	}

	private static byte[] toLuminances(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
		byte[] result = new byte[width * height];
		for (int i = 0; i < argb.length; i++) {
			int pixel = argb[i];
			// Only fully transparent pixels become white; half-transparent ones use their colour
			// as it is.
			if ((pixel >>> 24) == 0) {
				result[i] = (byte) 0xFF;
			} else {
				int r = (pixel >> 16) & 0xFF;
				int g = (pixel >> 8) & 0xFF;
				int b = pixel & 0xFF;
				// The weights sum to 1024, the integer form of 0.299, 0.587 and 0.114; adding 512
				// rounds. White gives (255 * 1024 + 512) >> 10 = 255, so the result always fits a
				// byte.
				result[i] = (byte) ((306 * r + 601 * g + 117 * b + 0x200) >> 10);
			}
		}
		return result;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		// Row y starts at index y * width of the stored array.
		System.arraycopy(luminances, y * width, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		// Returns a copy, so callers cannot change the stored values.
		return luminances.clone();
	}
}
