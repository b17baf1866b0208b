// Part of the offerwall's server replacement (com.brabelor), mounted by ApiServer under /offerwall/.
package com.ixlefen.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the offerwall's server (com.brabelor.http.api.AdSyncApiService), mounted by ApiServer
 * on its HttpServer under /offerwall/. Requests are form posts as the app's Retrofit interface sends
 * them; every answer is HTTP 200 JSON {"result":bool,"result_code":int,"result_msg":str,...}.
 *   offerwall/ad_list      partner_id, uid, pub_idx -> ad_list (ads the uid has not finished; click_code
 *                          10 = not joined, 1 = joined), banner_list, done_list (finished ads with their
 *                          points), cs_url, saving_point (the points the uid earned here)
 *   offerwall/set_cpi      ad_no, uid, partner_id, device_id, ad_id -> joins the uid to an install ad
 *   offerwall/get_packages uid, ad_id, target -> data: the packages of the uid's joined, unfinished ads;
 *                          package_num: the number of this question
 *   offerwall/set_packages package_num, uid, ad_id, packages ('1'/'0' per package asked, in order): an
 *                          installed package finishes its ad: recorded, its points credited to the uid
 *                          once (Store.credit, a ledger line)
 *   GET offerwall/detail/<ad_no>?uid=N, offerwall/cs?uid=N -> the detail and enquiry pages (HTML)
 * Ads and banners are the config below (thumbnails written to <dataDir>/asset/offerwall/); joins,
 * completions and questions are kept in <dataDir>/offerwall.json.
 */
public class OfferwallApi {
	/** ad_no, subject, action text, action type (I = install), package, points, colour, age limit, alert. */
	static final String[][] ADS = {
			{"101", "Puzzle Garden: install and play", "Install", "I", "com.example.puzzlegarden", "300", "#FF7043", "0", ""},
			{"102", "Daily Budget: install and sign up", "Install", "I", "com.example.dailybudget", "500", "#43A047", "0", ""},
			{"103", "Night Racer: install and finish a race", "Install", "I", "com.example.nightracer", "800", "#5E35B1", "19",
					"This ad is for adults only. Are you 19 or older?"}};
	/** seq (list position), the ad it links to, colour. */
	static final String[][] BANNERS = {{"2", "102", "#1E88E5"}, {"4", "101", "#F4511E"}};
	static final int BANNER_TYPE = 1;

	static class Join {
		int uid, adNo, points;
		String deviceId, adId, partnerId, joined, done = "";
	}

	static class Question {
		int num, uid;
		String target;
		List<String> packages = new ArrayList<>();
	}

	static class State {
		int nextNum = 1;
		List<Join> joins = new ArrayList<>();
		List<Question> questions = new ArrayList<>();
	}

	final Store store;
	final File dataDir;
	final State state;

	OfferwallApi(Store store, File dataDir, State state) {
		this.store = store;
		this.dataDir = dataDir;
		this.state = state;
	}

