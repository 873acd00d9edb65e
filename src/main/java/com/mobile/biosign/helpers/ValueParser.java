/*
 * String helpers that check, parse or clean values; parseIntOrZero and cleanAnyType map any
 * failure to 0 or an empty string.
 */
package com.mobile.biosign.helpers;

public class ValueParser {
	public static boolean isNotEmpty(String string) {
		return string != null && string.length() != 0;
	}
	
	public static int parseIntOrZero(String string) {
		int value;
		try {
			value = Integer.parseInt(string);
		} catch (Exception e) {
			value = 0;
		}
		
		return value;
	}
	
	/**
	 * A null string lands in the catch and also gives an empty string.
	 */
	public static String cleanAnyType(String string) {
		try {
			return (string.equals("anyType{}")) ? "" : string;
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Needs a non-null string, and the match is case-sensitive.
	 */
	public static boolean isTrue(String string) {
		return string.equals("true");
	}
}
