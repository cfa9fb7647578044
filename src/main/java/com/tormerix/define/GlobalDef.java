package com.tormerix.define;

/**
 * Values shared by the binders' argument checks.
 */
public class GlobalDef {
	/**
	 * Key types the PED accepts (PinpadBinder's validateInclude): 0 plain (a key loaded in the
	 * clear), 1 TLK, 2 TMK, 3 PIN key, 4 MAC key, 5 working-key copy (slot 63), 6 data key.
	 */
	public static final int[] keyTypes = {0, 1, 2, 3, 4, 5, 6};
}