	/** Serves the offerwall's calls on server (ApiServer's), crediting points to the users of store. */
	public static void mount(HttpServer server, Store store, File dataDir) throws IOException {
		File file = new File(dataDir, "offerwall.json");
		State state = file.exists() ? new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), State.class) : new State();
		final OfferwallApi api = new OfferwallApi(store, dataDir, state);
		File dir = new File(dataDir, "asset/offerwall");
		dir.mkdirs();
		for (String[] ad : ADS)
			Files.write(new File(dir, "ad" + ad[0] + ".png").toPath(), ApiServer.png(64, Integer.parseInt(ad[6].substring(1), 16)));
		for (String[] b : BANNERS) {
			Files.write(new File(dir, "banner" + b[0] + ".png").toPath(), ApiServer.png(64, Integer.parseInt(b[2].substring(1), 16)));
			Files.write(new File(dir, "banner" + b[0] + "_on.png").toPath(), ApiServer.png(64, 0xFFD54F));
		}
		server.createContext("/offerwall/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				api.handle(ex);
			}
		});
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/offerwall/".length());
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
			JsonObject o;
			String html = null;
			synchronized (store) {
				int uid = num(p.get("uid"));
				o = result(true, 0, "ok");
				if (path.equals("ad_list")) adList(o, uid, base);
				else if (path.equals("set_cpi")) setCpi(o, p, uid);
				else if (path.equals("get_packages")) getPackages(o, p, uid);
				else if (path.equals("set_packages")) setPackages(o, p, uid);
				else if (path.startsWith("detail/")) html = detail(num(path.substring(7)), uid);
				else if (path.equals("cs")) html = cs(uid);
				else o = result(false, 1, "Unknown call: " + path);
				Files.write(new File(dataDir, "offerwall.json").toPath(), new Gson().toJson(state).getBytes(StandardCharsets.UTF_8));
			}
			byte[] body = (html != null ? html : o.toString()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", html != null ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} finally {
			ex.close();
		}
	}

	void adList(JsonObject o, int uid, String base) {
		JsonArray ads = new JsonArray(), banners = new JsonArray(), done = new JsonArray();
		int saved = 0;
		for (String[] ad : ADS) {
			int adNo = Integer.parseInt(ad[0]);
			Join j = join(uid, adNo);
			JsonObject a = new JsonObject();
			a.addProperty("ad_no", adNo);
			a.addProperty("ad_subject", ad[1]);
			a.addProperty("thumb_img", base + "asset/offerwall/ad" + ad[0] + ".png");
			a.addProperty("front_point", ad[5]);
			if (j != null && !j.done.isEmpty()) {
				a.addProperty("det_url", base + "offerwall/detail/" + adNo + "?uid=" + uid);
				done.add(a);
				saved += j.points;
				continue;
			}
			a.addProperty("ad_action", ad[2]);
			a.addProperty("action_type", ad[3]);
			a.addProperty("ad_type", "cpi");
			a.addProperty("ad_url", "market://details?id=" + ad[4]);
			a.addProperty("ad_url_sub", "");
			a.addProperty("age_limit", Integer.parseInt(ad[7]));
			a.addProperty("age_limit_max", "");
			a.addProperty("alert_msg", ad[8]);
			a.addProperty("click_code", j != null ? 1 : 10);
			a.addProperty("color", ad[6]);
			a.addProperty("detail_url", base + "offerwall/detail/" + adNo + "?uid=" + uid);
			a.addProperty("gender", "");
			a.addProperty("reward_flag", "");
			ads.add(a);
		}
		for (String[] b : BANNERS) {
			JsonObject a = new JsonObject();
			a.addProperty("seq", Integer.parseInt(b[0]));
			a.addProperty("thumb_img", base + "asset/offerwall/banner" + b[0] + ".png");
			a.addProperty("thumb_img_on", base + "asset/offerwall/banner" + b[0] + "_on.png");
			a.addProperty("ad_url", base + "offerwall/detail/" + b[1] + "?uid=" + uid);
			a.addProperty("ad_type", BANNER_TYPE);
			banners.add(a);
		}
		o.add("ad_list", ads);
		o.add("banner_list", banners);
		o.add("done_list", done);
		o.addProperty("cs_url", base + "offerwall/cs?uid=" + uid);
		o.addProperty("saving_point", saved);
	}

	void setCpi(JsonObject o, Map<String, String> p, int uid) {
		String[] ad = ad(num(p.get("ad_no")));
		if (ad == null || !"I".equals(ad[3])) {
			fail(o, 1, "No such install ad.");
		} else if (store.user(uid) == null) {
			fail(o, 2, "Unknown user.");
		} else if (join(uid, Integer.parseInt(ad[0])) == null) {
			Join j = new Join();
			j.uid = uid;
			j.adNo = Integer.parseInt(ad[0]);
			j.deviceId = str(p.get("device_id"));
			j.adId = str(p.get("ad_id"));
			j.partnerId = str(p.get("partner_id"));
			j.joined = Store.now();
			state.joins.add(j);
		}
	}

	void getPackages(JsonObject o, Map<String, String> p, int uid) {
		Question q = new Question();
		q.num = state.nextNum++;
		q.uid = uid;
		q.target = str(p.get("target"));
		for (Join j : state.joins)
			if (j.uid == uid && j.done.isEmpty()) q.packages.add(ad(j.adNo)[4]);
		// Only the latest question of a user is answered.
		for (int i = state.questions.size() - 1; i >= 0; i--)
			if (state.questions.get(i).uid == uid) state.questions.remove(i);
		state.questions.add(q);
		JsonArray data = new JsonArray();
		for (String pkg : q.packages) data.add(pkg);
		o.add("data", data);
		o.addProperty("package_num", String.valueOf(q.num));
	}

	void setPackages(JsonObject o, Map<String, String> p, int uid) throws IOException {
		Question q = null;
		for (Question x : state.questions)
			if (x.num == num(p.get("package_num")) && x.uid == uid) q = x;
		if (q == null) {
			fail(o, 1, "No such question.");
			return;
		}
		state.questions.remove(q);
		String flags = str(p.get("packages"));
		for (int i = 0; i < q.packages.size() && i < flags.length(); i++) {
			if (flags.charAt(i) != '1') continue;
			for (Join j : state.joins) {
				String[] ad = ad(j.adNo);
				if (j.uid != uid || !j.done.isEmpty() || !ad[4].equals(q.packages.get(i))) continue;
				if (!store.credit(uid, Integer.parseInt(ad[5]), "Offerwall: " + ad[1])) continue;
				j.points = Integer.parseInt(ad[5]);
				j.done = Store.now();
			}
		}
		store.save(new File(dataDir, "state.json"));
	}

	String detail(int adNo, int uid) {
		String[] ad = ad(adNo);
		if (ad == null) return page("Not found", "<p>No such ad.</p>");
		Join j = join(uid, adNo);
		String status = j == null ? "Not joined yet." : j.done.isEmpty() ? "Joined on " + j.joined + ": install the app to receive the points."
				: "Completed on " + j.done + ": " + j.points + " points received.";
		return page(ad[1], "<p>" + ad[5] + " points when the app is installed.</p><p>" + status + "</p>"
				+ (j != null && j.done.isEmpty() ? "<p><a href=\"market://details?id=" + ad[4] + "\">" + ad[2] + "</a></p>" : ""));
	}

	String cs(int uid) {
		StringBuilder b = new StringBuilder("<p>Points not received? Write to support from the app's Q&amp;A. Your offerwall history:</p><ul>");
		for (Join j : state.joins)
			if (j.uid == uid)
				b.append("<li>").append(esc(ad(j.adNo)[1])).append(": joined ").append(j.joined)
						.append(j.done.isEmpty() ? "" : ", completed " + j.done + ", " + j.points + " points").append("</li>");
		return page("Enquiry", b.append("</ul>").toString());
	}

	Join join(int uid, int adNo) {
		for (Join j : state.joins)
			if (j.uid == uid && j.adNo == adNo) return j;
		return null;
	}

	static String[] ad(int adNo) {
		for (String[] ad : ADS)
			if (ad[0].equals(String.valueOf(adNo))) return ad;
		return null;
	}

	static JsonObject result(boolean ok, int code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("result", ok);
		o.addProperty("result_code", code);
		o.addProperty("result_msg", msg);
		return o;
	}

	static void fail(JsonObject o, int code, String msg) {
		o.addProperty("result", false);
		o.addProperty("result_code", code);
		o.addProperty("result_msg", msg);
	}

	static String page(String title, String body) {
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h3>"
				+ esc(title) + "</h3>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String str(String s) {
		return s == null ? "" : s;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(str(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(i < 0 ? "" : kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}
}
