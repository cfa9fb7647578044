/*
 * Turns text into QR code or Code 128 images with ZXing and reads a code back from an image file.
 * There are two output paths. The BufferedImage path writes PNG files through ImageIO. The Android
 * Bitmap path is saved through SaveBitmap. Each generator first normalises the requested size,
 * then builds a hint table (UTF-8 charset, and on the Bitmap path a zero margin and an
 * error-correction level). It calls MultiFormatWriter.encode and paints the resulting BitMatrix in
 * black and white. Only constants are shared, and most failures are printed and turned into a null
 * result.
 */
package com.tormerix.zxing.utils;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.SaveBitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class QRUtil {
	/**
	 * Format name passed to ImageIO.write by the File-based writers.
	 */
	private static final String type = "png";//图片类型

	/**
	 * Charset name used as the CHARACTER_SET hint for both encoding and decoding.
	 */
	private static final String CODE = "utf-8";  //编码类型utf-8

	/**
	 * Opaque ARGB colours: BLACK for set modules, WHITE for the background.
	 */
	private static final int BLACK = 0xFF000000;
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * @param content 需要生成二维码的内容
	 * @param qrHeight 生成二维码的高度
	 * @return
	 * */
	public static BufferedImage getRQ(String content, Integer qrHeight) {
		// A null size or one below 100 becomes 200, so 80 yields 200 while 150 is kept.
		if(qrHeight==null||qrHeight<100){
			qrHeight = 200;
		}
		try{
			Hashtable hst = new Hashtable();
			hst.put(EncodeHintType.CHARACTER_SET, CODE); //编码方式
			/**
			 *  content 内容
			 *  BarcodeFormat 支持一维码和二维码
			 *  qrHeight 像素高
			 *  qrHeight 像素高
			 */
			MultiFormatWriter writer = new MultiFormatWriter();
			// The same value is used for width and height, so the requested image is square.
			BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE,qrHeight,qrHeight, hst);
			return toBufferedImage(bitMatrix);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * @param content
	 * @param barHeight
	 * @return
	 */
	public static BufferedImage getBarcode(String content,Integer barWidth,Integer barHeight) {
		// Both sizes have floors: width at least 200 and height at least 50, so (null, 30) becomes
		// 200 by 50.
		if(barWidth==null||barWidth<200){
			barWidth = 200;
		}
		if(barHeight==null||barHeight<50){
			barHeight = 50;
		}
		try{
			Hashtable hst = new Hashtable();
			hst.put(EncodeHintType.CHARACTER_SET, CODE); //编码方式

			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.CODE_128, barWidth,barHeight, hst);
			return toBufferedImage(bitMatrix);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * @param content 需要生成二维码的内容
	 * @param qrHeight 生成二维码的高度
	 * @return
	 * */
	public static Bitmap getRQBMP(String content, Integer qrHeight) {
		// Null gives 240. Values above 400 are capped, then rounded down to a multiple of 8: 250
		// becomes 248, 500 becomes 400.
		if(qrHeight==null){
			qrHeight = 240;
		}
		if (qrHeight > 400) {
			qrHeight = 400;//生成二维码的最大高度
		}
		qrHeight = qrHeight-qrHeight%8;
		try {
			Hashtable hst = new Hashtable();
			hst.put(EncodeHintType.CHARACTER_SET, CODE); //编码方式
			// A zero margin keeps the writer from adding a quiet zone around the symbol.
			hst.put(EncodeHintType.MARGIN, 0); //设置边距为0
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M); //设置纠错等级为M
			LogUtil.si(QRUtil.class,"Generate qr code height = " + String.valueOf(qrHeight));
			/**
			 *  content 内容
			 *  BarcodeFormat 支持一维码和二维码
			 *  qrHeight 像素高
			 *  qrHeight 像素高
			 */
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, qrHeight, qrHeight, hst);

			// Returns null when the matrix width is not a multiple of 8, which is why the size was
			// rounded above.
			return toBufferedImageBMP(bitMatrix);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * @param content
	 * @param barHeight
	 * @return
	 */
	public static Bitmap getBarcodeBMP(String content,Integer barWidth,Integer barHeight) {
		// Only the width is defaulted, capped and rounded: 403 becomes 400 and 245 becomes 240.
		// barHeight goes to the writer as given.
		if(barWidth==null){
			barWidth = 240;
		}
		if (barWidth > 400) {
			barWidth = 400;//生成条码的最大宽度
		}
		barWidth = barWidth-barWidth%8;
		try{
			Hashtable hst = new Hashtable();
			hst.put(EncodeHintType.CHARACTER_SET, CODE); //编码方式
			hst.put(EncodeHintType.MARGIN, 0); //设置边距为0
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); //设置纠错等级为H
			LogUtil.si(QRUtil.class,"Generate a one-dimensional code width = " + String.valueOf(barWidth) + " height = " + String.valueOf(barHeight));

			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.CODE_128, barWidth,barHeight, hst);
			return toBufferedImageBMP(bitMatrix);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}


	/**
	 * @param content 需要生成二维码的内容
	 * @param qrHeight 生成二维码的高度
	 * @param file 写入的文件
	 * */
	public static void getRQWriteFile(String content, Integer qrHeight, File file) throws IOException {
		// Uses getRQ's size rules, such as the 200 default, and writes the image in the format
		// named by type.
		BufferedImage image=getRQ(content,qrHeight);
		ImageIO.write(image, type, file);
	}
	/**
	 * @param content
	 * @param barHeight
	 * @param file
	 * @throws IOException
	 */
	public static void getBarcodeWriteFile(String content,Integer barWidth,Integer barHeight,File file) throws IOException {
		BufferedImage image=getBarcode(content,barWidth,barHeight);
		ImageIO.write(image, type, file);
	}

	/**
	 * @param content 需要生成二维码的内容
	 * @param height 生成二维码的高度
	 * @param file 写入的文件路径
	 * */
	public static void getRQWriteFile(String content, Integer height,String file) throws IOException {
		// This overload builds the image with createQRCode instead of getRQ. The size therefore
		// has getRQBMP's null default of 240, the 400 cap and multiple-of-8 rounding, not the 100
		// minimum.
		Bitmap bitmap = QRUtil.createQRCode(content, height == null ? 240 : height);
		SaveBitmap save = new SaveBitmap();
		save.saveBmpOptimize(bitmap, file);
	}

	/**
	 * @param content
	 * @param barHeight
	 * @param file
	 * @throws IOException
	 */
	public static void getBarcodeWriteFile(String content,Integer barWidth,Integer barHeight,String file) throws IOException {
		// When generation returns null, nothing is written and no error is raised.
		Bitmap bitmap = getBarcodeBMP(content, barWidth, barHeight);
		if(bitmap != null) {
			int barWidth1 = bitmap.getWidth();
			LogUtil.si(QRUtil.class,"bitmap width of the bitmap = " + String.valueOf(barWidth1));
			int barHeight1 = bitmap.getHeight();
			LogUtil.si(QRUtil.class,"bitmap height of the bitmap = " + String.valueOf(barHeight1));
			SaveBitmap saveBitmap = new SaveBitmap();
			saveBitmap.saveBmpOptimize(bitmap, file);
		}
	}

	/**
	 * Paints column by column, one setRGB call per module.
	 */
	private static BufferedImage toBufferedImage(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
			}
		}
		return image;
	}

	/**
	 * Row-major pixel fill into an ARGB_8888 Bitmap, used by getRQBMP and getBarcodeBMP.
	 */
	private static Bitmap toBufferedImageBMP(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		LogUtil.si(QRUtil.class,"toBufferedImageBMP width  = " + width);
		LogUtil.si(QRUtil.class,"toBufferedImageBMP height  = " + height);

		if (width % 8 != 0) {
			return null;
		}

		// The pixel for (x, y) is at index y*width+x, and setPixels reads rows with a stride of
		// width. With width 240, pixel (3, 2) sits at 483.
		int[] pixels = new int[width * height];
		for (int y = 0;y < height;y++) {
			for (int x = 0;x < width;x++) {
				if(matrix.get(x,y)) {
					pixels[y * width + x] = BLACK;
				}
				else {
					pixels[y * width + x] = WHITE;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Decodes the first code found in an image file, returning its text or null on any failure.
	 */
	public static String read(File path) {
		try{
			// A missing file takes the exception path and ends in a null result.
			if(path == null || !path.exists()){
				throw new Exception(" File not found:" + path.getPath());
			}
			BufferedImage image=ImageIO.read(path);
			BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(image);
			// HybridBinarizer converts the image's luminance to black and white before decoding.
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Hashtable hst = new Hashtable();
			hst.put(DecodeHintType.CHARACTER_SET,CODE);
			// MultiFormatReader tries its supported formats. When none matches, the exception is
			// caught and null is returned.
			Result result =new MultiFormatReader().decode(bitmap, hst);
			String resultStr= result.getText();
			return resultStr;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Round trip: writes a Code 128 PNG through the File overload with the 200 by 50 defaults,
	 * then decodes it and logs the text.
	 */
	public static void main(String[] args) throws Exception {
		File qrce=new File("/sdcard/com.android.cuppos_aidl/sign/sign/sign/sign/ewm.bmp");
		QRUtil.getBarcodeWriteFile("12345678900-J_j", null, null, qrce);
		LogUtil.si(QRUtil.class,"-----Generate success----");
		String text=QRUtil.read(qrce);
		LogUtil.si(QRUtil.class,"-----Parsing the success----");
		LogUtil.si(QRUtil.class,text);
	}

	/**
	 * 生成普通二维码
	 *
	 * @param data
	 * @param qrHeight 调用者传进来的
	 * @return
	 */
	public static Bitmap createQRCode(String data, int qrHeight) {
		// With an int size there is no null default and no lower bound. Only the 400 cap and the
		// multiple-of-8 rounding apply, so 390 becomes 384.
		if (qrHeight > 400) {
			qrHeight = 400;//生成二维码的最大高度
		}

		// 将尺寸控制为 8 的倍数
		qrHeight = qrHeight - qrHeight%8;

		Hashtable hst = new Hashtable();
		hst.put(EncodeHintType.CHARACTER_SET,CODE);
		hst.put(EncodeHintType.MARGIN, 0); //设置边距为0
		hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M); //设置纠错等级为M

		BitMatrix bitMatrix = null;
		try {
			bitMatrix = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, qrHeight, qrHeight, hst);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}

		// Same row-major fill as toBufferedImageBMP, but without the multiple-of-8 width check, so
		// any matrix width is accepted.
		int[] pixels2D = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];
		for (int y = 0;y < bitMatrix.getHeight();y++) {
			for (int x = 0;x < bitMatrix.getWidth();x++) {
				if(bitMatrix.get(x,y)) {
					pixels2D[y * bitMatrix.getWidth() + x] = BLACK;
				}
				else {
					pixels2D[y * bitMatrix.getWidth() + x] = WHITE;
				}
			}
		}
		Bitmap mBitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
		mBitmap.setPixels(pixels2D, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());
		return mBitmap;
	}

	/**
	 * 生成二维码
	 *
	 * @param data
	 * @param qrHeight 调用者传进来的
	 * @param barcodeFormat BarcodeFormat.QR_CODE、BarcodeFormat.CODE_128
	 * @return
	 */
	public static Bitmap createQRCode(String data, int qrHeight, BarcodeFormat barcodeFormat) {
		// Both dimensions get qrHeight, so a CODE_128 request also yields a square image. The
		// level M hint is added whatever format is chosen.
		if (qrHeight > 400) {
			qrHeight = 400;//生成二维码的最大高度
		}

		// 将尺寸控制为 8 的倍数
		qrHeight = qrHeight - qrHeight%8;

		Hashtable hst = new Hashtable();
		hst.put(EncodeHintType.CHARACTER_SET,CODE);
		hst.put(EncodeHintType.MARGIN, 0); //设置边距为0
		hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M); //设置纠错等级为M

		BitMatrix bitMatrix = null;
		try {
			bitMatrix = new MultiFormatWriter().encode(data, barcodeFormat, qrHeight, qrHeight, hst);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}

		int[] pixels2D = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];
		for (int y = 0;y < bitMatrix.getHeight();y++) {
			for (int x = 0;x < bitMatrix.getWidth();x++) {
				if(bitMatrix.get(x,y)) {
					pixels2D[y * bitMatrix.getWidth() + x] = BLACK;
				}
				else {
					pixels2D[y * bitMatrix.getWidth() + x] = WHITE;
				}
			}
		}
		Bitmap mBitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
		mBitmap.setPixels(pixels2D, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());
		return mBitmap;
	}
}
