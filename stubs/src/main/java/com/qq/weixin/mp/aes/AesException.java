// Stand-in for the message-encryption helper's exception, written from this project's callers.
package com.qq.weixin.mp.aes;

public class AesException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes a message, unlike the helper's own exception, which is built from an int error code.
	 */
	public AesException(String message) {
		super(message);
	}

	public AesException(String message, Throwable cause) {
		super(message, cause);
	}
}
