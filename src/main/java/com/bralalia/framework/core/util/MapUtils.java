/*
 * Builds a mutable HashMap with one entry, so callers can add more.
 */
package com.bralalia.framework.core.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {
	public static <K, V> Map<K, V> newHashMap(K key, V value) {
		Map<K, V> map = new HashMap<>();
		map.put(key, value);
		return map;
	}
}
