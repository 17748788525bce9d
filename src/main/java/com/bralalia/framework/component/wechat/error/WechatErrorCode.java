/*
 * Error codes for the WeChat component, each pairing a numeric code with a message key exposed
 * through ErrorCode. WechatUtils raises WECHAT_ERROR_CREATE_CRYPTOR and WECHAT_INVALID_TOKEN.
 */
package com.bralalia.framework.component.wechat.error;

import com.bralalia.framework.core.error.ErrorCode;

public enum WechatErrorCode implements ErrorCode {
	WECHAT_ERROR_CREATE_CRYPTOR(1001, "wechat.error.create.crptor"),
	WECHAT_INVALID_TOKEN(1002, "wechat.invalid.token"),
	WECHAT_SERVICE_DISABLED(1003, "wechat.service.disabled"),
	WECHAT_TEMPLATE_NOT_FOUND(1004, "wechat.template.not.found"),
	/**
	 * Ordinal follows declaration order, not the code: this constant's ordinal is 4 while its code
	 * is 1000.
	 */
	WECHAT_ERROR_CODE(1000, "wechat.error.code");

	private Integer code;
	private String message;

	private WechatErrorCode(Integer code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public Integer code() {
		return code;
	}

	@Override
	public String message() {
		return message;
	}
}
