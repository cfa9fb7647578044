/*
 * Holds parallel key and value arrays and sorts them together by key, in ascending order, in place
 * on the arrays passed in. Keys are compared character by character, and a key that is a prefix of
 * another sorts first. The constructor with arguments and setParams both run the sort, and getKeys
 * and getValues return those same arrays.
 */
package com.tormerix.utils;

public class SignHelper 
{
	private String[] keys = null;
	private String[] values = null;
	
	public SignHelper() 
	{
		
	}
	public SignHelper(String[] keys , String[] values)
	{
		this.keys = keys;
		this.values = values;
		// Exchange sort: after round i, position i holds the smallest remaining key; values must
		// be at least as long as keys.
		for(int i=0 ; i < (keys.length-1) ; i++)
		{
			for(int j=i+1; j<keys.length; j++)
			{
				compareMinAndReplace(i , j);
			}
		}

	}
	public void setParams(String[] keys , String[] values)
	{

		this.keys = keys;
		this.values = values;
		for(int i=0 ; i < (keys.length-1) ; i++)
		{
			for(int j=i+1; j<keys.length; j++)
			{
				compareMinAndReplace(i , j);
			}
		}
	}
	/**
	 * Swaps entries cmpIdx and maxIdx, key and value together, when keys[cmpIdx] sorts later: "b"
	 * against "ab" swaps at the first character, "ab" against "a" swaps by the prefix rule, and
	 * equal keys stay where they are.
	 */
	private void compareMinAndReplace(int cmpIdx , int maxIdx)
	{
		String key_tmp = keys[cmpIdx];
		String value_tmp = values[cmpIdx];
		int max_len = keys[cmpIdx].length()<keys[maxIdx].length()?keys[cmpIdx].length() : keys[maxIdx].length();
		for(int i=0 ; i < max_len ; i++)
		{
			if(keys[cmpIdx].charAt(i) > keys[maxIdx].charAt(i))
			{
				keys[cmpIdx] = keys[maxIdx];
				keys[maxIdx] = key_tmp;
				
				values[cmpIdx] = values[maxIdx];
				values[maxIdx] = value_tmp;
				break;
			}
			else if(keys[cmpIdx].charAt(i) < keys[maxIdx].charAt(i)) // no exchange
			{
				break;
			}

		}
		// equal up to the shorter key: the longer one sorts after it
		if(keys[cmpIdx].length() > keys[maxIdx].length() && keys[cmpIdx].startsWith(keys[maxIdx]))
		{
			keys[cmpIdx] = keys[maxIdx];
			keys[maxIdx] = key_tmp;

			values[cmpIdx] = values[maxIdx];
			values[maxIdx] = value_tmp;
		}
	}
	public String[] getKeys()
	{
		return keys;
	}
	public String[] getValues()
	{
		return values;
	}
	

}
