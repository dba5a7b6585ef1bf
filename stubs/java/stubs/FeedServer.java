package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own API server, which can't be had here: a small working replacement
 * written from the app's calls (Helpers.FeedAPIClient), with its state in memory, listening on
 * this machine only. It also keeps the uploaded pictures and serves them under /pictures/. Start it with
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.FeedServer
 * (port 8642, FeedAPIClient's default; -Dexec.args=PORT for another).
 */
public class FeedServer {
	/** Faces sent per feed request. */
	public static final int PAGE_SIZE = 3;

	static class User {
		String uid, name, token, gender = ".", picture;
		long lastOnline;
		Set<String> following = new LinkedHashSet<String>();
		/** uid of a followed user to the picture of theirs that this user has read. */
		Map<String, String> read = new HashMap<String, String>();
	}

	static class Message {
		User from, to;
		String body, picture;
		long createdAt;
	}

	static class Refused extends Exception {
		final int status;

		Refused(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	private final HttpServer http;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> usersByToken = new HashMap<String, User>();
	private final List<Message> messages = new ArrayList<Message>();
	/** Each uploaded picture's bytes, by the name it was given. */
	private final Map<String, byte[]> pictureBytes = new HashMap<String, byte[]>();
	private int pictures;

	public FeedServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> handle(exchange));
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Forgets every user and message. */
	public synchronized void reset() {
		users.clear();
		usersByToken.clear();
		messages.clear();
		pictureBytes.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestMethod().equals("GET") && path.startsWith("/pictures/")) {
			byte[] picture;
			synchronized (this) {
				picture = pictureBytes.get(path.substring("/pictures/".length()));
			}
			send(exchange, picture == null ? 404 : 200, "application/octet-stream", picture == null ? new byte[0] : picture);
			return;
		}
		int status = 200;
		String body;
		try {
			Map<String, String> params = params(exchange);
			synchronized (this) {
				body = route(path, params).toString();
			}
		} catch (Refused e) {
			status = e.status;
			body = "{\"status\":\"" + e.getMessage() + "\"}";
		} catch (JSONException | RuntimeException e) {
			status = 400;
			body = "{\"status\":\"BAD_REQUEST\"}";
		}
		send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The query's parameters, and a POST's form fields. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		decode(exchange.getRequestURI().getRawQuery(), params);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		decode(body.toString(StandardCharsets.UTF_8), params);
		return params;
	}

	private static void decode(String form, Map<String, String> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private Object route(String path, Map<String, String> p) throws Refused, JSONException {
		if (path.equals("/signup"))
			return signup(p.get("name"));
		User me = usersByToken.get(p.get("token"));
		if (me == null)
			throw new Refused(403, "UNKNOWN_TOKEN");
		me.lastOnline = now();
		switch (path) {
		case "/facefeed":
			return feed(me, p);
		case "/follow":
			me.following.add(other(p).uid);
			return ok();
		case "/notifications":
			return notifications(me);
		case "/notification_read":
			User read = other(p);
			me.read.put(read.uid, read.picture);
			return ok();
		case "/stats":
			return new JSONObject().put("rank", rank(me)).put("score", score(me));
		case "/inbox":
			return inbox(me, Long.parseLong(p.getOrDefault("timestamp", "0")));
		case "/message":
			Message message = new Message();
			message.from = me;
			message.to = other(p);
			message.body = p.getOrDefault("body", "");
			message.picture = newPicture(p);
			message.createdAt = now();
			messages.add(message);
			return ok();
		case "/profile_picture":
			// A new picture is unread again for everyone who follows this user.
			me.picture = newPicture(p);
			return ok();
		default:
			throw new Refused(404, "NOT_FOUND");
		}
	}

	private JSONObject signup(String name) throws JSONException {
		if (name == null || name.trim().isEmpty())
			return new JSONObject().put("status", "INVALID_NAME");
		User user = new User();
		user.uid = String.valueOf(users.size() + 1);
		user.name = name.trim();
		user.token = UUID.randomUUID().toString();
		user.lastOnline = now();
		users.put(user.uid, user);
		usersByToken.put(user.token, user);
		return ok().put("token", user.token);
	}

	/** The other users with a picture, filtered by interest, a page at a time from query_id. */
	private JSONObject feed(User me, Map<String, String> p) throws JSONException {
		String gender = p.getOrDefault("gender", ".");
		if (gender.equals("m") || gender.equals("w"))
			me.gender = gender;
		String interest = p.getOrDefault("interest", ".");
		List<User> matching = new ArrayList<User>();
		for (User user : users.values()) {
			if (user != me && user.picture != null
					&& (!(interest.equals("m") || interest.equals("w")) || interest.equals(user.gender)))
				matching.add(user);
		}
		int from = Math.min(Integer.parseInt(p.getOrDefault("query_id", "0")), matching.size());
		int to = Math.min(from + PAGE_SIZE, matching.size());
		JSONArray feed = new JSONArray();
		for (User user : matching.subList(from, to)) {
			JSONObject blast = new JSONObject().put("picture", user.picture).put("message", user.name)
					.put("replies", score(user));
			feed.put(new JSONObject().put("uid", user.uid).put("following", me.following.contains(user.uid))
					.put("last_online", user.lastOnline).put("blast", blast));
		}
		return new JSONObject().put("feed", feed).put("query_id", String.valueOf(to));
	}

	/** The followed users whose latest picture this user has not marked read. */
	private JSONObject notifications(User me) throws JSONException {
		JSONArray feed = new JSONArray();
		for (String uid : me.following) {
			User user = users.get(uid);
			if (user.picture != null && !user.picture.equals(me.read.get(uid)))
				feed.put(new JSONObject().put("uid", uid).put("sender_id", uid).put("last_picture", user.picture)
						.put("score", score(user)).put("rank", user.name).put("following", true));
		}
		return new JSONObject().put("feed", feed);
	}

	private JSONObject inbox(User me, long since) throws JSONException {
		JSONArray inbox = new JSONArray();
		for (Message m : messages) {
			if (m.to != me || m.createdAt < since)
				continue;
			String lastMessage = "";
			int count = 0;
			for (Message other : messages) {
				if (other.from == me && other.to == m.from)
					lastMessage = other.body;
				if ((other.from == me && other.to == m.from) || (other.from == m.from && other.to == me))
					count++;
			}
			inbox.put(new JSONObject().put("message", new JSONObject().put("subject", m.picture)
					.put("displayname", m.from.name).put("body", m.body).put("created_at", m.createdAt)
					.put("score", score(m.from)).put("last_message", lastMessage).put("message_count", count)
					.put("following", me.following.contains(m.from.uid)).put("sender_id", m.from.uid)));
		}
		return new JSONObject().put("inbox", inbox);
	}

	/** Messages a user received. */
	private int score(User user) {
		int score = 0;
		for (Message m : messages)
			if (m.to == user)
				score++;
		return score;
	}

	/** Place among all users by score, 1 for the highest; -1 for a user with no score. */
	private int rank(User user) {
		int score = score(user);
		if (score == 0)
			return -1;
		int rank = 1;
		for (User other : users.values())
			if (score(other) > score)
				rank++;
		return rank;
	}

	private User other(Map<String, String> p) throws Refused {
		User user = users.get(p.get("user_id"));
		if (user == null)
			throw new Refused(404, "UNKNOWN_USER");
		return user;
	}

	/** Keeps the base64 "picture" field's bytes under a new name, which it returns. */
	private String newPicture(Map<String, String> p) throws Refused {
		if (!p.containsKey("picture"))
			throw new Refused(400, "NO_PICTURE");
		String name = "picture_" + (++pictures) + ".jpg";
		pictureBytes.put(name, Base64.getMimeDecoder().decode(p.get("picture")));
		return name;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "OK");
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	public static void main(String[] args) throws IOException {
		FeedServer server = new FeedServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("Stand-in API server on http://127.0.0.1:" + server.port());
	}
}
