/*
 * Stand-in for the outside TLV decoder library io.github.binaryfoo (emv-bertlv, not served by any registry):
 * decodes a hex string of BER-TLVs with the served com.payneteasy ber-tlv parser, one element per
 * top-level TLV. Only what OfflinePBOCListener calls.
 */
package io.github.binaryfoo;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class RootDecoder {

    /** meta names the dictionary ("EMV") and tag the kind of root ("constructed"); neither changes the parse. */
    public List<DecodedData> decode(String hex, String meta, String tag) {
        List<DecodedData> list = new ArrayList<DecodedData>();
        for (BerTlv tlv : new BerTlvParser().parse(HexUtil.parseHex(hex)).getList()) {
            list.add(new DecodedData(tlv));
        }
        return list;
    }
}
