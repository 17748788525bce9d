package com.bralalia.framework.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a service that the framework loads and hands to each module.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RsService {

}
