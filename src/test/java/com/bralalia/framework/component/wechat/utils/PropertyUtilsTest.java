/*
 * Checks that PropertyUtils.getString returns the default for a key that is absent or set to an
 * empty string, and the stored value otherwise.
 */
package com.bralalia.framework.component.wechat.utils;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class PropertyUtilsTest {
	@Test
	public void missingOrEmptyValueGivesTheDefault() {
		Properties config = new Properties();
		config.setProperty("empty", "");
		config.setProperty("set", "value");
		assertEquals("def", PropertyUtils.getString(config, "missing", "def"));
		assertEquals("def", PropertyUtils.getString(config, "empty", "def"));
		assertEquals("value", PropertyUtils.getString(config, "set", "def"));
	}
}
