package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Plain stand-in for the app's backend server (which relays commands to the user's phone, so it is
 * not rebuilt): the JDK's HttpServer on 127.0.0.1, holding in memory what the app posts and what
 * the phone would have uploaded (seeded from stubs/server/seed.json or by a test's own call), and
 * answering the endpoints of shared/ref/SERVER_API.md from that state. Billing answers unpaid and
 * not premium unless a test's own call {@link #setPremium} says otherwise.
 */
public class StandInServer {

	private final HttpServer server;
	private final Map<String, String> emailByToken = new HashMap<>();
	private final Map<String, String> emailByCookie = new HashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final java.util.List<Endpoints> areas = new java.util.ArrayList<>();
	private int nextId = 1000;
	/** The usage events posted to /statsrecorder. */
	public final JSONArray stats = new JSONArray();

	/** One area's endpoints: answers a request for a signed-in user, or null when it is not its own. */
	public interface Endpoints {
		String answer(StandInServer server, User user, String path, String function, Map<String, String> p) throws Exception;
	}

	/** What the server keeps for one account. */
	public static class User {
		public final String email;
		/** The billing account: no subscription and no card until a test's own call sets them. */
		public final JSONObject billing = new JSONObject();
		public final JSONArray devices = new JSONArray();
		public final JSONArray contacts = new JSONArray();
		public final JSONArray messages = new JSONArray();
		public final JSONArray phoneCommands = new JSONArray();
		public final JSONArray referrals = new JSONArray();
		/** The user's own code for the links they share (their record's myReferralCode), from the seed. */
		public String referralCode;
		public JSONObject userSettings = new JSONObject();
		public final JSONArray templates = new JSONArray();
		/** Blocked numbers: clean form to the number as added. */
		public final JSONObject blockedNumbers = new JSONObject();
		public final MediaEndpoints.Store media = new MediaEndpoints.Store();
		/** Contact lists: {id, name, ts_creation, numbers: {clean: {number, source, contact_name_original}}}. */
		public final JSONArray contactGroups = new JSONArray();
		/** Photos the phone uploaded for its contacts: clean number to base64 image. */
		public final JSONObject contactPhotos = new JSONObject();

		User(String email) {
			this.email = email;
			try {
				billing.put("id", "cus_" + Math.abs(email.hashCode())).put("accountBalance", 0).put("delinquent", false)
						.put("email", email).put("created", System.currentTimeMillis() / 1000).put("description", "")
						.put("defaultCard", "").put("livemode", false).put("cards", new JSONObject().put("count", 0).put("data", new JSONArray()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// each area's endpoints, in its own file beside this one, one line each:
		areas.add(new SchedulerEndpoints());
		areas.add(new SetupEndpoints());
		areas.add(new DraftsEndpoints());
		areas.add(new TemplatesEndpoints());
		areas.add(new BlockedEndpoints());
		areas.add(new MediaEndpoints());
		areas.add(new DetailEndpoints());
		areas.add(new BillingEndpoints());
		areas.add(new SettingsEndpoints());
		areas.add(new ComposeEndpoints());
		areas.add(new ContactsEndpoints());

		server.start();
	}

	/** Marks an answer that is file bytes (one char per byte) rather than text. */
	public static final String BYTES = "\u0000bytes:";
	private static final String BINARY = BYTES;

	/** An answer of raw bytes (a photo or video file) for an area to return. */
	public static String binary(byte[] data) {
		return BINARY + new String(data, StandardCharsets.ISO_8859_1);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The device's account and its "ah" token: the session cookie is given for that email. */
	public synchronized void addAccount(String email, String authToken) {
		emailByToken.put(authToken, email);
		user(email);
	}

	/** Only a test's own call makes a user premium. */
	public synchronized void setPremium(String email, boolean premium) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		JSONObject plan = new JSONObject().put("id", "pro_monthly").put("amount", 499).put("interval", "month")
				.put("intervalCount", 1).put("name", "Pro").put("livemode", false).put("currency", "usd");
		user(email).billing.put("subscription", !premium ? null : new JSONObject().put("id", "sub_1").put("canceledAt", 0)
				.put("cancelAtPeriodEnd", false).put("status", "active").put("start", now).put("currentPeriodStart", now)
				.put("currentPeriodEnd", now + 30 * 86400).put("quantity", 1).put("customer", user(email).billing.getString("id")).put("plan", plan));
	}

	public synchronized User user(String email) {
		return users.computeIfAbsent(email, User::new);
	}

	/** Loads what the phone would have put on the server: its registration, contacts and texts. */
	public synchronized void seed(String path) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		User user = user(seed.getString("email"));
		if (seed.has("phone")) {
			JSONObject phone = seed.getJSONObject("phone");
			addDevice(user, phone.getString("deviceRegistrationID"), phone.getString("type"), phone.getString("name"));
		}
		JSONObject codes = seed.optJSONObject("referral_codes");
		JSONArray emails = codes == null ? null : codes.names();
		for (int i = 0; emails != null && i < emails.length(); i++) {
			user(emails.getString(i)).referralCode = codes.getString(emails.getString(i));
		}
		JSONArray contacts = seed.optJSONArray("contacts");
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			user.contacts.put(contacts.getJSONObject(i));
		}
		JSONArray messages = seed.optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject m = messages.getJSONObject(i);
			addMessage(user, m.getString("phone_num"), m.getString("body"), m.getInt("inbox_outbox"),
					m.getInt("inbox_outbox") == 60 ? 0 : 30, System.currentTimeMillis() - m.optLong("minutes_ago") * 60000L);
		}
		JSONArray media = seed.optJSONArray("media");
		for (int i = 0; media != null && i < media.length(); i++) {
			MediaEndpoints.seed(this, user, media.getJSONObject(i));
		}
		area(BillingEndpoints.class).coupon = seed.optJSONObject("coupon");
	}

	public synchronized void addDevice(User user, String registrationId, String type, String name) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy K:mm:ss a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		user.devices.put(new JSONObject().put("deviceRegistrationID", registrationId).put("type", type)
				.put("registrationTimestamp", format.format(new Date())).put("name", name));
	}

	/** Stores a text as the phone would forward it (60 = received, 61 = sent). */
	public synchronized JSONObject addMessage(User user, String phoneNum, String body, int inboxOutbox, int sourceClient, long time) throws Exception {
		SimpleDateFormat local = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
		SimpleDateFormat utc = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date(time);
		JSONObject m = new JSONObject().put("id", String.valueOf(nextId++)).put("email", user.email)
				.put("phone_num", phoneNum).put("phone_num_clean", clean(phoneNum)).put("mighty_id", "")
				.put("type", 10).put("source_client", sourceClient).put("is_read", true).put("is_starred", false)
				.put("status_route", 10).put("msgid_phone_db", "").put("inbox_outbox", inboxOutbox)
				.put("ts_phone_forward", local.format(date)).put("ts_carrier", local.format(date))
				.put("ts_server", utc.format(date)).put("mms_object_key", "").put("body", encode(body))
				.put("contact_name", encode(contactName(user, phoneNum))).put("content_author", "")
				.put("size", body.length()).put("event_id", "").put("event_list", "").put("time", time);
		user.messages.put(m);
		return m;
	}

	/** The last 7 digits of a number, as the app keys threads. */
	public static String clean(String phoneNum) {
		String digits = phoneNum.replaceAll("[^0-9]", "");
		return digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
	}

	private String contactName(User user, String phoneNum) throws Exception {
		for (int i = 0; i < user.contacts.length(); i++) {
			JSONObject c = user.contacts.getJSONObject(i);
			JSONArray phones = c.getJSONArray("phoneList");
			for (int j = 0; j < phones.length(); j++) {
				if (clean(phones.getJSONObject(j).getString("phoneNumber")).equals(clean(phoneNum))) {
					return c.getString("displayName");
				}
			}
		}
		return phoneNum;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			Map<String, String> params = new HashMap<>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/")) {
				// an upload: its raw bytes, one char per byte
				params.put("multipart", new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
			} else if ("POST".equals(exchange.getRequestMethod())) {
				parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
			}
			String path = exchange.getRequestURI().getPath();
			synchronized (this) {
				if (path.equals("/_ah/login")) {
					String email = emailByToken.get(params.get("auth"));
					if (email == null) {
						status = 401;
						answer = "unknown token";
					} else {
						String cookie = UUID.randomUUID().toString();
						emailByCookie.put(cookie, email);
						exchange.getResponseHeaders().add("Set-Cookie", "ACSID=" + cookie + "; Path=/");
						exchange.getResponseHeaders().add("Location", params.get("continue"));
						status = 302;
						answer = "";
					}
				} else if (path.equals("/statsrecorder")) {
					// usage events are taken without a session
					stats.put(new JSONObject(params));
					answer = "OK";
				} else {
					// log uploads carry no session: the account is the form's identifier
					User user = path.endsWith(".php") ? users.get(params.get("identifier")) : signedIn(exchange);
					if (user == null) {
						answer = "user not logged in";
					} else {
						answer = answer(user, path, params.getOrDefault("function", ""), params);
						if (answer == null) {
							status = 404;
							answer = "ERROR";
						}
					}
				}
			}
		} catch (Exception e) {
			status = 500;
			answer = "ERROR " + e;
		}
		byte[] bytes = answer.startsWith(BINARY) ? answer.substring(BINARY.length()).getBytes(StandardCharsets.ISO_8859_1) : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private User signedIn(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies == null) {
			return null;
		}
		for (String part : cookies.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("ACSID") && emailByCookie.containsKey(kv[1])) {
				return users.get(emailByCookie.get(kv[1]));
			}
		}
		return null;
	}

	/** Answers one endpoint for a signed-in user; null for an endpoint it does not know. */
	protected String answer(User user, String path, String function, Map<String, String> p) throws Exception {
		switch (path + "#" + function) {
			case "/register#":
				addDevice(user, p.get("devregid"), p.get("deviceType"), p.getOrDefault("deviceName", "Tablet"));
				return "OK";
			case "/api#getAllDeviceRegistrations":
				return user.devices.toString();
			case "/usersettings#getUserSettings":
				return new JSONObject().put("usersettings", user.userSettings.put("num_days_keep", user.userSettings.optInt("num_days_keep", 30))
						.put("ts_webapp_setup", "Jan 01, 2026 10:00:00 AM")).toString();
			case "/usersettings#updateUserSettings":
				if (p.containsKey("num_days_keep")) {
					user.userSettings.put("num_days_keep", Integer.parseInt(p.get("num_days_keep")));
				}
				if (p.containsKey("settings_list")) {
					user.userSettings.put("settings_list", new JSONObject().put("value", p.get("settings_list")));
				}
				return new JSONObject().put("usersettings", "success").toString();
			case "/content#GetDistinctMessageHeaders":
				return new JSONObject().put("messages", headers(user)).toString();
			case "/content#GetMessages":
				return new JSONObject().put("messages", thread(user, p.get("phone_num_clean"),
						Integer.parseInt(p.getOrDefault("start_range", "0")), Integer.parseInt(p.getOrDefault("num", "20")))).toString();
			case "/phonecontact#getPhoneContacts":
				return user.contacts.length() == 0 ? new JSONObject().put("contacts_status", "0").toString() : user.contacts.toString();
			case "/userbilling#getUserBillingInfo":
				return new JSONObject().put("user_billing_info", user.billing).toString();
			case "/client#send":
				if (!user.devices.toString().contains("\"type\":\"PHONE\"")) {
					return "DEVICE_NOT_REGISTERED";
				}
				user.phoneCommands.put(new JSONObject(p));
				String relayed = areaAnswer(user, path, function, p);
				return relayed != null ? relayed : "OK";
			default:
				return areaAnswer(user, path, function, p);
		}
	}

	/** One area's endpoints, for a test's own calls on the state it keeps. */
	public <T extends Endpoints> T area(Class<T> type) {
		for (Endpoints area : areas) {
			if (type.isInstance(area)) {
				return type.cast(area);
			}
		}
		return null;
	}

	private String areaAnswer(User user, String path, String function, Map<String, String> p) throws Exception {
		for (Endpoints area : areas) {
			String answer = area.answer(this, user, path, function, p);
			if (answer != null) {
				return answer;
			}
		}
		return null;
	}

	public synchronized String nextId() {
		return String.valueOf(nextId++);
	}

	private JSONArray headers(User user) throws Exception {
		Map<String, JSONObject> last = new HashMap<>();
		Map<String, Integer> counts = new HashMap<>();
		for (int i = 0; i < user.messages.length(); i++) {
			JSONObject m = user.messages.getJSONObject(i);
			String key = m.getString("phone_num_clean");
			counts.merge(key, 1, Integer::sum);
			if (!last.containsKey(key) || last.get(key).getLong("time") <= m.getLong("time")) {
				last.put(key, m);
			}
		}
		JSONArray list = new JSONArray();
		java.util.List<JSONObject> newestFirst = new java.util.ArrayList<>(last.values());
		newestFirst.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		for (JSONObject m : newestFirst) {
			list.put(new JSONObject().put("phone_num", m.getString("phone_num")).put("phone_num_clean", m.getString("phone_num_clean"))
					.put("email", user.email).put("count", counts.get(m.getString("phone_num_clean"))).put("ts_server", m.getString("ts_server")));
		}
		return list;
	}

	/** A thread's texts, newest first, from start for num. */
	private JSONArray thread(User user, String phoneNumClean, int start, int num) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = user.messages.length() - 1; i >= 0; i--) {
			JSONObject m = user.messages.getJSONObject(i);
			if (m.getString("phone_num_clean").equals(phoneNumClean)) {
				list.put(m);
			}
		}
		JSONArray page = new JSONArray();
		for (int i = start; i < Math.min(list.length(), start + num); i++) {
			page.put(list.get(i));
		}
		return page;
	}

	private static void parse(String s, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
