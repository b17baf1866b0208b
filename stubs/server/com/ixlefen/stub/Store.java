// Part of the state of the API server replacement (stubs/server), kept in memory and saved to its data dir.
package com.ixlefen.stub;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of the API server replacement (see ApiServer): users, the point/cash ledger, talks, moments,
 * comments, video rooms and plain records (purchases, notes, gifts, payouts, tickets, reports),
 * kept in memory and saved as JSON (state.json) in the data dir after each call.
 * Public methods lock the store, as ApiServer does around each call.
 */
public class Store {
	public static class User {
		public int uid, sex, birth, point, cash, bonusPoint, profileStatus, lineBusy, earned, room;
		public String deviceId = "", phone = "", nickname = "", email = "", motto = "", profileImage = "";
		public String countryCode = "", languageCode = "en", gcmToken = "", path = "", partner = "";
		public String lastCheckin = "", lastShare = "", verifiedEmail = "", emailPending = "", emailCode = "";
		public String created = "", lastSeen = "";
		public double latitude, longitude;
		public boolean online, fbLiked, sound = true, vibration = true, alarmNote = true, alarmVideo = true, waiting = true;
	}

	/** One point (type 0) or cash (type 1) change; total = the balance after it. */
	public static class Entry {
		public int id, uid, type, value, total;
		public String title, desc, date;
	}

	public static class Talk {
		public int id, uid;
		public String title, desc, imageUrls, createDate;
	}

	public static class Moment {
		public int id, uid, category, visitCount, status;
		public String title, desc, imageUrls, createDate;
		public Set<Integer> likes = new HashSet<>(), reports = new HashSet<>();
	}

	public static class Comment {
		public int id, momentId, uid, order, depth;
		public String comment, date;
	}

	/** kind 0 direct call (fromUid calls toUid), 1 random match (fromUid hosts, toUid joins, 0 = none yet).
	 *  state 0 requested/searching, 1 accepted/matched, 2 started, 3 ended, 4 cancelled. */
	public static class Room {
		public int id, kind, fromUid, toUid, favSex, state, maxTime;
		public String name, created;
		public long createdMs, startMs;
		public boolean billed;
		public List<Integer> members = new ArrayList<>();
	}

	/** Anything else the server only keeps: kind = purchase, note, gift, refund, support, report, ... */
	public static class Rec {
		public int id, uid;
		public String kind, date;
		public Map<String, String> data = new HashMap<>();
	}

	public int nextId = 1, nextUid = 1;
	public String created = now();
	public List<User> users = new ArrayList<>();
	public List<Entry> ledger = new ArrayList<>();
	public List<Talk> talks = new ArrayList<>();
	public List<Moment> moments = new ArrayList<>();
	public List<Comment> comments = new ArrayList<>();
	public List<Room> rooms = new ArrayList<>();
	public List<Rec> records = new ArrayList<>();
	public Map<String, String> gcmTokens = new HashMap<>();
	public String lastEmailCode = "";

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	int id() {
		return nextId++;
	}

	public synchronized User user(int uid) {
		for (User u : users)
			if (u.uid == uid) return u;
		return null;
	}

	User byDevice(String deviceId) {
		for (User u : users)
			if (u.deviceId.equals(deviceId)) return u;
		return null;
	}

	/** Changes a balance (type 0 point, 1 cash) and writes the ledger line. */
	void move(User u, int type, int delta, String title, String desc) {
		if (type == 0) u.point += delta;
		else {
			u.cash += delta;
			if (delta > 0) u.earned += delta;
		}
		Entry e = new Entry();
		e.id = id();
		e.uid = u.uid;
		e.type = type;
		e.value = delta;
		e.total = type == 0 ? u.point : u.cash;
		e.title = title;
		e.desc = desc;
		e.date = now();
		ledger.add(e);
	}

	Rec rec(String kind, int uid, Map<String, String> data) {
		Rec r = new Rec();
		r.id = id();
		r.kind = kind;
		r.uid = uid;
		r.date = now();
		r.data.putAll(data);
		records.add(r);
		return r;
	}

	/** Credits points to a user (e.g. an offerwall completion); false when the uid is unknown. */
	public synchronized boolean credit(int uid, int points, String title) {
		User u = user(uid);
		if (u == null) return false;
		move(u, 0, points, title, "");
		return true;
	}

	public synchronized int points(int uid) {
		User u = user(uid);
		return u == null ? 0 : u.point;
	}

	public synchronized int cash(int uid) {
		User u = user(uid);
		return u == null ? 0 : u.cash;
	}

	/** The code last sent by refund/verifyEmail (there is no mail server; it is printed too). */
	public synchronized String lastEmailCode() {
		return lastEmailCode;
	}

	static Store load(File file) throws IOException {
		if (!file.exists()) return new Store();
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(r, Store.class);
		}
	}

	void save(File file) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
			new Gson().toJson(this, w);
		}
		if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
	}
}
