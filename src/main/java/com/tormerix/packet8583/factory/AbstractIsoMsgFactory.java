/*
 * Converts between an IsoPackage, which is an ordered list of IsoField definitions, and the bytes
 * of an ISO 8583 style message. pack deep-clones the package and builds a 64- or 128-bit bitmap
 * from the checked numeric field ids. It stores that bitmap in the field with id "bitmap" and
 * hands the clone to merge, which writes each checked field in package order as an optional length
 * prefix followed by its byte value. unpack walks the same definition list over incoming bytes
 * with a running offset, always reading non-data fields and reading numbered data fields only when
 * their bit is set in the bitmap read earlier. The start/end variants write only a contiguous run
 * of fields, and each field's length type chooses between raw binary ("hex") and BCD length
 * prefixes.
 */
package com.tormerix.packet8583.factory;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.BitMap;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.SimpleUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * the abstract iso message factory.
 */
public abstract class AbstractIsoMsgFactory {

	protected AbstractIsoMsgFactory() {

	}

	public byte[] pack(IsoPackage isopackage) throws IOException,
			ClassNotFoundException {
		// work on a copy so the caller's package is left untouched
		isopackage = isopackage.deepClone();
		// The size is only a capacity hint; the list can grow by one when bit 1 is added for a
		// secondary bitmap.
		List<Integer> bitmap_list = new ArrayList<Integer>(
				isopackage.getCheckedSize());
		for (IsoField field : isopackage) {
			// Unset, unchecked and non-numeric fields, such as the "bitmap" field itself, get no
			// bit.
			if (field == null || !field.isChecked()
					|| !SimpleUtil.isNumeric(field.getId())) {
				continue;
			}

			int index = Integer
					.valueOf(field.getId());
			// The first id above 64 switches the clone to a 128-bit bitmap and adds bit 1, which
			// marks the secondary bitmap. Because isBit64 is then false, this runs at most once:
			// ids 3, 11, 70 give the list 3, 11, 1, 70.
			if (isopackage.isBit64() && index > 64) {
				isopackage.setBit64(false);
				bitmap_list.add(1);
			}
			bitmap_list.add(index);
		}
		// isBit64 is read after the loop, so it reflects any switch made above.
		BitMap bitmap = isopackage.isBit64() ? new BitMap(64) : new BitMap(128);// 位图

		byte[] bitmap_bytes = bitmap.addBits(bitmap_list);
		// The package must have a field with id "bitmap"; its value is replaced here so merge
		// writes it at that field's position.
		isopackage.getIsoField("bitmap").setByteValue(bitmap_bytes);
		return merge(isopackage);
	}
	
	/**
	 * Builds the bitmap over all checked fields exactly as pack does, but only the fields from
	 * start to end are written, through the ranged merge.
	 */
	public byte[] pack(IsoPackage isopackage,String start,String end) throws IOException,
	ClassNotFoundException {
		isopackage = isopackage.deepClone();
		List<Integer> bitmap_list = new ArrayList<Integer>(
				isopackage.getCheckedSize());
		for (IsoField field : isopackage) {
			if (field == null || !field.isChecked()
					|| !SimpleUtil.isNumeric(field.getId())) {
				continue;
			}

			int index = Integer
					.valueOf(field.getId());
			if (isopackage.isBit64() && index > 64) {
				isopackage.setBit64(false);
				bitmap_list.add(1);
			}
			bitmap_list.add(index);
		}
		BitMap bitmap = isopackage.isBit64() ? new BitMap(64) : new BitMap(128);// 位图

		byte[] bitmap_bytes = bitmap.addBits(bitmap_list);
		isopackage.getIsoField("bitmap").setByteValue(bitmap_bytes);
		return merge(isopackage,start,end);
	}

