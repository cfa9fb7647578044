/*
 * Keeps an ordered list of CapkKernel records and encodes it as a sequence of 9F06 entries, each
 * wrapping one record's own TLV bytes. Records are matched by CAPK index and RID, and updata
 * replaces a record by removing the match and appending the new one.
 */
package com.bw.jni.entity;

import com.tormerix.utils.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CapkListKernel implements Serializable, IListKernel<CapkKernel> {
	private static final long serialVersionUID = 1L;
	private static final String CAPK_TAG = "9F06";
	/**
	 * The same list object is returned by all and parser, so callers share it; parser and clear
	 * empty it in place.
	 */
	private List<CapkKernel> mCapkKernels;
    
	public CapkListKernel() {
		mCapkKernels = new ArrayList<CapkKernel>();
	}
	
    @Override
	public void add(CapkKernel capkKernel) {
		if(capkKernel == null) {
			throw new NullPointerException();
		}
		
        mCapkKernels.add(capkKernel);
	}

	/**
	 * Compares index and RID as hex text, ignoring case, removes only the first record that
	 * matches both and returns 0; returns -1 when none match.
	 */
	@Override
	public int delete(CapkKernel capkKernel) {	
		if(capkKernel == null) {
			throw new NullPointerException();
		}
		
        for(int i = 0; i < mCapkKernels.size(); i++) {
        	if(HexUtil.toHexString(capkKernel.getM_pCapkIndex()).equalsIgnoreCase(
        			HexUtil.toHexString(mCapkKernels.get(i).getM_pCapkIndex()))
        			&&
        			HexUtil.toHexString(capkKernel.getM_pRID()).equalsIgnoreCase(
                			HexUtil.toHexString(mCapkKernels.get(i).getM_pRID()))
        			) {
        		
        		mCapkKernels.remove(i);
        		return 0;
        	}
        }
        
        return -1;
	}

	@Override
	public List<CapkKernel> all() {
		return mCapkKernels;
	}

	/**
	 * Returns -1 and adds nothing when no record with the same index and RID exists; on a match
	 * the new record goes to the end, so list order changes.
	 */
	@Override
	public int updata(CapkKernel capkKernel) {
		if(capkKernel == null) {
			throw new NullPointerException();
		}
		
        if(delete(capkKernel) == 0) {
        	add(capkKernel);
        	return 0;
        }
        
        return -1;
	}

	@Override
	public byte[] build() {
		// The builder writes into a fixed buffer of 102400 bytes, so all wrapped records together
		// must fit in it.
		BerTlvBuilder builder = new BerTlvBuilder((BerTag) null, new byte[1024 * 100], 0, 1024 * 100);	//100K		
		byte[] bs = null;
		
		for(int i = 0; i < mCapkKernels.size(); i++) {
			bs = mCapkKernels.get(i).build();
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(CAPK_TAG)), bs));
		}
		
		return builder.buildArray();
	}

	/**
	 * Each 9F06 entry found becomes a new record, in the order found; the previous contents are
	 * dropped first, and the returned list is the one all returns.
	 */
	@Override
	public List<CapkKernel> parser(String data) {
		mCapkKernels.clear();
		CapkKernel capkKernel = null;
		
		BerTlvParser parser = new BerTlvParser();
		byte[] bs = BCDHelper.StrToBCD(data);		
		BerTlvs tlvs = parser.parse(bs);
		List<BerTlv> berTlvs = tlvs.findAll(new BerTag(HexUtil.parseHex(CAPK_TAG)));
		for(BerTlv tlv : berTlvs) {
			capkKernel = new CapkKernel();
			capkKernel.parser(tlv.getHexValue());	
			
			mCapkKernels.add(capkKernel);
		}
		
		return mCapkKernels;
	}


	@Override
	public void clear() {
		mCapkKernels.clear();
	}
	
}
