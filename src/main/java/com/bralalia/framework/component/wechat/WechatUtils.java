/*
 * Static helpers for WeChat message encryption and for calling WeChat HTTP APIs. The crypto
 * methods share one WXBizMsgCrypt kept in a static field and built lazily from the static token
 * and AES key. reset swaps in new credentials and rebuilds it, and WechatModule.end calls reset.
 * The API helpers build a request URL and, where needed, a JSON body map, then pass them to
 * RequestUtils.json and return null when it returns null. A shared Jackson XmlMapper turns
 * incoming XML into objects.
 */
package com.bralalia.framework.component.wechat;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.qq.weixin.mp.aes.AesException;
import com.qq.weixin.mp.aes.WXBizMsgCrypt;
import com.bralalia.framework.component.wechat.error.WechatErrorCode;
import com.bralalia.framework.core.util.MapUtils;
import com.bralalia.framework.core.util.StringUtils;
import com.bralalia.framework.web.exception.ServiceException;
import com.bralalia.framework.web.util.RequestUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WechatUtils {
	private static Logger logger = Logger.getLogger(WechatUtils.class);

	/**
	 * Static credentials read by getWXBizMsgCrypt; reset replaces both together, and only when
	 * both new values are non-empty.
	 */
	public static String _encodingAesKey = "encodingAesKeyPlaceholder000000000000000000";
	public static String _token = "YOUR_TOKEN";

	private static XmlMapper mapper = new XmlMapper();
	/**
	 * Built on first use and left null if construction throws AesException, so the next caller
	 * tries to build it again.
	 */
	private static WXBizMsgCrypt cryptor = null;

	/**
	 * The cryptor is cleared before calling getWXBizMsgCrypt because that method builds only when
	 * the field is null; without the clear the old key would stay in use.
	 */
	public static void reset(String key, String token) {
		if (StringUtils.isEmpty(key) || StringUtils.isEmpty(token))
			return;

		_encodingAesKey = key;
		_token = token;
		cryptor = null;
		cryptor = getWXBizMsgCrypt();
	}

	/**
	 * The cast to T is unchecked, so a mismatch with clazz surfaces as a ClassCastException at the
	 * call site; a parse IOException is rethrown wrapped in RuntimeException.
	 */
	public static <T> T convert(String xml, Class clazz) {
		try {
			return (T) mapper.readValue(xml, clazz);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Not synchronized; on AesException it prints the stack trace and returns null, which the
	 * callers below turn into WECHAT_ERROR_CREATE_CRYPTOR.
	 */
	public static WXBizMsgCrypt getWXBizMsgCrypt() {
		if (cryptor == null) {
			try {
				cryptor = new WXBizMsgCrypt(_token, _encodingAesKey);
			} catch (AesException e) {
				e.printStackTrace();
			}
		}

		return cryptor;
	}

	/**
	 * Throws ServiceException when no cryptor can be built; otherwise returns the cryptor's
	 * verifyToken result for the signature, timestamp and nonce.
	 */
	public static boolean verifyToken(String signature, String timeStamp, String nonce) {
		cryptor = getWXBizMsgCrypt();
		if (cryptor == null)
			throw new ServiceException("wechat", WechatErrorCode.WECHAT_ERROR_CREATE_CRYPTOR, "error create");

		return cryptor.verifyToken(signature, timeStamp, nonce);
	}

	/**
	 * Any exception from decryptMsg becomes a ServiceException with WECHAT_INVALID_TOKEN whose
	 * message carries the cause's text.
	 */
	public static String decrypt(String appId, String msgSignature, String timeStamp, String nonce, String encrypt) {
		cryptor = getWXBizMsgCrypt();
		if (cryptor == null)
			throw new ServiceException("wechat", WechatErrorCode.WECHAT_ERROR_CREATE_CRYPTOR, "error create");

		try {
			return cryptor.decryptMsg(appId, msgSignature, timeStamp, nonce, encrypt);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("Exception", e);
			throw new ServiceException("wechat", WechatErrorCode.WECHAT_INVALID_TOKEN, "error token : " + e.getMessage());
		}
	}

	/**
	 * Failures map the same way as in decrypt, but the ServiceException message leaves out the
	 * cause's text.
	 */
	public static String encrypt(String appId, String replyMsg, String timeStamp, String nonce) {
		cryptor = getWXBizMsgCrypt();
		if (cryptor == null)
			throw new ServiceException("wechat", WechatErrorCode.WECHAT_ERROR_CREATE_CRYPTOR, "error create");
		try {
			return cryptor.encryptMsg(appId, replyMsg, timeStamp, nonce);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("Exception", e);
			throw new ServiceException("wechat", WechatErrorCode.WECHAT_INVALID_TOKEN, "error token");
		}
	}

	/**
	 * Sends a request to the given URL with no body and reads access_token from the JSON reply;
	 * returns null if the reply is null or lacks that key.
	 */
	public static String getToken(String url) {
		Map<String, Object> map = RequestUtils.json(url, null);
		// only the keys are logged so the access token stays out of the log
		logger.info("Token request : " + (map != null ? map.keySet() : null));
		if (map != null) {
			return (String) map.get("access_token");
		}

		return null;
	}

	/**
	 * Requests a string-scene QR code valid for 3600 seconds and returns the showqrcode URL with
	 * the ticket appended; a reply without a ticket yields a URL ending in the text "null".
	 */
	public static String createTicket(String token, String scene) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("expire_seconds", 3600);
		map.put("action_name", "QR_STR_SCENE");
		// The body nests as action_info → scene → scene_str, holding the caller's scene string.
		map.put("action_info", MapUtils
				.newHashMap("scene", MapUtils.newHashMap("scene_str", scene)));

		String url = "https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token=" + token;
		Map<String, Object> temp = RequestUtils.json(url, map);
		if (temp != null) {
			return "https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=" + temp.get("ticket");
		}

		return null;
	}

	/**
	 * Builds an OAuth authorize URL around the given redirect, then asks the long2short API to
	 * shorten it; the url parameter is reused for the shorten endpoint once the redirect is
	 * encoded.
	 */
	public static String createAuthURL(String token, String url) {
		String authURL = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_userinfo&state=STATE#wechat_redirect";
		// The redirect is percent-encoded so it fits into one query parameter of the authorize
		// URL.
		String newUrl = String.format(authURL, "YOUR_APP_ID", URLEncoder.encode(url));
		url = "https://api.weixin.qq.com/cgi-bin/shorturl?access_token=" + token;
		Map<String, Object> map = new HashMap<>();
		map.put("action", "long2short");
		map.put("long_url", newUrl);

		Map<String, Object> temp = RequestUtils.json(url, map);
		if (temp != null) {
			return (String) temp.get("short_url");
		}

		return null;
	}

	/**
	 * Exchanges an OAuth code for a user access token and returns the raw JSON reply map, or null.
	 */
	public static Map<String, Object> getUserAccessToken(String code) {
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_APP_ID&secret=YOUR_APP_SECRET&code=%s&grant_type=authorization_code";
		String newUrl = String.format(url, code);
		return RequestUtils.json(newUrl, null);
	}

	// access_token, openid
	public static Map<String, Object> getUserInfo(String token, String openId) {
		// The token fills the first %s and the openId the second.
		String url = "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN";
		String newUrl = String.format(url, token, openId);
		return RequestUtils.json(newUrl, null);
	}

	/**
	 * Manual check that fetches an app access token, prints it, then prints the reply of the
	 * sns/auth call made with that token.
	 */
	public static void main(String[] args) {
		String url = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=YOUR_APP_ID&secret=YOUR_APP_SECRET";
		String token = WechatUtils.getToken(url);
		System.out.println(token);
		url = "https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s";
		String newURL = String.format(url, token, "YOUR_APP_ID");
		System.out.println(RequestUtils.json(newURL, null));
	}
}
