// Stands in for the app's server (not reachable here): an in-memory backend on ports 80 (http) and 443 (https)
// for every name in stubs/hosts, replying to the app's calls from its own state.
package stubserver;

import com.jalrovan.rvetb.utils.Misc;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's HTTP calls from in-memory state that Seed.fill sets up. handle parses the
 * query and the urlencoded or multipart body, counts the path, then returns a reply queued by
 * failNext or routes the request. Uploads, webcall, case pages and site/token need nothing. Every
 * other path needs a csrf-token equal to Misc.md5andbase32 of the path, and paths outside OPEN
 * also need an RVETSESSION cookie that login tied to a user. Requests and test methods change the
 * state only under the instance lock. An order and its doctor go from status 12 to 13, then 14 and
 * 15 for a visit, ending at 5, or 4 on cancel.
 */
public final class StubBackend implements HttpHandler {
	private static StubBackend instance;
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Paths served without a session (the rest answer ok 401 without one). */
	private static final Set<String> OPEN = Set.of("site/version", "auth/code", "auth/validate", "auth/upfile",
			"auth/signup", "auth/login", "auth/password");

	// State (guarded by this); Seed.fill gives the start values.
	final Map<String, Map<String, String>> users = new LinkedHashMap<>(), calls = new LinkedHashMap<>(),
			orders = new LinkedHashMap<>(), drugs = new LinkedHashMap<>(), cases = new LinkedHashMap<>();
	final List<Map<String, String>> banners = new ArrayList<>(), notices = new ArrayList<>(), webcalls = new ArrayList<>();
	final Map<String, String> codes = new HashMap<>(), sessions = new HashMap<>(), version = new HashMap<>();
	final Set<String> collects = new HashSet<>(), praises = new HashSet<>(); // "userId/caseId"
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, Integer> hits = new HashMap<>();
	final Map<String, Reply> failNext = new HashMap<>();
	private int seq = 1000;

	private StubBackend() {
		reset();
	}

	/** Starts the servers once per JVM (later calls return the same backend). */
	public static synchronized StubBackend start() {
		if (instance == null) {
			instance = new StubBackend();
		}
		// The servers are kept JVM-wide, so each class loader (Robolectric sandbox) that starts its
		// backend takes them over, and hands them back to this one when its tests call start again.
		if (System.getProperties().get("stubserver.owner") != instance) {
			Object[] servers = (Object[]) System.getProperties().get("stubserver.servers");
			if (servers == null) {
				servers = bind();
				System.getProperties().put("stubserver.servers", servers);
			}
			for (Object o : servers) {
				HttpServer s = (HttpServer) o;
				try {
					s.removeContext("/");
				} catch (IllegalArgumentException e) {
					// not set yet
				}
				s.createContext("/", instance);
			}
			System.getProperties().put("stubserver.owner", instance);
		}
		return instance;
	}

