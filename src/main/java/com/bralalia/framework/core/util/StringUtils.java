/*
 * A blank " " counts as non-empty; only null or "" are empty.
 */
package com.bralalia.framework.core.util;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
