/*
 * Keeps an ordered list of exception-file entries and packs them into one block, with each entry's
 * own TLV output as the value of a tag 9F06 record. parser clears the list and rebuilds it, one
 * entry per 9F06 record found. all and parser return the same live list the object holds, so
 * changes a caller makes to it change what build writes.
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

public class ExceptionFileListKernel implements Serializable,IListKernel<ExceptionFileKernel> {
	private static final long serialVersionUID = 1L;
	private static final String EXP_TAG = "9F06";
	private List<ExceptionFileKernel> mCapkKernels = new ArrayList<ExceptionFileKernel>();
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IListKernel#add(com.bw.jni.entity.IKernel)
	 */
	@Override
	public void add(ExceptionFileKernel capKernel){
		// Null entries are rejected; duplicates are kept, since add does no lookup.
		if (capKernel == null) {
			throw new NullPointerException();
		}
		mCapkKernels.add(capKernel);
	}
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IListKernel#delete(com.bw.jni.entity.IKernel)
	 */
	@Override
	public int delete(ExceptionFileKernel key){
		if (key == null ) {
			throw new NullPointerException();
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IListKernel#all()
	 */
	@Override
	public List<ExceptionFileKernel> all(){
		return mCapkKernels;

	}
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IListKernel#updata(com.bw.jni.entity.IKernel)
	 */
	@Override
	public int updata(ExceptionFileKernel key){
		if ( key == null) {
			throw new NullPointerException();
		}
		if (delete(key) == 0) {
			add(key);
		} else {
			return -1;
		}
		return 0;
	}
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IListKernel#build()
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// Entries are written in list order, so running parser on the result restores them in the
		// same order; an empty list adds no records.
		for (int i = 0; i < mCapkKernels.size(); i++) {
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(EXP_TAG)), mCapkKernels.get(i).build()));
		}
		byte[] capsBuffer = builder.buildArray();
		return capsBuffer;
	}
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IListKernel#parser(java.lang.String)
	 */
	@Override
	public List<ExceptionFileKernel> parser(String param) {
		// Clearing first means a parse replaces the list rather than merging into it, and if
		// parsing then throws, the list is left empty.
		mCapkKernels.clear();
		BerTlvParser tlvParser = new BerTlvParser();
		BerTlvs parser = tlvParser.parse(BCDHelper.StrToBCD(param));
		List<BerTlv> aids = parser.findAll(new BerTag(HexUtil.parseHex(EXP_TAG)));
		for (BerTlv berTlv : aids) {
			ExceptionFileKernel expKernel = new ExceptionFileKernel();

			// Each record's value is passed on as hex text and parsed by the entry itself.
			expKernel.parser(berTlv.getHexValue());

			mCapkKernels.add(expKernel);
		}

		return mCapkKernels;
	}
	/* (non-Javadoc)
	 * @see com.bw.jni.entity.IListKernel#clear()
	 */
	@Override
	public void clear(){
		mCapkKernels.clear();
	}
}
