package com.sun.xml.internal.messaging.saaj.util;

import java.io.ByteArrayOutputStream;

/**
 * STAND-IN for the JDK-internal SAAJ ByteOutputStream (not part of Android nor of JDK 17): a
 * growable in-memory byte stream with the members the tree calls (write, toByteArray, close),
 * as java.io.ByteArrayOutputStream gives them.
 */
public class ByteOutputStream extends ByteArrayOutputStream {

	public ByteOutputStream() {
		super();
	}

	public ByteOutputStream(int size) {
		super(size);
	}
}
