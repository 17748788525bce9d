// Stand-in for WeChat's API server, which can't be reached here: a small working replacement that
// answers the calls this project makes, computed from the request, its own state and a data file
// (the app's appid and secret, its users and templates).
package stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WechatApiServer {
	private static ObjectMapper mapper = new ObjectMapper();

	private HttpServer server;
	private Map<String, Object> app;
	private Map<String, Map<String, Object>> users = new HashMap<>();
	private String accessToken;
	private Map<String, String> tickets = new HashMap<>();
	private Map<String, String> shortLinks = new HashMap<>();
	// code or user token -> {openid, scope}
	private Map<String, String[]> codes = new HashMap<>();
	private Map<String, String[]> userTokens = new HashMap<>();
	private List<Map<String, Object>> templates;
	private Map<String, Object> menu;
	private Map<String, Object> industry = new LinkedHashMap<>();
	private List<Map<String, Object>> delivered = new ArrayList<>();

	public WechatApiServer(int port, String dataFile) throws IOException {
		app = mapper.readValue(new File(dataFile), Map.class);
		for (Map<String, Object> user : (List<Map<String, Object>>) app.get("users")) {
			users.put((String) user.get("openid"), user);
		}
		templates = (List<Map<String, Object>>) app.get("templates");
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Arguments: the port and the data file.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("WeChat API stand-in at " + new WechatApiServer(Integer.parseInt(args[0]), args[1]).url());
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The template and text messages delivered so far.
	 */
	public synchronized List<Map<String, Object>> delivered() {
		return new ArrayList<>(delivered);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			Map<String, Object> body = "POST".equals(exchange.getRequestMethod())
					? mapper.readValue(exchange.getRequestBody(), Map.class) : new HashMap<>();
			Object reply = answer(exchange.getRequestURI().getPath(), query, body);
			if (reply instanceof URI) {
				exchange.getResponseHeaders().set("Location", reply.toString());
				exchange.sendResponseHeaders(302, -1);
				return;
			}
			byte[] bytes = reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(reply);
			exchange.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} finally {
			exchange.close();
		}
	}

	private Object answer(String path, Map<String, String> query, Map<String, Object> body) throws IOException {
		if (path.startsWith("/s/")) {
			String longURL = shortLinks.get(path.substring(3));
			return longURL == null ? null : URI.create(longURL);
		}
		if (path.equals("/cgi-bin/showqrcode")) {
			// The QR code's image is not drawn: the text that it would hold is returned.
			return tickets.get(query.get("ticket"));
		}
		// WeChat also requires grant_type on the two token calls and response_type on authorize;
		// this stub reads neither.
		if (path.equals("/cgi-bin/token") || path.equals("/sns/oauth2/access_token") || path.equals("/connect/oauth2/authorize")) {
			if (!app.get("appid").equals(query.get("appid"))) {
				return error(40013, "invalid appid");
			}
			if (!path.startsWith("/connect/") && !app.get("secret").equals(query.get("secret"))) {
				return error(40125, "invalid appsecret");
			}
		} else if (path.startsWith("/cgi-bin/") && (accessToken == null || !accessToken.equals(query.get("access_token")))) {
			return error(40001, "invalid credential, access_token is invalid or not latest");
		}
		String[] grant = userTokens.get(query.get("access_token"));
		Map<String, Object> user = users.get(query.get("openid"));
		switch (path) {
		case "/cgi-bin/token":
			// Every token call ends the previous token at once, whereas WeChat keeps the old token
			// valid for a short overlap.
			accessToken = newId();
			return reply("access_token", accessToken, "expires_in", 7200);
		case "/cgi-bin/qrcode/create":
			Object scene = get(body, "action_info", "scene", "scene_str");
			// WeChat also accepts QR_SCENE, QR_LIMIT_SCENE and QR_LIMIT_STR_SCENE; this stub
			// rejects every action but QR_STR_SCENE.
			if (!"QR_STR_SCENE".equals(body.get("action_name")) || scene == null) {
				return error(40035, "invalid parameter");
			}
			String ticket = newId();
			tickets.put(ticket, url() + "/q/" + ticket);
			return reply("ticket", ticket, "expire_seconds", body.get("expire_seconds"), "url", tickets.get(ticket));
		case "/cgi-bin/shorturl":
			if (!"long2short".equals(body.get("action")) || body.get("long_url") == null) {
				return error(40035, "invalid parameter");
			}
			String id = newId().substring(0, 8);
			shortLinks.put(id, (String) body.get("long_url"));
			return reply("errcode", 0, "errmsg", "ok", "short_url", url() + "/s/" + id);
		case "/connect/oauth2/authorize":
			// The user who consents is named by the stand-in's own openid parameter.
			if (user == null) {
				return error(40003, "invalid openid");
			}
			// WeChat first has the user consent inside its client; this stub redirects at once
			// with a new code.
			String code = newId();
			codes.put(code, new String[] { (String) user.get("openid"), query.get("scope") });
			String redirect = query.get("redirect_uri");
			return URI.create(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
					+ URLEncoder.encode(String.valueOf(query.get("state")), "UTF-8"));
		case "/sns/oauth2/access_token":
			// A code is good once.
			String[] consent = codes.remove(query.get("code"));
			if (consent == null) {
				return error(40029, "invalid code");
			}
			String userToken = newId();
			userTokens.put(userToken, consent);
			return reply("access_token", userToken, "expires_in", 7200, "refresh_token", newId(), "openid", consent[0], "scope", consent[1]);
		case "/sns/userinfo":
		case "/sns/auth":
			if (grant == null) {
				return error(40001, "invalid credential");
			}
			if (!grant[0].equals(query.get("openid"))) {
				return error(40003, "invalid openid");
			}
			if (path.equals("/sns/auth")) {
				return error(0, "ok");
			}
			if (!"snsapi_userinfo".equals(grant[1])) {
				return error(48001, "api unauthorized");
			}
			Map<String, Object> profile = new LinkedHashMap<>(user);
			profile.put("privilege", new ArrayList<>());
			return profile;
		case "/cgi-bin/user/info":
			if (user == null) {
				return error(40003, "invalid openid");
			}
			Map<String, Object> info = new LinkedHashMap<>(user);
			info.put("subscribe", 1);
			return info;
		case "/cgi-bin/menu/create":
			if (!(body.get("button") instanceof List)) {
				return error(40035, "invalid parameter");
			}
			menu = body;
			return error(0, "ok");
		case "/cgi-bin/menu/get":
			return menu == null ? error(46003, "menu no exist") : reply("menu", menu);
		case "/cgi-bin/menu/delete":
			menu = null;
			return error(0, "ok");
		case "/cgi-bin/template/api_set_industry":
			Map<String, Object> industries = (Map<String, Object>) app.get("industries");
			Object primary = industries.get(String.valueOf(body.get("industry_id1")));
			Object secondary = industries.get(String.valueOf(body.get("industry_id2")));
			if (primary == null || secondary == null) {
				return error(40035, "invalid parameter");
			}
			industry = reply("primary_industry", primary, "secondary_industry", secondary);
			return error(0, "ok");
		case "/cgi-bin/template/get_industry":
			return industry;
		case "/cgi-bin/template/api_add_template":
			if (body.get("template_id_short") == null) {
				return error(40035, "invalid parameter");
			}
			String templateId = newId();
			templates.add(reply("template_id", templateId, "title", body.get("template_id_short")));
			return reply("errcode", 0, "errmsg", "ok", "template_id", templateId);
		case "/cgi-bin/template/get_all_private_template":
			return reply("template_list", templates);
		case "/cgi-bin/template/del_private_template":
			return templates.removeIf(t -> t.get("template_id").equals(body.get("template_id"))) ? error(0, "ok") : error(40037, "invalid template_id");
		case "/cgi-bin/message/template/send":
		case "/cgi-bin/message/custom/send":
			boolean template = path.contains("/template/");
			if (!users.containsKey(body.get("touser"))) {
				return error(40003, "invalid openid");
			}
			if (template && templates.stream().noneMatch(t -> t.get("template_id").equals(body.get("template_id")))) {
				return error(40037, "invalid template_id");
			}
			// WeChat's custom-message call also takes image, voice, news and other types; this
			// stub accepts text only.
			if (!template && (!"text".equals(body.get("msgtype")) || get(body, "text", "content") == null)) {
				return error(40035, "invalid parameter");
			}
			delivered.add(body);
			System.out.println("Delivered : " + mapper.writeValueAsString(body));
			return template ? reply("errcode", 0, "errmsg", "ok", "msgid", delivered.size()) : error(0, "ok");
		default:
			return null;
		}
	}

	private static Object get(Object map, String... keys) {
		for (String key : keys) {
			map = map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
		}
		return map;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static Map<String, Object> error(int code, String message) {
		return reply("errcode", code, "errmsg", message);
	}

	private static Map<String, Object> reply(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
