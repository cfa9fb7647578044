package com.bw.jni.entity;

import java.util.List;

/**
 * 内核参数列表（AID、CAPK、例外文件、回收公钥）
 * A list of kernel parameter entities (AIDs, CAPKs, exception files, revoked keys).
 */
public interface IListKernel<T extends IKernel> {

	void add(T t);

	int delete(T t);

	List<T> all();

	int updata(T t);

	/**
	 * One byte array for the whole list, not one for each entity.
	 */
	byte[] build();

	List<T> parser(String data);

	void clear();
}
