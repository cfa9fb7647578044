/*
 * Each test encodes a value one way, decodes it with the matching call and compares the result
 * field by field. PosTlv is walked with isValidObject, getTag, getData and nextObject, in that
 * order, until the cursor stops being valid. Parcels are rewound to position 0 before they are
 * read.
 */
package com.pos.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.cardreader.PosSidCardReader;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PedRsaPinKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's value rules: TLV commands, flattened parameters, parcels that cross the binder. */
@RunWith(RobolectricTestRunner.class)
public class PosValuesTest {

    @Test
    public void tlvObjectsAreBuiltBigEndianAndWalkedOneByOne() {
        // Each object is a tag, one length byte, then the value big-endian. For example, the short
        // 0x1234 under tag 0x3D gives 3D 02 12 34, and an int takes 4 value bytes.
        byte[] a = PosTlv.constructTlvObject(0x3D, (short) 0x1234);
        byte[] b = PosTlv.constructTlvObject(0x36, 0x01020304);
        byte[] c = PosTlv.constructTlvObject(0x41, (byte) 0x12);
        assertArrayEquals(new byte[] {0x3D, 2, 0x12, 0x34}, a);
        assertArrayEquals(new byte[] {0x36, 4, 1, 2, 3, 4}, b);
        // Two spare bytes follow the three objects, so 4 + 6 + 3 + 2 gives a 15-byte buffer.
        byte[] all = new byte[a.length + b.length + c.length + 2];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        System.arraycopy(c, 0, all, a.length + b.length, c.length);
        // a last object claiming more bytes than are left
        all[all.length - 2] = (byte) 0xA2;
        all[all.length - 1] = 5;

        PosTlv tlv = new PosTlv(all);
        int[] tags = new int[3];
        byte[][] data = new byte[3][];
        int n = 0;
        // The walk stops at the trailing tag 0xA2 because its length, 5, exceeds the bytes left,
        // so exactly three objects are read.
        while (tlv.isValidObject()) {
            tags[n] = tlv.getTag();
            data[n++] = tlv.getData();
            tlv.nextObject();
        }
        assertEquals(3, n);
        assertArrayEquals(new int[] {0x3D, 0x36, 0x41}, tags);
        assertEquals(0x1234, PosUtils.bytesToShortBe(data[0]));
        assertEquals(0x01020304, PosUtils.bytesToIntBe(data[1]));
        assertArrayEquals(new byte[] {0x12}, data[2]);
        // A null buffer yields no valid object at all.
        assertFalse(new PosTlv(null).isValidObject());
    }

    @Test
    public void readerParametersSurviveFlattening() {
        PosSidCardReader.Parameters p = new PosSidCardReader.Parameters();
        p.setType(3);
        p.setFrameSize(256);
        p.setCrcEnable(true);
        PosSidCardReader.Parameters q = new PosSidCardReader.Parameters();
        q.unflatten(p.flatten());
        assertEquals(3, q.getType());
        assertEquals(256, q.getFrameSize());
        assertTrue(q.getCrcEnable());
        // A field that was never set reads -1 after unflattening.
        assertEquals(-1, q.getCardRate());
        // Unflattening null resets the fields to their defaults, -1 and false, instead of keeping
        // the earlier values.
        q.unflatten(null);
        assertEquals(-1, q.getType());
        assertFalse(q.getCrcEnable());
    }

    /**
     * Writes the value and rewinds the parcel to 0 so reading starts at the first written byte.
     * The creator then rebuilds the value, and the parcel is recycled even when reading throws.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void binderArgumentsComeBackFromTheirParcels() {
        // The constructor's arguments come back as srcKeyType, srcKeyIndex, dstKeyType,
        // dstKeyIndex, algorithm, keyLen and key, in that order.
        PedKeyInfo key = roundTrip(new PedKeyInfo(2, 1, 5, 7, 0x20, 16, new byte[] {1, 2, 3}), PedKeyInfo.CREATOR);
        assertEquals(2, key.srcKeyType);
        assertEquals(1, key.srcKeyIndex);
        assertEquals(5, key.dstKeyType);
        assertEquals(7, key.dstKeyIndex);
        assertEquals(0x20, key.algorithm);
        assertEquals(16, key.keyLen);
        assertArrayEquals(new byte[] {1, 2, 3}, key.key);

        PedKcvInfo kcv = roundTrip(new PedKcvInfo(1, new byte[] {3, 9, 8, 7}), PedKcvInfo.CREATOR);
        assertEquals(1, kcv.checkMode);
        assertArrayEquals(new byte[] {3, 9, 8, 7}, kcv.checkBuf);

        PedRsaPinKey rsa = roundTrip(new PedRsaPinKey(new byte[] {1}, new byte[] {3}, new byte[] {5, 6}), PedRsaPinKey.CREATOR);
        assertArrayEquals(new byte[] {1}, rsa.random);
        assertArrayEquals(new byte[] {3}, rsa.exponent);
        assertArrayEquals(new byte[] {5, 6}, rsa.modulus);

        // an out holder is read back into the caller's object, as a binder proxy does
        Parcel reply = Parcel.obtain();
        // PARCELABLE_WRITE_RETURN_VALUE marks the write as a method's return value, the way a
        // reply parcel carries it.
        new PosByteArray(new byte[] {0x6F, 0x10}, 2).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        reply.setDataPosition(0);
        // The holder starts with 8 bytes. After readFromParcel both buffer and len match the 2
        // written bytes, so the read replaces the buffer instead of filling the old one.
        PosByteArray holder = new PosByteArray(new byte[8], 8);
        holder.readFromParcel(reply);
        reply.recycle();
        assertArrayEquals(new byte[] {0x6F, 0x10}, holder.buffer);
        assertEquals(2, holder.len);
    }
}
