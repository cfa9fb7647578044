/*
 * Holds one ISO 8583 style message field: its configured id, type, length, alignment and
 * length-header format, the text value and its encoded bytes, and optionally a set of sub-fields
 * with their own bitmap. setValue runs format to pad, trim or measure the text and then encodes it
 * into byteValue, while setByteValue goes the other way and decodes received bytes into value.
 * packChild writes the sub-field bitmap followed by each checked sub-field's length header and
 * bytes, recursing into nested bitmap fields, and unpackChild reads that layout back, setting each
 * sub-field's length and bytes. The checked flag marks which fields take part in packing, and
 * clear resets values and variable lengths for reuse.
 */
package com.tormerix.packet8583.model;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.SimpleUtil;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IsoField implements Serializable {
	/**
	 * Names equal to the property fields below: id, type, length, align, fill and lengthType.
	 */
	public static final String ID = "id";

	public static final String TYPE = "type";

	public static final String LENGTH = "length";

	public static final String ALIGN = "align";

	public static final String FILL = "fill";
	public static final String LENGTHTYPE = "lengthType";
	private static final long serialVersionUID = 1L;
	/**
	 * 在配置文件中的ID
	 */
	private String id;
	/**
	 * 在配置文件中的type，仅用于IsoType.valueOf(type)
	 */
	private String type;
	/**
	 * 在配置文件中的长度
	 */
	private int length=0;
	/**
	 * Only "left" and "right" are compared in this class. For padding, format treats any other
	 * value, the empty default included, like right alignment, except for CHAR, where anything but
	 * "right" pads on the right.
	 */
	private String align="";

	/**
	 * Compared after trim against "hex". In hex mode the length header is written as a raw byte
	 * count; any other value writes it through EncodeUtil.bcd.
	 */
	private String lengthType = "bcd";// hex bcd 仅在长度指示为变长指示时有用
	/**
	 * filed的值未填充前填充的值(保留字段)
	 */
	private String fill = "0";

	/**
	 * 用户输入的ASCII值
	 */
	private String value;

	/**
	 * 最终转换为BCD或哟其他的值
	 */
	private byte[] byteValue;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getFill() {
		return fill;
	}

	public void setFill(String fill) {
		this.fill = fill;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Cached on the first call to getIsoType or format. type must name an enum constant exactly,
	 * or Enum.valueOf throws.
	 */
	private IsoType isoType;

	public IsoType getIsoType() {
		if (isoType == null)
			isoType = IsoType.valueOf(type);
		return isoType;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Created on the first addChild, which is also the only place hasChild is set, so packChild,
	 * unpackChild and isChecked test hasChild.
	 */
	private IsoPackageChild child;

	private boolean hasChild = false;

	public byte[] getByteValue() {
		return byteValue;
	}

	/**
	 * 打包已经设置完的子域的值
	 */
	public byte[] packChild() throws Exception {
		// Without sub-fields there is nothing to pack and the method returns null.
		if (hasChild) {
			byte[] b = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			// Only checked children whose ids are purely numeric are handed to BitMap.addBits as
			// bit positions.
			List<Integer> indexList = new ArrayList<Integer>(
					this.child.getCheckedSize());
			for (IsoField ic : child) {
				if (ic.isChecked() && SimpleUtil.isNumeric(ic.getId())) {
					indexList.add(Integer.valueOf(ic.getId()));
				}
			}
			// 设置位图。
			BitMap bm = new BitMap(child.size());
			byte[] bits = bm.addBits(indexList);
			// The bitmap is cut to one bit per child, rounded up to whole bytes: 10 children give
			// 2 bytes, 8 give 1.
			b = new byte[child.size() / 8 + (child.size() % 8 > 0 ? 1 : 0)];
			System.arraycopy(bits, 0, b, 0, b.length);
			out.write(b);
			// Fields are written in the iteration order of child, the same order unpackChild walks
			// when reading them back.
			for (IsoField ic : child) {
				if (!ic.isChecked()) {
					LogUtil.si(this.getClass(), LogUtil.LOG_8583, "不是需要打包的key:"+ic.getId()+"\n");
					LogUtil.si(this.getClass(), LogUtil.LOG_8583, "Not the key that needs to be packaged:"+ic.getId()+"\n");
					
					continue;
				}
				switch (ic.getIsoType()) {
				case LLVAR:
				case LLVAR_NUMERIC:
				// One-byte header holding the length format stored: GBK byte count for LLVAR,
				// digit count for LLVAR_NUMERIC, byte count for LLBINARY. In hex mode 19 is
				// written as the byte value 19; otherwise unpackChild reads the BCD byte by
				// printing it in hex and parsing those digits as decimal.
				case LLBINARY: {
					 b = new byte[1];
					if((ic.getLengthType().trim()).equals("hex")){
						b[0]=(byte)(ic.getLength());
					}else{
						b = EncodeUtil.bcd(ic.getLength(), 1);
					}
					out.write(b);
					break;
				}
				case LLLVAR:
				case LLLVAR_NUMERIC:
				// Two-byte header. In hex mode the length is split into a quotient and remainder
				// of 255, the same base unpackChild multiplies back, so 300 is written as 1 and
				// 45.
				case LLLBINARY: {
					b = new byte[2];
					if((ic.getLengthType().trim()).equals("hex")){
						b[0]=(byte)(ic.getLength()/255);
						b[1]=(byte)(ic.getLength()%255);
					}else{
						b = EncodeUtil.bcd(ic.getLength(), 2);
					}
					out.write(b);
					break;
				}
				// length here is the digit count format recorded, so 37 track digits give a header
				// of (37 + 1) / 2 = 19.
				case LLTRACK: {
					b = new byte[1];
					if((ic.getLengthType().trim()).equals("hex")){
						// Track lengths are halved, rounding up, before they are written, so the
						// header here holds the byte count of the padded digits; unpackChild reads
						// that header back as a byte count.
						b[0]=(byte)((ic.getLength()+1)/2);
					}else{
						b = EncodeUtil.bcd((ic.getLength() + 1) / 2, 1);
					}
					out.write(b);
					LogUtil.si(this.getClass(), LogUtil.LOG_8583, "2磁道设置包长度:" + EncodeUtil.hex(b)+"\n");
					LogUtil.si(this.getClass(), LogUtil.LOG_8583, "Length of the track2 setting:" + EncodeUtil.hex(b)+"\n");
					break;
				}
				// Same halving as LLTRACK, combined with the two-byte, base-255 split used for
				// LLLVAR.
				case LLLTRACK: {
					b = new byte[2];
					if((ic.getLengthType().trim()).equals("hex")){
						b[0]=(byte)(((ic.getLength()+1)/2)/255);
						b[1]=(byte)(((ic.getLength()+1)/2)%255);
					}else{
						b = EncodeUtil.bcd((ic.getLength() + 1) / 2, 2);
					}
					out.write(b);
					LogUtil.si(this.getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:" + EncodeUtil.hex(b)+"\n");
					LogUtil.si(this.getClass(), LogUtil.LOG_8583, "Package length of track3 package:" + EncodeUtil.hex(b)+"\n");
					break;
				}
				// A nested bitmap field is packed recursively and written with no length header. A
				// failure inside it is printed and nothing is written for that sub-field, and
				// control falls through to default.
				case BITMAPCHILD:
					try {
						out.write(ic.packChild());
					} catch (Exception e) {
						e.printStackTrace();
					}
				default:
					break;
				}
				LogUtil.si(this.getClass(), LogUtil.LOG_8583, ic.getId() + ":"
						+ EncodeUtil.hex(ic.getByteValue()));
				// Every other checked child adds its encoded bytes right after its header. Fixed
				// types such as NUMERIC, CHAR and BINARY have no header at all.
				if (ic.getIsoType() != IsoType.BITMAPCHILD)
					out.write(ic.getByteValue());
			}

			b = out.toByteArray();
			return b;
		}
		return null;
	}

	/**
	 * 把访问域中的值赋到当前域中
	 * 
	 * @throws Exception
	 */
	public int unpackChild(byte[] b, int counter) throws Exception {
		// b is the whole message and counter is the offset of this field. The return value is the
		// number of bytes consumed from counter, which the caller adds to its own position.
		LogUtil.si(this.getClass(), LogUtil.LOG_8583, "uppackChild >>>>");
		if (hasChild) {
			LogUtil.si(this.getClass(), LogUtil.LOG_8583,
					"uppackChild >>>>haschild");
			// For a parent, length is the bitmap byte count rather than the data size, and those
			// bytes are read first.
			checkRange(b, counter, this.length);
			byte[] subByte = new byte[this.length];// 位图
			System.arraycopy(b, counter, subByte, 0, this.length);
			LogUtil.si(
					this.getClass(),
					LogUtil.LOG_8583,
					"uppackChild >>>>bitmap  "
							+ BCDHelper.bcdToString(subByte, 0, this.length));
			BitMap bitMap = new BitMap(subByte);
			int position = 0 + this.length; // 从字节的字域位置
			LogUtil.si(this.getClass(), LogUtil.LOG_8583,
					"uppackChild >>>>position " + position);
			for (IsoField ic : child) {
				// Every child id must parse as an integer here, or Integer.valueOf throws
				// NumberFormatException. Id n is tested as bit n - 1 of the received bitmap.
				int index = Integer.valueOf(ic.getId());
				LogUtil.si(this.getClass(), LogUtil.LOG_8583,
						"uppackChild >>>>index " + index);
				if (bitMap.getBit(index - 1) == 1) {
					LogUtil.si(this.getClass(), LogUtil.LOG_8583,
							"uppackChild >>>>hasbit");
					switch (ic.getIsoType()) {
					case BINARY:
					case CHAR:
					// Fixed fields copy exactly the configured length in bytes; nothing about
					// their size is read from the data.
					case NUMERIC: {
						checkRange(b, counter + position, ic.getLength());
						subByte = new byte[ic.getLength()];
						LogUtil.si(this.getClass(), LogUtil.LOG_8583,
								ic.getId());
						System.arraycopy(b, counter + position, subByte, 0,
								ic.getLength());
						position += ic.getLength();
						break;
					}
					case LLVAR:
					// One-byte length. Hex mode reads it unsigned, from 0 to 255. BCD mode turns
					// 0x19 into the text "19" and parses 19, so it reaches at most 99, and a
					// nibble above 9 fails to parse. The decoded length overwrites the child's
					// length before its bytes are copied.
					case LLBINARY: {	
						checkRange(b, counter + position, 1);
						byte[] llvarLen = new byte[1];
						llvarLen[0] = b[counter + position];
						LogUtil.si(this.getClass(), LogUtil.LOG_8583, "llvarLen:"
								+ llvarLen[0]);
						int subLen=0;
						if((ic.getLengthType().trim()).equals("hex")){
							subLen = llvarLen[0] & 0xFF;
						}else{
							subLen = Integer.valueOf(EncodeUtil.hex((llvarLen)));
						}
						LogUtil.si(this.getClass(), LogUtil.LOG_8583,
								"field.setLength():"+subLen);
						checkRange(b, counter + position + 1, subLen);
						ic.setLength(subLen);
						subByte = new byte[subLen];
						System.arraycopy(b, counter + position + 1, subByte, 0,
								subLen);
						position += 1 + subLen;
						
						break;
					}
					case LLLVAR:
					// Two-byte length, rebuilt as first * 255 + second in hex mode, or parsed as
					// four BCD digits otherwise.
					case LLLBINARY: {
						checkRange(b, counter + position, 2);
						byte[] llvarLen = new byte[2];
						llvarLen[0] = b[counter + position];
						llvarLen[1] = b[counter + position + 1];
						int subLen=0;
						if((ic.getLengthType().trim()).equals("hex")){
							subLen = (llvarLen[0] & 0xFF)*255+(llvarLen[1] & 0xFF);
						}else{
							subLen = Integer.valueOf(EncodeUtil.hex((llvarLen)));
						}
						checkRange(b, counter + position + 2, subLen);
						ic.setLength(subLen);
						subByte = new byte[subLen];
						System.arraycopy(b, counter + position + 2, subByte, 0,
								subLen);
						position += 2 + subLen;
						break;
					}

					// The header counts digits, while the data holds two digits per byte, so 19
					// digits read 10 bytes. The child's length keeps the digit count 19, which
					// setByteValue later uses to strip the padding nibble.
					case LLVAR_NUMERIC: {
						checkRange(b, counter + position, 1);
						byte[] llvarLen = new byte[1];
						llvarLen[0] = b[counter + position];
						int subLen=0;
						if((ic.getLengthType().trim()).equals("hex")){
							subLen = (llvarLen[0] & 0xFF)/2+(llvarLen[0] & 0xFF)%2;
						}else{
							subLen = Integer.valueOf(EncodeUtil.hex((llvarLen)))/2
									+Integer.valueOf(EncodeUtil.hex((llvarLen)))%2;
						}
						checkRange(b, counter + position + 1, subLen);
						ic.setLength((ic.getLengthType().trim()).equals("hex")
								? (llvarLen[0] & 0xFF)
								: Integer.valueOf(EncodeUtil.hex((llvarLen))));
						subByte = new byte[subLen];
						System.arraycopy(b, counter + position + 1, subByte, 0,
								subLen);
						position += 1+subLen;
						break;
					}

					// Same digit-to-byte rule as LLVAR_NUMERIC, with a two-byte header.
					case LLLVAR_NUMERIC: {
						checkRange(b, counter + position, 2);
						byte[] llvarLen = new byte[2];
						llvarLen[0] = b[counter + position];
						llvarLen[1] = b[counter + position + 1];
						int subLen=0;
						if((ic.getLengthType().trim()).equals("hex")){
							int hexLen = (llvarLen[0] & 0xFF)*255+(llvarLen[1] & 0xFF);
							subLen = hexLen/2+hexLen%2;
						}else{
							subLen = Integer.valueOf(EncodeUtil.hex((llvarLen)))/2
									+Integer.valueOf(EncodeUtil.hex((llvarLen)))%2;
						}
						checkRange(b, counter + position + 2, subLen);
						ic.setLength((ic.getLengthType().trim()).equals("hex")
								? (llvarLen[0] & 0xFF)*255+(llvarLen[1] & 0xFF)
								: Integer.valueOf(EncodeUtil.hex((llvarLen))));
						subByte = new byte[subLen];
						System.arraycopy(b, counter + position + 2, subByte, 0,
								subLen);
						position += 2+subLen;
						break;
					}

					// Here the header already counts bytes, matching what packChild writes for
					// tracks. The child's length is set to twice that, the padded digit count, so
					// 19 bytes give 38.
					case LLTRACK: {
						checkRange(b, counter + position, 1);
						byte[] llvarLen = new byte[1];
						llvarLen[0] = b[counter + position];
						int subLen = 0;
						if((ic.getLengthType().trim()).equals("hex")){
							subLen = llvarLen[0] & 0xFF;
						}else{
							subLen = Integer.valueOf(EncodeUtil.hex((llvarLen)));
						}
						checkRange(b, counter + position + 1, subLen);
						ic.setLength(subLen * 2);
						subByte = new byte[subLen];
						System.arraycopy(b, counter + position + 1, subByte, 0,
								subLen);
						position += 1 + subLen;
						break;
					}

					case LLLTRACK: {
						checkRange(b, counter + position, 2);
						byte[] llvarLen = new byte[2];
						llvarLen[0] = b[counter + position];
						llvarLen[1] = b[counter + position + 1];
						int subLen = 0;
						if((ic.getLengthType().trim()).equals("hex")){
							subLen = (llvarLen[0] & 0xFF)*255+(llvarLen[1] & 0xFF);
						}else{
							subLen = Integer.valueOf(EncodeUtil.hex((llvarLen)));
						}
						checkRange(b, counter + position + 2, subLen);
						ic.setLength(subLen * 2);
						subByte = new byte[subLen];
						System.arraycopy(b, counter + position + 2, subByte, 0,
								subLen);
						position += 2 + subLen;
						break;
					}
					// A nested bitmap field unpacks itself from the current offset and reports how
					// many bytes it consumed, which advances position past its bitmap and data.
					case BITMAPCHILD:
						int pos = counter + position;
						try {
							// A failing nested unpack is passed on to the caller, since the
							// following fields cannot be located without its length.
							int length = ic.unpackChild(b, pos);
							subByte = null;
							position += length;
						} catch (Exception e1) {
							e1.printStackTrace();
							throw e1;
						}
						break;
					default:
						break;
					}
					// setByteValue both stores the bytes and sets checked, so a received sub-field
					// also counts as present when the message is packed again.
					if (ic.getIsoType() != IsoType.BITMAPCHILD) {
						ic.setByteValue(subByte);
						LogUtil.si(
								this.getClass(),
								LogUtil.LOG_8583,
								"subByte:"
										+ BCDHelper.hex2DebugHexString(subByte,
												subByte.length) + "\n"
										+ ic.toString());
					}
					LogUtil.si(this.getClass(), LogUtil.LOG_8583,
							"uppackChild >>>>position " + position);
				}
			}
			LogUtil.si(this.getClass(), LogUtil.LOG_8583,
					"uppackChild >>>>position end " + position);
			// position started at the bitmap size, so the total covers the bitmap plus every
			// present sub-field.
			return position;
		} else {
			LogUtil.si(this.getClass(), LogUtil.LOG_8583,
					"uppackChild >>>>length end " + this.length);
			// A field without children is taken to span exactly its configured length.
			return this.length;
		}
	}

	/**
	 * Rejects a read of len bytes at offset before any copy takes place. Comparing len with
	 * b.length - offset avoids the int overflow that offset + len could hit.
	 */
	private static void checkRange(byte[] b, int offset, int len) {
		if (b == null || offset < 0 || len < 0 || offset > b.length
				|| len > b.length - offset) {
			throw new IllegalArgumentException("Field length out of range: offset="
					+ offset + ", length=" + len);
		}
	}

	/**
	 * A parent reports checked when any direct child is checked, or, for a child that has
	 * children, any of that child's children, even if the parent's own flag is false. Deeper
	 * levels are reached through the recursive isChecked calls.
	 */
	public boolean isChecked() {
		LogUtil.si(this.getClass(), LogUtil.LOG_8583, "获取" + this.id  + "的isChecked = " + this.checked + "\n");
		LogUtil.si(this.getClass(), LogUtil.LOG_8583, "Get "+this.id+" isChecked = " + this.checked + "\n");
		if(hasChild){
			for(IsoField sic : child){
				if(sic.ifHasChild()){
					for(IsoField lsic : sic.getChild()){
						if(lsic.isChecked())
							return true;
					}
				}else{
					if(sic.isChecked()){
						return true;
					}
				}
			
			}
		}
		return checked;
	}

	/**
	 * Decoding counterpart of setValue. It stores the received bytes, marks the field checked and
	 * derives value from them; a type with no case here clears checked again.
	 */
	public void setByteValue(byte[] byteValue)
			throws UnsupportedEncodingException {
		this.byteValue = byteValue;
		this.checked = true;
		switch (getIsoType()) {
		case BINARY:// 保留，定长的
		case LLBINARY:
		case LLLBINARY: {
			this.value = EncodeUtil.binary(byteValue);
			break;
		}
		case CHAR:
		case LLVAR:
		case LLLVAR:
			// GBK is the same charset that format and setValue use, so the text round-trips.
			this.value = new String(byteValue, "GBK");
			break;
		case NUMERIC:
		case LLTRACK:
		case LLLTRACK:
			this.value = EncodeUtil.hex(byteValue);
			break;
		case LLVAR_NUMERIC:
		case LLLVAR_NUMERIC:
			this.value = EncodeUtil.hex(byteValue);
			// Odd digit counts were padded with one nibble. When the hex text is one character
			// longer than length, that pad is removed from the end for left alignment and from the
			// start otherwise: with length 3, the bytes 0x01 0x23 give "0123", then "123".
			if (this.value.length() == length + 1) {
				if (this.align.equals("left")) {
					this.value = value
							.substring(0, this.value.length() - 1);
				} else {
					this.value = value.substring(1, this.value.length());
				}
			}
			break;
		default:
			this.checked = false;
			break;
		}
	}

	private boolean checked=false;
	private String supplementaryCharacter = "0";

	public String getSupplementaryCharacter() {
		return supplementaryCharacter;
	}

	public void setSupplementaryCharacter(String supplementaryCharacter) {
		this.supplementaryCharacter = supplementaryCharacter;
	}

	/**
	 * Marks the field checked, lets format pad, trim or measure the text, which may rewrite both
	 * value and length, and then encodes the final text by type.
	 */
	public void setValue(String value) throws UnsupportedEncodingException {
		checked=true;
		this.value = value;
		LogUtil.si(this.getClass(), LogUtil.LOG_8583, "before format id = "+ this.id + " value = " + this.value + " length = " + this.length);
		// Order matters: packChild writes the length that format leaves behind, so byteValue must
		// be derived after format has run.
		format(this.value, this.length);
		LogUtil.si(this.getClass(), LogUtil.LOG_8583, "after format id = "+ this.id + " value = " + value + " length = " + this.length);
		if (this.value != null) {
			switch (getIsoType()) {
			case BINARY:
			case LLBINARY:
			case LLLBINARY: {
				this.byteValue = EncodeUtil.binary(this.value);
				break;
			}
			case CHAR:
			case LLVAR:
			case LLLVAR:
				byteValue = this.value.getBytes("GBK");
				break;
			case NUMERIC:
			case LLVAR_NUMERIC:
			case LLLVAR_NUMERIC:
			case LLTRACK:
			case LLLTRACK:
				// Digits are packed two per byte. Format has already made the digit count even for
				// NUMERIC, the variable numeric types and the tracks.
				byteValue = BCDASCII.fromASCIIToBCD(this.value, 0,
						this.value.length(), true);
				break;

			default:
				checked = false;
				break;
			}
		}
		LogUtil.si(this.getClass(), LogUtil.LOG_8583, "id = " + this.id + " value = "
				+ EncodeUtil.hex(byteValue));
	}

	/**
	 * 若value长度不够，长度不足length，右补0；若value长度超过，则取合适的值
	 * 
	 * @param value
	 * @param length
	 * @throws UnsupportedEncodingException
	 */
	public void format(String value, int length)
			throws UnsupportedEncodingException {
		// Reads this.value throughout, so value must already be assigned, as setValue does before
		// calling it.
		if (isoType == null)
			isoType = IsoType.valueOf(type);

		switch (isoType) {
		case BINARY:// 保留，定长的
		{
			LogUtil.si(this.getClass(), LogUtil.LOG_8583,"format ------- binary");
			LogUtil.si(this.getClass(), LogUtil.LOG_8583,"this.value.length() = " + this.value.length());
			int lengthTemp = this.value.length();
			
			// length is in bytes and value in bits, so a 2-byte field wants 16 characters. Shorter
			// text is padded with supplementaryCharacter, on the right when left-aligned, and
			// longer text keeps its first 16.
			if(lengthTemp < this.length * 8){
				if (this.align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, length * 8 - lengthTemp, this.supplementaryCharacter);
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, length * 8 - lengthTemp, this.supplementaryCharacter);
				}
			}else if(lengthTemp > this.length * 8){
				this.value = this.value.substring(0,this.length * 8);
			}
			break;
		}
		case LLBINARY:
		case LLLBINARY:
			
			// Length counts the whole bytes the value is padded to, so a 12-bit value gives a
			// length of 2.
			this.length = (this.value.length() + 7)/8;
			
			
			LogUtil.si(this.getClass(), LogUtil.LOG_8583,"format ------- lllbinary");
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, "this.value.length() = " + this.value.length());
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, "this.length = " + this.length);
			
			// The byte length was computed from the unpadded text, and rounding up already covers
			// this pad: 12 bits get 4 pad characters.
			if (this.value.length() % 8 != 0) {
				if (this.align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, 8-this.value.length()%8, this.supplementaryCharacter);
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, 8-this.value.length()%8, this.supplementaryCharacter);
				}
			}
			
			break;


		case CHAR:
			// Truncation, padding and the final length all count GBK bytes, so double-byte text
			// is cut at a character boundary to fit the configured length.
			if (value.getBytes("GBK").length > length) {
				this.value = this.value.substring(0, Math.min(length, this.value.length()));
				while (this.value.getBytes("GBK").length > length) {
					this.value = this.value.substring(0, this.value.length() - 1);
				}
			}
			// Example with length 5: "ab中文" is 6 GBK bytes, so it is cut to "ab中" (4 bytes) and
			// then padded with one space to 5.
			if (this.value.getBytes("GBK").length < length) {
				if(this.align.equals("right")){
					this.value = EncodeUtil.addBlankLeft(this.value,
							this.length - this.value.getBytes("GBK").length, " ");
				}else{
					this.value = EncodeUtil.addBlankRight(this.value,
							this.length - this.value.getBytes("GBK").length, " ");
				}
				
			}
			// After trimming and padding, length equals the encoded GBK size.
			this.length = this.value.getBytes("GBK").length;
			break;

		case NUMERIC:
			// 填补数据域的值，使其长度达到标准要求；
			int lenAddToLength = this.value.length();
			int lenAddToValue = length * 2;
			if (lenAddToLength > lenAddToValue) {
				throw new IllegalArgumentException("Data fields " + this.id
						+ "outlength，A value of:" + this.value
						+ "，the convention length is" + length);
			}
			if (this.align.equals("left")) {
				this.value = EncodeUtil.addBlankRight(this.value, lenAddToValue
						- this.value.length(), this.supplementaryCharacter);
			} else {
				this.value = EncodeUtil.addBlankLeft(this.value, lenAddToValue
						- this.value.length(), this.supplementaryCharacter);
			}
			break;

		case LLVAR:
		case LLLVAR:
			// Length is taken from the GBK bytes, so the header counts bytes, not characters.
			this.length = this.value.getBytes("GBK").length;
			break;

		case LLVAR_NUMERIC:
		case LLLVAR_NUMERIC:
			// length records the digit count before the odd pad is added, so 7 digits give length
			// 7 but 8 characters of text.
			this.length = this.value.length();
			if (this.value.length() % 2 == 1) {
				if (this.align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, 1, this.supplementaryCharacter);
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, 1, this.supplementaryCharacter);
				}
			}
			break;
		
		case LLTRACK:
		case LLLTRACK:
			// Same rule as the variable numeric types; packChild halves this digit count to get
			// the header.
			this.length = this.value.length();
			if (this.value.length() % 2 == 1) {
				if (this.align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, 1, this.supplementaryCharacter);
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, 1, this.supplementaryCharacter);
				}
			}
			break;	
		// Types outside this list, BITMAPCHILD included, cannot take a value, so setValue on them
		// throws.
		default:
			throw new IllegalArgumentException("Parameter types that are not supported："
					+ isoType);
		}
	}

	@Override
	public String toString() {
		return "IsoField [id=" + id + ", type=" + type + ", length=" + length
				+ ", align=" + align + ", lengthType=" + lengthType + ", fill="
				+ fill + ", value=" + value + ", byteValue="
				+ Arrays.toString(byteValue) + ", isoType=" + isoType
				+ ", child=" + child + ", hasChild=" + hasChild + ", checked="
				+ checked + ",supplementaryCharacter=" + supplementaryCharacter  + "]";
	}

	/**
	 * True when id passes SimpleUtil.isNumeric, the same test packChild applies before giving a
	 * child a bitmap bit.
	 */
	public boolean isAppData() {
		return SimpleUtil.isNumeric(id);
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getLengthType() {
		return lengthType;
	}

	public void setLengthType(String lengthType) {
		this.lengthType = lengthType;
	}

	/**
	 * The first child turns this field into a parent, which switches packChild, unpackChild and
	 * isChecked to their child paths.
	 */
	public void addChild(IsoField isoField) {
		if (child==null)
			child = new IsoPackageChild();
		child.add(isoField);
		hasChild = true;
	}

	public IsoPackageChild getChild() {
		return child;
	}

	public boolean ifHasChild() {
		return hasChild;
	}

	/**
	 * 清空值
	 */
	public void clear() {
		// Children are cleared recursively. Variable-length children also get length 0, because
		// format and unpackChild set it again for each value, while fixed types keep their
		// configured length. This field's own length is left unchanged.
		this.value = null;
		this.byteValue = null;
		this.checked = false;
		if(child!=null){
			for (IsoField ic : child) {
				ic.clear();
				switch (ic.getIsoType()) {
				case LLVAR:
				case LLLVAR:
				case LLVAR_NUMERIC:
				case LLLVAR_NUMERIC:
				case LLBINARY:
				case LLLBINARY:
				case LLTRACK:
				case LLLTRACK: {
					ic.setLength(0);
					break;
				}
				default:
					break;
				}
			}
				
		}
	}
}
