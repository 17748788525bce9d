package com.bralalia.framework.component.wechat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralalia.framework.component.wechat.WechatUtils;
import com.bralalia.framework.component.wechat.common.entity.WechatUser;
import com.bralalia.framework.component.wechat.common.service.IWechatService;
import com.bralalia.framework.component.wechat.common.service.IWechatUserService;
import com.bralalia.framework.component.wechat.error.WechatErrorCode;
import com.bralalia.framework.web.exception.ServiceException;

import demo.WechatExample;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import stub.WechatApiServer;

/**
 * Runs the service as the example starts it, against the WeChat API stand-in on a free port.
 */
public class WechatServiceImplTest {
	private static WechatApiServer stub;
	private static Properties settings = new Properties();

	@BeforeClass
	public static void startStub() throws IOException {
		stub = new WechatApiServer(0, "stubs/wechat-stub.json");
		String text = new String(Files.readAllBytes(Paths.get("stubs/wechat.properties")), StandardCharsets.UTF_8);
		settings.load(new StringReader(text.replace("http://localhost:8090", stub.url())));
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	private static ApplicationContext start(String... overrides) {
		Properties config = new Properties();
		config.putAll(settings);
		for (int i = 0; i < overrides.length; i += 2) {
			config.setProperty(overrides[i], overrides[i + 1]);
		}
		ApplicationContext context = WechatExample.start(config);
		context.getBean(IWechatService.class).refreshToken();
		return context;
	}

	private static IWechatService service(String... overrides) {
		return start(overrides).getBean(IWechatService.class);
	}

	private static HttpURLConnection get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.getResponseCode();
		return connection;
	}

	private static String read(String url) throws IOException {
		try (InputStream in = get(url).getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void tokenLoads() {
		assertNotNull(service().token());
	}

	@Test
	public void qrCodeURLCarriesTheIssuedTicket() throws IOException {
		String url = service().createQRCodeURLWithScene("welcome");
		assertTrue(url, url.startsWith(stub.url() + "/cgi-bin/showqrcode?ticket="));
		assertTrue(read(url).startsWith(stub.url() + "/q/"));
	}

	@Test
	public void authLinkSignsInAndGivesTheUsersProfile() throws IOException {
		IWechatService service = service();
		String shortURL = service.createAuthAccessURL(Collections.singletonMap("client", "web 1"));
		String longURL = get(shortURL).getHeaderField("Location");
		assertEquals(stub.url() + "/connect/oauth2/authorize?appid=wxc573042091aa58cb&redirect_uri="
				+ URLEncoder.encode("http://localhost:8080/api/wechat/login?client=web+1", "UTF-8")
				+ "&response_type=code&scope=snsapi_userinfo&state=STATE#wechat_redirect", longURL);

		String callback = get(longURL.replace("#wechat_redirect", "&openid=oLinMei0001")).getHeaderField("Location");
		assertTrue(callback, callback.startsWith("http://localhost:8080/api/wechat/login?client=web+1&code="));
		Map<String, Object> grant = service.createUserAccessToken(callback.replaceAll(".*code=([^&]*).*", "$1"));
		WechatUser user = service.getUserInfo((String) grant.get("access_token"), (String) grant.get("openid"));
		assertEquals("oLinMei0001", user.getOpenId());
		assertEquals("林梅", user.getNickname());
		assertEquals("2", user.getSex());
		assertEquals("Shenzhen", user.getCity());
		assertEquals("uLinMei0001", user.getUnionId());
		assertEquals("http://localhost/head/oLinMei0001.png", user.getHeadUrl());

		assertNull(service.createUserAccessToken(""));
	}

	@Test
	public void shortURLLeadsToTheLongOne() throws IOException {
		String shortURL = service().createShortURL("http://localhost:8080/page?a=1");
		assertTrue(shortURL.startsWith(stub.url()));
		assertEquals("http://localhost:8080/page?a=1", get(shortURL).getHeaderField("Location"));
	}

	@Test
	public void userInfoByGlobalToken() {
		IWechatService service = service();
		WechatUser user = service.getUserInfoByGlobalToken(service.token(), "oZhangWei0002");
		assertEquals("Zhang Wei", user.getNickname());
		assertEquals("Hangzhou", user.getCity());
	}

	@Test
	public void getTokenAsksTheConfiguredURL() {
		String url = String.format(settings.getProperty("wechat.service.token.url"),
				settings.getProperty("wechat.service.app.id"), settings.getProperty("wechat.service.secret"));
		assertNotNull(WechatUtils.getToken(url));
	}

	@Test
	public void moduleAppliesTheConfiguredKeyAndTokenAndUserServiceIsRegistered() {
		ApplicationContext context = start();
		assertEquals(settings.getProperty("wechat.service.key"), WechatUtils._encodingAesKey);
		assertEquals(settings.getProperty("wechat.service.token"), WechatUtils._token);
		assertTrue(context.getBean("wechatUserService") instanceof IWechatUserService);
	}

	@Test
	public void disabledServiceThrowsButShortURLFallsBack() {
		IWechatService service = service("wechat.service.enable", "false");
		try {
			service.createQRCodeURLWithScene("welcome");
			fail();
		} catch (ServiceException e) {
			assertEquals(WechatErrorCode.WECHAT_SERVICE_DISABLED, e.getErrorCode());
		}
		assertEquals("http://localhost:8080/page", service.createShortURL("http://localhost:8080/page"));
	}

	@Test
	public void wrongSecretLeavesNoTokenAndCallsGiveNull() {
		IWechatService service = service("wechat.service.secret", "wrong");
		assertNull(service.token());
		assertNull(service.createQRCodeURLWithScene("welcome"));
		assertNull(service.createAuthAccessURL(Collections.singletonMap("client", "web")));
	}
}
