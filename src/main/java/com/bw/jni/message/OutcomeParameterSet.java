/*
 * Unpacks an eight-byte outcome record into public byte fields, one per position from Status
 * through RemovalTimeout. It also defines the values to compare them with. Status, start and CVM
 * constants are whole-byte codes that share 0xF0 as their not-applicable value. Presence constants
 * are single bits, to be tested with a bitwise AND. For example, Presence 0x28 has both
 * DATA_RECORD (0x20) and RECEIPT (0x08) set.
 */
package com.bw.jni.message;

import java.io.Serializable;

public class OutcomeParameterSet implements Serializable {

	/**
	 * The fields are public and can be changed after construction; nothing checks them against the
	 * constants.
	 */
	public byte Status;
	public byte Start;
	public byte OnlineResponseData;
	public byte CVM;
	public byte Presence;
	public byte AlternateInterfacePreference;
	public byte FieldOffRequest;
	public byte RemovalTimeout;


	/**
	 * 0xF0 and 0x80 exceed 127, so they need the byte cast and are stored as -16 and -128.
	 * Comparing them with int literals such as 0xF0 would therefore fail.
	 */
	public static final byte CONTACTLESS_OPS_STATUS_NA = (byte) 0xF0;
	public static final byte CONTACTLESS_OPS_STATUS_APPROVED = 0x10;

	public static final byte CONTACTLESS_OPS_STATUS_DECLINED = 0x20;

	public static final byte CONTACTLESS_OPS_STATUS_ONLINE_REQUEST = 0x30;

	public static final byte CONTACTLESS_OPS_STATUS_END_APPLICATION = 0x40;

	public static final byte CONTACTLESS_OPS_STATUS_SELECT_NEXT = 0x50;

	public static final byte CONTACTLESS_OPS_STATUS_TRY_ANOTHER_INTERFACE = 0x60;

	public static final byte CONTACTLESS_OPS_STATUS_TRY_AGAIN = 0x70;

	public static final byte CONTACTLESS_OPS_STATUS_ONLINE_DECLINED = (byte) 0x80;

	/* START VALUE */

	public static final byte CONTACTLESS_OPS_START_NA = (byte) 0xF0;

	public static final byte CONTACTLESS_OPS_START_A = 0x00;

	public static final byte CONTACTLESS_OPS_START_B = 0x10;

	public static final byte CONTACTLESS_OPS_START_C = 0x20;

	public static final byte CONTACTLESS_OPS_START_D = 0x30;

	/* CVM VALUE */

	public static final byte CONTACTLESS_OPS_CVM_NA = (byte) 0xF0;

	public static final byte CONTACTLESS_OPS_CVM_NO_CVM = 0x00;

	public static final byte CONTACTLESS_OPS_CVM_SIGNATURE = 0x10;

	public static final byte CONTACTLESS_OPS_CVM_ONLINE_PIN = 0x20;

	public static final byte CONTACTLESS_OPS_CVM_CONFIRMATION_CODE_VERIFIED = 0x30;

	/* PRESENCE VALUE */

	public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_UIR_ON_OUTCOME = (byte) 0x80;

	public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_UIR_ON_RESTART = 0x40;

	public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_DATA_RECORD = 0x20;

	public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_DISCRET_DATA = 0x10;

	public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_RECEIPT = 0x08;
	
	/**
	 * Reads exactly positions 0 to 7 and ignores any later bytes. An array shorter than eight
	 * bytes throws ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
	 */
	public OutcomeParameterSet(byte[] data){
		Status = data[0];
		Start = data[1];
		OnlineResponseData = data[2];
		CVM = data[3];
		Presence = data[4];
		AlternateInterfacePreference = data[5];
		FieldOffRequest = data[6];
		RemovalTimeout = data[7];
	}
	/**
	 * Prints each byte as a signed decimal, so a status of 0x80 appears as -128 and 0xF0 appears
	 * as -16.
	 */
	@Override
	public String toString() {
		return "OutcomeParameterSet [Status=" + Status + ", Start=" + Start
				+ ", OnlineResponseData=" + OnlineResponseData + ", CVM=" + CVM
				+ ", Presence=" + Presence + ", AlternateInterfacePreference="
				+ AlternateInterfacePreference + ", FieldOffRequest="
				+ FieldOffRequest + ", RemovalTimeout=" + RemovalTimeout + "]";
	}
	
}
