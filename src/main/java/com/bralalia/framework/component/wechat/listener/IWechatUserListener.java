/*
 * Callbacks about a WeChat user: requestInfo returns a boolean for an openId, and two notify
 * overloads report a state with or without a WechatUser.
 */
package com.bralalia.framework.component.wechat.listener;

import com.bralalia.framework.component.wechat.common.entity.WechatUser;

import java.util.Map;

public interface IWechatUserListener {
	public boolean requestInfo(String openId);
	public void notify(String openId, String state, Map<String, String> paramMap);
	public void notify(String openId, String state, WechatUser wechatUser, Map<String, String> paramMap);
}
