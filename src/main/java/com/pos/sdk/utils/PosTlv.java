package com.pos.sdk.utils;

/**
 * Simple TLV of the terminal's commands: one byte tag, one byte length, then the value
 * (short and int values big-endian). A PosTlv walks a buffer of such objects one by one.
 */
public class PosTlv {
    /**
     * Tag and length are one byte each, so a value holds at most 255 bytes.
     */
    private final byte[] mBuffer;
    private int mOffset;

    /**
     * @param buffer the TLV objects, one after another; null gives no valid object
     */
    public PosTlv(byte[] buffer) {
        mBuffer = buffer;
        mOffset = 0;
    }

    /**
     * True while the object at the cursor lies wholly inside the buffer.
     */
    public boolean isValidObject() {
        // Both header bytes must be present before the length byte can be read.
        if (mBuffer == null || mOffset + 2 > mBuffer.length) {
            return false;
        }
        // Example: a 5-byte buffer with length byte 3 at offset 0 gives 0+2+3=5, which is valid.
        return mOffset + 2 + (mBuffer[mOffset + 1] & 0xFF) <= mBuffer.length;
    }

    /**
     * Call this and getData only while isValidObject is true; otherwise the index can run past the
     * buffer.
     */
    public int getTag() {
        return mBuffer[mOffset] & 0xFF;
    }

    public byte[] getData() {
        int len = mBuffer[mOffset + 1] & 0xFF;
        byte[] data = new byte[len];
        System.arraycopy(mBuffer, mOffset + 2, data, 0, len);
        return data;
    }

    /**
     * Moves the cursor to the next object; past the end isValidObject turns false.
     */
    public void nextObject() {
        if (isValidObject()) {
            mOffset += 2 + (mBuffer[mOffset + 1] & 0xFF);
        } else if (mBuffer != null) {
            // A truncated object ends the walk, so the cursor never stays stuck on it.
            mOffset = mBuffer.length;
        }
    }

    public static byte[] constructTlvObject(int tag, byte value) {
        return constructTlvObject(tag, new byte[] {value});
    }

    public static byte[] constructTlvObject(int tag, short value) {
        // Big-endian: 0x1234 becomes 12 34.
        return constructTlvObject(tag, new byte[] {(byte) (value >> 8), (byte) value});
    }

    public static byte[] constructTlvObject(int tag, int value) {
        return constructTlvObject(tag, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    /**
     * Only the low 8 bits of tag and length are kept, so a value must be at most 255 bytes. A null
     * value gives a 2-byte object of length 0.
     */
    public static byte[] constructTlvObject(int tag, byte[] value) {
        int len = value == null ? 0 : value.length;
        byte[] tlv = new byte[2 + len];
        tlv[0] = (byte) tag;
        tlv[1] = (byte) len;
        if (len > 0) {
            System.arraycopy(value, 0, tlv, 2, len);
        }
        return tlv;
    }
}
