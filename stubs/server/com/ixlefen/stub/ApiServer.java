// Part of the API server replacement: a small working stand-in for the app's backend (every call of net/Net.java), on 127.0.0.1.
package com.ixlefen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ixlefen.stub.Store.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/*
 * Stand-in for the app's API server: a small working replacement of the backend that
 * net/Net.java talks to, written from Net's calls (see notes api.md). JDK HttpServer + Gson, on
 * 127.0.0.1. State: Store (memory, saved to <dataDir>/state.json after each call).
 *
 *   POST|GET /api/<path>   form-urlencoded or multipart/form-data (uploads), query merged.
 *       Always HTTP 200 {"result_code":int,"result_msg":str,"result_data":object|array|null}.
 *       Codes: 0 ok, 1 error, -2 device not registered (user/login: register first), -1 already
 *       checked in today, -4 not enough points, 100 e-mail already verified.
 *   GET /upload/.., /emoticon/.., /asset/..   files under dataDir (uploads get a _thumb copy).
 *   Video room resource (room_base = <base>room/, room_name from the video/random calls):
 *       POST <room_base>join/<room_name>?uid=N   POST <room_base>leave/<room_name>?uid=N
 *       GET  <room_base>state/<room_name>
 *       -> the same envelope with {"room_id","room_name","members":[uid..],"full":0|1,"closed":0|1};
 *       full = both sides have joined, closed = the call was ended or cancelled.
 * Users: uid, device id = chat password (ChatAccounts runs the chat account hook). The payer of a
 * call is its male side (or the caller when both are the same sex): VIDEO_PRICE points a minute,
 * the other side earns CASH_RATE percent of that as cash; gifts and moment gifts move points the
 * same way (a moment gift also posts the comment "<point>" + GIFT_SUFFIX). A call request answers
 * status 0 (not 1) when the payer is short of points. Moment list filters: sort -1/0 all, n>0
 * category n; area 1 authors within NEAR metres, 2 same country as the caller, 3 all; friend >= 1
 * only authors in friend_uids. Notes cost NOTE_PRICE for men, free for women. User keys: those
 * of data/UserInfo and MyInfo (uid, nickname, sex, birth, profile_image, country_code, ...).
 * The offerwall (com.brabelor) mounts its paths on http() and credits points by store().credit().
 */
public class ApiServer implements Closeable {
	static final int START_POINT = 1000, VIDEO_PRICE = 100, CASH_RATE = 50, NOTE_PRICE = 50,
			CHECKIN_POINT = 10, SHARE_POINT = 20, LIKE_POINT = 100, PROFILE_EVENT_POINT = 100,
			VIDEO_TIME_LIMIT = 30, GIFT_DELAY = 10, RANDOM_WAIT = 60, REPORT_LIMIT = 5, EMOTICONS = 16, NEAR = 100000;
	static final String GIFT_SUFFIX = "P sent as a gift"; // = R.string.moment_sent_gift_point
	static final String[] PRODUCTS = {"point_01", "1000", "point_02", "3000", "point_03", "5000",
			"point_04", "10000", "point_05", "30000", "point_06", "50000", "point_07", "100000"};
	static final String[][] POPUPS = {{"Welcome", "Meet people by video, talk and moments."}};
	static final String[][] NOTICES = {{"Notice", "Points are charged per minute of video chat."},
			{"Refunds", "Cash can be paid out by PayPal, gift card or bank transfer."}};
	static final String[][] QNA = {{"How do I get points?", "Check in daily, share, or buy points."},
			{"Why verify my e-mail?", "Payouts are sent only to a verified address."}};
	static final String[][] AREAS = {{"1", "World"}, {"2", "Domestic"}};
	static final String[][] ROOMS = {{"1", "1", "Lobby"}, {"2", "1", "Chat"}, {"3", "2", "Local"}};

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static class Req {
		Map<String, String> p = new HashMap<>();
		List<String> fileNames = new ArrayList<>();
		List<byte[]> files = new ArrayList<>();
		String base, lang;
	}

	HttpServer http;
	Store store;
	File dataDir;
	ExecutorService pool;
	final SecureRandom random = new SecureRandom();

