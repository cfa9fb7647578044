/*
 * Stand-in for the outside TLV decoder library io.github.binaryfoo: one decoded TLV, its tag and its
 * value as upper-case hex.
 */
package io.github.binaryfoo;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.HexUtil;

public class DecodedData {
    private final BerTlv tlv;

    DecodedData(BerTlv tlv) {
        this.tlv = tlv;
    }

    public Tag getTag() {
        return new Tag();
    }

    public Tlv getTlv() {
        return new Tlv();
    }

    public class Tag {
        public String getHexString() {
            return HexUtil.toHexString(tlv.getTag().bytes).toUpperCase();
        }
    }

    public class Tlv {
        public String getValueAsHexString() {
            if (tlv.isPrimitive()) {
                return tlv.getHexValue().toUpperCase();
            }
            BerTlvBuilder children = new BerTlvBuilder();
            for (BerTlv child : tlv.getValues()) {
                children.addBerTlv(child);
            }
            return HexUtil.toHexString(children.buildArray()).toUpperCase();
        }
    }
}
