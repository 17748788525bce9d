/*
 * Names of configuration properties for the WeChat service, kept as constants so the keys are
 * spelled in one place. They fall into two groups: keys for the account's identity and
 * credentials, and keys whose values are API endpoint URLs. WECHAT_SERVICE_TOKEN has the same text
 * as the token key that WechatModule.end reads.
 */
package com.bralalia.framework.component.wechat.common;

public class WechatCommon {
	/**
	 * Keys for the account's app id, token and secret.
	 */
	public static final String WECHAT_SERVICE_APP_ID = "wechat.service.app.id";
	public static final String WECHAT_SERVICE_TOKEN = "wechat.service.token";
	public static final String WECHAT_SERVICE_SECRET = "wechat.service.secret";
	/**
	 * Keys for endpoint URLs, one per operation: access token, QR code create and show, OAuth
	 * login, short URL, user token and user info, menu query, delete and create, industry,
	 * templates, and message sending.
	 */
	public static final String WECHAT_SERVICE_TOKEN_URL = "wechat.service.token.url";
	public static final String WECHAT_SERVICE_QRCODE_CREATE_URL = "wechat.service.qrcode.create.url";
	public static final String WECHAT_SERVICE_QRCODE_SHOW_URL = "wechat.service.qrcode.show.url";
	public static final String WECHAT_SERVICE_LOGIN_AUTH_URL = "wechat.service.login.auth.url";
	public static final String WECHAT_SERVICE_SHORT_URL = "wechat.service.short.url";
	public static final String WECHAT_SERVICE_USER_TOKEN_URL = "wechat.service.user.token.url";
	public static final String WECHAT_SERVICE_USER_INFO_URL = "wechat.service.user.info.url";
	public static final String WECHAT_SERVICE_GLOBAL_USER_INFO_URL = "wechat.service.global.user.info.url";
	public static final String WECHAT_SERVICE_MENU_QUERY_URL = "wechat.service.menu.query.url";
	public static final String WECHAT_SERVICE_MENU_DELETE_URL = "wechat.service.menu.delete.url";
	public static final String WECHAT_SERVICE_MENU_CREATE_URL = "wechat.service.menu.create.url";
	public static final String WECHAT_SERVICE_SET_INDUSTRY_URL = "wechat.service.set.industry.url";
	public static final String WECHAT_SERVICE_GET_INDUSTRY_URL = "wechat.service.get.industry.url";
	public static final String WECHAT_SERVICE_ADD_TEMPLATE_URL = "wechat.service.add.template.url";
	public static final String WECHAT_SERVICE_LIST_TEMPLATE_URL = "wechat.service.list.template.url";
	public static final String WECHAT_SERVICE_DEL_TEMPLATE_URL = "wechat.service.del.template.url";
	public static final String WECHAT_SERVICE_PUSH_MESSAGE_URL = "wechat.service.push.message.url";
	public static final String WECHAT_SERVICE_CUSTOM_MESSAGE_URL = "wechat.service.custom.message.url";
	public static final String WECHAT_SERVICE_TEMPLATE_MESSAGE_DETAIL_URL = "wechat.service.template.message.detail.url";
}
