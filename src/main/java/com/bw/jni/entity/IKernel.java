package com.bw.jni.entity;

/**
 * 内核参数实体：build 生成送入内核的 TLV，parser 从十六进制 TLV 文本恢复字段
 * A kernel parameter entity: build gives the TLV handed to the kernel, parser restores the fields
 * from its hex text.
 */
public interface IKernel {

	byte[] build();

	/**
	 * Fills this object in place and returns nothing, so a bad string cannot be reported back.
	 */
	void parser(String tlv);
}
