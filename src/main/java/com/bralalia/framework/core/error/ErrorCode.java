package com.bralalia.framework.core.error;

/**
 * An error with a numeric code and a message key.
 */
public interface ErrorCode {
	/**
	 * Boxed, so compare codes with equals rather than ==.
	 */
	public Integer code();
	public String message();
}
