package com.tormerix.packet8583.factory;

/**
 * 报文组包/解包工厂 The message factory that Iso8583Manager packs and unpacks with.
 */
public class IsoMsgFactory extends AbstractIsoMsgFactory {

	private static IsoMsgFactory instance = null;

	private IsoMsgFactory() {
		super();
	}

	public static synchronized IsoMsgFactory getInstance() {
		if (instance == null) {
			instance = new IsoMsgFactory();
		}
		return instance;
	}

	/**
	 * 报文长度: 两字节, 高位在前 The length as two bytes, high byte first.
	 */
	@Override
	protected byte[] msgLength(int length) {
		// Only the low 16 bits are kept: a length of 300 gives 01 2C, and 65536 wraps to 00 00.
		return new byte[] { (byte) (length >> 8), (byte) length };
	}
}
