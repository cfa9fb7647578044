package com.tormerix.packet8583.model;

/**
 * 域类型 Field types named by the type attribute of packet8583.xml.
 */
public enum IsoType {
	/** 定长二进制 fixed-length binary */
	BINARY,
	/** 定长字符 fixed-length characters */
	CHAR,
	/** 定长BCD数字 fixed-length BCD digits */
	NUMERIC,
	/** 两位长度的字符 characters with a one-byte length */
	LLVAR,
	/** 三位长度的字符 characters with a two-byte length */
	LLLVAR,
	/** 两位长度的BCD数字 BCD digits with a one-byte length */
	LLVAR_NUMERIC,
	/** 三位长度的BCD数字 BCD digits with a two-byte length */
	LLLVAR_NUMERIC,
	/** 两位长度的二进制 binary with a one-byte length */
	LLBINARY,
	/** 三位长度的二进制 binary with a two-byte length */
	LLLBINARY,
	/** 二磁道 track 2 */
	LLTRACK,
	/** 三磁道 track 3 */
	LLLTRACK,
	/** 带位图的子域 sub-fields led by their own bitmap */
	BITMAPCHILD
}
