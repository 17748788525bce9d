/*
 * Joins with the separator; a null element appears as "null".
 */
package com.bralalia.framework.core.util;

import java.util.List;

public class ListUtils {
	public static String join(List<String> list, String separator) {
		return String.join(separator, list);
	}
}
