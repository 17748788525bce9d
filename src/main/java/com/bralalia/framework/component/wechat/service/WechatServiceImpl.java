/*
 * Wraps the WeChat official-account HTTP API as a Spring service. Most calls first check the
 * wechat.service.enable property. Each call then builds its request URL from a configurable format
 * string, or a built-in default, and exchanges JSON through RequestUtils.json. refreshToken must
 * run before the calls that use the shared token can do anything: it fills the token, the cached
 * token URL and the template-id map that pushTemplateMessage reads. Until a token is present,
 * those calls return null, false or their input instead of contacting the API. The user-level
 * calls use a code or token passed in by the caller instead of the shared one.
 */
package com.bralalia.framework.component.wechat.service;

import com.bralalia.framework.component.wechat.WechatUtils;
import com.bralalia.framework.component.wechat.common.entity.WechatUser;
import com.bralalia.framework.component.wechat.common.service.IWechatService;
import com.bralalia.framework.component.wechat.error.WechatErrorCode;
import com.bralalia.framework.component.wechat.utils.PropertyUtils;
import com.bralalia.framework.core.util.ListUtils;
import com.bralalia.framework.core.util.MapUtils;
import com.bralalia.framework.core.util.StringUtils;
import com.bralalia.framework.web.context.request.HttpServiceHolder;
import com.bralalia.framework.web.core.HttpService;
import com.bralalia.framework.web.exception.ServiceException;
import com.bralalia.framework.web.util.RequestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WechatServiceImpl implements IWechatService {

	private static Logger logger = Logger.getLogger(WechatServiceImpl.class);
	
	/**
	 * Application access token shared by all token-based calls. It is volatile so that a refresh
	 * on one thread is seen by request threads, and it stays null until refreshToken stores a
	 * non-null result.
	 */
	private volatile String token;
	/**
	 * Token request URL with app id and secret already filled in. It is built once, on the first
	 * enabled refresh, and reused afterwards, so later changes to those properties are not picked
	 * up.
	 */
	private String tokenURL;
	private String thisAppId;
	
	/**
	 * Maps a template uid to a WeChat template id. refreshToken loads it once from property pairs
	 * ending in .template.uid and .template.id, and it is null before that.
	 */
	private Map<String, String> templateIds;
	
	/**
	 * Injected settings holding every wechat.service.* key read below.
	 */
	@Autowired
	private Properties config;
	
	@Override
	public String token() {
		return token;
	}

	@Override
	public boolean isEnable() {
		// Only the text true, in any letter case, enables the service; a missing property reads as
		// null and disables it.
		return "true".equalsIgnoreCase(config.getProperty("wechat.service.enable"));
	}
	@Override
	public void refreshToken() {
		// When disabled, the token keeps its old value, so the other calls keep giving their
		// no-token results.
		if (!isEnable()) {
			return;
		}
		
		/**
		 *  获取token和appId
		 */
		if (tokenURL == null) {
			// The format string takes the app id and then the secret in its two %s slots; for
			// example appid A and secret S give ...&appid=A&secret=S.
			String url = PropertyUtils.getString(config, "wechat.service.token.url", "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s");
			logger.info("tokenURL:" + url);
			String appId = config.getProperty("wechat.service.app.id");
			thisAppId = appId;
			String secret = config.getProperty("wechat.service.secret");
			tokenURL = String.format(url, appId, secret);
		}
		
		logger.info("Requesting token");
		// A new token is requested on every refresh even though the URL is cached. A null result
		// is still stored below, which switches the token-based calls off.
		String newToken = WechatUtils.getToken(tokenURL);
		logger.info("token loaded : " + (newToken != null));
		
		/**
		 * 加载模板
		 */
		if (templateIds == null) {
			Map<String, String> ids = new HashMap<>();
			// Scans every property key. For example, wechat.service.order.template.uid=paid with
			// wechat.service.order.template.id=T1 yields the entry paid → T1. Keys with empty
			// values are skipped. If two uid keys share a value, whichever is seen later wins, and
			// the iteration order of Properties is unspecified.
			for (Object obj : config.keySet()) {
				String key = obj + "";
				if (StringUtils.isEmpty(config.getProperty(key))) {
					continue;					
				}
				if (key.startsWith("wechat.service.") && key.endsWith(".template.uid")) {
					// If the matching .template.id key is absent, the stored value is null, which
					// pushTemplateMessage later treats as not found.
					ids.put(config.getProperty(key), config.getProperty(key.replace(".template.uid", ".template.id")));
				}
			}
			logger.info("Load templateIds : " + ids);
			// Assigned only after the map is complete, so readers never see a partly filled map.
			templateIds = ids;
		}
		// Set last, so that a call that sees the token also sees the loaded templates.
		token = newToken;
	}

	@Override
	public String createQRCodeURLWithScene(String scene) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		// Without a token, no request is made and null is returned.
		if (this.token == null) {
			return null;
		}
		
		Map<String, Object> map = new HashMap<>();
		// Asks for a temporary string-scene QR code that is valid for 3600 seconds, one hour.
		map.put("expire_seconds", 3600);
		map.put("action_name", "QR_STR_SCENE");
		map.put("action_info", MapUtils.newHashMap("scene", MapUtils.newHashMap("scene_str", scene)));
		String url = PropertyUtils.getString(config, "wechat.service.qrcode.create.url", "https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token=%s");
		String newUrl = String.format(url, this.token);
		Map<String, Object> temp = RequestUtils.json(newUrl, map);
		if (temp != null) {
			// Only the ticket field is used, filling the single %s of the show URL. A missing
			// response or a response without a ticket gives null.
			if (temp.get("ticket") != null) {
				String ticketURL = PropertyUtils.getString(config, "wechat.service.qrcode.show.url", "https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=%s");
				return String.format(ticketURL, temp.get("ticket"));
			}
		} 
		return null;
	}

	
	@Override
	public String createAuthAccessURL(Map<String, String> params) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		
        // The redirect target is built from the current request's HttpService data URL, always
        // with the snsapi_userinfo scope.
        HttpService service = HttpServiceHolder.getHttpService();
        String url = service.getDataURL() + "/api/wechat/login";
		return createAuthAccessURL(url, "snsapi_userinfo", params);
	}
	
	@Override
	public String createAuthAccessURL(String url, String type, Map<String, String> params) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		
		if (type == null) {
			type = "snsapi_base";
		}
		if (this.token == null) {
			return null;
		}
		List<String> paramStr = new ArrayList<>();
		// Each parameter value is URL-encoded as UTF-8 and the pairs are joined with &; for
		// example {id: "a b"} gives url?id=a+b. params must not be null, a null value makes
		// URLEncoder.encode throw, and the map's iteration order decides the order of the pairs.
		for (String param : params.keySet()) {
			try {
				paramStr.add(param + "=" + URLEncoder.encode(params.get(param), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		url = url + "?" + ListUtils.join(paramStr, "&");
		logger.info("Full url : " + url);

		String authURL = PropertyUtils.getString(config, "wechat.service.login.auth.url", "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=%s&state=STATE#wechat_redirect");
		String appId = config.getProperty("wechat.service.app.id");
		// The whole redirect URL is encoded a second time, using the default-charset overload,
		// because it becomes a single query value. The three format slots are app id, redirect URI
		// and scope.
		String newURL = String.format(authURL, appId, URLEncoder.encode(url), type);
		logger.info("newURL url : " + newURL);
		String shortURL = PropertyUtils.getString(config, "wechat.service.short.url", "https://api.weixin.qq.com/cgi-bin/shorturl?access_token=%s");
		String newShortURL = String.format(shortURL, this.token);
		Map<String, Object> map = new HashMap<>();
		map.put("action", "long2short");
		map.put("long_url", newURL);
		// The long authorize URL is shortened through the shorturl API with the shared token.
		Map<String, Object> temp =  RequestUtils.json(newShortURL, map);
		if (temp != null) {
			String resultURL =  (String)temp.get("short_url");
			if (resultURL != null) {
				return resultURL;
			}
		}
		// No short URL came back, so the token is refreshed before returning null; the caller has
		// to call again to get a URL made with the new token.
		this.refreshToken();
		return null;
	}

	@Override
	public String createShortURL(String url) {
		// A disabled service, a missing token, or a failed or empty response each return the input
		// unchanged, so callers get the original URL back whenever shortening does not happen.
		if (!isEnable()) {
			return url;
		}
		
		if (this.token == null) {
			return url;
		}
		String shortURL = PropertyUtils.getString(config, "wechat.service.short.url", "https://api.weixin.qq.com/cgi-bin/shorturl?access_token=%s");
		String newShortURL = String.format(shortURL, this.token);
		Map<String, Object> map = new HashMap<>();
		map.put("action", "long2short");
		map.put("long_url", url);
		Map<String, Object> temp =  RequestUtils.json(newShortURL, map);
		if (temp != null) {
			String resultURL =  (String)temp.get("short_url");
			if (resultURL != null) {
				return resultURL;
			}
		}
		return url;
	}
	
	@Override
	public Map<String, Object> createUserAccessToken(String code) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		if (StringUtils.isEmpty(code)) {
			return null;
		}
		// Exchanges an OAuth code for a per-user access token using the app id and secret; the
		// format slots are app id, secret and code, and the response map is returned unchanged.
		String url = PropertyUtils.getString(config, "wechat.service.user.token.url", "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code");
		String appId = config.getProperty("wechat.service.app.id");
		String secret = config.getProperty("wechat.service.secret");
		String newURL = String.format(url, appId, secret, code);
		
		return RequestUtils.json(newURL, null);
	}

	@Override
	public WechatUser getUserInfo(String token, String openId) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		// The token here is a per-user token passed in, not the shared field, so this works
		// without refreshToken.
		if (StringUtils.isEmpty(token) || StringUtils.isEmpty(openId)) {
			return null;
		}
		String url = PropertyUtils.getString(config, "wechat.service.user.info.url", "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN");
		String newUrl = String.format(url, token, openId);
		
		Map<String, Object> info = RequestUtils.json(newUrl, null);
		if (info != null) {
			WechatUser user = new WechatUser();
			// Each value is concatenated with an empty string, so a missing key becomes the text
			// "null" instead of a null reference, and a number such as sex becomes its string
			// form.
			user.setCity(info.get("city") + "");
			user.setOpenId(info.get("openid") + "");
			user.setNickname(info.get("nickname") + "");
			user.setSex(info.get("sex") + "");
			user.setProvince(info.get("province") + "");
			user.setCountry(info.get("country") + "");
			user.setPrivilege(null);
			user.setUnionId(info.get("unionid") + "");
			user.setHeadUrl(info.get("headimgurl") + "");
			
			return user;
		}
		return null;
	}
	
	@Override
	public WechatUser getUserInfoByGlobalToken(String appToken,String openId){
		// Unlike getUserInfo, this makes no enable check. appToken is an app-level token, such as
		// the value returned by token().
		if (StringUtils.isEmpty(appToken) || StringUtils.isEmpty(openId)) {
			return null;
		}
		String url = PropertyUtils.getString(config, "wechat.service.global.user.info.url", "https://api.weixin.qq.com/cgi-bin/user/info?access_token=%s&openid=%s&lang=zh_CN");
		String newUrl = String.format(url, appToken, openId);
		Map<String, Object> info = RequestUtils.json(newUrl, null);
		if (info != null) {
			WechatUser user = new WechatUser();
			user.setCity(info.get("city") + "");
			user.setOpenId(info.get("openid") + "");
			user.setNickname(info.get("nickname") + "");
			user.setSex(info.get("sex") + "");
			user.setProvince(info.get("province") + "");
			user.setCountry(info.get("country") + "");
			user.setPrivilege(null);
			user.setUnionId(info.get("unionid") + "");
			user.setHeadUrl(info.get("headimgurl") + "");
			
			return user;
		}else{
			return null;
		}
	}

	@Override
	public void sendMessage(String openId, String message) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		// An empty or missing shared token silently drops the message.
		if (StringUtils.isEmpty(this.token)) {
			return;
		}
		
		// A text customer-service message.
		Map<String, Object> body = new HashMap<>();
		body.put("touser", openId);
		body.put("msgtype", "text");
		body.put("text", MapUtils.newHashMap("content", message));
		String url = PropertyUtils.getString(config, "wechat.service.custom.message.url", "https://api.weixin.qq.com/cgi-bin/message/custom/send?access_token=%s");
		String newUrl = String.format(url, this.token);
		Map<String, Object> result = RequestUtils.json(newUrl, body);
		// The response is only logged; the caller learns nothing about success or failure.
		logger.info(result);
	}

	@Override
	public void sendMessages(List<String> openIds, String message) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		// Sends one request per id, in list order; each call repeats the enable and token checks,
		// and a null list throws.
		for (String openId : openIds) {
			sendMessage(openId, message);
		}
	}

	
	@Override
	public Map<String, Object> queryMenu(Map<String, Object> params) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		if (StringUtils.isEmpty(this.token)) {
			return null;
		}
		// params is sent as given, and the raw response map is returned to the caller; the delete
		// and create calls below follow the same pattern.
		String url = PropertyUtils.getString(config, "wechat.service.menu.query.url", "https://api.weixin.qq.com/cgi-bin/menu/get?access_token=%s");
		String newUrl = String.format(url, this.token);
		

		return RequestUtils.json(newUrl, params);
	}
	@Override
	public Map<String, Object> deleteMenu(Map<String, Object> params) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		if (StringUtils.isEmpty(this.token)) {
			return null;
		}
		String url = PropertyUtils.getString(config, "wechat.service.menu.delete.url", "https://api.weixin.qq.com/cgi-bin/menu/delete?access_token=%s");
		String newUrl = String.format(url, this.token);

		return RequestUtils.json(newUrl, params);
	}
	@Override
	public Map<String, Object> createMenu(Map<String, Object> params) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		if (StringUtils.isEmpty(this.token)) {
			return null;
		}
		String url = PropertyUtils.getString(config, "wechat.service.menu.create.url", "https://api.weixin.qq.com/cgi-bin/menu/create?access_token=%s");
		String newUrl = String.format(url, this.token);

		return RequestUtils.json(newUrl, params);
		
	}

	@Override
	public boolean pushTemplateMessage(String openId, String templateId, Map<String, Object> params) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		
		if (StringUtils.isEmpty(this.token)) {
			return false;
		}
		
		// templateId is a uid key into templateIds, not the WeChat id. An unknown uid, or one with
		// no id, throws WECHAT_TEMPLATE_NOT_FOUND. templateIds cannot be null here, because the
		// token is only set after refreshToken has loaded the map.
		if (StringUtils.isEmpty(this.templateIds.get(templateId))) {
			throw new ServiceException(WechatErrorCode.WECHAT_TEMPLATE_NOT_FOUND, templateId);
		}
		
		Map<String, Object> message = new HashMap<>();
		
		message.put("touser", openId);
		message.put("template_id", this.templateIds.get(templateId));
		// Every template message links to the same configured detail URL, which is null if the
		// property is absent.
		message.put("url", this.config.getProperty("wechat.service.template.message.detail.url"));
		message.put("data", params);
		
		logger.info(message);
		
		String url = PropertyUtils.getString(config, "wechat.service.push.message.url", "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=%s");
		String newUrl = String.format(url, this.token);
		
		Map<String, Object> result = RequestUtils.json(newUrl, message);
		logger.info(result);
		// Success is judged only from errcode 0 in the response; a missing response or a missing
		// errcode gives false.
		if (result != null && result.get("errcode") != null && result.get("errcode") == Integer.valueOf(0)) {
			return true;
		}
		
		return false;
	}

	@Override
    public boolean setIndustry(Map<String, Object> params) {
        if (!isEnable()) {
            throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
        }
        
        if (StringUtils.isEmpty(this.token)) {
            return false;
        }
        
        String url = PropertyUtils.getString(config, "wechat.service.set.industry.url", "https://api.weixin.qq.com/cgi-bin/template/api_set_industry?access_token=%s");
        String newUrl = String.format(url, this.token);        
        
        // The response is only logged, and true is returned once the request has been made,
        // whatever the response holds.
        Map<String, Object> result = RequestUtils.json(newUrl, params);
        logger.info(result);
        return true;
	    
	}

	@Override
	public Map<String, Object> getIndustry(Map<String, Object> params) {
		if (!isEnable()) {
            throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
        }
        if (StringUtils.isEmpty(this.token)) {
            return null;
        }
        String url = PropertyUtils.getString(config, "wechat.service.get.industry.url", "https://api.weixin.qq.com/cgi-bin/template/get_industry?access_token=%s");
        String newUrl = String.format(url, this.token);
        return RequestUtils.json(newUrl, params);
				
	}

	@Override
	public boolean addTemplate(Map<String, Object> params) {
		if (!isEnable()) {
            throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
        }
		if (StringUtils.isEmpty(this.token)) {
            return false;
        }
		
		String url = PropertyUtils.getString(config, "wechat.service.add.template.url", "https://api.weixin.qq.com/cgi-bin/template/api_add_template?access_token=%s");
		String newUrl = String.format(url, this.token);        
        Map<String, Object> result = RequestUtils.json(newUrl, params);
        logger.info(result);
		// Same errcode-0 test as pushTemplateMessage.
		if (result != null && result.get("errcode") != null && result.get("errcode") == Integer.valueOf(0)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean deleteTemplate(Map<String, Object> params) {
		if (!isEnable()) {
            throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		if (StringUtils.isEmpty(this.token)) {
			return false;
		}
		
		String url = PropertyUtils.getString(config, "wechat.service.del.template.url", "https://api.weixin.qq.com/cgi-bin/template/del_private_template?access_token=%s");
		String newUrl = String.format(url, this.token);
        Map<String, Object> result = RequestUtils.json(newUrl, params);
        logger.info(result);
		// Same errcode-0 test as pushTemplateMessage.
		if (result != null && result.get("errcode") != null && result.get("errcode") == Integer.valueOf(0)) {
			return true;
		}
		return false;
	}

	@Override
	public List<Map<String, Object>> listTemplate(Map<String, Object> params) {
		if (!isEnable()) {
			throw new ServiceException(WechatErrorCode.WECHAT_SERVICE_DISABLED, "wechat service disabled");
		}
		if (StringUtils.isEmpty(this.token)) {
			return null;
		}
		String url = PropertyUtils.getString(config, "wechat.service.list.template.url", "https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=%s");
		String newUrl = String.format(url, this.token);
		Map<String, Object> result = RequestUtils.json(newUrl, params);
		logger.info(result);
		if (result != null) {
			// Returns the template_list field, or null when the response or the field is missing;
			// the cast is unchecked.
			return (List<Map<String, Object>>) result.get("template_list");
		}
		return null;
	}


	
}