	public static ApiServer start(int port, File dataDir) throws IOException {
		final ApiServer s = new ApiServer();
		s.dataDir = dataDir.getAbsoluteFile();
		new File(s.dataDir, "upload").mkdirs();
		s.store = Store.load(new File(s.dataDir, "state.json"));
		s.seedFiles();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "api-server");
				t.setDaemon(true);
				return t;
			}
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.handle(ex);
			}
		});
		OfferwallApi.mount(s.http, s.store, s.dataDir);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		ApiServer s = start(port, new File(args.length > 1 ? args[1] : "target/api-data"));
		System.out.println("API server: http://127.0.0.1:" + s.port() + "/  (data: " + s.dataDir + ")");
		Thread.currentThread().join();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Stops, with the state saved for the next start on the same data dir. */
	public void close() throws IOException {
		synchronized (store) {
			store.save(new File(dataDir, "state.json"));
		}
		stop();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public HttpServer http() {
		return http;
	}

	public Store store() {
		return store;
	}

	public int points(int uid) {
		return store.points(uid);
	}

	public int cash(int uid) {
		return store.cash(uid);
	}

	public String emailCode() {
		return store.lastEmailCode();
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith("/api/") && !path.startsWith("/room/")) {
				serveFile(ex, path);
				return;
			}
			Req r = parse(ex);
			int code = 0;
			String msg = "ok";
			Object data;
			synchronized (store) {
				try {
					data = path.startsWith("/api/") ? api(path.substring(5), r) : room(path.substring(6), r);
				} catch (Fail f) {
					code = f.code;
					msg = f.getMessage();
					data = null;
				} catch (RuntimeException e) {
					e.printStackTrace();
					code = 1;
					msg = "server error: " + e;
					data = null;
				}
				store.save(new File(dataDir, "state.json"));
			}
			JsonObject o = new JsonObject();
			o.addProperty("result_code", code);
			o.addProperty("result_msg", msg);
			o.add("result_data", data == null ? JsonNull.INSTANCE : (JsonElement) data);
			send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	void serveFile(HttpExchange ex, String path) throws IOException {
		File f = new File(dataDir, path).getCanonicalFile();
		if (!f.getPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		String n = f.getName().toLowerCase(Locale.ROOT);
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".gif") ? "image/gif" : n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.lang = ex.getRequestHeaders().getFirst("App-Lang");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
		form(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
		if (ct != null && ct.startsWith("multipart/") && m.find()) multipart(body, m.group(1), r);
		else form(new String(body, UTF_8), r.p);
		return r;
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
		}
	}

	static void multipart(byte[] b, String boundary, Req r) {
		byte[] d = ("--" + boundary).getBytes(ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
		int pos = indexOf(b, d, 0);
		while (pos >= 0) {
			int start = pos + d.length + 2;
			int next = indexOf(b, d, start);
			int he = indexOf(b, crlf2, start);
			if (next < 0 || he < 0 || he > next) break;
			String head = new String(b, start, he - start, UTF_8);
			byte[] content = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
			String name = attr(head, "name"), fileName = attr(head, "filename");
			if (fileName != null) {
				r.fileNames.add(fileName);
				r.files.add(content);
			} else if (name != null) {
				r.p.put(name, new String(content, UTF_8));
			}
			pos = next;
		}
	}

	static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] b, byte[] x, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++)
				if (b[i + j] != x[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- helpers

	static String s(Req r, String k) {
		String v = r.p.get(k);
		return v == null ? "" : v.trim();
	}

	static int i(Req r, String k) {
		String v = s(r, k);
		try {
			return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static int i(Req r, String k, int def) {
		return s(r, k).isEmpty() ? def : i(r, k);
	}

	static boolean yn(Req r, String k) {
		return s(r, k).equalsIgnoreCase("Y");
	}

	static Fail fail(String msg) {
		return new Fail(1, msg);
	}

	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int n = 0; n < kv.length; n += 2) put(o, (String) kv[n], kv[n + 1]);
		return o;
	}

	/** Numbers as numbers, booleans as "Y"/"N" (the app's flags), null as "". */
	static void put(JsonObject o, String k, Object v) {
		if (v instanceof JsonElement) o.add(k, (JsonElement) v);
		else if (v instanceof Number) o.addProperty(k, (Number) v);
		else if (v instanceof Boolean) o.addProperty(k, (Boolean) v ? "Y" : "N");
		else o.addProperty(k, v == null ? "" : v.toString());
	}

	static JsonObject merge(JsonObject a, JsonObject b) {
		for (Map.Entry<String, JsonElement> e : b.entrySet()) a.add(e.getKey(), e.getValue());
		return a;
	}

	static <T> List<T> page(List<T> l, Req r) {
		int off = Math.max(0, i(r, "offset")), lim = i(r, "limit");
		int end = lim <= 0 ? l.size() : Math.min(l.size(), off + lim);
		return off >= end ? new ArrayList<T>() : new ArrayList<>(l.subList(off, end));
	}

	User user(int uid) {
		User u = store.user(uid);
		if (u == null) throw fail("no such user: " + uid);
		return u;
	}

	User me(Req r) {
		User u = user(i(r, r.p.containsKey("uid") ? "uid" : "user_id"));
		u.lastSeen = Store.now();
		return u;
	}

	Map<String, String> params(Req r) {
		Map<String, String> m = new HashMap<>(r.p);
		m.remove("uid");
		return m;
	}

	static String countryName(String code) {
		return code.isEmpty() ? "" : new Locale("", code.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
	}

	boolean busy(User u) {
		if (u.lineBusy != 0) return true;
		for (Room rm : store.rooms)
			if ((rm.fromUid == u.uid || rm.toUid == u.uid) && (rm.state == 1 || rm.state == 2 || rm.kind == 0
					&& rm.state == 0 && System.currentTimeMillis() - rm.createdMs < (VIDEO_TIME_LIMIT + 10) * 1000L))
				return true;
		return false;
	}

	JsonObject user(User u) {
		return o("uid", u.uid, "nickname", u.nickname, "sex", u.sex, "birth", u.birth, "profile_image", u.profileImage,
				"motto", u.motto, "latitude", u.latitude, "longitude", u.longitude, "country_code", u.countryCode, "flag", u.countryCode,
				"country_name", countryName(u.countryCode), "online", u.online ? "Y" : "N", "busy", busy(u) ? 1 : 0,
				"premium", hasPurchased(u) ? 1 : 0, "is_vip", 1, "alarm_video", u.alarmVideo);
	}

	JsonObject myInfo(User u) {
		return merge(user(u), o("user_no", String.valueOf(u.uid), "email", u.email, "phone_number", u.phone,
				"point", u.point, "cash", u.cash, "bonus_point", u.bonusPoint, "sound", u.sound,
				"vibration", u.vibration, "alarm_note", u.alarmNote, "waiting", u.waiting,
				"profile_status", u.profileStatus, "profile_event_point", PROFILE_EVENT_POINT, "type", u.sex,
				"language_code", u.languageCode, "video_price", VIDEO_PRICE, "video_point", VIDEO_PRICE,
				"video_time_limit", VIDEO_TIME_LIMIT, "gift_delay_seconds", GIFT_DELAY,
				"random_wait_time", RANDOM_WAIT, "remain_count", notePrice(u), "report_limit", REPORT_LIMIT,
				"facebook_share_point", SHARE_POINT, "fb_like_point", LIKE_POINT, "history_type", 0, "distance", 0));
	}

	boolean hasPurchased(User u) {
		for (Rec x : store.records)
			if (x.uid == u.uid && x.kind.equals("purchase")) return true;
		return false;
	}

	static int notePrice(User u) {
		return u.sex == 0 ? NOTE_PRICE : 0;
	}

	JsonObject balances(User u) {
		return o("point", u.point, "cash", u.cash);
	}

	// ---------------------------------------------------------------- the API

	Object api(String path, Req r) throws IOException {
		switch (path) {
			case "setting/getUpdateInfo":
				return o("force_update", 0, "package", "com.everytalk.v01", "update_msg", "");
			case "upload/images":
				return upload(r);
			case "user/register":
				return register(r);
			case "user/login":
				return login(r);
			case "user/logout": {
				User u = me(r);
				u.online = false;
				u.alarmVideo = yn(r, "alarm_video");
				return null;
			}
			case "user/registerGCMToken": {
				store.gcmTokens.put(s(r, "device_id"), s(r, "gcm_token"));
				User u = store.byDevice(s(r, "device_id"));
				if (u != null) u.gcmToken = s(r, "gcm_token");
				return null;
			}
			case "user/getProfile":
				return myInfo(me(r));
			case "user/updateProfile": {
				User u = me(r);
				if (s(r, "profile_image").startsWith("http")) u.profileImage = s(r, "profile_image");
				u.nickname = s(r, "nickname");
				u.email = s(r, "email");
				u.sex = i(r, "sex");
				u.birth = i(r, "birth");
				u.motto = s(r, "motto");
				u.alarmNote = yn(r, "alarm_note");
				u.sound = yn(r, "sound");
				u.vibration = yn(r, "vibration");
				u.alarmVideo = yn(r, "alarm_video");
				u.waiting = yn(r, "waiting");
				u.countryCode = s(r, "country_code").toLowerCase(Locale.ROOT);
				return myInfo(u);
			}
			case "user/updateProfileImage": {
				User u = me(r);
				u.profileImage = s(r, "profile_image");
				u.profileStatus = 1; // waits for review
				store.rec("photo_review", u.uid, params(r));
				return myInfo(u);
			}
			case "user/updateLocation": {
				User u = me(r);
				u.latitude = Double.parseDouble(r.p.getOrDefault("latitude", "0"));
				u.longitude = Double.parseDouble(r.p.getOrDefault("longitude", "0"));
				return null;
			}
			case "user/setLineBusy":
				me(r).lineBusy = i(r, "busy");
				return null;
			case "room/setBusy":
				user(i(r, "user_id")).lineBusy = i(r, "busy");
				return null;
			case "user/getUserStatusList": {
				JsonArray a = new JsonArray();
				for (String id : s(r, "peer_uids").split(",")) {
					User u = id.trim().matches("[1-9][0-9]*") ? store.user(Integer.parseInt(id.trim())) : null;
					if (u != null)
						a.add(o("id", u.uid, "online", u.online ? "Y" : "N", "busy", busy(u) ? 1 : 0, "alarm_video", u.alarmVideo, "point", u.point));
				}
				return a;
			}
			case "user/checkin": {
				User u = me(r);
				String today = LocalDate.now().toString();
				if (today.equals(u.lastCheckin)) throw new Fail(-1, "Already checked in today.");
				u.lastCheckin = today;
				store.move(u, 0, CHECKIN_POINT, "Check-in", "");
				return balances(u);
			}
			case "user/facebookShare": {
				User u = me(r);
				String today = LocalDate.now().toString();
				if (!today.equals(u.lastShare)) store.move(u, 0, SHARE_POINT, "Facebook share", "");
				u.lastShare = today;
				return balances(u);
			}
			case "facebook/like": {
				User u = me(r);
				boolean like = i(r, "like") == 1;
				int delta = like == u.fbLiked ? 0 : like ? LIKE_POINT : -LIKE_POINT;
				if (delta != 0) store.move(u, 0, delta, "Facebook like", like ? "like" : "unlike");
				u.fbLiked = like;
				return o("point", u.point, "purchased_point", delta);
			}
			case "history/getChargeInfo": {
				User u = me(r);
				return o("point", u.point, "cash", u.cash, "fb_like", u.fbLiked ? 1 : 0);
			}
			case "history/getHistoryList":
				return history(me(r), i(r, "type"), r);
			case "user/getHistory":
				return history(me(r), -1, r);
			case "Iap/purchaseItem":
			case "Iap_one/purchaseItem":
				return purchase(r);
			case "refund/convertCash2Point": {
				User u = me(r);
				int cash = i(r, "cash");
				if (cash <= 0 || cash > u.cash) throw fail("Not enough cash.");
				store.move(u, 1, -cash, "Converted to points", "");
				store.move(u, 0, cash, "Converted from cash", "");
				return balances(u);
			}
			case "refund/verifyEmail": {
				User u = me(r);
				String email = s(r, "email");
				if (!email.isEmpty() && email.equalsIgnoreCase(u.verifiedEmail)) throw new Fail(100, "Already verified.");
				if (!email.contains("@")) throw fail("Enter an e-mail address.");
				u.emailPending = email;
				u.emailCode = store.lastEmailCode = String.format("%06d", random.nextInt(1000000));
				System.out.println("[ApiServer] e-mail code for uid " + u.uid + " <" + email + ">: " + u.emailCode);
				return null;
			}
			case "refund/verifyEmailCode": {
				User u = me(r);
				if (u.emailCode.isEmpty() || !u.emailCode.equals(s(r, "code")) || !u.emailPending.equalsIgnoreCase(s(r, "email")))
					throw fail("The code does not match.");
				u.verifiedEmail = u.emailPending;
				u.emailCode = "";
				return null;
			}
			case "refund/paypal":
			case "refund/gift":
			case "refund/bank":
				return refund(path.substring(7), r);
			case "club/getClubList":
			{
				JsonArray a = new JsonArray();
				a.add(o("id", 1, "club_users", store.users.size(), "name", "All", "image_url", ""));
				return a;
			}
			case "club/getUserList":
				return userList("club", r);
			case "neighbour/getWaitingList":
				return userList("waiting", r);
			case "neighbour/getUserList":
				return userList("near", r);
			case "room/getAreas": {
				JsonArray a = new JsonArray();
				for (String[] x : AREAS) a.add(o("id", Integer.parseInt(x[0]), "name", x[1]));
				return a;
			}
			case "room/getRooms": {
				JsonArray a = new JsonArray();
				for (String[] x : ROOMS) {
					int id = Integer.parseInt(x[0]), n = 0;
					for (User u : store.users) if (u.room == id) n++;
					if (i(r, "area_id") <= 0 || i(r, "area_id") == Integer.parseInt(x[1]))
						a.add(o("id", id, "areaid", Integer.parseInt(x[1]), "name", x[2], "number", n));
				}
				return a;
			}
			case "room/enterRoom":
				me(r).room = i(r, "room_id");
				return null;
			case "room/leaveRoom":
				me(r).room = 0;
				return null;
			case "room/getRoomUserList": {
				JsonArray a = new JsonArray();
				for (User u : store.users)
					if (u.room != 0 && u.room == i(r, "room_id")) a.add(merge(user(u), o("room_user_busy", u.lineBusy)));
				return a;
			}
			case "room/getUserInfo":
				return user(user(i(r, r.p.containsKey("user_id") ? "user_id" : "uid")));
			case "talk/getList":
			case "talk/getItem":
			case "talk/create":
			case "talk/update":
			case "talk/delete":
				return talk(path.substring(5), r);
			case "announce/getPopupList":
				return notices(POPUPS, r);
			case "announce/getAnnounceList":
				return notices(NOTICES, r);
			case "announce/getQnaList":
				return notices(QNA, r);
			case "support/create":
			case "support/report":
				store.rec(path.substring(8), me(r).uid, params(r));
				return null;
			case "message/noteSend":
				return note(r);
			case "message/getEmoticonList": {
				me(r);
				JsonArray a = new JsonArray();
				for (int n = 1; n <= EMOTICONS; n++) a.add(o("emoticon", r.base + "emoticon/e" + n + ".png"));
				return a;
			}
			case "video/sendGift":
			case "random/sendGift":
				return gift(r);
			case "random/searchRoom":
				return searchRandom(r);
			default:
				if (path.startsWith("moment/")) return moment(path.substring(7), r);
				if (path.startsWith("video/") || path.startsWith("random/")) return video(path, r);
				throw fail("unknown call: " + path);
		}
	}

	Object upload(Req r) throws IOException {
		if (r.files.isEmpty()) throw fail("No file was uploaded.");
		JsonArray urls = new JsonArray();
		for (int n = 0; n < r.files.size(); n++) {
			String fn = r.fileNames.get(n), ext = fn.substring(fn.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			if (!fn.contains(".") || !ext.matches("[a-z0-9]{1,5}")) ext = "jpg";
			String name = "upload/" + Math.max(0, i(r, "category")) + "/f" + store.id() + Long.toHexString(random.nextLong() >>> 16);
			File f = new File(dataDir, name + "." + ext);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), r.files.get(n));
			Files.write(new File(dataDir, name + "_thumb." + ext).toPath(), r.files.get(n));
			urls.add(r.base + name + "." + ext);
		}
		return o("file_urls", urls);
	}

	Object register(Req r) {
		String device = s(r, "device_id");
		if (device.isEmpty()) throw fail("No device id.");
		if (store.byDevice(device) != null) throw fail("This device is already registered.");
		User u = new User();
		u.uid = store.nextUid++;
		u.deviceId = device;
		u.phone = s(r, "phone_number").replace("+82", "0");
		u.email = s(r, "email");
		u.motto = s(r, "motto");
		u.profileImage = s(r, "profile_image");
		u.nickname = s(r, "nickname");
		u.sex = i(r, "sex");
		u.birth = i(r, "birth");
		u.alarmNote = yn(r, "alarm_note");
		u.alarmVideo = yn(r, "alarm_video");
		u.path = s(r, "path");
		u.partner = s(r, "partner");
		u.gcmToken = r.p.containsKey("gcm_token") ? s(r, "gcm_token") : store.gcmTokens.getOrDefault(device, "");
		u.languageCode = "korean".equals(r.lang) ? "kr" : "en";
		u.created = u.lastSeen = Store.now();
		u.online = true;
		store.users.add(u);
		store.move(u, 0, START_POINT, "Welcome", "Points for joining");
		store.rec("device", u.uid, params(r));
		ChatAccounts.create(String.valueOf(u.uid), device);
		return myInfo(u);
	}

	Object login(Req r) {
		String device = s(r, "device_id"), phone = s(r, "phone_number").replace("+82", "0");
		User u = store.byDevice(device);
		if (u == null && !phone.isEmpty())
			for (User x : store.users)
				if (x.phone.equals(phone)) u = x;
		if (u == null || device.isEmpty()) throw new Fail(-2, "This device is not registered.");
		if (!u.deviceId.equals(device)) {
			u.deviceId = device;
			ChatAccounts.create(String.valueOf(u.uid), device);
		}
		u.path = s(r, "path");
		u.partner = s(r, "partner");
		u.online = true;
		u.lastSeen = Store.now();
		return myInfo(u);
	}

	Object history(User u, int type, Req r) {
		List<Entry> l = new ArrayList<>();
		for (Entry e : store.ledger)
			if (e.uid == u.uid && (type < 0 || e.type == type)) l.add(0, e);
		JsonArray a = new JsonArray();
		for (Entry e : page(l, r))
			a.add(o("id", e.id, "title", e.title, "desc", e.desc, "value", e.value, "value_total", e.total, "date", e.date, "type", e.type));
		return a;
	}

	Object purchase(Req r) {
		User u = me(r);
		String product = s(r, "product_id"), order = s(r, "order_id");
		int points = 0;
		for (int n = 0; n < PRODUCTS.length; n += 2)
			if (PRODUCTS[n].equals(product)) points = Integer.parseInt(PRODUCTS[n + 1]);
		if (points == 0) throw fail("Unknown product: " + product);
		if (order.isEmpty()) throw fail("No order id.");
		for (Rec x : store.records)
			if (x.kind.equals("purchase") && order.equals(x.data.get("order_id")))
				return o("point", u.point, "purchased_point", 0);
		store.rec("purchase", u.uid, params(r));
		store.move(u, 0, points, "Purchase", product);
		return o("point", u.point, "purchased_point", points);
	}

	Object refund(String kind, Req r) {
		User u = me(r);
		int cash = i(r, "cash");
		if (!kind.equals("bank") && u.verifiedEmail.isEmpty()) throw fail("Verify your e-mail first.");
		if (kind.equals("paypal") && !s(r, "paypal").equalsIgnoreCase(u.verifiedEmail)) throw fail("Use your verified e-mail.");
		if (cash <= 0 || cash > u.cash) throw fail("Not enough cash.");
		store.rec("refund_" + kind, u.uid, params(r));
		store.move(u, 1, -cash, "Refund", kind);
		return balances(u);
	}

	/** club/getUserList (sort 0 by cash earned, 1 latest; area 6 = my country), neighbour/getWaitingList
	 *  (waiting users, online first), neighbour/getUserList (nearest first, with "distance"). */
	Object userList(final String call, Req r) {
		// before the first login has answered the app asks with uid 0: a viewer without an account
		final User me = i(r, "uid") == 0 ? new User() : me(r);
		int sex = i(r, "sex", -1), area = i(r, "area", -1);
		String country = s(r, "country_code").toLowerCase(Locale.ROOT);
		final boolean latest = i(r, "sort") == 1;
		List<User> l = new ArrayList<>();
		for (User u : store.users)
			if (u != me && (sex < 0 || u.sex == sex) && (call.equals("club") ? area != 6 || u.countryCode.equals(me.countryCode)
					: call.equals("waiting") ? u.waiting && (country.isEmpty() || country.equals(u.countryCode))
					: u.latitude != 0 || u.longitude != 0)) l.add(u);
		Collections.sort(l, new Comparator<User>() {
			public int compare(User a, User b) {
				int c = call.equals("near") ? Double.compare(distance(me, a), distance(me, b))
						: call.equals("waiting") ? Boolean.compare(b.online, a.online) : latest ? 0 : Integer.compare(b.earned, a.earned);
				c = c != 0 ? c : b.lastSeen.compareTo(a.lastSeen);
				return c != 0 ? c : Integer.compare(b.uid, a.uid);
			}
		});
		JsonArray a = new JsonArray();
		for (User u : page(l, r)) a.add(call.equals("near") ? merge(user(u), o("distance", (int) distance(me, u))) : user(u));
		return a;
	}

	/** Metres, equirectangular. */
	static double distance(User a, User b) {
		double x = Math.toRadians(b.longitude - a.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2));
		double y = Math.toRadians(b.latitude - a.latitude);
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	Object notices(String[][] seed, Req r) {
		List<JsonElement> l = new ArrayList<>();
		for (int n = seed.length - 1; n >= 0; n--)
			l.add(o("id", n + 1, "title", seed[n][0], "desc", seed[n][1], "image_url", "", "date", store.created));
		JsonArray a = new JsonArray();
		for (JsonElement e : page(l, r)) a.add(e);
		return a;
	}

	// ---------------------------------------------------------------- talk and moments

	Object talk(String call, Req r) {
		User me = me(r);
		if (call.equals("getList")) {
			// sort (talk_tab): 0 all (notices first), 5 notices, 1 latest, 2 popular (owner's cash
			// earned), 4 nearby. Notices are the seed NOTICES, posted by uid 0 with ranks 1..10.
			final int sort = i(r, "sort");
			final User viewer = me;
			List<Talk> l = new ArrayList<>(store.talks);
			Collections.reverse(l);
			if (sort == 2 || sort == 4)
				Collections.sort(l, new Comparator<Talk>() {
					public int compare(Talk a, Talk b) {
						return sort == 2 ? Integer.compare(user(b.uid).earned, user(a.uid).earned)
								: Double.compare(distance(viewer, user(a.uid)), distance(viewer, user(b.uid)));
					}
				});
			List<JsonObject> rows = new ArrayList<>();
			for (int n = 0; (sort == 0 || sort == 5) && n < NOTICES.length; n++)
				rows.add(o("uid", 0, "nickname", "Admin", "sex", 0, "birth", 0, "profile_image", "", "id", -1 - n,
						"title", NOTICES[n][0], "desc", NOTICES[n][1], "image_urls", "", "create_date", store.created, "rank", n + 1));
			for (Talk t : sort == 5 ? new ArrayList<Talk>() : l) rows.add(talkJson(t));
			JsonArray a = new JsonArray();
			for (JsonObject t : page(rows, r)) a.add(t);
			return a;
		}
		if (call.equals("create")) {
			Talk t = new Talk();
			t.id = store.id();
			t.uid = me.uid;
			t.createDate = Store.now();
			store.talks.add(t);
			fillTalk(t, r);
			return null;
		}
		Talk t = null;
		for (Talk x : store.talks) if (x.id == i(r, "talk_id")) t = x;
		if (t == null) throw fail("No such talk.");
		if (call.equals("getItem")) return talkJson(t);
		if (t.uid != me.uid) throw fail("Not your talk.");
		if (call.equals("update")) fillTalk(t, r);
		else store.talks.remove(t);
		return null;
	}

	static void fillTalk(Talk t, Req r) {
		t.title = s(r, "title");
		t.desc = s(r, "desc");
		t.imageUrls = s(r, "image_urls");
	}

	JsonObject talkJson(Talk t) {
		return merge(user(user(t.uid)), o("id", t.id, "title", t.title, "desc", t.desc, "image_urls", t.imageUrls, "create_date", t.createDate,
				"rank", 11 + t.id));
	}

	Moment momentOf(Req r) {
		for (Moment m : store.moments) if (m.id == i(r, "moment_id")) return m;
		throw fail("No such moment.");
	}

	int commentCount(Moment m) {
		int n = 0;
		for (Comment c : store.comments) if (c.momentId == m.id) n++;
		return n;
	}

	JsonObject momentJson(Moment m) {
		return merge(user(user(m.uid)), o("id", m.id, "category", m.category, "title", m.title, "desc", m.desc,
				"image_urls", m.imageUrls, "visit_count", m.visitCount, "comment_count", commentCount(m),
				"like_count", m.likes.size(), "report_count", m.reports.size(), "status", m.status, "create_date", m.createDate));
	}

	Object moment(String call, Req r) {
		User me = me(r);
		switch (call) {
			case "getList":
			case "searchCommentMomentList": {
				int sort = i(r, "sort"), area = i(r, "area"), friend = i(r, "friend");
				List<String> friends = Arrays.asList(s(r, "friend_uids").split(","));
				List<Moment> l = new ArrayList<>();
				for (Moment m : store.moments) {
					User a = user(m.uid);
					boolean commented = false;
					for (Comment c : store.comments) commented |= c.momentId == m.id && c.uid == me.uid;
					if (call.equals("getList") ? (sort <= 0 || m.category == sort) && (area != 1 || distance(me, a) < NEAR)
							&& (area != 2 || a.countryCode.equals(me.countryCode)) && (friend < 1 || friends.contains(String.valueOf(m.uid))) : commented)
						l.add(0, m);
				}
				JsonArray a = new JsonArray();
				for (Moment m : page(l, r)) a.add(momentJson(m));
				return a;
			}
			case "create": {
				Moment m = new Moment();
				m.id = store.id();
				m.uid = me.uid;
				m.status = 1;
				m.createDate = Store.now();
				fillMoment(m, r);
				store.moments.add(m);
				return null;
			}
			case "getCommentList": {
				Moment m = momentOf(r);
				List<Comment> l = new ArrayList<>();
				for (Comment c : store.comments) if (c.momentId == m.id) l.add(0, c);
				JsonArray a = new JsonArray();
				for (Comment c : page(l, r))
					a.add(merge(user(user(c.uid)), o("id", c.id, "comment", c.comment, "date", c.date, "order", c.order, "depth", c.depth)));
				return a;
			}
			case "postComment": {
				Comment c = comment(momentOf(r), me, s(r, "comment"), i(r, "parent"));
				return o("id", c.id, "order", c.order, "depth", c.depth);
			}
			case "deleteComment": {
				for (Comment c : store.comments)
					if (c.id == i(r, "cid")) {
						Moment m = null;
						for (Moment x : store.moments) if (x.id == c.momentId) m = x;
						if (c.uid != me.uid && (m == null || m.uid != me.uid)) throw fail("Not your comment.");
						store.comments.remove(c);
						return null;
					}
				throw fail("No such comment.");
			}
		}
		Moment m = momentOf(r);
		switch (call) {
			case "getItem":
				m.visitCount++;
				return merge(momentJson(m), o("is_like", m.likes.contains(me.uid) ? 1 : 0));
			case "update":
			case "delete":
				if (m.uid != me.uid) throw fail("Not your moment.");
				if (call.equals("update")) fillMoment(m, r);
				else {
					store.moments.remove(m);
					for (Comment c : new ArrayList<>(store.comments)) if (c.momentId == m.id) store.comments.remove(c);
				}
				return null;
			case "like":
				m.likes.add(me.uid);
				return null;
			case "likeCancel":
				m.likes.remove(me.uid);
				return null;
			case "report":
				if (m.reports.add(me.uid)) store.rec("moment_report", me.uid, params(r));
				return null;
			case "sendGift": {
				int point = i(r, "point");
				if (point <= 0) throw fail("Choose a gift.");
				if (me.point < point) throw new Fail(-4, "Not enough points.");
				User author = user(m.uid);
				store.move(me, 0, -point, "Moment gift", "to " + author.nickname);
				store.move(author, 1, point * CASH_RATE / 100, "Moment gift", "from " + me.nickname);
				store.rec("gift", me.uid, params(r));
				comment(m, me, point + GIFT_SUFFIX, 0);
				return null;
			}
		}
		throw fail("unknown call: moment/" + call);
	}

	static void fillMoment(Moment m, Req r) {
		m.category = Math.max(0, i(r, "category"));
		m.title = s(r, "title");
		m.desc = s(r, "desc");
		m.imageUrls = s(r, "image_urls");
	}

	Comment comment(Moment m, User u, String text, int parent) {
		Comment c = new Comment();
		c.id = store.id();
		c.momentId = m.id;
		c.uid = u.uid;
		c.comment = text;
		c.date = Store.now();
		c.depth = parent == 0 ? 0 : 1;
		int max = 0;
		for (Comment x : store.comments) if (x.momentId == m.id) max = Math.max(max, x.order);
		c.order = parent == 0 ? max + 1 : parent;
		store.comments.add(c);
		return c;
	}

	// ---------------------------------------------------------------- notes, gifts, video

	Object note(Req r) {
		User me = me(r), to = user(i(r, "to_uid"));
		int price = notePrice(me);
		if (me.point < price) throw new Fail(-4, "Not enough points.");
		if (price > 0) store.move(me, 0, -price, "Note", "to " + to.nickname);
		store.rec("note", me.uid, params(r));
		JsonObject body = o("type", 1, "subtype", 8, "from_user", user(me), "to_user", user(to),
				"content", s(r, "message"), "timestamp", System.currentTimeMillis());
		ChatAccounts.send(String.valueOf(me.uid), String.valueOf(to.uid), body.toString());
		return balances(me);
	}

	Object gift(Req r) {
		User me = me(r), to = user(i(r, "to_uid"));
		int giftPoint = Math.max(1, i(r, "box")) * VIDEO_PRICE, giftCash = giftPoint * CASH_RATE / 100;
		if (me.point < giftPoint) throw new Fail(-4, "Not enough points.");
		store.move(me, 0, -giftPoint, "Gift", "to " + to.nickname);
		store.move(to, 1, giftCash, "Gift", "from " + me.nickname);
		store.rec("gift", me.uid, params(r));
		return o("point", me.point, "cash", me.cash, "gift_point", giftPoint, "gift_cash", giftCash);
	}

	Room newRoom(int kind, int from, int to, int favSex) {
		Room rm = new Room();
		rm.id = store.id();
		rm.kind = kind;
		rm.fromUid = from;
		rm.toUid = to;
		rm.favSex = favSex;
		rm.name = "r" + rm.id + "x" + Long.toHexString(random.nextLong() >>> 16);
		rm.created = Store.now();
		rm.createdMs = System.currentTimeMillis();
		store.rooms.add(rm);
		return rm;
	}

	Room roomOf(Req r, User me) {
		for (Room rm : store.rooms)
			if (rm.id == i(r, "room_id")) {
				if (rm.fromUid != me.uid && rm.toUid != me.uid) throw fail("Not your room.");
				return rm;
			}
		throw fail("No such room.");
	}

	/** The male side pays; the caller (or host) when both are the same sex. */
	User payer(Room rm) {
		User a = user(rm.fromUid), b = rm.toUid == 0 ? a : user(rm.toUid);
		return a.sex == 1 && b.sex == 0 ? b : a;
	}

	int maxTime(Room rm) {
		return payer(rm).point / VIDEO_PRICE * 60;
	}

	JsonObject roomJson(Room rm, Req r, int status) {
		return o("room_id", rm.id, "room_base", r.base + "room/", "room_name", rm.name, "chat_max_time", maxTime(rm),
				"is_ai", 0, "status", status, "ready", 0);
	}

	Object searchRandom(Req r) {
		User me = me(r);
		int fav = i(r, "fav_sex", -1);
		if (me.sex == 0 && me.point < VIDEO_PRICE) throw new Fail(-4, "Not enough points.");
		for (Room rm : store.rooms)
			if (rm.kind == 1 && rm.state == 0 && rm.fromUid == me.uid) rm.state = 4;
		Room found = null;
		for (Room rm : store.rooms) {
			User host = rm.kind == 1 && rm.state == 0 && rm.toUid == 0 ? user(rm.fromUid) : null;
			if (found == null && host != null && host.online && (fav < 0 || host.sex == fav) && (rm.favSex < 0 || rm.favSex == me.sex))
				found = rm;
		}
		if (found != null) {
			found.toUid = me.uid;
			found.state = 1;
		} else {
			found = newRoom(1, me.uid, 0, fav);
		}
		return o("id", found.id, "room_base", r.base + "room/", "room_name", found.name, "join_uid", found.toUid,
				"create_uid", found.fromUid, "create_user", user(user(found.fromUid)));
	}

	Object video(String path, Req r) {
		User me = me(r);
		switch (path) {
			case "video/requestVideoChat": {
				User to = user(i(r, "to_uid"));
				if (to == me) throw fail("You cannot call yourself.");
				if (!to.online) throw fail(to.nickname + " is offline.");
				boolean busy = to.lineBusy != 0;
				for (Room rm : store.rooms)
					busy |= rm.kind == 0 && (rm.fromUid == to.uid || rm.toUid == to.uid) && (rm.state == 1 || rm.state == 2);
				if (busy) throw fail(to.nickname + " is busy.");
				Room rm = newRoom(0, me.uid, to.uid, -1);
				return roomJson(rm, r, payer(rm).point < VIDEO_PRICE ? 0 : 1);
			}
			case "video/acceptVideoChat": {
				Room rm = roomOf(r, me);
				if (rm.toUid != me.uid || rm.state != 0) throw fail("The call is no longer waiting.");
				if (payer(rm).point < VIDEO_PRICE) throw new Fail(-4, "Not enough points.");
				rm.state = 1;
				me.lineBusy = 0;
				return roomJson(rm, r, 1);
			}
			case "video/cancelVideoChat": {
				Room rm = roomOf(r, me);
				if (rm.state < 3) rm.state = 4;
				me.lineBusy = 0;
				return null;
			}
			case "video/startVideoChat":
			case "random/startVideoChat": {
				Room rm = roomOf(r, me);
				if (rm.state != 1 && rm.state != 2) throw fail(rm.state == 0 ? "The call is not accepted yet." : "The call has ended.");
				if (rm.state == 1) {
					if (maxTime(rm) <= 0) throw new Fail(-4, "Not enough points.");
					rm.state = 2;
					rm.startMs = System.currentTimeMillis();
					rm.maxTime = maxTime(rm);
				}
				return o("room_id", rm.id, "chat_max_time", maxTime(rm));
			}
			case "video/endVideoChat":
			case "random/leaveRoom": {
				Room rm = roomOf(r, me);
				int seconds = Math.min(i(r, "duration_in_second"), rm.maxTime);
				if (rm.state == 2 && !rm.billed && seconds > 0) {
					User payer = payer(rm), earner = user(payer.uid == rm.fromUid ? rm.toUid : rm.fromUid);
					int minutes = (seconds + 59) / 60, cost = Math.min(payer.point, minutes * VIDEO_PRICE);
					store.move(payer, 0, -cost, "Video chat", minutes + " min with " + earner.nickname);
					store.move(earner, 1, cost * CASH_RATE / 100, "Video chat", minutes + " min with " + payer.nickname);
					rm.billed = true;
				}
				if (rm.state < 3) rm.state = rm.state == 2 ? 3 : 4;
				me.lineBusy = 0;
				return balances(me);
			}
		}
		throw fail("unknown call: " + path);
	}

	// ---------------------------------------------------------------- video room resource

	Object room(String path, Req r) {
		String[] p = path.split("/");
		Room rm = null;
		for (Room x : store.rooms) if (p.length == 2 && x.name.equals(p[1])) rm = x;
		if (rm == null) throw fail("No such room.");
		Integer uid = i(r, "uid");
		if (p[0].equals("join")) {
			if (uid != rm.fromUid && uid != rm.toUid) throw fail("Not your room.");
			if (!rm.members.contains(uid)) rm.members.add(uid);
		} else if (p[0].equals("leave")) {
			rm.members.remove(uid);
		} else if (!p[0].equals("state")) {
			throw fail("unknown call: room/" + p[0]);
		}
		JsonArray members = new JsonArray();
		for (Integer m : rm.members) members.add(m);
		return o("room_id", rm.id, "room_name", rm.name, "members", members, "full", rm.members.size() >= 2 ? 1 : 0,
				"closed", rm.state >= 3 ? 1 : 0);
	}

	// ---------------------------------------------------------------- seed files

	void seedFiles() throws IOException {
		for (int n = 1; n <= EMOTICONS; n++) {
			File f = new File(dataDir, "emoticon/e" + n + ".png");
			if (f.exists()) continue;
			f.getParentFile().mkdirs();
			byte[] png = png(64, (n * 53 % 200 + 40) << 16 | (n * 97 % 200 + 40) << 8 | (n * 151 % 200 + 40));
			Files.write(f.toPath(), png);
			Files.write(new File(dataDir, "emoticon/e" + n + "_thumb.png").toPath(), png);
		}
		File guide = new File(dataDir, "asset/doc/guide.html");
		guide.getParentFile().mkdirs();
		if (!guide.exists())
			Files.write(guide.toPath(), "<html><body><h3>Guide</h3><p>Charge points, call, earn cash.</p></body></html>".getBytes(UTF_8));
	}

	/** A size x size PNG of one colour (0xRRGGBB). */
	static byte[] png(int size, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16 & 255);
				raw.write(rgb >> 8 & 255);
				raw.write(rgb & 255);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(ISO_8859_1);
		out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
	}
}
