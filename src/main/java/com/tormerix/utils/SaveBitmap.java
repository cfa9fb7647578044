/*
 * Turns Android Bitmap images into files and byte arrays: PNG files through Bitmap.compress, 1-bit
 * BMP files or byte arrays whose headers are written field by field with the little-endian
 * helpers, a 24-bit BMP assembled from separate header and pixel arrays, and packed
 * one-bit-per-pixel byte arrays. saveBmpOptimize combines addBMPImageHeader,
 * addBMPImageInfosHeader and addBMP_RGB_888 into one array before writing it. smallBitmap keeps
 * its last result in the static field resizeBmp, and clearBitmapMemory recycles that field, so
 * clearing only has an effect after a scaling call. The file-writing methods catch I/O exceptions
 * and print them instead of throwing them to the caller.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;

import com.tormerix.log.LogUtil;
import com.sun.xml.internal.messaging.saaj.util.ByteOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class SaveBitmap {
	
	/**
	 * Resolved once, when the class loads, from the platform's external storage directory.
	 */
	public static final String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static String TAG = "SaveBitmap";
	/**
	 * Shared by every instance: holds the last bitmap returned by smallBitmap so that
	 * clearBitmapMemory can recycle it.
	 */
	private static Bitmap resizeBmp = null;

	// little-endian 2 bytes
	protected static void writeWord(FileOutputStream stream, int value) throws IOException {
		// Low byte first: 0x4D42 becomes the bytes 0x42, 0x4D, which is why the BMP signature
		// reads "BM" on disk.
		byte[] buffer = new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
		stream.write(buffer);
	}

	// little-endian 4 bytes
	protected static void writeDword(FileOutputStream stream, long value) throws IOException {
		// Writes the four low bytes, lowest first, and drops any higher bits; for example, 62
		// becomes 3E 00 00 00.
		byte[] buffer = new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
				(byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF) };
		stream.write(buffer);
	}

	// little-endian 4 bytes
	protected static void writeLong(FileOutputStream stream, long value) throws IOException {
		// Produces the same four bytes as writeDword; the header code uses it for the width,
		// height and resolution fields.
		byte[] buffer = new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
				(byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF) };
		stream.write(buffer);
	}
	/**
	 * These overloads write to the in-memory stream used by saveBmp(Bitmap), with the same byte
	 * order as the file versions.
	 */
	protected static void writeWord(ByteOutputStream stream, int value) throws IOException {
		byte[] buffer = new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
		stream.write(buffer);
	}

	protected static void writeDword(ByteOutputStream stream, long value) throws IOException {
		byte[] buffer = new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
				(byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF) };
		stream.write(buffer);
	}

	protected static void writeLong(ByteOutputStream stream, long value) throws IOException {
		byte[] buffer = new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
				(byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF) };
		stream.write(buffer);
	}

	/**
	 * Writes the bitmap as a PNG under sign/OriginalSign in external storage and deletes an
	 * existing file of the same name first; PNG is lossless, so Bitmap.compress ignores the
	 * quality value 90.
	 */
	public void saveBmp_PNG(Bitmap bitmap) {
		String SavePath = getSDCardPath()+ "/sign" + "/OriginalSign";
		LogUtil.si(getClass(),"saveBmp_PNG->SavePath:" + SavePath);
		File path1 = new File(SavePath);
		// mkdirs also creates any missing parent folders, such as "sign".
		if(!path1.exists()){
			path1.mkdirs();
		}
		long tt = System.currentTimeMillis();
		SimpleDateFormat t1 = new SimpleDateFormat("");
		Date b = new Date(tt);  

		String filename = SavePath+"/"+t1.format(b)+".png";
		LogUtil.si(getClass(),"saveBmp_PNG->filename:" + filename);
		File file = new File(filename);
		if(file.exists()){
			file.delete();
		}
		try {
			boolean flag = file.createNewFile();
			if(!flag){
				LogUtil.si(getClass(),"file.createNewFile() fail...");
			}
		} catch (IOException e) {
		} 
		LogUtil.si(getClass(),"saveBmp_PNG->prepare to store image data!");
		try {   
			FileOutputStream out = new FileOutputStream(filename);   
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);   
			out.flush();   
			out.close();   
		} catch (FileNotFoundException e) {   
			e.printStackTrace();   
		} catch (IOException e) {   
			e.printStackTrace();   
		}   

		LogUtil.si(getClass(),"");
		LogUtil.si(getClass(),"saveBmp_PNG->Store image data complete!");
	}   

	/**
	 * SavePath and filename are joined with no separator, so SavePath must end with a slash (for
	 * example "/sdcard/x/" + "a.png"); the method logs both arguments and returns without writing
	 * if either is null.
	 */
	public void saveBmp_PNG(Bitmap bitmap ,String SavePath ,String filename) {
		LogUtil.si(getClass(),"SavePath :" + SavePath);
		LogUtil.si(getClass(),"filename :" + filename);
		if( SavePath == null || filename == null) return;
		File path = new File(SavePath);
		if(!path.exists()){
			path.mkdirs();
		}
		File file = new File(SavePath + filename);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {   
			FileOutputStream out = new FileOutputStream(file);   
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);   
			out.flush();   
			out.close();   
		} catch (FileNotFoundException e) {   
			e.printStackTrace();   
		} catch (IOException e) {   
			e.printStackTrace();   
		}   

	}   

	/**
	 * Scales the bitmap to 40% through smallBitmap, which also stores the result in resizeBmp, and
	 * then writes it as a PNG at SavePath + filename; the scaling runs before the path arguments
	 * are checked for null.
	 */
	public void saveBmp_PNG_small(Bitmap bitmap,String SavePath ,String filename) {
		bitmap = smallBitmap(bitmap);

		if( SavePath == null || filename == null) return;
		File path = new File(SavePath);
		if(!path.exists()){
			path.mkdirs();
		}
		String tempFileName = SavePath + filename;
		File file = new File(tempFileName);

		try {
			file.createNewFile();
		} catch (IOException e1) {
		}
		if(file.exists()){
			file.delete();
		}
		try {   
			FileOutputStream out = new FileOutputStream(file);   
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);   
			out.flush();   
			out.close();   
		} catch (FileNotFoundException e) {   
			e.printStackTrace();   
		} catch (IOException e) {   
			e.printStackTrace();   
		}   
	}
	
	/**
	 * Returns the external storage directory as text when its state is MEDIA_MOUNTED.
	 */
	private String getSDCardPath() {
		File sdcardDir = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir.toString();
	}

	/**
	 * Creates the folder at path, including missing parents, if it does not exist yet.
	 */
	public void CreatFile(String path, String name) {
		LogUtil.si(getClass(),"start CreatFile");
		File floder = new File(path);
		if (!floder.exists()) {
			floder.mkdirs();
		}
	}

	/**
	 * Scales both axes by 0.4 with filtering, so a 500x200 source gives a 200x80 result; the
	 * result also replaces the reference held in the static resizeBmp.
	 */
	public static Bitmap smallBitmap(Bitmap mBitmap){

		int width = mBitmap.getWidth();//获取原图宽度
		int height = mBitmap.getHeight();//获取原图高度
		double color_value = 0.4;
		float scale_value = (float) (1 * color_value);

		Matrix matrix = new Matrix();
		matrix.postScale(scale_value, scale_value);//Matrix用于存放缩放参数

		resizeBmp = Bitmap.createBitmap(mBitmap,0, 0, width,height, matrix, true);//创建新图像
		return resizeBmp;
	}
	
	/**
	 * Recycles the last smallBitmap result, after which that bitmap must not be drawn or read; the
	 * field is set to null only when it was recycled here.
	 */
	public void clearBitmapMemory(){
			LogUtil.si(getClass(),"clearBitmapMemory() >>>>>>");
			if (resizeBmp != null) {
				if (!resizeBmp.isRecycled()) {
					resizeBmp.recycle();
					resizeBmp = null;
				}
			}
		}	
	
	/**
	 * Packs the image at 1 bit per pixel, bottom row first, 8 pixels per byte with the leftmost
	 * pixel in the high bit; only opaque pure white (0xFFFFFFFF) gives 0 and every other colour
	 * gives 1. Index 0 of the result stays 0 and the packed bytes start at index 1.
	 */
	public static byte[] bitmap2PrinterBytes_h(Bitmap bm) {
		int height = bm.getHeight();
		int width = bm.getWidth();
		// Rounds each row up to whole bytes and adds one for the leading byte: width 20 gives 3
		// bytes per row, and the last 4 bits of each row's third byte are padding zeros.
		int bufferSize = (width + 7) / 8 * height + 1;
		byte[] result = new byte[bufferSize];
		int[] temp = new int[8];
		int count = 0;
		for (int i = height - 1; i >= 0; i--) {
			for (int x = 0; x < width; x += 8) {
				for (int y = 0; y < 8; y++) {
					if (x + y >= width) temp[y] = 0;
					else temp[y] = bm.getPixel(x + y, i) == 0xFFFFFFFF ? 0 : 1;
				}
				// Weights 128 down to 1 place temp[0] in the most significant bit.
				int addInt = temp[0] * 128 + temp[1] * 64 + temp[2] * 32 + temp[3] * 16 + temp[4] * 8 + temp[5] * 4 + temp[6] * 2
				+ temp[7];
				count++;
				result[count] = (byte) addInt;
			}
		}
		// Copies the leading byte plus the count packed bytes.
		byte[] newByteData = new byte[count + 1];
		for (int i = 0; i < count + 1; i++) {
			newByteData[i] = result[i];
		}
		return newByteData;
	}
	
	/**
	 * Produces the same bytes as bitmap2PrinterBytes_h; the body is identical.
	 */
	public static byte[] bitmap2PrinterBytes_h_new(Bitmap bm) {
		int height = bm.getHeight();
		int width = bm.getWidth();
		int bufferSize = (width + 7) / 8 * height + 1;
		byte[] result = new byte[bufferSize];
		int[] temp = new int[8];
		int count = 0;
		for (int i = height - 1; i >= 0; i--) {
			for (int x = 0; x < width; x += 8) {
				for (int y = 0; y < 8; y++) {
					if (x + y >= width) temp[y] = 0;
					else temp[y] = bm.getPixel(x + y, i) == 0xFFFFFFFF ? 0 : 1;
				}
				int addInt = temp[0] * 128 + temp[1] * 64 + temp[2] * 32 + temp[3] * 16 + temp[4] * 8 + temp[5] * 4 + temp[6] * 2
				+ temp[7];
				count++;
				result[count] = (byte) addInt;
			}
		}
		byte[] newByteData = new byte[count + 1];
		for (int i = 0; i < count + 1; i++) {
			newByteData[i] = result[i];
		}
		return newByteData;
	}
	
	/**
	 * Uses the same packing and layout as bitmap2PrinterBytes_h and differs only in how the buffer
	 * is sized and logged. For a width of 16 the buffer reserves 3 bytes per row while the loop
	 * fills 2, and the final copy trims the array to count + 1 bytes.
	 */
	public static byte[] bitmap2PrinterBytes_h1(Bitmap bm) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		int newWidth = 0;
		if (width % 8 == 0) newWidth = width / 8 + 1;
		else newWidth = (width + 8 - width % 8) / 8;

		int bufferSize = newWidth * height;
		
		bufferSize = bufferSize + 1;
		LogUtil.si(SaveBitmap.class,"The new buff size is = " + bufferSize);
		byte[] result = new byte[bufferSize];
		
		int count = 0;
		
		int[] temp = new int[8];
		for (int i = height - 1 ; i >= 0; i--) {
			for (int x = 0; x < width; x += 8) {
				for (int y = 0; y < 8; y++) {
					if (x + y >= width) temp[y] = 0;
					else temp[y] = bm.getPixel(x + y, i) == 0xFFFFFFFF ? 0 : 1;
				}
				int addInt = temp[0] * 128 + temp[1] * 64 + temp[2] * 32 + temp[3] * 16 + temp[4] * 8 + temp[5] * 4 + temp[6] * 2 + temp[7];
				count++;
				result[count] = (byte) addInt;
			}
		}
		byte[] newByteData = new byte[count+1];
		for (int i = 0; i < count+1; i++) {
			newByteData[i] = result[i];
		}
		return newByteData;
	}
	public void CalSignBlackPixelPer(int totalblackcount, int width, int height){
		int rate=totalblackcount * 100 / (width * height);
	} 
	
	/**
	 * Decodes only the image bounds, without allocating pixels; it returns false for a null path
	 * or when the decoder fails, which leaves outWidth or outHeight at -1.
	 */
	private boolean checkBmpisCorrect(String filepath) {
		LogUtil.si(getClass(),"checkBmpisCorrect() >>>>>>");
		LogUtil.si(getClass()," filepath :" + filepath);
		if(filepath == null)
			return false;
		   BitmapFactory.Options options = new BitmapFactory.Options();   
		   options.inJustDecodeBounds = true;   
		   BitmapFactory.decodeFile(filepath, options);
		   if (options.mCancel || options.outWidth == -1   
		    		|| options.outHeight == -1) {   
	  	      System.out.println("Picture damaged==================");
		      return false;   
		   }   
	    return true;   

	}
	// Saves a picture to the given path as a 1-bit BMP.
	public static void saveBmp(Bitmap bitmap,String path,String name) {
		if (bitmap==null) return;
		int iWidth = bitmap.getWidth();
		int iHeight = bitmap.getHeight();
		int iLen = 0;
		iLen = (iWidth + 31) / 32 * 4; // each row padded to a multiple of 4 bytes
		// Width 100 gives iLen = (100 + 31) / 32 * 4 = 16 bytes per row, so a height of 50 gives a
		// bufferSize of 800.
		int bufferSize = iLen * iHeight;
		byte[] bytes = null;
		try {
			File file = new File(path);
			// path is created as a folder, and the file is path + name with no separator, so path
			// needs a trailing slash.
			if (!file.exists()) {
				file.mkdirs();
			}
			String filePath = path+name;
			LogUtil.si(SaveBitmap.class,"saveBitmap >>>>>"+filePath);
			file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(filePath);
			// The layout is a 14-byte file header, a 40-byte info header and two 4-byte palette
			// entries, hence a pixel offset of 14 + 40 + 8 = 62 and a file size of 62 +
			// bufferSize.
			writeWord(fos, 0x4D42);
			writeDword(fos, 14 + 40 + 8 + bufferSize); // file size
			writeWord(fos, 0); // iReserved1
			writeWord(fos, 0); // iReserved2
			writeDword(fos, 14 + 40 + 8); // iOffBits
			writeDword(fos, 40); // iSize
			writeLong(fos, iWidth); // iWidth
			writeLong(fos, iHeight); // iHeight
			writeWord(fos, 1); // iPlanes
			writeWord(fos, 1); // iBitCount
			writeDword(fos, 0); // iCompression
			writeDword(fos, bufferSize); // iSizeImage
			writeLong(fos, 0); // iXPelsPerMeter
			writeLong(fos, 0); // iYPelsPerMeter
			writeDword(fos, 0); // iClrUsed
			writeDword(fos, 0); // iClrImportant
			writeDword(fos, 0x00FFFFFF); // palette entry 0: white
			writeDword(fos, 0); // palette entry 1
			// A new array is all zeros, so only the 1 bits need setting and the row padding stays
			// 0.
			bytes = new byte[bufferSize];
			
			int indexY = 0;
			
			int img_nw = -1;
			img_nw = iLen;
			// BMP stores rows bottom-up, so source row iHeight - 1 is written as output row 0
			// (indexY).
			for (int y = iHeight - 1; y>= 0; y--, indexY++) {
				for (int x = 0; x < iWidth; x++) {
					
					// Only the blue channel decides the bit: blue 255 cast to byte is -1, equal to
					// (byte) 0xFFFFFFFF, which gives bit 0 (palette white); any other blue value
					// gives 1. For example, x = 10 sets bit 7 - 2 = 5 of byte 1 in the row.
					byte r = (byte)Color.blue(bitmap.getPixel(x, y));
					int temp = r == (byte) 0xFFFFFFFF ? 0 : 1;
					bytes[indexY * img_nw + x / 8] |= (temp << (7 - x % 8));
				}
			}
			fos.write(bytes);
			fos.flush();
			
			LogUtil.si(SaveBitmap.class,"saveBitmap >>>>>end");
			fos.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	// Saves a picture to the fixed sign directory as a 1-bit BMP.
	public static void saveBmp(Bitmap bitmap,String name) {
		// Uses the same header and pixel encoding as saveBmp(Bitmap, String, String); only the
		// folder is fixed, and name is appended to it directly.
		if (bitmap==null) return;
		int iWidth = bitmap.getWidth();
		int iHeight = bitmap.getHeight();
		int iLen = 0;
		iLen = (iWidth + 31) / 32 * 4; // each row padded to a multiple of 4 bytes
		int bufferSize = iLen * iHeight;
		byte[] bytes = null;
		try {
			File file = new File("/sdcard/com.android.cuppos_aidl/sign/sign/");
			if (!file.exists()) {
                file.mkdirs();
			}
			String filePath = "/sdcard/com.android.cuppos_aidl/sign/sign/"+name;
			LogUtil.si(SaveBitmap.class,"saveBitmap >>>>>"+filePath);
			file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(filePath);
			writeWord(fos, 0x4D42);
			writeDword(fos, 14 + 40 + 8 + bufferSize); // file size
			writeWord(fos, 0); // iReserved1
			writeWord(fos, 0); // iReserved2
			writeDword(fos, 14 + 40 + 8); // iOffBits
			writeDword(fos, 40); // iSize
			writeLong(fos, iWidth); // iWidth
			writeLong(fos, iHeight); // iHeight
			writeWord(fos, 1); // iPlanes
			writeWord(fos, 1); // iBitCount
			writeDword(fos, 0); // iCompression
			writeDword(fos, bufferSize); // iSizeImage
			writeLong(fos, 0); // iXPelsPerMeter
			writeLong(fos, 0); // iYPelsPerMeter
			writeDword(fos, 0); // iClrUsed
			writeDword(fos, 0); // iClrImportant
			writeDword(fos, 0x00FFFFFF); // palette entry 0: white
			writeDword(fos, 0); // palette entry 1
			bytes = new byte[bufferSize];
			
			int indexY = 0;
			
			int img_nw = -1;
			img_nw = iLen;
			for (int y = iHeight - 1; y>= 0; y--, indexY++) {
				for (int x = 0; x < iWidth; x++) {
					
					byte r = (byte)Color.blue(bitmap.getPixel(x, y));
					int temp = r == (byte) 0xFFFFFFFF ? 0 : 1;
					bytes[indexY * img_nw + x / 8] |= (temp << (7 - x % 8));
				}
			}
			fos.write(bytes);
			fos.flush();
			
			LogUtil.si(SaveBitmap.class,"saveBitmap >>>>>end");
			fos.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	// Converts a picture to 1-bit BMP data in memory.
	public static byte[] saveBmp(Bitmap bitmap) {
		// Builds the same 62-byte header and bottom-up 1-bit rows as the file variants, but into
		// an in-memory stream; it returns null for a null bitmap or when an IOException is caught.
		if (bitmap==null) return null;
		int iWidth = bitmap.getWidth();
		int iHeight = bitmap.getHeight();
		int iLen = 0;
		iLen = (iWidth + 31) / 32 * 4; // each row padded to a multiple of 4 bytes
		int bufferSize = iLen * iHeight;
		byte[] bytes = null;
		byte[] thedata = null;
		try {
			ByteOutputStream fos = new ByteOutputStream();
			writeWord(fos, 0x4D42);
			writeDword(fos, 14 + 40 + 8 + bufferSize); // file size
			writeWord(fos, 0); // iReserved1
			writeWord(fos, 0); // iReserved2
			writeDword(fos, 14 + 40 + 8); // iOffBits
			writeDword(fos, 40); // iSize
			writeLong(fos, iWidth); // iWidth
			writeLong(fos, iHeight); // iHeight
			writeWord(fos, 1); // iPlanes
			writeWord(fos, 1); // iBitCount
			writeDword(fos, 0); // iCompression
			writeDword(fos, bufferSize); // iSizeImage
			writeLong(fos, 0); // iXPelsPerMeter
			writeLong(fos, 0); // iYPelsPerMeter
			writeDword(fos, 0); // iClrUsed
			writeDword(fos, 0); // iClrImportant
			writeDword(fos, 0x00FFFFFF); // palette entry 0: white
			writeDword(fos, 0); // palette entry 1
			
			bytes = new byte[bufferSize];
			
			int indexY = 0;
			
			int img_nw = -1;
			img_nw = iLen;
			for (int y = iHeight - 1; y>= 0; y--, indexY++) {
				for (int x = 0; x < iWidth; x++) {
					byte r = (byte)Color.blue(bitmap.getPixel(x, y));
					int temp = r == (byte) 0xFFFFFFFF ? 0 : 1;
					bytes[indexY * img_nw + x / 8] |= (temp << (7 - x % 8));
				}
			}
			
			fos.write(bytes);
			
			// The stream contents are taken before close, passed through BCDHelper.bcdToString for
			// the log line and then returned.
			thedata = fos.toByteArray();
			fos.close();
			String tempdata = BCDHelper.bcdToString(thedata, 0, thedata.length);
			LogUtil.si(SaveBitmap.class,"picture data is "+tempdata);
			return thedata;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	
    /**
     * Scales b by newWidth / width on both axes, which keeps the aspect ratio, so a 400x300 source
     * with newWidth 200 becomes 200x150. When createBitmap returns a different object, the source
     * is recycled and callers must not use b afterwards.
     */
    public static Bitmap getBitmap(Bitmap b, int newWidth, int newHeight){
        //获得图片的宽高   
        int width = b.getWidth();   
        int height = b.getHeight();   
        //计算缩放比例   
        float scaleWidth = ((float) newWidth) / width;   
       
        Matrix matrix = new Matrix();   
        matrix.postScale(scaleWidth, scaleWidth);   
        Bitmap	bmp = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
        if (b!=null && !b.equals(bmp) && !b.isRecycled()){
            // recycle the bitmap
            b.recycle();
        }
        return bmp;
    }
    
    
    //优化取值算法
    public static void saveBmpOptimize (Bitmap bitmap, String file_name) {
	    // Writes a 24-bit BMP to the fixed sign folder under file_name: the 54-byte combined
	    // header followed by the padded BGR rows from addBMP_RGB_888.
	    if (bitmap == null) {
	    	return;
	    }
	    // 一个像素点占3个字节
	    int bmpWidth = bitmap.getWidth();
	    int bmpHeight = bitmap.getHeight();
	    int pixels_count = bmpWidth * bmpHeight;
	    int[] data = new int[pixels_count];
	    // getPixels fills data top row first, bmpWidth values per row, as ARGB ints.
	    bitmap.getPixels(data, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
	    byte[] bitmap_data = addBMP_RGB_888(data, bmpWidth, bmpHeight);
	    
	    
	    int iWidth = bitmap.getWidth();
	    int iHeight = bitmap.getHeight();
	    int iLen = 0;
	    if (iWidth % 8 == 0) iLen = iWidth / 8;
	    else iLen = (iWidth + 8 - iWidth % 8) / 8;
	    int bufferSize = iLen * iHeight;
	    
	    int rgb_length = bitmap_data.length;
	    LogUtil.si(SaveBitmap.class,"rgb data length is:" + rgb_length);
	    LogUtil.si(SaveBitmap.class,"bufferSize length is:" + bufferSize);
	    
	    // 加上BMP图片文件头分配空间和每个像素点的字节表示
	    byte[] bmpData = new byte[54 + bitmap_data.length];
	    
	    byte[] imageHeader = addBMPImageHeader(54 + bitmap_data.length);
	    byte[] imageInfosHeader = addBMPImageInfosHeader(bitmap_data.length, bmpWidth, bmpHeight);
	    
	    // The pieces go at offsets 0, 14 and 54, matching the pixel offset written into the file
	    // header.
	    System.arraycopy(imageHeader, 0, bmpData, 0, imageHeader.length);
	    System.arraycopy(imageInfosHeader, 0, bmpData, 14, imageInfosHeader.length);
	    System.arraycopy(bitmap_data, 0, bmpData, 54, bitmap_data.length);
	    
	    
	    try {
	    	File file = new File("/sdcard/com.android.cuppos_aidl/sign/sign/");
			if (!file.exists()) {
				file.mkdirs();
			}
	    	String filePath = "/sdcard/com.android.cuppos_aidl/sign/sign/" + file_name;
		    File file_write = new File(filePath);
		    if (!file_write.exists()) {
		    	file_write.createNewFile();
		    }
	
		    FileOutputStream fileOutputStream = new FileOutputStream("/sdcard/com.android.cuppos_aidl/sign/sign/" + file_name);
	
		    fileOutputStream.write(bmpData);
		    fileOutputStream.flush();
		    fileOutputStream.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
    
    
    /**
	 * 第一步函数：
	 * 	该函数用来设置 BMP 位图图像文件头(14个字节)
	 * @param imageSize 图像文件总大小
	 * @return 返回一个byte[]数组
	 */
	private static byte[] addBMPImageHeader(int imageSize) {
		// Returns the 14-byte file header with the pixel offset 54 (14 + 40, with no palette). For
		// example, a size of 54 + 1200 = 1254 = 0x4E6 gives bytes 2 to 5 as E6 04 00 00.
		byte[] buffer = new byte[14];

		//前两个字节存放的是 'B' 和 'M' 的ASCII值
		buffer[0] = 0x42;
		buffer[1] = 0x4D;
		
		//接下来的4个字节存放图像文件总大小
		buffer[2] = (byte)(imageSize >> 0);
		buffer[3] = (byte)(imageSize >> 8);
		buffer[4] = (byte)(imageSize >> 16);
		buffer[5] = (byte)(imageSize >> 24);
		
		//接下来的4个字节存放保留字，这里都置为0
		buffer[6] = 0;
		buffer[7] = 0;
		buffer[8] = 0;
		buffer[9] = 0;
		
		//接下来的4个字节存放图像位图数据和信息头之间的偏移量(以字节为单位)   
		buffer[10] = 54;
		buffer[11] = 0;
		buffer[12] = 0;
		buffer[13] = 0;

		return buffer;
	}
	
	
	/**
	 * 第二步函数：
	 * 	该函数用来设置 BMP 信息头(40个字节)
	 * @param contentSize  原始位图数据的大小
	 * @param imageWidth   图像的宽，以像素为单位
	 * @param imageHeight  图像的高，以像素为单位
	 * @return 返回一个byte[]数组
	 */
	private static byte[] addBMPImageInfosHeader(int contentSize, int imageWidth, int imageHeight){
		// Returns the 40-byte info header in little-endian order: 1 plane, 24 bits per pixel, no
		// compression, contentSize as the image size, and zero resolution and colour counts.
		byte[] buffer = new byte[40];
		
		//前4个字节存放信息头的大小，这里都置为 40
		buffer[0] = (byte)0x28;
		buffer[1] = 0x00;
		buffer[2] = 0x00;
		buffer[3] = 0x00;
		
		//接下来的4个字节存放图像的宽，这里第1个字节为低字节，后面为高字节
		buffer[4] = (byte)(imageWidth >> 0);
		buffer[5] = (byte)(imageWidth >> 8);
		buffer[6] = (byte)(imageWidth >> 16);
		buffer[7] = (byte)(imageWidth >> 24);
		
		//接下来的4个字节存放图像的高，这里第1个字节为低字节，后面为高字节
		buffer[8] = (byte)(imageHeight >> 0);
		buffer[9] = (byte)(imageHeight >> 8);
		buffer[10] = (byte)(imageHeight >> 16);
		buffer[11] = (byte)(imageHeight >> 24);
		
		//接下来的2个字节总是设置为1
		buffer[12] = 1;
		buffer[13] = 0;
		
		//接下来的2个字节存放设置颜色的位数
		// 像素数据为 RGB888（addBMP_RGB_888），每像素24位 / the pixel data is RGB888, 24 bits a pixel
		buffer[14] = 24;
		buffer[15] = 0; // 最高的8位色:	1,4,8,24;   16bit, 32-bit
		
		//接下来的4个字节存放压缩类型，这里我们设置为不压缩
		buffer[16] = 0;	 // 0x00 0x01 无压缩
		buffer[17] = 0;
		buffer[18] = 0;
		buffer[19] = 0;
		
		//接下来的4个字节存放原始位图的大小(以字节为单位)，如果上面设置为了不压缩，则也可以设置为 0
		buffer[20] = (byte)(contentSize >> 0);
		buffer[21] = (byte)(contentSize >> 8);
		buffer[22] = (byte)(contentSize >> 16);
		buffer[23] = (byte)(contentSize >> 24);
		
		//接下来的8字节存放图像一米所占的像素，置为全0
		buffer[24] = 0;
		buffer[25] = 0;
		buffer[26] = 0;
		buffer[27] = 0;
		
		buffer[28] = 0;
		buffer[29] = 0;
		buffer[30] = 0;
		buffer[31] = 0;
		
		//接下来的8个字节存放需要使用的颜色数，这里全部置为 0
		buffer[32] = 0;
		buffer[33] = 0;
		buffer[34] = 0;
		buffer[35] = 0;

		buffer[36] = 0;
		buffer[37] = 0;
		buffer[38] = 0;
		buffer[39] = 0;

		return buffer;
	}
    
    
    /**
     * Returns two 4-byte palette entries in blue, green, red, reserved order: white, then black.
     */
    private static byte[] addBMPImageColorTable() {
    	byte[] buffer = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 
			0x00, 0x00, 0x00, 0x00
    	};
    	
    	return buffer;
    }
    
    
    /**
     * Walks the ARGB ints from the last image row up to the first and writes the low three bytes
     * of each pixel (blue, green, red, the order BMP expects). b must hold exactly iWidth *
     * iHeight values in top-down rows, as getPixels returns them.
     */
    private static byte[] addBMP_RGB_888(int[] b, int iWidth, int iHeight) {
        int size = b.length;
        System.out.println(b.length);
        //先执行对图片的像素值的设置
        int rowSize = (iWidth * 3 + 3) / 4 * 4; // each row padded to a multiple of 4 bytes
        byte[] result = new byte[iHeight * rowSize];
        int index = 0;
        // 从最后一行开始逐行向上，每行从左到右
        for (int top = size - 1; top >= 0;) {
            // top is the last index of the current row and bottom the last index of the row above,
            // so i covers one row from left to right; with width 4 and size 12, the first pass
            // covers indices 8 to 11.
            int bottom = top - iWidth;
            for (int i = bottom + 1; i <= top; i++) {
            	//系统会自动的将 int 的32位中的第一位作为 byte 的符号位
                //ANDROID 中 b[i] 设置只支持 ARGB_8888和RGB_565两种格式，所以这里默认index+3不会超出数组大小
                result[index] = (byte)(b[i] >> 0);
                result[index + 1] = (byte)(b[i] >> 8);
                result[index + 2] = (byte)(b[i] >> 16);
                index += 3;
            }
            // Skips the row's padding bytes, which stay 0 from array creation.
            index += rowSize - iWidth * 3;
            top = bottom;
        }

        return result;
    }
    
    
    /**
     * Packs the pixels at 1 bit each, 8 per byte with the first pixel in the high bit, in
     * getPixels order (top row first, no row padding). A pixel is dark when the mean of red, green
     * and blue is at most 127; alpha is ignored. Dark pixels give 1 unless reversal is true, which
     * swaps the bits.
     */
    public static byte[] bitmapToByteArray(Bitmap sourceBitmap,boolean reversal) {
        int width = sourceBitmap.getWidth();

        int height = sourceBitmap.getHeight();

        int size = width * height;

        // 10x3 = 30 pixels gives 4 bytes, and the last 2 bits stay 0.
        int newSize = (size + 7) / 8;

        byte[] data = new byte[newSize];
        
        int[] pix = new int[size];

        sourceBitmap.getPixels(pix, 0, width, 0, 0, width, height);
      	if(reversal)
        {
			 int r, g, b;
            for( int i = 0; i < size; i++ )
            {

				r = (pix[i] & 0xff0000) >> 16;

				g = (pix[i] & 0xff00) >> 8;

				b = pix[i] & 0xff;

				
				// Integer mean: (200, 100, 30) gives 330 / 3 = 110, so the pixel counts as dark.
				int color_flag = (r + g + b) / 3;
				
				boolean zii = color_flag <= 127;
				
				if(zii)
				data[i / 8] &= ~(1 << (7 - i % 8));	//set black
				else
					data[i / 8] |= 1 << (7 - i % 8);	//set white
            }
            return data;
        }
    	 int r, g, b;
         for( int i = 0; i < size; i++ )
         {

			r = (pix[i] & 0xff0000) >> 16;

			g = (pix[i] & 0xff00) >> 8;

			b = pix[i] & 0xff;

			
			int color_flag = (r + g + b) / 3;
			
			boolean zii = color_flag <= 127;
			
			if(zii)
			data[i / 8] |= 1 << (7 - i % 8);	//set black
			else
				data[i / 8] &= ~(1 << (7 - i % 8));	//set white
         }

       	return data;
    }
}
