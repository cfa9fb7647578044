/*
 * Keeps an ordered list of RevocationIPKKernel entries and writes it out as a run of sibling 9F06
 * TLVs, each wrapping one entry's own build() output. parser() replaces the list's contents with
 * one new entry for each 9F06 found in the hex input, in input order. all() and parser() both
 * return the same internal list object, so later changes show through to callers.
 */
package com.bw.jni.entity;

import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RevocationIPKListKernel implements Serializable, IListKernel<RevocationIPKKernel> {

	private final static String IPK_TAG = "9F06";

	private static final long serialVersionUID = 1L;

	private List<RevocationIPKKernel> mCapkKernels = new ArrayList<RevocationIPKKernel>();

	@Override
	public void add(RevocationIPKKernel t) {
		// Null is rejected; duplicate entries are accepted and each is written out separately.
		if (t == null) {
			throw new NullPointerException();
		}
		mCapkKernels.add(t);
	}

	@Override
	public int delete(RevocationIPKKernel t) {
		if (t == null) {
			throw new NullPointerException();
		}
		return -1;
	}

	@Override
	public List<RevocationIPKKernel> all() {
		return mCapkKernels;
	}

	@Override
	public int updata(RevocationIPKKernel t) {
		if (t == null) {
			throw new NullPointerException();
		}
		if (delete(t) == 0) {
			add(t);
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// One 9F06 per entry, in list order; two entries give two sibling 9F06 TLVs.
		for (int i = 0; i < mCapkKernels.size(); i++) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(IPK_TAG)), mCapkKernels.get(i).build()));
		}
		return builder.buildArray();
	}

	@Override
	public List<RevocationIPKKernel> parser(String data) {
		// Clearing first makes a parse replace the list instead of adding to it. If a nested parse
		// throws, the entries parsed before it stay in the list.
		mCapkKernels.clear();
		BerTlvParser parser = new BerTlvParser();
		BerTlvs tlvs = parser.parse(BCDHelper.StrToBCD(data));

		List<BerTlv> ipks = tlvs.findAll(new BerTag(HexUtil.parseHex(IPK_TAG)));
		for (BerTlv ipk : ipks) {
			RevocationIPKKernel t = new RevocationIPKKernel();
			// The nested value is passed on as hex text, which the entry's parser() packs back
			// into bytes.
			t.parser(ipk.getHexValue());
			mCapkKernels.add(t);
		}
		return mCapkKernels;
	}

	@Override
	public void clear() {
	}

}
