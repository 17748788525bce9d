package com.bralalia.framework.web.exception;

import com.bralalia.framework.core.error.ErrorCode;

/**
 * A service failure that carries its error code, and the module that raised it, to the caller
 * that reports it.
 */
public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when the two-argument constructor is used.
	 */
	private String module;
	private ErrorCode errorCode;

	public ServiceException(String module, ErrorCode errorCode, String message) {
		super(message);
		this.module = module;
		this.errorCode = errorCode;
	}

	/**
	 * Leaves the module null, so getModule callers must allow for null.
	 */
	public ServiceException(ErrorCode errorCode, String message) {
		this(null, errorCode, message);
	}

	public String getModule() {
		return module;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
