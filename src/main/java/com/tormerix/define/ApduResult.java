package com.tormerix.define;

import com.pos.sdk.utils.PosByteArray;

/**
 * The reply of an APDU sent to a card: rep holds the response data, rep2 the second buffer the
 * card reader fills.
 */
public class ApduResult {
	private PosByteArray rep;
	private PosByteArray rep2;

	/**
	 * Both buffers are stored as given, so the getters return the same objects.
	 */
	public ApduResult(PosByteArray rep, PosByteArray rep2) {
		this.rep = rep;
		this.rep2 = rep2;
	}

	public PosByteArray getRep() {
		return rep;
	}

	public PosByteArray getRep2() {
		return rep2;
	}
}
