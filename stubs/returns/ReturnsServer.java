/*
 * Stand-in for the returns server (loginsaveapi.php and step22api.php), which cannot be had here,
 * written from what the app sends and reads. It listens on 127.0.0.1 and logs in the users it was
 * started with: a login sets two session cookies; a submit without a live session is answered with
 * 未登录 and, as such servers do, a cookie for a new session that is not logged in; a submit with
 * one keeps each new number and reports the numbers it already had as duplicates.
 */
package returns;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReturnsServer {

	private final HttpServer server;
	private final Map<String, String> users;
	private final Set<String> sessions = new HashSet<>();
	private final Set<String> numbers = new HashSet<>();

	/** Starts the server on 127.0.0.1; port 0 takes a free one. users maps name to password. */
	public ReturnsServer(int port, Map<String, String> users) throws IOException {
		this.users = users;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/loginsaveapi.php", this::login);
		server.createContext("/step22api.php", this::submit);
		server.start();
	}

	/** The address the app's server setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Ends every session, as the real server does when they time out. */
	public synchronized void dropSessions() {
		sessions.clear();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String password = users.get(form.get("name"));
		if (password == null || !password.equals(form.get("pass"))) {
			reply(exchange, 401, json("status", "error", "message", "用户名或密码错误"));
			return;
		}
		sessions.add(newSession(exchange));
		exchange.getResponseHeaders().add("Set-Cookie", "security_session_verify=" + UUID.randomUUID() + "; path=/");
		reply(exchange, 200, json("status", "success"));
	}

	private synchronized void submit(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		if (!hasLiveSession(exchange.getRequestHeaders().getFirst("Cookie"))) {
			newSession(exchange);
			reply(exchange, 200, json("status", "error", "message", "未登录"));
			return;
		}
		List<String> inserted = new ArrayList<>();
		List<String> duplicates = new ArrayList<>();
		// entries: "number@,remark@,time@;"
		for (String entry : form.getOrDefault("com_name", "").split("@;")) {
			if (!entry.isEmpty()) {
				String number = entry.split("@,")[0];
				(numbers.add(number) ? inserted : duplicates).add(number);
			}
		}
		Map<String, Object> answer = json("status", "success");
		answer.put("inserted_count", inserted.size());
		answer.put("duplicate_count", duplicates.size());
		answer.put("total_submitted", inserted.size() + duplicates.size());
		answer.put("inserted_entries", inserted);
		answer.put("duplicate_entries", duplicates);
		reply(exchange, 200, answer);
	}

	/** Sets the cookie of a new session on the reply and returns its id. */
	private static String newSession(HttpExchange exchange) {
		String session = UUID.randomUUID().toString().replace("-", "");
		exchange.getResponseHeaders().add("Set-Cookie", "ASPSESSIONIDQSTRA=" + session + "; path=/");
		return session;
	}

	private boolean hasLiveSession(String cookieHeader) {
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].startsWith("ASPSESSIONID") && sessions.contains(pair[1])) {
					return true;
				}
			}
		}
		return false;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static Map<String, Object> json(String... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static void reply(HttpExchange exchange, int code, Map<String, Object> answer) throws IOException {
		byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
