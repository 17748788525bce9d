/*
 * Drives the WeChat service end to end over HTTP against a WechatApiServer that the class starts
 * once, on a port the OS picks. Settings are loaded once, with the server's address in place of
 * localhost:8090. Each test then builds its own context through WechatExample.start, with optional
 * overrides, and fetches a token. The server's menu, templates, current access token and delivered
 * messages last across every test in the class, so checks on them are made relative to what is
 * already there.
 */
package com.bralalia.framework.component.wechat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralalia.framework.component.wechat.WechatUtils;
import com.bralalia.framework.component.wechat.common.entity.WechatUser;
import com.bralalia.framework.component.wechat.common.service.IWechatService;
import com.bralalia.framework.component.wechat.common.service.IWechatUserService;
import com.bralalia.framework.component.wechat.error.WechatErrorCode;
import com.bralalia.framework.core.util.MapUtils;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
		// Port 0 lets the OS pick a free port, and stub.url() reports the port that was actually
		// bound.
		stub = new WechatApiServer(0, "stubs/wechat-stub.json");
		String text = new String(Files.readAllBytes(Paths.get("stubs/wechat.properties")), StandardCharsets.UTF_8);
		// Properties.load with a stream reads ISO-8859-1, so the text is decoded as UTF-8 first
		// and loaded through a reader. The replace points every configured localhost:8090 URL at
		// this run's server.
		settings.load(new StringReader(text.replace("http://localhost:8090", stub.url())));
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/**
	 * Overrides are key, value pairs laid over a copy of the shared settings, so no test's change
	 * reaches another; for example ("wechat.service.secret", "wrong") changes only the secret. An
	 * odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static ApplicationContext start(String... overrides) {
		Properties config = new Properties();
		config.putAll(settings);
		for (int i = 0; i < overrides.length; i += 2) {
			config.setProperty(overrides[i], overrides[i + 1]);
		}
		ApplicationContext context = WechatExample.start(config);
		// WechatExample.start does not call refreshToken, so it is called here, as main does. Each
		// refresh replaces the server's single valid access token, so a service from an earlier
		// start loses its /cgi-bin/ access.
		context.getBean(IWechatService.class).refreshToken();
		return context;
	}

	private static IWechatService service(String... overrides) {
		return start(overrides).getBean(IWechatService.class);
	}

	private static HttpURLConnection get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a 302's Location header can be read; getResponseCode
		// sends the request before the connection is returned.
		connection.setInstanceFollowRedirects(false);
		connection.getResponseCode();
		return connection;
	}

	private static String read(String url) throws IOException {
		try (InputStream in = get(url).getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// \A matches only at the start of input, so next() returns the whole body; an empty
			// body throws NoSuchElementException.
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
		// showqrcode answers with the ticket's URL text in place of an image, which begins with
		// the server URL plus /q/.
		assertTrue(read(url).startsWith(stub.url() + "/q/"));
	}

	@Test
	public void authLinkSignsInAndGivesTheUsersProfile() throws IOException {
		IWechatService service = service();
		String shortURL = service.createAuthAccessURL(Collections.singletonMap("client", "web 1"));
		String longURL = get(shortURL).getHeaderField("Location");
		// The space in "web 1" becomes "web+1" inside the redirect_uri, and encoding the whole
		// redirect_uri then turns that into web%2B1, along with ? and =.
		assertEquals(stub.url() + "/connect/oauth2/authorize?appid=wxc573042091aa58cb&redirect_uri="
				+ URLEncoder.encode("http://localhost:8080/api/wechat/login?client=web+1", "UTF-8")
				+ "&response_type=code&scope=snsapi_userinfo&state=STATE#wechat_redirect", longURL);

		// The server takes the consenting user from its own openid parameter, so that parameter
		// replaces the #fragment, which a client never sends. The server replies with a 302 to
		// redirect_uri with code and state added.
		String callback = get(longURL.replace("#wechat_redirect", "&openid=oLinMei0001")).getHeaderField("Location");
		assertTrue(callback, callback.startsWith("http://localhost:8080/api/wechat/login?client=web+1&code="));
		// The greedy .* puts the group after the last "code=", the only one here, and [^&]* stops
		// it at &state=.
		Map<String, Object> grant = service.createUserAccessToken(callback.replaceAll(".*code=([^&]*).*", "$1"));
		WechatUser user = service.getUserInfo((String) grant.get("access_token"), (String) grant.get("openid"));
		assertEquals("oLinMei0001", user.getOpenId());
		assertEquals("林梅", user.getNickname());
		assertEquals("2", user.getSex());
		assertEquals("Shenzhen", user.getCity());
		assertEquals("uLinMei0001", user.getUnionId());
		assertEquals("http://localhost/head/oLinMei0001.png", user.getHeadUrl());

		// The server answers 40029 for an unknown code, and the service is expected to return
		// null, not throw.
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
		// The property is a format string whose two placeholders take the appid and then the
		// secret.
		String url = String.format(settings.getProperty("wechat.service.token.url"),
				settings.getProperty("wechat.service.app.id"), settings.getProperty("wechat.service.secret"));
		assertNotNull(WechatUtils.getToken(url));
	}

	@Test
	public void moduleAppliesTheConfiguredKeyAndTokenAndUserServiceIsRegistered() {
		// Only start sets these static fields here, so they show that the module applied the
		// configuration.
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
		// The server refuses the token call with 40125, so no token is held and later calls are
		// expected to return null.
		IWechatService service = service("wechat.service.secret", "wrong");
		assertNull(service.token());
		assertNull(service.createQRCodeURLWithScene("welcome"));
		assertNull(service.createAuthAccessURL(Collections.singletonMap("client", "web")));
	}

	@Test
	public void menuIsCreatedQueriedAndDeleted() {
		IWechatService service = service();
		Object buttons = Arrays.asList(MapUtils.newHashMap("name", "Today"));
		// assertEquals(Object, Object) is chosen, so 0 is boxed to an Integer, which matches the
		// Integer that Jackson decodes for a small JSON number. The menu read back equals the one
		// sent because Map equality compares entries. After a delete, the server answers 46003.
		assertEquals(0, service.createMenu(MapUtils.newHashMap("button", buttons)).get("errcode"));
		assertEquals(MapUtils.newHashMap("button", buttons), service.queryMenu(null).get("menu"));
		assertEquals(0, service.deleteMenu(null).get("errcode"));
		assertEquals(46003, service.queryMenu(null).get("errcode"));
	}

	@Test
	public void industryIsSetAndReadBack() {
		IWechatService service = service();
		// The server looks both ids up, as strings, among its data file's industries; an unknown
		// id gets 40035.
		Map<String, Object> ids = MapUtils.newHashMap("industry_id1", "1");
		ids.put("industry_id2", "2");
		assertTrue(service.setIndustry(ids));
		Map<String, Object> industry = service.getIndustry(null);
		assertEquals("互联网/电子商务", ((Map<?, ?>) industry.get("primary_industry")).get("second_class"));
		assertEquals("IT软件与服务", ((Map<?, ?>) industry.get("secondary_industry")).get("second_class"));
	}

	@Test
	public void templateIsAddedListedAndDeleted() {
		IWechatService service = service();
		assertTrue(service.addTemplate(MapUtils.newHashMap("template_id_short", "TM00015")));
		List<Map<String, Object>> templates = service.listTemplate(null);
		// The server appends each added template to the end of its list, so the last entry is the
		// new one.
		Map<String, Object> added = templates.get(templates.size() - 1);
		assertEquals("TM00015", added.get("title"));
		Map<String, Object> delete = MapUtils.newHashMap("template_id", added.get("template_id"));
		assertTrue(service.deleteTemplate(delete));
		// The id is gone after the first delete, so the server answers 40037.
		assertFalse(service.deleteTemplate(delete));
	}

	@Test
	public void templateMessageNeedsAKnownUidAndUser() {
		IWechatService service = service();
		Map<String, Object> data = MapUtils.newHashMap("first", MapUtils.newHashMap("value", "Shipped"));
		assertTrue(service.pushTemplateMessage("oLinMei0001", "ORDER_SHIPPED", data));
		// An openid the server does not know gives false, while an unknown template key is
		// expected to throw.
		assertFalse(service.pushTemplateMessage("oNobody", "ORDER_SHIPPED", data));
		try {
			service.pushTemplateMessage("oLinMei0001", "UNKNOWN", data);
			fail();
		} catch (ServiceException e) {
			assertEquals(WechatErrorCode.WECHAT_TEMPLATE_NOT_FOUND, e.getErrorCode());
		}
	}

	@Test
	public void textMessageReachesEachUserOnce() {
		// Deliveries pile up across tests, so only those added after this count are checked; each
		// delivered() call returns a fresh copy.
		int before = stub.delivered().size();
		service().sendMessages(Arrays.asList("oLinMei0001", "oZhangWei0002"), "hello");
		List<Map<String, Object>> sent = stub.delivered().subList(before, stub.delivered().size());
		assertEquals(2, sent.size());
		assertEquals("oLinMei0001", sent.get(0).get("touser"));
		assertEquals("oZhangWei0002", sent.get(1).get("touser"));
		assertEquals(MapUtils.newHashMap("content", "hello"), sent.get(0).get("text"));
	}
}
