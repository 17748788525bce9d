/*
 * Contract for a WeChat service account client covering access-token upkeep, QR code and OAuth URL
 * building, user lookup, messaging, menus, industry settings and templates. Most menu, industry
 * and template calls take their request fields as a Map and return either the reply as a Map or a
 * boolean result.
 */
package com.bralalia.framework.component.wechat.common.service;

import com.bralalia.framework.component.wechat.common.entity.WechatUser;

import java.util.List;
import java.util.Map;

public interface IWechatService {
	public boolean isEnable();
	public void refreshToken();
	/**
	 * Returns the current access token; refreshToken is the separate call that renews it.
	 */
	public String token();
	public String createQRCodeURLWithScene(String scene);
	/**
	 * Two overloads: one takes only callback parameters, the other also takes the callback URL and
	 * the OAuth scope.
	 */
	public String createAuthAccessURL(Map<String, String> callbackParams);
	public String createAuthAccessURL(String url, String type, Map<String, String> callbackParams);
	public String createShortURL(String url);
	public Map<String, Object> createUserAccessToken(String code);
	public WechatUser getUserInfo(String token, String openId);
	public void sendMessage(String openId, String message);
	/**
	 * Batch form of sendMessage, taking one message text for a list of openIds.
	 */
	public void sendMessages(List<String> openIds, String message);
	public Map<String, Object> queryMenu(Map<String, Object> params);
	public Map<String, Object> deleteMenu(Map<String, Object> params);
	public Map<String, Object> createMenu(Map<String, Object> params);
	public boolean pushTemplateMessage(String openId, String templateId, Map<String, Object> data);
	/**
	 * Looks up a user with an app-level token, unlike getUserInfo, which takes a user token.
	 */
	public WechatUser getUserInfoByGlobalToken(String appToken, String openId);
	public boolean setIndustry(Map<String, Object> params);
	public Map<String, Object> getIndustry(Map<String, Object> params);
	public boolean addTemplate(Map<String, Object> params);
	public boolean deleteTemplate(Map<String, Object> params);
	public List<Map<String, Object>> listTemplate(Map<String, Object> params);
}