	public void unpack(byte[] bytes, IsoPackage isopackage) throws Exception {
		// Empty definitions are rejected up front, since every offset below is derived from them.
		if (isopackage == null || isopackage.size() == 0) {
			throw new IllegalArgumentException(
					"Configuration is empty，Please check if IsoPackage is empty");
		}

		BitMap bitmap = null;
		boolean hasbitmap = false;
		// index is the running read offset into bytes; each subByte call returns the bytes it
		// consumed, prefix included, so the offset moves past that field.
		int index = 0;
		for (IsoField field : isopackage) {
			LogUtil.si(getClass(), LogUtil.LOG_8583,
					field.getId() + "解包数据为:" + field.toString() + "\n");
			LogUtil.si(getClass(), LogUtil.LOG_8583,
					field.getId() + "Unpack data is:" + field.toString() + "\n");
			// Data fields met before the bitmap are never read. After it, field n is read only
			// when bitmap bit n-1 (counting from 0) is 1, so field 2 depends on bit index 1.
			if (field.isAppData()) {
				if (hasbitmap) {
					// Data field ids must be numeric here, or Integer.valueOf throws
					// NumberFormatException.
					int id = Integer.valueOf(field.getId());
					// Field 1 is skipped because its bytes, the secondary bitmap, were already
					// consumed together with the bitmap field.
					if (id == 1) {
						continue;
					}
					// 数组编号为上下，位图从1开始
					id--;
					if (bitmap.getBit(id) == 1) {
						index += subByte(bytes, index, field);
					}
				}
				continue;
			}
			// Non-data fields, the bitmap included, are always read in definition order, whatever
			// the bitmap holds.
			index += subByte(bytes, index, field);
			if (field.getId().equalsIgnoreCase("bitmap")) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "获取到Bitmap数据");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Get the Bitmap data.");
				bitmap = BitMap.addBits(field.getByteValue());
				// Bit 1 announces a secondary 8-byte bitmap right after the primary one.
				if (bitmap.getBit(0) == 1 && field.getByteValue().length == 8) {
					// Only an 8-byte bitmap is extended. The next 8 message bytes are appended and
					// the bitmap is parsed again from 16 bytes, so bits for fields 65 to 128 can
					// be looked up.
					checkRange(bytes, index, 8, field);
					byte[] both = new byte[16];
					System.arraycopy(field.getByteValue(), 0, both, 0, 8);
					System.arraycopy(bytes, index, both, 8, 8);
					index += 8;
					field.setByteValue(both);
					bitmap = BitMap.addBits(both);
				}
				// From here on, data fields are filtered through the bitmap.
				hasbitmap = true;
			}
		}
		LogUtil.si(getClass(), LogUtil.LOG_8583, "解包完pack数据为:" + isopackage.toString());
		LogUtil.si(getClass(), LogUtil.LOG_8583, "Unpack the pack data for:"
				+ isopackage.toString());
	}

	/**
	 * Reads one field at index and stores the slice as the field's byte value, except for child
	 * bitmaps, which store their own. For variable types it also updates the field's length, and
	 * it returns the bytes consumed including any length prefix.
	 */
	private int subByte(byte[] bytes, int index, IsoField field)
			throws UnsupportedEncodingException {// index为偏移量
		int used = 0;// 当前使用数量
		byte[] elb = null;
		switch (field.getIsoType()) {
		case BINARY:
		case NUMERIC:
		case CHAR:
			// Fixed types take exactly the configured length in bytes.
			used = field.getLength();
			checkRange(bytes, index, used, field);
			elb = new byte[field.getLength()];
			LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId());
			System.arraycopy(bytes, index, elb, 0, used);
			break;
		case LLVAR:
		case LLBINARY:
			byte[] llvar = new byte[1];
			checkRange(bytes, index, llvar.length, field);
			llvar[0] = bytes[index];
			LogUtil.si(getClass(), LogUtil.LOG_8583, "llvarLen:" + llvar[0]);
			int len = 0;
			
			// A hex prefix is the unsigned byte value, 0 to 255. Otherwise the hex text of the
			// byte is parsed as a decimal number, so a BCD byte 0x37 means 37.
			if(field.getLengthType().trim().equals("hex")){
				len = llvar[0] & 0xFF;
			}else{
				len = Integer.valueOf(EncodeUtil.hex(llvar));
			}
			
			LogUtil.si(getClass(), LogUtil.LOG_8583, "field.setLength():" +len);
			
			// The decoded length is written back so merge can emit the same prefix again.
			field.setLength(len);
			elb = new byte[len];
			// One prefix byte plus the data, so a prefix of 12 consumes 13 bytes.
			used = len + llvar.length;// 长度加自身
			checkRange(bytes, index + llvar.length, len, field);
			System.arraycopy(bytes, index + llvar.length, elb, 0, elb.length);
			break;
		case LLLVAR:
		case LLLBINARY:
			byte[] lllvar = new byte[2];
			checkRange(bytes, index, lllvar.length, field);
			lllvar[0] = bytes[index];
			lllvar[1] = bytes[index + 1];
			len = 0;
			
			if(field.getLengthType().trim().equals("hex")){
				// The two-byte hex prefix is first byte * 256 plus second byte, matching the / 256
				// and % 256 split in merge: 0x01 0x2C reads as 300.
				len = (lllvar[0] & 0xFF)*256+(lllvar[1] & 0xFF);
			}else{
				// BCD form: the two bytes 0x01 0x23 parse as 123.
				len = Integer.valueOf(EncodeUtil.hex(lllvar));
			}
			
			field.setLength(len);
			elb = new byte[len];
			used = len + lllvar.length;
			checkRange(bytes, index + lllvar.length, len, field);
			System.arraycopy(bytes, index + lllvar.length, elb, 0, elb.length);
			break;
		case LLVAR_NUMERIC:
			byte[] llvarlen_numeric = new byte[1];
			checkRange(bytes, index, llvarlen_numeric.length, field);
			llvarlen_numeric[0] = bytes[index];
			len = 0;
			
			// 偶数或者奇数区分
			if(field.getLengthType().trim().equals("hex")){
				// The prefix counts digits, which are packed two per byte, so the byte count
				// rounds up: 19 digits need 9 + 1 = 10 bytes, and 18 digits need 9.
				len = (llvarlen_numeric[0] & 0xFF)/2+(llvarlen_numeric[0] & 0xFF)%2;
			}else{
				len = Integer.valueOf(EncodeUtil.hex(llvarlen_numeric))/2+Integer.valueOf(EncodeUtil.hex(llvarlen_numeric))%2;
			}
			
			// The field length keeps the digit count, not the byte count, and merge writes that
			// count back as the prefix.
			field.setLength(field.getLengthType().trim().equals("hex") ? (llvarlen_numeric[0] & 0xFF) : Integer.valueOf(EncodeUtil.hex(llvarlen_numeric)));
			elb = new byte[len];
			used = len + llvarlen_numeric.length;// 长度加自身
			checkRange(bytes, index + llvarlen_numeric.length, len, field);
			System.arraycopy(bytes, index + llvarlen_numeric.length, elb, 0,
					elb.length);
			break;
		case LLLVAR_NUMERIC:
			byte[] lllvarlen_numeric = new byte[2];
			checkRange(bytes, index, lllvarlen_numeric.length, field);
			lllvarlen_numeric[0] = bytes[index];
			lllvarlen_numeric[1] = bytes[index + 1];
			len = 0;
			
			// 偶数或者奇数区分
			if(field.getLengthType().trim().equals("hex")){
				// Two-byte hex prefix for numeric data: first byte * 256 plus second byte gives
				// the digit count. Bytes 0x01 0x2C give 300 digits, or 150 bytes.
				len = ((lllvarlen_numeric[0] & 0xFF)*256+(lllvarlen_numeric[1] & 0xFF))/2+((lllvarlen_numeric[0] & 0xFF)*256+(lllvarlen_numeric[1] & 0xFF))%2;
			}else{
				// BCD form, then the same rounding: 0x01 0x23 is 123 digits, so 61 + 1 = 62 bytes.
				len = Integer.valueOf(EncodeUtil.hex(lllvarlen_numeric))/2+Integer.valueOf(EncodeUtil.hex(lllvarlen_numeric))%2;
			}
			
			// As in the one-byte case, the stored length is the digit count taken from the prefix.
			field.setLength(field.getLengthType().trim().equals("hex") ? ((lllvarlen_numeric[0] & 0xFF)*256+(lllvarlen_numeric[1] & 0xFF)) : Integer.valueOf(EncodeUtil.hex(lllvarlen_numeric)));
			elb = new byte[len];
			used = len + lllvarlen_numeric.length;// 长度加自身
			checkRange(bytes, index + lllvarlen_numeric.length, len, field);
			System.arraycopy(bytes, index + lllvarlen_numeric.length, elb, 0,
					elb.length);
			break;
		case BITMAPCHILD:
			try {
				// A child bitmap reads its own data and reports the bytes used. A failure is passed
				// on, since the following fields cannot be located without its length.
				used = field.unpackChild(bytes, index);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Field " + field.getId() + " can't be unpacked", e);
			}
			break;
		case LLTRACK:// 2磁道
			byte[] lltrack = new byte[1];
			checkRange(bytes, index, lltrack.length, field);
			lltrack[0] = bytes[index];
			len = 0;
			
			if(field.getLengthType().trim().equals("hex")){
				len = lltrack[0] & 0xFF;
			}else{
				len = Integer.valueOf(EncodeUtil.hex(lltrack));
			}

			// The track prefix counts bytes, but the field length is stored as twice that. merge's
			// (length + 1) / 2 then recovers the byte count: 19 bytes give a length of 38, and
			// merge writes 19 again.
			field.setLength(len * 2);
			elb = new byte[len];
			used = len + lltrack.length;// 长度加自身
			checkRange(bytes, index + lltrack.length, len, field);
			System.arraycopy(bytes, index + lltrack.length, elb, 0, elb.length);
			break;
		case LLLTRACK:// 3磁道
			byte[] llltrack = new byte[2];
			checkRange(bytes, index, llltrack.length, field);
			llltrack[0] = bytes[index];
			llltrack[1] = bytes[index + 1];
			len = 0;
			
			if(field.getLengthType().trim().equals("hex")){
				len = (llltrack[0] & 0xFF)*256+(llltrack[1] & 0xFF);
			}else{
				len = Integer.valueOf(EncodeUtil.hex(llltrack));
			}
			// Same doubling as LLTRACK, over a two-byte prefix.
			field.setLength(len * 2);
			elb = new byte[len];
			used = len + llltrack.length;
			checkRange(bytes, index + llltrack.length, len, field);
			System.arraycopy(bytes, index + llltrack.length, elb, 0, elb.length);
			break;
		}
		// Child bitmaps were filled by unpackChild, so only other types store elb here.
		if (field.getIsoType() != IsoType.BITMAPCHILD) {
			field.setByteValue(elb);// 解包赋值成byte[]
			LogUtil.si(
					getClass(),
					LogUtil.LOG_8583,
					"subByte:"
							+ BCDHelper.hex2DebugHexString(elb, elb.length)
							+ "\n" + field.toString());
		}
		return used;
	}

	private static void checkRange(byte[] bytes, int offset, int count, IsoField field) {
		// count is compared with the space left rather than testing offset + count, which avoids
		// int overflow. With 10 bytes, offset 8 and count 3 fails because only 2 bytes remain,
		// while offset 10 with count 0 passes.
		if (count < 0 || offset < 0 || offset > bytes.length
				|| count > bytes.length - offset) {
			throw new IllegalArgumentException("Field " + field.getId()
					+ " exceeds message length");
		}
	}

	/**
	 * this method used to merge byte data in <tt>isopackage</tt>.
	 * 
	 * @param isopackage
	 *            iso package.
	 * @return the byte data.
	 * @throws IOException
	 */
	public byte[] merge(IsoPackage isopackage) throws IOException {
		// 300 is only the starting buffer size; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(300);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "merge(IsoPackage isoPackage)\n");
		for (IsoField field : isopackage) {
			// Only checked fields are written, matching pack, which sets bits only for checked
			// fields.
			if (field.isChecked()) {
				byte[] lllvar = null;
				LogUtil.si(getClass(), LogUtil.LOG_8583, "组包：" + field.toString());
				switch (field.getIsoType()) {
				case LLVAR:
				case LLVAR_NUMERIC:
				case LLBINARY:
					lllvar = new byte[1];

					if(field.getLengthType().trim().equals("hex")){
						// The hex prefix is one raw byte, and the cast keeps only the low 8 bits
						// of the length.
						lllvar[0] = (byte) field.getLength();
					}else{
						LogUtil.si(getClass(), LogUtil.LOG_8583, "field.getLength():" + field.getLength() + "\n");
						// One-byte BCD prefix, which subByte reads back by parsing the hex text as
						// decimal.
						lllvar = EncodeUtil.bcd(field.getLength(), 1);
					}

					baos.write(lllvar);
					LogUtil.si(getClass(), LogUtil.LOG_8583, "LL设置包长度:" + EncodeUtil.hex(lllvar) + "\n");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "LL Length of the package:" + EncodeUtil.hex(lllvar) + "\n");
					break;

				case LLLVAR:
				case LLLVAR_NUMERIC:
				case LLLBINARY:
					byte[] lllvar2 = new byte[2];
					if(field.getLengthType().trim().equals("hex")){
						// Splits the length across two bytes in base 256, which subByte reads back
						// the same way: 300 is written as 0x01 0x2C.
						lllvar2[0] = (byte) (field.getLength() / 256); 
						lllvar2[1] = (byte) (field.getLength() % 256);
					}else{
						// Two-byte BCD form, for example 123 as 0x01 0x23, matching the decimal
						// parse in subByte.
						lllvar2 = EncodeUtil.bcd(field.getLength(), 2);
					}

					baos.write(lllvar2);
					LogUtil.si(getClass(), LogUtil.LOG_8583, "LLL设置包长度:"+EncodeUtil.hex(lllvar2)+"\n");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "LLL Length of the package:"+EncodeUtil.hex(lllvar2)+"\n");
					break;
				case LLTRACK:
					byte[] lltrack = new byte[1];

					if(field.getLengthType().trim().equals("hex")){
						// The track prefix holds the byte count, half of field.getLength() rounded
						// up, so a length of 37 is written as 19.
						lltrack[0] = (byte) ((field.getLength() + 1) / 2);
					}else{
						// BCD form of the same rounded-up byte count.
						lltrack = EncodeUtil.bcd((field.getLength()+1)/2, 1);
					}
					baos.write(lltrack);
					LogUtil.si(getClass(), LogUtil.LOG_8583, "2磁道设置包长度:"+EncodeUtil.hex(lltrack)+"\n");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Length of the track2 setting:"+EncodeUtil.hex(lltrack)+"\n");
					break;

				case LLLTRACK:
					byte[] lllTrack = new byte[2];

					if(field.getLengthType().trim().equals("hex")){
						// Same base-256 split as the LLL case, applied to the byte count: 600
						// becomes 300, written as 0x01 0x2C.
						lllTrack[0] = (byte) ((field.getLength() + 1) / 2 / 256);
						lllTrack[1] = (byte) ((field.getLength() + 1) / 2 % 256);
					}else{
						lllTrack = EncodeUtil.bcd((field.getLength() + 1) / 2, 2);
					}

					baos.write(lllTrack);
					LogUtil.si(getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:"+EncodeUtil.hex(lllTrack)+"\n");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Package length of track3 package:"+EncodeUtil.hex(lllTrack)+"\n");
					break;
				case BITMAPCHILD:
					try {
						// The child writes its own prefix and data. If packChild throws, the
						// exception is printed, the child adds no bytes, and packing goes on.
						baos.write(field.packChild());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				LogUtil.si(getClass(), LogUtil.LOG_8583, "设置数据:"+EncodeUtil.hex(field.getByteValue())+"\n");
				// Every other type, fixed ones included, then writes its byte value right after
				// any prefix.
				if (field.getIsoType() != IsoType.BITMAPCHILD)
				{
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Set the data:"+EncodeUtil.hex(field.getByteValue())+"\n");
					baos.write(field.getByteValue());
				}
			} // end if (field.isChecked()) {
		} // end for

		byte[] arry = baos.toByteArray();

		byte[] packet = new byte[arry.length];
		System.arraycopy(arry, 0, packet, 0, arry.length);

		return packet;
	}
	
	
	public byte[] merge(IsoPackage isopackage,String start,String end) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(300);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "merge(IsoPackage isoPackage, String start, String end)\n");
		LogUtil.si(getClass(), LogUtil.LOG_8583, "start = "+start+" end = "+end+"\n");
		// Only ids in the run from start to end are written, in package order. Prefixes and values
		// are encoded as in merge(IsoPackage).
		List<String> mac_list = getMacList(isopackage, start, end);
		// The loop runs only when 8583 logging is on.
		if(LogUtil.LOG_8583) {
			for (int n = 0; n < mac_list.size(); n++) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "第" +(n+1)+ "个key = " + mac_list.get(n) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "The " + (n+1) + " key = " + mac_list.get(n) + "\n");
			}
		}
		for (IsoField field : isopackage) {
			// Membership is tested on id strings; fields that are unchecked or outside the run are
			// logged and skipped.
			if (field.isChecked() && mac_list.contains(field.getId())) {
				byte[] lllvar = null;
				LogUtil.si(getClass(), LogUtil.LOG_8583, "是需要打包的key:"+field.getId()+"\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "It's the key that needs to be packaged:"+field.getId()+"\n");
				switch (field.getIsoType()) {
				case LLVAR:
				case LLVAR_NUMERIC:
				case LLBINARY:
					lllvar = new byte[1];

					if(field.getLengthType().trim().equals("hex")){
						lllvar[0] = (byte) field.getLength();
					}else{
						lllvar = EncodeUtil.bcd(field.getLength(), 1);
					}

					baos.write(lllvar);
					break;

				case LLLVAR:
				case LLLVAR_NUMERIC:
				case LLLBINARY:
					byte[] lllvar2 = new byte[2];

					if(field.getLengthType().trim().equals("hex")){
						lllvar2[0] = (byte) (field.getLength() / 256); 
						lllvar2[1] = (byte) (field.getLength() % 256);
					}else{
						lllvar2 = EncodeUtil.bcd(field.getLength(), 2);
					}

					baos.write(lllvar2);
					break;
				case LLTRACK:
					byte[] lltrack = new byte[1];

					if(field.getLengthType().trim().equals("hex")){
						lltrack[0] = (byte) ((field.getLength() + 1) / 2);
					}else{
						lltrack = EncodeUtil.bcd((field.getLength()+1)/2, 1);
					}
					baos.write(lltrack);
					LogUtil.si(getClass(), LogUtil.LOG_8583, "2磁道设置包长度:"+EncodeUtil.hex(lltrack)+"\n");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Length of the track2 setting:"+EncodeUtil.hex(lltrack)+"\n");
					break;
				case LLLTRACK:
					byte[] lllTrack = new byte[2];

					if(field.getLengthType().trim().equals("hex")){
						lllTrack[0] = (byte) ((field.getLength() + 1) / 2 / 256);
						lllTrack[1] = (byte) ((field.getLength() + 1) / 2 % 256);
					}else{
						lllTrack = EncodeUtil.bcd((field.getLength() + 1) / 2, 2);
					}

					baos.write(lllTrack);
					
					LogUtil.si(getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:"+EncodeUtil.hex(lllTrack)+"\n");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Package length of track3 package:"+EncodeUtil.hex(lllTrack)+"\n");
					break;
				case BITMAPCHILD:
					try {
						baos.write(field.packChild());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				if (field.getIsoType() != IsoType.BITMAPCHILD)
				{
					LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId()+":"+EncodeUtil.hex(field.getByteValue()));
					
					baos.write(field.getByteValue());
				}
			} // end if (field.isChecked()) {
			else
			{
				LogUtil.si(getClass(), LogUtil.LOG_8583, "不是需要打包的key:"+field.getId()+"\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Not the key that needs to be packaged:"+field.getId()+"\n");
			}
		} // end for

		byte[] arry = baos.toByteArray();

		byte[] packet = new byte[arry.length];
		System.arraycopy(arry, 0, packet, 0, arry.length);

		return packet;
	}
	
	private List<String> getMacList(IsoPackage isopackage, String start, String end) {
		// Collects ids in package order, from the field whose id equals start up to and including
		// the field whose id equals end.
		List<String> listType = new ArrayList<String>();  
		boolean isContain = false;
		for(int i=0;i<isopackage.size();i++)
		{
			// If start never appears the list stays empty, and the ranged merge then writes
			// nothing.
			if(isopackage.get(i).getId().equals(start))
			{
				listType.add(isopackage.get(i).getId());
				isContain = true;
			}
			else
			{
				// end is checked only on fields after start, so when end is missing or equals
				// start, the run extends to the last field.
				if(isContain)
				{
					listType.add(isopackage.get(i).getId());
					if(isopackage.get(i).getId().equals(end))
					{
						return listType;
					}
				}
			}
		}
		return listType;
	}

	/*
	 * set Bitmap
	 */
	public void addBitmap(IsoPackage isopackage)
			throws UnsupportedEncodingException {
		// Unlike pack, this marks every numeric-id field, checked or not. It changes the given
		// package in place, so that package's bit64 flag may be switched to false.
		List<Integer> bitmap_list = new ArrayList<Integer>(
				isopackage.getCheckedSize());
		for (IsoField field : isopackage) {
			if (!SimpleUtil.isNumeric(field.getId())) {
				continue;
			}
			int index = Integer.valueOf(field.getId());
			// Same switch as in pack: the first id above 64 adds bit 1 and moves to a 128-bit
			// bitmap.
			if (isopackage.isBit64() && index > 64) {
				isopackage.setBit64(false);
				bitmap_list.add(1);
			}
			bitmap_list.add(index);
		}
		BitMap bitmap = isopackage.isBit64() ? new BitMap(64) : new BitMap(128);// 位图

		byte[] bitmap_bytes = bitmap.addBits(bitmap_list);
		// Requires a field with id "bitmap"; only the bitmap is set here and no bytes are
		// produced.
		isopackage.getIsoField("bitmap").setByteValue(bitmap_bytes);
	}
	
	/**
	 * encodes the message length.
	 * 
	 * @param length
	 *            package length.
	 * @return the encoded length bytes.
	 */
	protected abstract byte[] msgLength(int length);
}
