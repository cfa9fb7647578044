package com.tormerix.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a list of strings (key owners' package names) as one text and reads it back: the
 * elements joined by commas. StringToList(ListToString(l)) equals l for elements without commas.
 */
public class StringListConvert {

	private static final String SEPARATOR = ",";

	public static String ListToString(List<Object> list) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			// A null element is written as the text "null", which reads back as that string and
			// not as null.
			sb.append(String.valueOf(list.get(i)));
		}
		return sb.toString();
	}

	public static List<Object> StringToList(String str) {
		if (str == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		if (str.isEmpty()) {
			return list;
		}
		// Limit -1 keeps trailing empty fields, so "a,," gives three elements. The isEmpty check
		// above makes "" an empty list rather than one empty element.
		for (String s : str.split(SEPARATOR, -1)) {
			list.add(s);
		}
		return list;
	}
}
