package com.bw.jni.entity;

/**
 * 非接内核类型
 * The contactless kernels the kernel library runs, one per card scheme.
 */
public enum KernelType {
	/**
	 * Renaming a constant changes its name() and valueOf text; reordering changes ordinal().
	 */
	QVSDC, QUICS, MASTRT, AMEX, DISCOVER, MIR, RUPAY
}
