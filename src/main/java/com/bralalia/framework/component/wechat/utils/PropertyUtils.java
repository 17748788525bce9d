/*
 * Returns a named property from the given Properties, falling back to a default when
 * StringUtils.isEmpty rejects the value.
 */
package com.bralalia.framework.component.wechat.utils;

import com.bralalia.framework.core.util.StringUtils;

import java.util.Properties;

public class PropertyUtils {

    public static String getString(Properties config, String name, String def) {
        String val = config.getProperty(name);

        // An absent key yields null from getProperty, so def covers both missing and empty
        // entries.
        if (StringUtils.isEmpty(val)) {
            return def;
        }
        return val;
    }
}
