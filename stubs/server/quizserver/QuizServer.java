/*
 * Stand-in for the app's quiz server (https://api.quizapp.example/getData.php, which GetData calls).
 * It serves HTTPS on localhost with stubs/server/keystore.p12 and answers every action listed in
 * shared/server-api.md from state kept in memory; what the app never creates (languages, prize
 * quizzes, their codes, a welcome message, two prize winners) comes from stubs/server/seed.json.
 * Files are found under the system property quizserver.dir (default: stubs/server).
 * Run: java -cp <classes>:<android-all.jar> quizserver.QuizServer [port]
 */
package quizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizServer {

	private static final String PASSWORD = "toknow";
	private static final int PAGE = 10;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static class User {
		int uid, facebook;
		String name, email, password, img = "", facebookId, deviceId;
		List<String> languages = new ArrayList<>();
		Set<Integer> friends = new LinkedHashSet<>(), asked = new LinkedHashSet<>();
		int notifyInvites = 1, notifyCompany = 1, notifyFriendRequest = 1;
	}

	static class Quiz {
		int qid, uid, hasTime, pub;
		String title, keywords, languageCode, password, time;
		boolean deleted;
		TreeMap<Integer, JSONObject> questions = new TreeMap<>();
		Set<Integer> invited = new LinkedHashSet<>();
		Map<Integer, Integer> scores = new LinkedHashMap<>(), ratings = new LinkedHashMap<>();
		Map<Integer, TreeMap<Integer, Integer>> answers = new LinkedHashMap<>();
	}

	static class CompanyQuiz {
		int qid;
		String title, quizDescription, company, companyDescription, img, endTime, validTime, drawn;
		List<String> codes = new ArrayList<>();
		Map<Integer, List<String>> won = new LinkedHashMap<>();
		Map<Integer, Integer> plays = new LinkedHashMap<>();
		List<JSONObject> questions = new ArrayList<>();
	}

	static class Note {
		int id, to, type, uid1, qid, seen;
		String title = "", name, time;
	}

	static class Comment {
		int id, qid, uid;
		String text, time;
	}

	private final List<String[]> languages = new ArrayList<>();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Quiz> quizzes = new LinkedHashMap<>();
	private final Map<Integer, CompanyQuiz> companyQuizzes = new LinkedHashMap<>();
	private final List<Note> notes = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	private final List<String> reports = new ArrayList<>();
	private int nextUid = 1, nextQid = 1, nextNote = 1, nextComment = 1;
	private String facebookImage = "";
	private JSONObject welcome;
	private final SecureRandom random = new SecureRandom();

	private HttpsServer server;
	private ExecutorService pool;

	// ---------------------------------------------------------------- start and stop

	public static QuizServer start(int port) {
		try {
			File dir = new File(System.getProperty("quizserver.dir", "stubs/server"));
			QuizServer qs = new QuizServer();
			qs.seed(new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8)));
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
				ks.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			qs.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			qs.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			qs.server.createContext("/getData.php", qs::exchange);
			qs.pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "quizserver");
				t.setDaemon(true);
				return t;
			});
			qs.server.setExecutor(qs.pool);
			qs.server.start();
			return qs;
		} catch (Exception e) {
			throw new IllegalStateException("quiz server did not start", e);
		}
	}

	public String url() {
		return "https://localhost:" + server.getAddress().getPort() + "/getData.php";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		QuizServer qs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println(qs.url());
	}

	// ---------------------------------------------------------------- seed

	private void seed(JSONObject s) throws Exception {
		JSONArray a = s.getJSONArray("languages");
		for (int i = 0; i < a.length(); i++)
			languages.add(new String[] { a.getJSONObject(i).getString("language"), a.getJSONObject(i).getString("languageCode") });
		facebookImage = s.optString("facebookImage", "");
		welcome = s.optJSONObject("welcomeMessage");
		a = s.optJSONArray("users");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = newUser(o.getString("name"), o.getString("email"), o.getString("password"), 0);
			u.languages.addAll(strings(o.optJSONArray("languages")));
		}
		a = s.getJSONArray("companyQuizzes");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			CompanyQuiz c = new CompanyQuiz();
			c.qid = o.getInt("qid");
			c.title = o.getString("title");
			c.quizDescription = o.getString("quizDescription");
			c.company = o.getString("company");
			c.companyDescription = o.getString("companyDescription");
			c.img = o.optString("img", "");
			c.endTime = o.getString("endTime");
			c.validTime = o.getString("validTime");
			c.codes.addAll(strings(o.getJSONArray("codes")));
			JSONArray qs = o.getJSONArray("questions");
			for (int j = 0; j < qs.length(); j++)
				c.questions.add(qs.getJSONObject(j));
			JSONArray plays = o.optJSONArray("plays");
			for (int j = 0; plays != null && j < plays.length(); j++)
				c.plays.put(byEmail(plays.getJSONObject(j).getString("email")).uid, plays.getJSONObject(j).getInt("score"));
			companyQuizzes.put(c.qid, c);
		}
		draw();
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange ex) {
		try {
			String reply;
			try {
				List<String[]> pairs = new ArrayList<>();
				for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					if (kv.isEmpty())
						continue;
					int eq = kv.indexOf('=');
					pairs.add(new String[] { URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8") });
				}
				synchronized (this) {
					draw();
					reply = pairs.isEmpty() ? "error" : answer(pairs.get(0)[0], new Req(pairs));
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply = "error";
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** The form pairs in order; get() gives a name's first value, null when absent. */
	static class Req {
		final List<String[]> pairs;

		Req(List<String[]> pairs) {
			this.pairs = pairs;
		}

		boolean has(String k) {
			return get(k) != null;
		}

		String get(String k) {
			for (String[] p : pairs)
				if (p[0].equals(k))
					return p[1];
			return null;
		}

		String s(String k) {
			String v = get(k);
			return v == null || v.equals("null") ? "" : v;
		}

		int i(String k) {
			try {
				return Integer.parseInt(s(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	// ---------------------------------------------------------------- actions

	private String answer(String action, Req r) throws Exception {
		User me = users.get(r.i("uid"));
		Quiz q = quizzes.get(r.i("qid"));
		if (q != null && q.deleted)
			q = null;
		CompanyQuiz c = companyQuizzes.get(r.i("qid"));
		switch (action) {

		// ---- users and sign-in
		case "register": {
			String email = r.s("email");
			if (r.s("facebook").equals("1")) {
				User u = byFacebookId(email);
				if (u != null)
					return arr(obj("success", "0"), userJson(u)).toString();
				u = newUser(r.s("name"), email, "", 1);
				for (String fid : strings(parse(r.s("facebookFriends")))) {
					User f = byFacebookId(fid);
					if (f != null && f != u)
						note(f.uid, 4, u.uid, 0);
				}
				return arr(obj("success", "1"), userJson(u)).toString();
			}
			if (email.isEmpty() || byEmail(email) != null)
				return arr(obj("success", "0")).toString();
			return arr(obj("success", "1"), userJson(newUser(r.s("name"), email, r.s("password"), 0))).toString();
		}
		case "login": {
			User u = byEmail(r.s("email"));
			if (u == null || !u.password.equals(r.s("password")))
				return "false";
			if (!r.s("deviceID").isEmpty())
				u.deviceId = r.s("deviceID");
			JSONObject o = obj("result", "true"), uj = userJson(u);
			for (String k : keys(uj))
				o.put(k, uj.get(k));
			return arr(o).toString();
		}
		case "sendNewPassword": {
			User u = byEmail(r.s("email"));
			if (u == null)
				return "error";
			StringBuilder pw = new StringBuilder();
			while (pw.length() < 8)
				pw.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
			u.password = pw.toString();
			System.out.println("quizserver: new password for " + u.email + ": " + u.password);
			return "success";
		}
		case "getAllUserQuizLanguages": {
			JSONArray a = new JSONArray();
			for (String[] l : languages)
				a.put(obj("language", l[0], "languageCode", l[1], "chosen", me != null && me.languages.contains(l[1]) ? 1 : 0));
			return a.toString();
		}
		case "setLanguagesToUser": {
			if (me == null)
				return "false";
			Set<String> chosen = new LinkedHashSet<>(strings(parse(r.s("languageCodes"))));
			me.languages = languages.stream().map(l -> l[1]).filter(chosen::contains).collect(Collectors.toList());
			return obj("success", "true", "languageString", languageString(me)).toString();
		}
		case "changeUserInfo":
			return me == null ? "error" : changeUserInfo(me, r);
		case "notificationSettings": {
			if (me == null)
				return "[]";
			if (r.i("changeInvitesNotifications") != 0)
				me.notifyInvites = r.i("changeInvitesNotifications") == 1 ? 1 : 0;
			if (r.i("changeCompanyNotifications") != 0)
				me.notifyCompany = r.i("changeCompanyNotifications") == 1 ? 1 : 0;
			if (r.i("changeFriendRequestNotifications") != 0)
				me.notifyFriendRequest = r.i("changeFriendRequestNotifications") == 1 ? 1 : 0;
			return obj("notifyInvites", me.notifyInvites, "notifyCompany", me.notifyCompany, "notifyFriendRequest", me.notifyFriendRequest).toString();
		}
		case "pushbotsAdd":
		case "pushbotsDelete":
			if (me != null)
				me.deviceId = action.equals("pushbotsAdd") ? r.s("deviceID") : null;
			return "true";

		// ---- friends, users, notifications
		case "getInfoAboutUserAllGames": {
			User u = me != null ? me : byFacebookId(r.s("facebookID"));
			if (u == null)
				return "[]";
			User viewer = users.get(r.i("uid2"));
			String friends = "false";
			if (viewer != null && u.friends.contains(viewer.uid))
				friends = "true";
			else if (viewer != null && viewer.asked.contains(u.uid))
				friends = "waiting";
			else if (viewer != null && u.asked.contains(viewer.uid))
				friends = "pending";
			JSONArray a = arr(obj("uid", u.uid, "name", u.name, "img", u.img, "nrOfFriends", u.friends.size(), "score", score(u)), obj("friends", friends));
			for (Quiz x : page(quizList(x -> x.uid == u.uid && x.pub == 1), r))
				a.put(quizRow(x));
			return a.toString();
		}
		case "friends": {
			User viewed = me, viewer = users.get(r.i("uid2"));
			String what = "";
			// A request names one action; one naming more is not acted on.
			for (String[] p : r.pairs)
				if (p[0].matches("add|remove|accept|cancel"))
					what = what.isEmpty() ? p[0] : "several";
			if (viewed == null || viewer == null || viewed == viewer)
				return "false";
			if (what.equals("add"))
				request(viewer, viewed);
			if (what.equals("accept") && viewed.asked.remove(viewer.uid)) {
				viewed.friends.add(viewer.uid);
				viewer.friends.add(viewed.uid);
				note(viewed.uid, 1, viewer.uid, 0);
			}
			if (what.equals("cancel") && viewer.asked.remove(viewed.uid))
				notes.removeIf(n -> n.type == 2 && n.to == viewed.uid && n.uid1 == viewer.uid);
			if (what.equals("remove")) {
				viewed.friends.remove(viewer.uid);
				viewer.friends.remove(viewed.uid);
			}
			return "true";
		}
		case "getAllFriends": {
			JSONArray a = new JSONArray();
			if (me != null)
				for (User f : page(friendsOf(me), r))
					a.put(obj("uid", f.uid, "name", f.name, "email", f.email, "img", f.img));
			return a.toString();
		}
		case "searchForUser": {
			String text = r.s("name").toLowerCase();
			List<User> found = users.values().stream().filter(u -> u.name.toLowerCase().contains(text))
					.sorted(Comparator.comparing(u -> u.name.toLowerCase())).collect(Collectors.toList());
			JSONArray a = new JSONArray();
			for (User u : page(found, r))
				a.put(obj("uid", u.uid, "name", u.name, "img", u.img));
			return a.toString();
		}
		case "getMyFacebookFriends": {
			JSONArray a = new JSONArray();
			if (me != null)
				for (User f : friendsOf(me))
					if (f.facebook == 1)
						a.put(obj("uid", f.facebookId));
			return a.toString();
		}
		case "addFacebookFriend": {
			if (me == null)
				return "false";
			List<String> ids = r.has("addAll") ? strings(parse(r.s("addAll"))) : List.of(r.s("uid2"));
			for (String id : ids) {
				User t = byFacebookId(id);
				if (t != null)
					request(me, t);
			}
			return "true";
		}
		case "getUserNotificationsWith2Know": {
			List<Note> mine = new ArrayList<>();
			for (int i = notes.size() - 1; i >= 0; i--) {
				Note n = notes.get(i);
				if (n.to == r.i("uid") && !(n.type == 3 && (quizzes.get(n.qid) == null || quizzes.get(n.qid).deleted)))
					mine.add(n);
			}
			JSONArray a = new JSONArray();
			for (Note n : page(mine, r))
				a.put(noteRow(n));
			return a.toString();
		}
		case "setSeenTrue":
			for (Note n : notes)
				if (n.to == r.i("uid"))
					n.seen = 1;
			return "true";
		case "getMyQuizList": {
			if (me == null)
				return "[]";
			JSONArray a = arr(obj("score", score(me), "nrOfFriends", me.friends.size()));
			for (Quiz x : quizList(x -> x.uid == me.uid))
				a.put(obj("title", x.title, "time", x.time, "ratingUp", ups(x), "ratingDown", downs(x), "numOfPlays", x.scores.size(), "qid", x.qid));
			return a.toString();
		}

		// ---- user quizzes
		case "addUserQuiz": {
			if (me == null)
				return "[]";
			Quiz x = new Quiz();
			x.qid = nextQid++;
			x.uid = me.uid;
			x.title = r.s("title");
			x.keywords = r.s("keywords");
			x.hasTime = r.i("hasTime");
			x.languageCode = r.s("languageCode");
			x.pub = r.i("makepublic");
			x.password = r.s("password");
			x.time = now();
			quizzes.put(x.qid, x);
			return Integer.toString(x.qid);
		}
		case "addUserQuestion": {
			if (q == null)
				return "false";
			JSONObject question = new JSONObject(r.s("question"));
			int nr = question.optInt("nr", 0);
			q.questions.put(nr > 0 ? nr : q.questions.isEmpty() ? 1 : q.questions.lastKey() + 1, question);
			return "true";
		}
		case "addUserQuizInvites":
		case "addMoreInvites": {
			if (q == null || me == null)
				return "false";
			List<Integer> uids = new ArrayList<>();
			JSONArray a = parse(r.s("invites"));
			for (int i = 0; i < a.length(); i++)
				uids.add(a.optInt(i));
			for (String fid : strings(parse(r.s("facebookInvites")))) {
				User f = byFacebookId(fid);
				if (f != null)
					uids.add(f.uid);
			}
			for (int uid : uids)
				if (users.containsKey(uid) && uid != q.uid && q.invited.add(uid))
					note(uid, 3, me.uid, q.qid);
			return "true";
		}
		case "getMoreInvites": {
			JSONArray a = new JSONArray();
			if (me != null && q != null) {
				final Quiz fq = q;
				for (User f : page(friendsOf(me).stream().filter(f -> !fq.invited.contains(f.uid)).collect(Collectors.toList()), r))
					a.put(obj("uid", f.uid, "name", f.name, "img", f.img));
			}
			return a.toString();
		}
		case "getUserQuizzesByLanguage": {
			if (me == null)
				return "[]";
			int type = r.i("type");
			List<Quiz> list;
			if (type == 4)
				list = quizList(x -> x.scores.containsKey(me.uid) || x.answers.containsKey(me.uid));
			else
				list = quizList(x -> (x.pub == 1 && me.languages.contains(x.languageCode)) || x.invited.contains(me.uid));
			if (type == 1)
				list.removeIf(x -> !me.friends.contains(x.uid));
			if (type == 2)
				list.sort(Comparator.comparingInt((Quiz x) -> -x.scores.size()));
			if (type == 3)
				list.sort(Comparator.comparingInt((Quiz x) -> downs(x) - ups(x)));
			JSONArray a = new JSONArray();
			for (Quiz x : page(list, r))
				a.put(quizRow(x));
			return a.toString();
		}
		case "searchForQuizWithLanguage": {
			String text = r.s("name").toLowerCase();
			int uid = r.i("uid");
			JSONArray a = new JSONArray();
			for (Quiz x : page(quizList(x -> (x.pub == 1 || x.uid == uid || x.invited.contains(uid))
					&& (x.title.toLowerCase().contains(text) || x.keywords.toLowerCase().contains(text))), r))
				a.put(quizRow(x));
			return a.toString();
		}
		case "checkUserQuizPassword":
			return Boolean.toString(q != null && (q.password.isEmpty() || q.password.equals(r.s("password"))));
		case "getAboutUserQuizIphone": {
			if (q == null)
				return "[]";
			int uid = r.i("uid");
			final int qid = q.qid;
			return arr(obj("title", q.title, "name", nameOf(q.uid), "uid", q.uid, "numOfPlays", q.scores.size(), "time", q.time,
					"ratingUps", ups(q), "ratingDowns", downs(q), "numOfComments", comments.stream().filter(m -> m.qid == qid).count(),
					"taken", q.scores.containsKey(uid) ? 1 : 0, "hasTime", q.hasTime, "score", q.scores.getOrDefault(uid, -1))).toString();
		}
		case "getUserScoreboard": {
			JSONArray a = new JSONArray();
			if (q != null) {
				final Quiz fq = q;
				List<Integer> ranked = new ArrayList<>(q.scores.keySet());
				ranked.sort(Comparator.comparingInt(uid -> -fq.scores.get(uid)));
				for (int uid : page(ranked, r))
					a.put(obj("uid", uid, "name", nameOf(uid), "score", q.scores.get(uid)));
			}
			return a.toString();
		}
		case "checkRating":
			return Integer.toString(q == null ? 0 : q.ratings.getOrDefault(r.i("uid"), 0));
		case "addRating": {
			int rating = r.i("rating");
			if (q == null || me == null || rating < 0 || rating > 2)
				return "0";
			q.ratings.put(me.uid, rating);
			return Integer.toString(rating);
		}
		case "deleteUserQuiz":
			if (q == null)
				return "false";
			q.deleted = true;
			return "true";
		case "getUserQuizPassword":
			return q == null || q.password.isEmpty() ? "null" : q.password;
		case "changeUserQuizPassword":
			if (q == null)
				return "false";
			q.password = r.s("password");
			return "true";
		case "report":
			reports.add(now() + " uid=" + r.s("uid") + " qid=" + r.s("qid") + " type=" + r.s("type") + " comment=" + r.s("comment"));
			System.out.println("quizserver: report " + reports.get(reports.size() - 1));
			return "true";
		case "getUserQuizComments": {
			List<Comment> list = new ArrayList<>();
			for (int i = comments.size() - 1; i >= 0; i--)
				if (comments.get(i).qid == r.i("qid"))
					list.add(comments.get(i));
			JSONArray a = new JSONArray();
			for (Comment m : page(list, r)) {
				User u = users.get(m.uid);
				a.put(obj("id", m.id, "uid", m.uid, "name", u == null ? "" : u.name, "img", u == null ? "" : u.img, "comment", m.text, "time", m.time));
			}
			return a.toString();
		}
		case "addUserQuizComment": {
			if (q == null || me == null)
				return "false";
			Comment m = new Comment();
			m.id = nextComment++;
			m.qid = q.qid;
			m.uid = me.uid;
			m.text = r.s("comment");
			m.time = now();
			comments.add(m);
			return "true";
		}
		case "deleteUserQuizComment":
			return Boolean.toString(comments.removeIf(m -> m.id == r.i("id")));
		case "getUserQuizStatus": {
			Map<Integer, Integer> given = q == null ? Map.of() : q.answers.getOrDefault(r.i("uid"), new TreeMap<>());
			return obj("nr", given.size(), "score", given.values().stream().filter(v -> v == 0).count()).toString();
		}
		case "getUserQuestions":
			return questionReply(q == null ? List.of() : new ArrayList<>(q.questions.values()), r.i("nr"));
		case "sendUserQuestionResult":
			if (q != null && users.containsKey(r.i("uid")))
				q.answers.computeIfAbsent(r.i("uid"), k -> new TreeMap<>()).putIfAbsent(r.i("nr"), r.i("answer"));
			return "true";
		case "sendUserQuizScore":
			if (q != null && users.containsKey(r.i("uid")))
				q.scores.putIfAbsent(r.i("uid"), r.i("score"));
			return "true";
		case "getUserQuizResult": {
			JSONArray a = new JSONArray();
			if (q != null)
				for (Map.Entry<Integer, Integer> e : q.answers.getOrDefault(r.i("uid"), new TreeMap<>()).entrySet()) {
					if (e.getKey() < 1 || e.getKey() > q.questions.size())
						continue;
					JSONObject x = new ArrayList<>(q.questions.values()).get(e.getKey() - 1);
					a.put(obj("nr", e.getKey(), "question", x.optString("question"), "c1", x.optString("c1"), "c2", x.optString("c2"),
							"c3", x.optString("c3"), "c4", x.optString("c4"), "answer", e.getValue(), "imagable", x.optString("img").isEmpty() ? 0 : 1));
				}
			return a.toString();
		}

		// ---- prize (company) quizzes
		case "getCompanyQuizzes": {
			int type = r.i("type"), uid = r.i("uid");
			String now = now();
			List<CompanyQuiz> list = companyQuizzes.values().stream().filter(x -> type == 0 ? x.endTime.compareTo(now) > 0 && !x.plays.containsKey(uid)
					: type == 1 ? x.drawn == null && x.plays.containsKey(uid) : !x.won.getOrDefault(uid, List.of()).isEmpty())
					.sorted(Comparator.comparing(x -> x.endTime)).collect(Collectors.toList());
			JSONArray a = new JSONArray();
			for (CompanyQuiz x : page(list, r))
				a.put(obj("qid", x.qid, "title", x.title, "name", x.company, "endTime", x.endTime, "img", x.img));
			return a.toString();
		}
		case "getAboutCompanyQuiz":
			return c == null ? "[]" : arr(obj("title", c.title, "quizDescription", c.quizDescription, "plays", c.plays.size(), "endTime", c.endTime,
					"validTime", c.validTime, "name", c.company, "companyDescription", c.companyDescription, "drawn", c.drawn == null ? "" : c.drawn, "img", c.img)).toString();
		case "getCompanyQuestions":
			return questionReply(c == null ? List.of() : c.questions, r.i("nr"));
		case "sendCompanyQuizScore":
			if (c != null && c.drawn == null && users.containsKey(r.i("uid")))
				c.plays.putIfAbsent(r.i("uid"), r.i("score"));
			return "true";
		case "getCode": {
			JSONArray a = new JSONArray();
			if (c != null)
				for (String code : c.won.getOrDefault(r.i("uid"), List.of()))
					a.put(obj("code", code));
			return a.toString();
		}
		case "givePrize": {
			User to = users.get(r.i("uid2"));
			List<String> codes = c == null || me == null ? null : c.won.get(me.uid);
			if (to == null || codes == null || codes.isEmpty() || to == me)
				return "false";
			c.won.computeIfAbsent(to.uid, k -> new ArrayList<>()).add(codes.remove(0));
			note(to.uid, 6, me.uid, c.qid);
			return "true";
		}
		default:
			System.out.println("quizserver: unknown action " + action);
			return "error";
		}
	}

	/** Stores every photo sent; one word for what changed, checked in the order name, e-mail, password, Facebook image, photo. */
	private String changeUserInfo(User me, Req r) throws Exception {
		if (r.has("photo") && !r.has("importFromFacebook"))
			me.img = r.s("photo");
		if (r.has("name")) {
			me.name = r.s("name");
			return "name";
		}
		if (r.has("email")) {
			User other = byEmail(r.s("email"));
			if (other != null && other != me)
				return "emailInUse";
			me.email = r.s("email");
			return "email";
		}
		if (r.has("password")) {
			if (!r.s("currentPassword").equals(me.password))
				return "passwrong";
			me.password = r.s("password");
			return "passright";
		}
		if (r.has("importFromFacebook")) {
			me.img = facebookImage;
			return facebookImage;
		}
		return r.has("photo") ? "image" : "nothing";
	}

	// ---------------------------------------------------------------- helpers

	private User newUser(String name, String email, String password, int facebook) {
		User u = new User();
		u.uid = nextUid++;
		u.name = name;
		u.email = email;
		u.password = password;
		u.facebook = facebook;
		if (facebook == 1)
			u.facebookId = email;
		users.put(u.uid, u);
		if (welcome != null) {
			Note n = note(u.uid, 7, 0, 0);
			n.title = welcome.optString("title");
			n.name = welcome.optString("text");
		}
		return u;
	}

	private Note note(int to, int type, int uid1, int qid) {
		Note n = new Note();
		n.id = nextNote++;
		n.to = to;
		n.type = type;
		n.uid1 = uid1;
		n.qid = qid;
		n.time = now();
		notes.add(n);
		return n;
	}

	private void request(User from, User to) {
		if (from == to || from.friends.contains(to.uid) || from.asked.contains(to.uid) || to.asked.contains(from.uid))
			return;
		from.asked.add(to.uid);
		note(to.uid, 2, from.uid, 0);
	}

	/** Draws every prize quiz whose end time has passed: best scores first, one code each. */
	private void draw() {
		String now = now();
		for (CompanyQuiz c : companyQuizzes.values()) {
			if (c.drawn != null || c.endTime.compareTo(now) > 0)
				continue;
			c.drawn = c.endTime;
			List<Integer> ranked = new ArrayList<>(c.plays.keySet());
			ranked.sort(Comparator.comparingInt(uid -> -c.plays.get(uid)));
			for (int i = 0; i < ranked.size() && !c.codes.isEmpty(); i++) {
				c.won.computeIfAbsent(ranked.get(i), k -> new ArrayList<>()).add(c.codes.remove(0));
				note(ranked.get(i), 5, 0, c.qid).time = c.drawn;
			}
		}
	}

	private JSONObject noteRow(Note n) throws Exception {
		User who = users.get(n.uid1);
		String name = who == null ? "" : who.name, title = n.title, img = who == null ? "" : who.img;
		int plays = 0, up = 0, down = 0, taken = 0;
		Quiz q = quizzes.get(n.qid);
		CompanyQuiz c = companyQuizzes.get(n.qid);
		if (n.type == 3 && q != null) {
			title = q.title;
			plays = q.scores.size();
			up = ups(q);
			down = downs(q);
			taken = q.scores.containsKey(n.to) ? 1 : 0;
		}
		if ((n.type == 5 || n.type == 6) && c != null) {
			title = c.title;
			if (n.type == 5) {
				name = c.company;
				img = c.img;
			}
		}
		if (n.type == 7) {
			name = n.name;
			img = "";
		}
		return obj("type", n.type, "name", name, "title", title, "img", img, "time", n.time, "qid", n.qid, "uid1", n.uid1, "seen", n.seen,
				"numOfPlays", plays, "ratingUps", up, "ratingDowns", down, "taken", taken);
	}

	private JSONObject quizRow(Quiz x) throws Exception {
		String author = nameOf(x.uid);
		return obj("title", x.title, "author", author, "name", author, "qid", x.qid, "uid", x.uid, "numOfPlays", x.scores.size(), "time", x.time,
				"ratingUps", ups(x), "ratingDowns", downs(x), "hasPassword", x.password.isEmpty() ? 0 : 1);
	}

	/** Question nr (1-based) with its nr and the count; past the last one only the count. */
	private static String questionReply(List<JSONObject> questions, int nr) throws Exception {
		JSONObject count = obj("numOfQuestions", questions.size());
		if (nr < 1 || nr > questions.size())
			return arr(count).toString();
		JSONObject x = new JSONObject(questions.get(nr - 1).toString());
		for (String k : new String[] { "question", "c1", "c2", "c3", "c4", "img", "audio" })
			if (!x.has(k))
				x.put(k, "");
		x.put("nr", nr);
		return arr(x, count).toString();
	}

	/** Live quizzes matching, newest first. */
	private List<Quiz> quizList(Predicate<Quiz> p) {
		List<Quiz> list = quizzes.values().stream().filter(x -> !x.deleted).filter(p).collect(Collectors.toList());
		Collections.reverse(list);
		return list;
	}

	private List<User> friendsOf(User u) {
		return u.friends.stream().map(users::get).sorted(Comparator.comparing(f -> f.name.toLowerCase())).collect(Collectors.toList());
	}

	private static <T> List<T> page(List<T> list, Req r) {
		int from = Math.min(Math.max(r.i("startRow"), 0), list.size());
		return list.subList(from, Math.min(from + PAGE, list.size()));
	}

	private int score(User u) {
		int s = 0;
		for (Quiz x : quizzes.values())
			s += x.scores.getOrDefault(u.uid, 0);
		for (CompanyQuiz x : companyQuizzes.values())
			s += x.plays.getOrDefault(u.uid, 0);
		return s;
	}

	private static int ups(Quiz x) {
		return (int) x.ratings.values().stream().filter(v -> v == 2).count();
	}

	private static int downs(Quiz x) {
		return (int) x.ratings.values().stream().filter(v -> v == 1).count();
	}

	private String nameOf(int uid) {
		User u = users.get(uid);
		return u == null ? "" : u.name;
	}

	private User byEmail(String email) {
		for (User u : users.values())
			if (u.facebook == 0 && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	private User byFacebookId(String id) {
		for (User u : users.values())
			if (u.facebook == 1 && u.facebookId.equals(id))
				return u;
		return null;
	}

	private JSONObject userJson(User u) throws Exception {
		return obj("uid", u.uid, "name", u.name, "email", u.email, "img", u.img, "facebook", u.facebook, "userLanguages", languageString(u));
	}

	private String languageString(User u) throws Exception {
		JSONArray a = new JSONArray();
		for (String[] l : languages)
			if (u.languages.contains(l[1]))
				a.put(obj("language", l[0], "languageCode", l[1]));
		return a.toString();
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static JSONObject obj(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONArray arr(Object... items) {
		JSONArray a = new JSONArray();
		for (Object o : items)
			a.put(o);
		return a;
	}

	private static JSONArray parse(String s) {
		try {
			return new JSONArray(s);
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static List<String> strings(JSONArray a) {
		List<String> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			list.add(a.optString(i));
		return list;
	}

	private static List<String> keys(JSONObject o) {
		List<String> list = new ArrayList<>();
		for (Iterator<String> it = o.keys(); it.hasNext();)
			list.add(it.next());
		return list;
	}
}
