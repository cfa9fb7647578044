/*
 * Keeps an ordered, in-memory list of AidKernel entries and converts the whole list to and from
 * BER-TLV, nesting each entry's own encoding under tag 9F06. Entries are matched by AID, compared
 * as hex text ignoring case. all and parser return the live internal list, so a caller that
 * changes it changes this object.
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

/**
 * [0] AID 列表
 */
public class AidListKernel implements Serializable,IListKernel<AidKernel>{

	private static final long serialVersionUID = 1L;

	private static final String TAG_AID = "9F06";

	private List<AidKernel> mAidKernels;

	public AidListKernel(){
		mAidKernels = new ArrayList<AidKernel>();
	}

	@Override
	public void add(AidKernel packageInfo) {
		if (packageInfo == null)
			throw new NullPointerException();
		mAidKernels.add(packageInfo);
	}

	/**
	 * Removes only the first entry whose AID text matches and returns 0, or returns -1 if none
	 * matches. A null argument throws NullPointerException, as does a null AID on either side.
	 */
	@Override
	public int delete(AidKernel packageInfo) {
		if (packageInfo == null)
			throw new NullPointerException();
		for (int i = 0; i < mAidKernels.size(); i++) {
			if (BCDHelper.bcdToString(mAidKernels.get(i).getM_pAID(), 0, mAidKernels.get(i).getM_pAID().length).equalsIgnoreCase(BCDHelper.bcdToString(packageInfo.getM_pAID(), 0, packageInfo.getM_pAID().length))) {
				mAidKernels.remove(i);
				return 0;
			}
		}
		return -1;
	}

	@Override
	public List<AidKernel> all() {
		return mAidKernels;
	}

	/**
	 * Replaces an entry by deleting the match and appending the new entry at the end, so its
	 * position changes. Returns -1 and adds nothing when no AID matches.
	 */
	@Override
	public int updata(AidKernel packageInfo) {
		if (packageInfo == null)
			throw new NullPointerException();
		if (delete(packageInfo) == 0) {
			add(packageInfo);
			return 0;
		}
		return -1;
	}

	/**
	 * Entries are written in list order, and each entry's build also logs its own encoding.
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		for (int i = 0; i < mAidKernels.size(); i++) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID)), mAidKernels.get(i).build()));
		}
		return builder.buildArray();
	}

	/**
	 * Clears the existing entries first, then builds one AidKernel per 9F06 TLV found. If an entry
	 * fails to parse, the exception leaves the list holding only the entries read before it.
	 */
	@Override
	public List<AidKernel> parser(String szInfo) {
		mAidKernels.clear();
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(szInfo));
		for (BerTlv berTlv : tlvs.findAll(new BerTag(HexUtil.parseHex(TAG_AID)))) {
			AidKernel ak = new AidKernel();
			ak.parser(berTlv.getHexValue());
			mAidKernels.add(ak);
		}
		return mAidKernels;
	}

	@Override
	public void clear() {
		mAidKernels.clear();
	}
}
