/*
 * Gathers integer constants for PIN pad calls: result codes, four key index offsets and extended
 * input errors. Nothing here maps or checks them; callers compare returned ints against these
 * values.
 */
package com.tormerix.define;

public class PinpadErrorCode {

	public static final int ERROR_NONE							= 0;
	public static final int ERROR_ERROR							= 1;         //generic error

	/**
	 * ERROR_BASE and ERROR_NO_SUCH_PINPAD are both 0x20, so a switch over these constants cannot
	 * use both as case labels.
	 */
	public static final int ERROR_BASE							= 0x20;
	public static final int ERROR_NO_SUCH_PINPAD				= 0x20;      //pin pad not support or not present
	public static final int ERROR_INVALID_ARGUMENT 				= 0x21;      //invalid argument
	public static final int ERROR_NO_ENOUGH_SPACE				= 0x22;      //pin pad no enough inner space
	public static final int ERROR_TIME_OUT						= 0x23;
	public static final int ERROR_COMM_ERR						= 0x24;
	public static final int ERROR_UNSUPPORTED_FUNC 				= 0x25;      //unsupported function
	public static final int ERROR_BUSY							= 0x26;
	public static final int ERROR_NO_SUCH_KEY					= 0x27;
	/**
	 * Several codes sit outside the block that starts at 0x20 in declaration order, such as 0x1B
	 * here and 0x3E to 0x40, so the constants cannot be treated as one contiguous range.
	 */
	public static final int ERROR_ABOLISH						= 0x1B;
	public static final int ERROR_PERMISSION_DENY				= 0x3E;
	public static final int ERROR_ACCESSING_KAP_DENY			= 0x3F;
	public static final int ERROR_WRONG_KAP_MODE				= 0x40;
	public static final int ERROR_BAD_STATUS 					= 0x2E;      //bad status
	public static final int ERROR_BAD_KEY_USAGE		 	 		= 0x2F;
	public static final int ERROR_BAD_MODE_OF_KEY_USE 			= 0x30;
	public static final int ERROR_INVALID_KEY_HANDLE	  		= 0x31;
	public static final int ERROR_NO_SUCH_KAP 					= 0x32;      //no such KAP
	public static final int ERROR_KAP_ALREADY_EXIST 			= 0x33;      //KAP already exists
	public static final int ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH = 0x34;
	public static final int ERROR_REFER_TO_KEY_OUTSIDE_KAP 		= 0x36;      //cannot refer to key outside KAP
	public static final int ERROR_FAIL_TO_AUTH					= 0x29;
	public static final int ERROR_CANCELLED_BY_USER 			= 0x2A;      //cancelled by user
	public static final int ERROR_NO_PIN_ENTERED				= 0x2B;
	public static final int ERROR_DUKPT_COUNTER_OVERFLOW		= 0x2C;
	public static final int ERROR_REOPEN_PINPAD 				= 0x2D;      //when open pin pad reopen refused
	public static final int ERROR_PIN_ENTRY_TOO_FREQUENTLY 		= 0x48;

	public static final int ERROR_DUKPT_NOT_INITED				= 0x49;
	public static final int ERROR_INCOMPATIBLE_KEY_SYSTEM 		= 0x4A;
	public static final int ERROR_ENC_KEY_FMT_TOO_SIMPLE		= 0x4B;			//used by encKey
	public static final int ERROR_SAME_KEY_VALUE_DETECTED		= 0x4C;
	public static final int ERROR_KEYBUNDLE_ERR					= 0x4D;
	public static final int ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = 0x4E;


	/**
	 * These are key index offsets, not error codes: the PIN, MAC and TD keys start 8 apart (100,
	 * 108, 116), and the main-key offset is 1.
	 */
	public static final int KEYOFFSET_MAINKEY                       = 1;
	public static final int KEYOFFSET_PINKEY                        = 100;
	public static final int KEYOFFSET_MACKEY                        = 108;
	public static final int KEYOFFSET_TDKEY                         = 116;

	/**
	 * Extended codes begin at 0xFF01 (65281), far above the largest code listed above, 0x4E, so
	 * they never overlap those codes.
	 */
	public static final int EXTEND_ERR_INPUT_TIMEOUT	      = 0xFF01;
	public static final int EXTEND_ERR_INPUT_COMM_ERR         = 0xFF02;
	public static final int EXTEND_ERR_INPUT_UNKNOWN          = 0xFF03;

}
