/*
 * Callback for a message from the WeChat user with the given openId, plus extra params.
 */
package com.bralalia.framework.component.wechat.listener;

import java.util.Map;

public interface IWechatListener {
	public void listen(String openId, String message, Map<String, String> params);
}
