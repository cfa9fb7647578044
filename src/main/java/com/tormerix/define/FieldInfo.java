/*
 * Plain holder of a set flag, content bytes and a length kept apart from the bytes.
 */
package com.tormerix.define;

public class FieldInfo {

	public boolean isSet;
	public byte[]	content=null;
	public int contentLen;
}
