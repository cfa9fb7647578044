package com.tormerix.packet8583.model;

import java.io.IOException;

/**
 * 报文 The fields of one message in layout order (see IsoPackageChild) and whether its bitmap has
 * 64 bits (the default) or 128.
 */
public class IsoPackage extends IsoPackageChild {

	private static final long serialVersionUID = 1L;

	/**
	 * True keeps the bitmap to 64 bits; false selects 128 bits.
	 */
	private boolean bit64 = true;

	public boolean isBit64() {
		return bit64;
	}

	public void setBit64(boolean bit64) {
		this.bit64 = bit64;
	}

	/**
	 * 深拷贝 A copy sharing no field with this package, bit64 included.
	 */
	@Override
	public IsoPackage deepClone() throws IOException, ClassNotFoundException {
		return (IsoPackage) super.deepClone();
	}
}
