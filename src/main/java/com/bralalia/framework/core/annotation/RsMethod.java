package com.bralalia.framework.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method of a service that the framework hands to each module.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RsMethod {

}