	/** Starts the backend and blocks (README: mvn -o -q test-compile exec:java). */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub backend on :80 (http) and :443 (https); seed users " + Seed.AUDITED_MOBILE + "/"
				+ Seed.AUDITED_PASSWORD + ", " + Seed.PENDING_MOBILE + "/" + Seed.PENDING_PASSWORD + " (audit pending)");
		Thread.currentThread().join();
	}

	private static Object[] bind() {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			String ks = System.getProperty("stub.keystore");
			if (ks == null) {
				System.err.println("stub backend: no -Dstub.keystore, https (443) not served");
				return new Object[] { http };
			}
			char[] pw = "changeit".toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(ks), pw), pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			return new Object[] { http, https };
		} catch (Exception e) {
			throw new IllegalStateException("stub backend cannot start", e);
		}
	}

	/** Back to the seed state: sessions, codes, uploads, call-backs and request counts cleared. */
	public synchronized void reset() {
		for (Map<?, ?> m : List.of(users, calls, orders, drugs, cases, codes, sessions, version, files, hits, failNext)) {
			m.clear();
		}
		for (Collection<?> c : List.of(banners, notices, webcalls, collects, praises)) {
			c.clear();
		}
		seq = 1000;
		Seed.fill(this);
	}

	// ---- members for tests: drive state the way the server itself would ----

	/** The last verification code sent to mobile (what the SMS would carry), or null. */
	public synchronized String codeFor(String mobile) {
		return codes.get(mobile);
	}

	/** A copy of the stored fields of the user with this mobile (password, status, order_id, is_audit...), or null. */
	public synchronized Map<String, String> user(String mobile) {
		Map<String, String> u = byMobile(mobile);
		return u == null ? null : new LinkedHashMap<>(u);
	}

	/** Dispatches an open call (callId, or the oldest when null) to the doctor: status "12"; returns the order id, or null if none open. */
	public synchronized String assignOrder(String mobile, String callId) {
		Map<String, String> c = callId != null ? calls.get(callId) : calls.values().stream().findFirst().orElse(null);
		return c == null ? null : takeCall(byMobile(mobile), c);
	}

	/** Sets the doctor's status (e.g. "15" when the owner confirms the visit); a current order follows for "12".."15". */
	public synchronized void setUserStatus(String mobile, String status) {
		Map<String, String> u = byMobile(mobile);
		u.put("status", status);
		Map<String, String> o = orders.get(u.get("order_id"));
		if (o != null && status.compareTo("12") >= 0 && status.compareTo("15") <= 0) {
			o.put("status", status);
		}
	}

	/** The pet owner cancels the order: order status "4", its doctor back to free ("10"). */
	public synchronized void cancelOrder(String orderId) {
		Map<String, String> o = orders.get(orderId);
		o.put("status", "4");
		Map<String, String> u = users.get(o.get("doctor_id"));
		if (orderId.equals(u.get("order_id"))) {
			u.put("order_id", "0");
			u.put("status", "10");
		}
	}

	/** The audit of the user's application passes (is_audit 3). */
	public synchronized void approve(String mobile) {
		byMobile(mobile).put("is_audit", "3");
	}

	/** A pet owner opens a call (call/index lists it); returns its id. */
	public synchronized String addCall(String username, String address, String mobile) {
		String id = "" + (++seq);
		calls.put(id, rec("id", id, "username", username, "address", address, "mobile", mobile, "is_wx", "0",
				"avatarUrl", Seed.IMG + "seed-avatar.png", "ordertime", "" + now()));
		return id;
	}

	/** Publishes a new app version (site/version). */
	public synchronized void publishVersion(int maxversion, String downUrl, String doc) {
		version.putAll(rec("maxversion", "" + maxversion, "down_url", downUrl, "doc", doc));
	}

	/** The next request to path fails: HTTP status 200 answers {ok, code, message}, any other status is an HTTP error (a server outage). */
	public synchronized void failNext(String path, int httpStatus, int ok, String code, String message) {
		failNext.put(path, fail(httpStatus, ok, code, message));
	}

	/** The next request to path gets an HTML page with HTTP 200 instead of JSON (a gateway's error page). */
	public synchronized void pageNext(String path) {
		failNext.put(path, html(200, "服务器错误", ""));
	}

	/** How many requests reached path (e.g. "auth/login") since the last reset. */
	public synchronized int requests(String path) {
		return hits.getOrDefault(path, 0);
	}

	/** The call-backs set up through api.vlink.cn's webcall (appId, tel, transferNumber, uniqueId, callId...). */
	public synchronized List<Map<String, String>> webcalls() {
		return new ArrayList<>(webcalls);
	}

	// ---- HTTP ----

	private static final class Req {
		HttpExchange ex;
		String path;
		final Map<String, String> p = new HashMap<>();
		byte[] file;
		String fileName;
		Map<String, String> user;
		String cookie;

		String get(String k) {
			return p.getOrDefault(k, "");
		}
	}

	private static final class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Req q = new Req();
			q.ex = ex;
			q.path = ex.getRequestURI().getPath().replaceAll("^/+", "");
			parse(q);
			synchronized (this) {
				hits.merge(q.path, 1, Integer::sum);
				r = failNext.containsKey(q.path) ? failNext.remove(q.path) : route(q);
			}
			if (q.cookie != null) {
				ex.getResponseHeaders().add("Set-Cookie", "RVETSESSION=" + q.cookie + "; Path=/");
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = fail(500, 0, "500", "服务器错误");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.body);
		}
	}

	private Reply route(Req q) {
		String path = q.path;
		if (path.startsWith("uploads/")) {
			byte[] f = files.get(path.substring(8));
			Reply r = new Reply();
			r.status = f == null ? 404 : 200;
			r.type = path.endsWith(".png") ? "image/png" : "image/jpeg";
			r.body = f == null ? new byte[0] : f;
			return r;
		}
		switch (path) {
		case "interface/open/v1/webcall":
			return webcall(q);
		case "bbs-case/view":
			return caseView(q.get("case_id"));
		case "site/token": // LoginActivity fetches it with a bare client, no csrf-token
			return ok("token", token());
		default:
		}
		if (!Misc.md5andbase32(path).equals(q.ex.getRequestHeaders().getFirst("csrf-token"))) {
			System.err.println("stub backend: bad csrf-token for " + path);
			return fail(400, 0, "400", "csrf-token 校验失败");
		}
		if (path.equals("notice/view")) {
			return noticeView(q.get("user_id"), q.get("notice_id"));
		}
		q.user = users.get(sessions.get(sessionCookie(q.ex)));
		if (!OPEN.contains(path) && q.user == null) {
			return fail(200, 401, "401", "登录已失效，请重新登录");
		}
		if (!q.get("doctor_id").isEmpty() && q.user != null && !q.get("doctor_id").equals(q.user.get("id"))) {
			return no("用户不匹配");
		}
		return api(q, q.user);
	}

	private Reply api(Req q, Map<String, String> u) {
		String mobile = q.get("mobile");
		switch (q.path) {
		case "site/version":
			return ok("maxversion", Integer.parseInt(version.get("maxversion")), "down_url", version.get("down_url"),
					"doc", version.get("doc"));
		case "auth/code": {
			if (!mobile.matches("1\\d{10}")) {
				return no("手机号格式不正确");
			}
			codes.put(mobile, String.format("%06d", RANDOM.nextInt(1000000)));
			return ok("message", "验证码已发送");
		}
		case "auth/validate":
			if (!checkCode(q)) {
				return no("验证码错误");
			}
			return byMobile(mobile) != null ? no("该手机号已注册") : ok();
		case "auth/upfile":
			return q.file == null ? no("请选择要上传的图片") : ok("url", store(q));
		case "auth/signup": {
			if (!checkCode(q)) {
				return no("验证码错误");
			}
			if (byMobile(mobile) != null) {
				return no("该手机号已注册");
			}
			String id = "" + (++seq);
			Map<String, String> n = rec("id", id, "mobile", mobile, "is_audit", "1", "status", "11", "order_id", "0",
					"workTime", q.get("working_time"), "newNotice", "0", "avatarUrl", "", "subject", q.get("subject"));
			for (String k : List.of("username", "password", "sex", "eid_a", "eid_b", "certificate", "certificate_code",
					"hospital", "qualifications", "working_time")) {
				if (q.get(k).isEmpty()) {
					return no("请填写完整的注册资料：" + k);
				}
				n.put(k, q.get(k));
			}
			users.put(id, n);
			codes.remove(mobile);
			return ok("message", "注册成功，请等待审核");
		}
		case "auth/login": {
			Map<String, String> l = byMobile(mobile);
			if (l == null || !l.get("password").equals(q.get("password"))) {
				return fail(200, 0, "402", l == null ? "该手机号未注册" : "密码错误");
			}
			q.cookie = token();
			sessions.put(q.cookie, l.get("id"));
			String[] titles = { "医生", "主治医生", "专家" };
			String t = l.get("qualifications");
			return ok("id", l.get("id"), "username", l.get("username"), "newNotice", l.get("newNotice"), "order_id",
					l.get("order_id"), "status", l.get("status"), "workTime", l.get("workTime"), "avatarUrl",
					l.get("avatarUrl"), "callNum", "" + calls.size(), "sex", l.get("sex"), "is_audit",
					Integer.parseInt(l.get("is_audit")), "qualifications", t.matches("[012]") ? titles[t.charAt(0) - '0'] : t);
		}
		case "auth/password": {
			Map<String, String> l = byMobile(mobile);
			if (l == null) {
				return no("该手机号未注册");
			}
			if (!checkCode(q)) {
				return no("验证码错误");
			}
			if (q.get("password").isEmpty()) {
				return no("密码不能为空");
			}
			l.put("password", q.get("password"));
			codes.remove(mobile);
			return ok("message", "密码已重置");
		}
		case "auth/logout":
			sessions.remove(sessionCookie(q.ex));
			return ok();
		case "auth/state": {
			if (!"3".equals(u.get("is_audit")) || !"0".equals(u.get("order_id"))) {
				return no(unavailable(u));
			}
			String s = q.get("status");
			if (!s.equals("1") && !s.equals("0")) {
				return no("状态参数错误");
			}
			u.put("status", s.equals("1") ? "10" : "11");
			u.put("lat", q.get("lat"));
			u.put("lng", q.get("lng"));
			return ok("status", u.get("status"));
		}
		case "auth/status":
			return ok("status", u.get("status"), "order_id", u.get("order_id"), "callNum", "" + calls.size());
		case "call/index": {
			return ok("data", rows(calls.values(), "id", "avatarUrl", "username", "address"));
		}
		case "call/rob": {
			if (!"3".equals(u.get("is_audit")) || !"0".equals(u.get("order_id"))) {
				return no(unavailable(u));
			}
			Map<String, String> c = calls.get(q.get("call_id"));
			return c == null ? no("该订单已被其他医生抢走") : ok("order_id", takeCall(u, c));
		}
		case "auth/data": {
			long monthStart = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			int consult = 0, visits = 0, cancel = 0, tips = 0;
			for (Map<String, String> o : orders.values()) {
				if (o.get("doctor_id").equals(u.get("id")) && Long.parseLong(o.get("ordertime")) >= monthStart) {
					if (o.get("status").equals("4")) {
						cancel++;
					} else if (o.get("status").equals("5")) {
						consult += o.get("is_consult").equals("1") ? 1 : 0;
						visits += o.get("is_consult").equals("1") ? 0 : 1;
						tips += Integer.parseInt(o.get("exceptional"));
					}
				}
			}
			return ok("consultCount", consult, "visitsCount", visits, "cancelCount", cancel, "exceptional", tips,
					"money", Seed.CONSULT_PRICE, "registration", Seed.VISIT_FEE);
		}
		case "auth/orders": {
			List<Map<String, String>> done = new ArrayList<>();
			for (Map<String, String> o : orders.values()) {
				if (o.get("doctor_id").equals(u.get("id")) && o.get("status").equals("5")) {
					done.add(o);
				}
			}
			done.sort((a, b) -> Long.compare(Long.parseLong(b.get("ordertime")), Long.parseLong(a.get("ordertime"))));
			List<Object> page = new ArrayList<>();
			for (Map<String, String> o : page(done, q.get("page"), 10)) {
				page.add(rec("id", o.get("id"), "userAvatar", o.get("avatarUrl"), "userName", o.get("username"),
						"is_consult", o.get("is_consult"), "ordertime", o.get("ordertime"), "waittime", o.get("waittime"),
						"real_pay", o.get("real_pay"), "userMobile", o.get("mobile"), "exceptional", o.get("exceptional")));
			}
			return ok("count", (done.size() + 9) / 10, "historys", page);
		}
		case "drug/index": {
			List<Map<String, String>> hit = new ArrayList<>();
			for (Map<String, String> d : drugs.values()) {
				if (d.get("name").contains(q.get("search")) || d.get("specifications").contains(q.get("search"))) {
					hit.add(d);
				}
			}
			int size = q.get("pageSize").matches("\\d+") ? Math.max(1, Integer.parseInt(q.get("pageSize"))) : 20;
			return ok("drug", page(hit, q.get("page"), size));
		}
		case "bbs-case/index":
		case "bbs-case/case-collection": {
			List<Map<String, String>> list = new ArrayList<>();
			for (Map<String, String> c : cases.values()) {
				if (q.path.endsWith("index") || collects.contains(u.get("id") + "/" + c.get("id"))) {
					list.add(c);
				}
			}
			list.sort((a, b) -> b.get("created_at").compareTo(a.get("created_at")));
			return ok("totalPage", (list.size() + 4) / 5, "case",
					rows(page(list, q.get("page"), 5), "id", "author", "title", "intor_doc", "created_at", "authorUrl"));
		}
		case "advertising/index": {
			return ok("advertising", rows(banners.stream().filter(a -> a.get("type").equals(q.get("type"))).toList(),
					"case_id", "url"));
		}
		case "bbs-case/detail":
		case "bbs-case/collection":
		case "bbs-case/cancel-collection":
		case "bbs-case/praise":
		case "bbs-case/cancel-praise":
			return caseAction(q.path.substring(9), u, cases.get(q.get("case_id")));
		case "auth/edit-username":
			if (q.get("username").isEmpty()) {
				return no("姓名不能为空");
			}
			u.put("username", q.get("username"));
			return ok();
		case "auth/edit-sex":
			if (!q.get("sex").matches("[01]")) {
				return no("性别参数错误");
			}
			u.put("sex", q.get("sex"));
			return ok();
		case "auth/update":
			if (!checkCode(q)) {
				return no("验证码错误");
			}
			if (byMobile(mobile) != null) {
				return no("该手机号已注册");
			}
			u.put("mobile", mobile);
			codes.remove(mobile);
			return ok();
		case "auth/advice":
			if (q.get("content").isEmpty()) {
				return no("反馈内容不能为空");
			}
			u.put("advice", q.get("content"));
			return ok();
		case "auth/avatar":
			if (q.file == null) {
				return no("请选择要上传的图片");
			}
			u.put("avatarUrl", store(q));
			return ok("url", u.get("avatarUrl"));
		default:
		}
		if (q.path.startsWith("order/")) {
			return order(q, u, orders.get(q.get("order_id")));
		}
		return fail(404, 0, "404", "接口不存在：" + q.path);
	}

	private Reply order(Req q, Map<String, String> u, Map<String, String> o) {
		if (o == null || !o.get("doctor_id").equals(u.get("id"))) {
			return no("订单不存在");
		}
		String s = o.get("status");
		switch (q.path) {
		case "order/detail":
			return ok("id", o.get("id"), "status", s, "address", o.get("address"), "avatarUrl", o.get("avatarUrl"),
					"is_wx", Integer.parseInt(o.get("is_wx")), "username", o.get("username"), "mobile", o.get("mobile"),
					"registration", Double.parseDouble(o.get("registration")));
		case "order/accept":
			if (!s.equals("12")) {
				return no("订单状态已改变");
			}
			o.put("waittime", "" + Math.max(1, (now() - Long.parseLong(o.get("ordertime"))) / 60));
			return step(u, o, "13");
		case "order/visit":
			if (!s.equals("13")) {
				return no("订单状态已改变");
			}
			step(u, o, "14");
			return ok("registration", Double.parseDouble(o.get("registration")));
		case "order/consult":
			if (!s.equals("13")) {
				return no("订单状态已改变");
			}
			o.putAll(rec("is_consult", "1", "real_pay", Seed.CONSULT_PRICE + ".00"));
			return close(u, o);
		case "order/finish": {
			if (!s.equals("15")) {
				return no("上门服务尚未完成，不能填写病例");
			}
			if (q.get("content").isEmpty()) {
				return no("请填写病例");
			}
			double sum = 0, medicine;
			try {
				for (Map<String, String> d : Json.objects(q.get("drug"))) {
					sum += Double.parseDouble(d.get("price")) * Integer.parseInt(d.get("num"));
				}
				medicine = Double.parseDouble(q.get("medicine"));
			} catch (RuntimeException e) {
				return no("药品数据错误");
			}
			if (Math.abs(sum - medicine) > 0.005) {
				return no("药品金额不符");
			}
			o.putAll(rec("is_consult", "0", "content", q.get("content"), "drug", q.get("drug"), "medicine", q.get("medicine"),
					"real_pay", String.format("%.2f", Double.parseDouble(o.get("registration")) + medicine)));
			return close(u, o);
		}
		default:
			return fail(404, 0, "404", "接口不存在：" + q.path);
		}
	}

	private Reply caseAction(String action, Map<String, String> u, Map<String, String> c) {
		if (c == null) {
			return no("病例不存在");
		}
		String key = u.get("id") + "/" + c.get("id");
		switch (action) {
		case "detail":
			return ok("is_collect", collects.contains(key) ? 1 : 0, "is_praise", praises.contains(key) ? 1 : 0, "title",
					c.get("title"), "praiseCount", praiseCount(c));
		case "collection":
			return collects.add(key) ? ok() : no("您已收藏过该病例");
		case "cancel-collection":
			return collects.remove(key) ? ok() : no("您没有收藏该病例");
		case "praise":
			return praises.add(key) ? ok() : no("您已赞过该病例");
		default:
			return praises.remove(key) ? ok() : no("您还没有赞过该病例");
		}
	}

	private String takeCall(Map<String, String> u, Map<String, String> c) {
		calls.remove(c.get("id"));
		String id = "" + (++seq);
		Map<String, String> o = new LinkedHashMap<>(c);
		o.putAll(rec("id", id, "call_id", c.get("id"), "doctor_id", u.get("id"), "registration", "" + Seed.VISIT_FEE,
				"status", "12", "waittime", "0", "is_consult", "0", "real_pay", "0.00", "exceptional", "0"));
		orders.put(id, o);
		u.put("order_id", id);
		u.put("status", "12");
		return id;
	}

	private Reply step(Map<String, String> u, Map<String, String> o, String status) {
		o.put("status", status);
		u.put("status", status);
		return ok("status", status);
	}

	/** The order is done ("5"): it joins the history and the doctor is free again. */
	private Reply close(Map<String, String> u, Map<String, String> o) {
		o.put("status", "5");
		u.put("order_id", "0");
		u.put("status", "10");
		return ok("status", "10");
	}

	private Reply webcall(Req q) {
		for (String k : List.of("appId", "tel", "timestamp", "sign", "transferNumber", "uniqueId")) {
			if (q.get(k).isEmpty()) {
				return json(400, rec2("code", "400", "msg", "缺少参数 " + k));
			}
		}
		Map<String, String> c = pick(q.p, "appId", "tel", "timestamp", "sign", "transferNumber", "uniqueId");
		c.put("callId", "CB" + (++seq));
		webcalls.add(c);
		return json(200, rec2("code", "0", "msg", "回拨已发起", "data",
				pick(c, "callId", "tel", "transferNumber", "uniqueId")));
	}

	private Reply caseView(String id) {
		Map<String, String> c = cases.get(id);
		if (c == null) {
			return html(404, "病例不存在", "<p>没有编号为 " + esc(id) + " 的病例。</p>");
		}
		String date = LocalDate.ofEpochDay(Long.parseLong(c.get("created_at")) / 86400).toString();
		return html(200, c.get("title"), "<p>作者：" + esc(c.get("author")) + " · " + date + "</p><p>" + esc(c.get("content"))
				+ "</p><p>赞 " + praiseCount(c) + "</p>");
	}

	private Reply noticeView(String userId, String noticeId) {
		Map<String, String> u = users.get(userId);
		if (u == null) {
			return html(404, "通知", "<p>用户不存在。</p>");
		}
		u.put("newNotice", "0");
		StringBuilder b = new StringBuilder();
		for (Map<String, String> n : notices) {
			if (noticeId.isEmpty() || noticeId.equals("0") || noticeId.equals(n.get("id"))) {
				b.append("<h3>").append(esc(n.get("title"))).append("</h3><p>").append(esc(n.get("content"))).append("</p>");
			}
		}
		return html(200, "通知", b.toString());
	}

	// ---- helpers ----

	private int praiseCount(Map<String, String> c) {
		int n = 0;
		for (String k : praises) {
			n += k.endsWith("/" + c.get("id")) ? 1 : 0;
		}
		return n;
	}

	private static String unavailable(Map<String, String> u) {
		return "3".equals(u.get("is_audit")) ? "您还有未完成的订单" : "您的资料尚未通过审核";
	}

	private boolean checkCode(Req q) {
		String c = codes.get(q.get("mobile"));
		return c != null && c.equals(q.get("code"));
	}

	private Map<String, String> byMobile(String mobile) {
		for (Map<String, String> u : users.values()) {
			if (u.get("mobile").equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	private String store(Req q) {
		String n = q.fileName == null ? "" : q.fileName;
		String name = "f" + (++seq) + (n.contains(".") ? n.substring(n.lastIndexOf('.')).toLowerCase() : ".jpg");
		files.put(name, q.file);
		String host = q.ex.getRequestHeaders().getFirst("Host");
		return (q.ex instanceof HttpsExchange ? "https://" : "http://") + host + "/uploads/" + name;
	}

	private static <T> List<T> page(List<T> all, String page, int size) {
		int p = page.matches("\\d+") ? Math.max(1, Integer.parseInt(page)) : 1;
		int from = Math.min(all.size(), (p - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String token() {
		return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
	}

	private static String sessionCookie(HttpExchange ex) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			Matcher m = Pattern.compile("(?:^|;)\\s*RVETSESSION=([^;\\s]+)").matcher(h);
			if (m.find()) {
				return m.group(1);
			}
		}
		return "";
	}

	static Map<String, String> rec(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static List<Object> rows(Collection<Map<String, String>> from, String... keys) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> m : from) {
			l.add(pick(m, keys));
		}
		return l;
	}

	private static Map<String, String> pick(Map<String, String> from, String... keys) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String k : keys) {
			m.put(k, from.getOrDefault(k, ""));
		}
		return m;
	}

	private static Reply ok(Object... kv) {
		Map<String, Object> m = rec2("ok", 1);
		m.putAll(rec2(kv));
		return json(200, m);
	}

	private static Map<String, Object> rec2(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Reply no(String message) {
		return fail(200, 0, "400", message);
	}

	private static Reply fail(int status, int ok, String code, String message) {
		return json(status, rec2("ok", ok, "code", code, "message", message));
	}

	private static Reply json(int status, Object body) {
		Reply r = new Reply();
		r.status = status;
		r.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static Reply html(int status, String title, String body) {
		Reply r = new Reply();
		r.status = status;
		r.type = "text/html; charset=utf-8";
		r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A small solid-colour PNG for the seeded avatars and banners. */
	static byte[] png(int rgb) {
		try {
			java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 64 * 64; i++) {
				im.setRGB(i % 64, i / 64, rgb);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(im, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Query string, then an urlencoded or multipart body (loopj RequestParams). */
	private static void parse(Req q) throws IOException {
		form(q.ex.getRequestURI().getRawQuery(), q.p);
		byte[] body = q.ex.getRequestBody().readAllBytes();
		String ct = q.ex.getRequestHeaders().getFirst("Content-Type");
		if (ct == null || !ct.startsWith("multipart/")) {
			form(new String(body, StandardCharsets.UTF_8), q.p);
			return;
		}
		byte[] sep = ("--" + ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(body, sep, 0);
		while (i >= 0 && i + sep.length + 2 <= body.length && body[i + sep.length] != '-') {
			int start = i + sep.length + 2;
			int next = indexOf(body, sep, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				q.file = data;
				q.fileName = file.group(1);
			} else if (name.find()) {
				q.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			i = next;
		}
	}

	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
