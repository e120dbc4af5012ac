/*
 * Stand-in for the app's member server, which cannot be had (see SERVER.md): a small working
 * replacement on the JDK's HTTP server and Gson, bound to 127.0.0.1, started inside the tests and
 * the start. It serves only the calls the app makes and computes every answer from its state,
 * loaded from seed.json (merchants, card models, cards, records, coupons, messages, POS orders).
 * Every reply is {"errNO", "errMsg", "data"}; JSON keys are the app's model field names.
 */
package com.miritro.member.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemberServer {
	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	private static final String PARTNER_ID = "1900000101";

	private final HttpServer http;
	/** The whole state: the seed's lists, changed by the calls. */
	private final JsonObject db;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, String> phoneIds = new HashMap<String, String>();
	private final List<Map<String, String>> crashes = new ArrayList<Map<String, String>>();
	/** Trades opened by the pay calls, by trade number: cardNo, rechargeId, payMethod, paid, recordId. */
	private final Map<String, JsonObject> trades = new LinkedHashMap<String, JsonObject>();
	private String lastTrade;
	private String[] v;

	private MemberServer(String seedJson) throws IOException {
		db = JsonParser.parseString(seedJson).getAsJsonObject();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		System.setProperty("miritro.server", "http://127.0.0.1:" + http.getAddress().getPort());
	}

	/** Starts on a free loopback port with the seed from the classpath's /seed.json. */
	public static MemberServer start() {
		try (InputStream in = MemberServer.class.getResourceAsStream("/seed.json")) {
			return start(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Starts on a free loopback port with the given seed text. */
	public static MemberServer start(String seedJson) {
		try {
			return new MemberServer(seedJson);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	// ---- test hooks ----

	/** The last code sent by SMS to that phone, or null. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The payment provider's notice: marks a pending trade paid. */
	public synchronized void markPaid(String tradeNo) {
		JsonObject t = trades.get(tradeNo);
		if (t == null) {
			throw new IllegalArgumentException("no trade " + tradeNo);
		}
		t.addProperty("paid", true);
	}

	/** The number of the last trade a pay call opened, or null. */
	public synchronized String lastTrade() {
		return lastTrade;
	}

	/** The crash reports kept, oldest first. */
	public synchronized List<Map<String, String>> crashes() {
		return new ArrayList<Map<String, String>>(crashes);
	}

	/** The push channel id kept for that phone, or null. */
	public synchronized String phoneId(String phone) {
		return phoneIds.get(phone);
	}

	/** The balance of a card (a secondary card's is its main card's). */
	public synchronized double balance(String cardNo) {
		return num(master(one("cards", "cardNo", cardNo)), "balance");
	}

	/** Empties one of the seed's lists, e.g. "coupons", "couponLogs", "messages". */
	public synchronized void clear(String listName) {
		db.add(listName, new JsonArray());
	}

	// ---- HTTP ----

	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int errNO;

		Refusal(int errNO, String errMsg) {
			super(errMsg);
			this.errNO = errNO;
		}
	}

	private static Refusal no(String errMsg) {
		return new Refusal(1, errMsg);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		form(ex.getRequestURI().getRawQuery(), p);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		JsonObject reply = new JsonObject();
		int status = 200;
		try {
			if (body.startsWith("{")) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
					JsonElement val = e.getValue();
					p.put(e.getKey(), val.isJsonNull() ? null : val.isJsonPrimitive() ? val.getAsString() : val.toString());
				}
			} else {
				form(body, p);
			}
			Object data;
			synchronized (this) {
				data = answer(ex.getRequestURI().getPath(), p);
			}
			reply.addProperty("errNO", 0);
			reply.addProperty("errMsg", "");
			reply.add("data", gson.toJsonTree(data));
		} catch (Refusal r) {
			status = r.errNO == 404 ? 404 : 200;
			reply.addProperty("errNO", r.errNO);
			reply.addProperty("errMsg", r.getMessage());
		} catch (RuntimeException e) {
			reply.addProperty("errNO", 1);
			reply.addProperty("errMsg", "请求参数错误");
		}
		byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static void form(String text, Map<String, String> p) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** Whether the path fits the pattern; the segments at "*" are kept in v. */
	private boolean is(String path, String pattern) {
		String[] a = path.split("/", -1), b = pattern.split("/", -1);
		if (a.length != b.length) {
			return false;
		}
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < a.length; i++) {
			if ("*".equals(b[i])) {
				got.add(a[i]);
			} else if (!b[i].equals(a[i])) {
				return false;
			}
		}
		v = got.toArray(new String[0]);
		return true;
	}

	private Object answer(String path, Map<String, String> p) {
		if (is(path, "/member/sms/validate")) return sendSms(p.get("telephone"));
		if (is(path, "/member/login")) return login(p.get("telephone"), p.get("validate"));
		if (is(path, "/member/save/crash")) return saveCrash(p);
		if (is(path, "/member/phoneid/*")) return keepPhoneId(v[0], p.get("phoneid"));
		if (is(path, "/member/card/*/rechargeparm")) return rechargeParams(v[0], p.get("phone"));
		if (is(path, "/member/trans/zhifubao/pay")) return openTrade(p, "6");
		if (is(path, "/member/trans/union/pay")) return openTrade(p, "8");
		if (is(path, "/phone/weixin/order")) return openTrade(p, "3");
		if (is(path, "/member/trans/*/issuccess")) return credit(p.get("tradeNo"));
		if (is(path, "/member/cardholder/*/recharges")) return records("rechargeRecords", cardsOf(v[0]));
		if (is(path, "/pos/cardholder/*/transaction")) return records("consumeRecords", cardsOf(v[0]));
		if (is(path, "/member/coupon/received")) return receivedCoupons(p.get("telephone"));
		if (is(path, "/member/coupon/willreceived")) return receivableMerchants(p);
		if (is(path, "/member/coupon/receive")) return receive(p.get("telephone"), p.get("merchantId"));
		if (is(path, "/member/coupon/detail")) return couponDetail(p);
		if (is(path, "/member/*/cards")) return nearestFirst(cardsOf(v[0]), p);
		if (is(path, "/member/*/rechargedetail")) return recordDetail("rechargeRecords", v[0]);
		if (is(path, "/member/*/transdetail")) return recordDetail("consumeRecords", v[0]);
		if (is(path, "/member/*/consumerec")) return records("consumeRecords", List.of(card(v[0])));
		if (is(path, "/member/*/rechargerec")) return records("rechargeRecords", List.of(card(v[0])));
		if (is(path, "/pos/merchant/cardmodels")) return cardModels(p.get("merchantNo"));
		if (is(path, "/pos/slaveCards")) return secondaryCards(p.get("mastCardNo"));
		if (is(path, "/pos/SlaveCard")) return issueSecondary(p.get("mastCardNo"), p.get("userPhoneNo"));
		if (is(path, "/pos/cancel/secondarycard")) return cancelSecondary(p.get("phone"), p.get("cardNo"));
		if (is(path, "/pos/find/pushmsg")) return messages(p.get("phone"));
		if (is(path, "/pos/*/*/cards")) return atMerchant(v[0], cardsOf(v[1]));
		if (is(path, "/phone/coupon/log")) return couponLog(p.get("phone"));
		if (is(path, "/phone/posorder/reqtrans")) return posOrder(p.get("posOrder"));
		throw new Refusal(404, "请求的服务不存在");
	}

	// ---- state access ----

	private JsonArray list(String name) {
		if (!db.has(name)) {
			db.add(name, new JsonArray());
		}
		return db.getAsJsonArray(name);
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static double num(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	private static double money(double x) {
		return BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	private List<JsonObject> where(String name, String k, String value) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonElement e : list(name)) {
			if (value != null && value.equals(str(e.getAsJsonObject(), k))) {
				r.add(e.getAsJsonObject());
			}
		}
		return r;
	}

	private JsonObject one(String name, String k, String value) {
		List<JsonObject> r = where(name, k, value);
		return r.isEmpty() ? null : r.get(0);
	}

	private int nextId(String name) {
		int max = 0;
		for (JsonElement e : list(name)) {
			max = Math.max(max, (int) num(e.getAsJsonObject(), "id"));
		}
		return max + 1;
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private JsonObject card(String cardNo) {
		JsonObject c = one("cards", "cardNo", cardNo);
		if (c == null) {
			throw no("卡号不存在");
		}
		return c;
	}

	/** A secondary card ("s") shares its main card's balance, discount, model and expiry. */
	private JsonObject master(JsonObject c) {
		return "s".equals(str(c, "type")) ? one("cards", "cardNo", str(c, "mastCardNo")) : c;
	}

	private JsonObject modelOf(JsonObject c) {
		return one("cardModels", "id", str(master(c), "cardModelId"));
	}

	private JsonObject merchantOf(JsonObject c) {
		return one("merchants", "id", str(modelOf(c), "merchantId"));
	}

	private List<JsonObject> cardsOf(String phone) {
		return where("cards", "phone", phone);
	}

	/** The card as the app reads it, with tMerchant and tCardModel. */
	private JsonObject cardView(JsonObject c) {
		JsonObject o = master(c).deepCopy();
		for (Map.Entry<String, JsonElement> e : c.entrySet()) {
			o.add(e.getKey(), e.getValue());
		}
		o.add("tMerchant", merchantOf(c).deepCopy());
		o.add("tCardModel", modelOf(c).deepCopy());
		return o;
	}

	private static double distance(JsonObject m, double lon, double lat) {
		double dx = (num(m, "longitude") - lon) * Math.cos(Math.toRadians((num(m, "latitude") + lat) / 2));
		double dy = num(m, "latitude") - lat;
		return dx * dx + dy * dy;
	}

	private static double coordinate(String s) {
		return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	// ---- login ----

	private Object sendSms(String phone) {
		if (phone == null || !phone.matches("\\d{11}")) {
			throw no("请输入正确的手机号码");
		}
		int code = 100000 + random.nextInt(900000);
		smsCodes.put(phone, Integer.toString(code));
		return null;
	}

	private Object login(String phone, String code) {
		if (phone == null || !smsCodes.containsKey(phone)) {
			throw no("请先获取短信验证码");
		}
		if (!smsCodes.get(phone).equals(code)) {
			throw no("验证码错误");
		}
		if (!list("members").contains(new JsonPrimitive(phone))) {
			list("members").add(phone);
		}
		return Map.of("phone", phone);
	}

	private Object keepPhoneId(String phone, String phoneId) {
		phoneIds.put(phone, phoneId);
		return null;
	}

	private Object saveCrash(Map<String, String> p) {
		crashes.add(new LinkedHashMap<String, String>(p));
		return crashes.size();
	}

	// ---- cards ----

	private Object nearestFirst(List<JsonObject> cards, Map<String, String> p) {
		double lon = coordinate(p.get("longitude")), lat = coordinate(p.get("latitude"));
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject c : cards) {
			r.add(cardView(c));
		}
		r.sort(Comparator.comparingDouble(o -> distance(o.getAsJsonObject("tMerchant"), lon, lat)));
		return r;
	}

	private Object atMerchant(String merchantId, List<JsonObject> cards) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject c : cards) {
			if (merchantId.equals(str(merchantOf(c), "id"))) {
				r.add(cardView(c));
			}
		}
		return r;
	}

	private Object cardModels(String merchantNo) {
		JsonObject m = one("merchants", "merchantNo", merchantNo);
		if (m == null) {
			throw no("商户不存在");
		}
		return where("cardModels", "merchantId", str(m, "id"));
	}

	private Object rechargeParams(String cardNo, String phone) {
		JsonObject c = card(cardNo);
		if (!str(c, "phone").equals(phone)) {
			throw no("该卡不属于当前会员");
		}
		JsonObject o = cardView(c);
		o.add("tRechargeParms", modelOf(c).get("rechargeParms"));
		return o;
	}

	private Object secondaryCards(String mastCardNo) {
		card(mastCardNo);
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject s : where("cards", "mastCardNo", mastCardNo)) {
			JsonObject o = cardView(s);
			JsonObject member = new JsonObject();
			member.addProperty("phone", str(s, "phone"));
			o.add("member", member);
			r.add(o);
		}
		return r;
	}

	private Object issueSecondary(String mastCardNo, String phone) {
		JsonObject m = one("cards", "cardNo", mastCardNo);
		if (m == null || "s".equals(str(m, "type"))) {
			throw no("主卡不存在");
		}
		if (phone == null || !phone.matches("\\d{11}")) {
			throw no("请输入正确的手机号码");
		}
		if (phone.equals(str(m, "phone"))) {
			throw no("不能为自己开通副卡");
		}
		List<JsonObject> held = where("cards", "mastCardNo", mastCardNo);
		for (JsonObject s : held) {
			if (phone.equals(str(s, "phone"))) {
				throw no("该号码已开通此卡的副卡");
			}
		}
		if (held.size() >= (int) num(modelOf(m), "secondaryCardLimit")) {
			throw no("副卡数量已达上限");
		}
		long max = 0;
		for (JsonElement e : list("cards")) {
			String no = str(e.getAsJsonObject(), "cardNo");
			if (no.startsWith(mastCardNo.substring(0, 6))) {
				max = Math.max(max, Long.parseLong(no));
			}
		}
		JsonObject s = new JsonObject();
		s.addProperty("cardNo", Long.toString(max + 1));
		s.addProperty("phone", phone);
		s.addProperty("type", "s");
		s.addProperty("mastCardNo", mastCardNo);
		s.addProperty("createAt", now("yyyy-MM-dd HH:mm:ss"));
		list("cards").add(s);
		return cardView(s);
	}

	private Object cancelSecondary(String phone, String cardNo) {
		JsonObject s = one("cards", "cardNo", cardNo);
		if (s == null || !"s".equals(str(s, "type"))) {
			throw no("副卡不存在");
		}
		if (!str(master(s), "phone").equals(phone)) {
			throw no("只有主卡持有人可以取消副卡");
		}
		list("cards").remove(s);
		return null;
	}

	// ---- records ----

	/** A record with its merchant (tMerchant for recharges, merchant for consumption). */
	private JsonObject recordView(String name, JsonObject r) {
		JsonObject o = r.deepCopy();
		JsonObject m = merchantOf(card(str(r, "cardNo")));
		o.addProperty("merchantId", (int) num(m, "id"));
		o.add("rechargeRecords".equals(name) ? "tMerchant" : "merchant", m.deepCopy());
		return o;
	}

	/** The records of those cards, newest first. */
	private Object records(String name, List<JsonObject> cards) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject c : cards) {
			for (JsonObject rec : where(name, "cardNo", str(c, "cardNo"))) {
				r.add(recordView(name, rec));
			}
		}
		r.sort(Comparator.comparing((JsonObject o) -> str(o, "date") + " " + str(o, "time")).reversed());
		return r;
	}

	private Object recordDetail(String name, String id) {
		JsonObject r = one(name, "id", id);
		if (r == null) {
			throw no("交易记录不存在");
		}
		JsonObject o = recordView(name, r);
		if ("rechargeRecords".equals(name)) {
			o.addProperty("balance", num(master(card(str(r, "cardNo"))), "balance"));
		}
		return o;
	}

	// ---- recharge ----

	/** The recharge option with that id among the card models of the card's merchant. */
	private JsonObject option(JsonObject c, String rechargeId, JsonObject[] modelOut) {
		for (JsonObject model : where("cardModels", "merchantId", str(merchantOf(c), "id"))) {
			for (JsonElement e : model.getAsJsonArray("rechargeParms")) {
				if (str(e.getAsJsonObject(), "id").equals(rechargeId)) {
					modelOut[0] = model;
					return e.getAsJsonObject();
				}
			}
		}
		throw no("充值选项不存在");
	}

	private Object openTrade(Map<String, String> p, String payMethod) {
		JsonObject c = card(p.get("cardNo"));
		JsonObject opt = option(c, p.get("rechargeId"), new JsonObject[1]);
		String tradeNo = now("yyyyMMddHHmmss") + String.format("%04d", trades.size() + 1);
		String fee = String.format("%.2f", num(opt, "rechargeAmount"));
		JsonObject t = new JsonObject();
		t.addProperty("cardNo", str(c, "cardNo"));
		t.addProperty("rechargeId", p.get("rechargeId"));
		t.addProperty("payMethod", payMethod);
		t.addProperty("paid", false);
		trades.put(tradeNo, t);
		lastTrade = tradeNo;
		Map<String, String> d = new LinkedHashMap<String, String>();
		if ("6".equals(payMethod)) {
			d.put("payInfo", "partner=\"" + PARTNER_ID + "\"&out_trade_no=\"" + tradeNo + "\"&subject=\"会员卡充值\"&body=\"卡号"
					+ str(c, "cardNo") + "\"&total_fee=\"" + fee + "\"");
			d.put("transNO", tradeNo);
		} else if ("8".equals(payMethod)) {
			d.put("tn", "TN" + tradeNo);
			d.put("orderId", tradeNo);
		} else {
			d.put("partnerid", PARTNER_ID);
			d.put("prepayid", "wx" + tradeNo);
			d.put("noncestr", Long.toHexString(random.nextLong()));
			d.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
			d.put("package", "Sign=WXPay");
			d.put("sign", md5("appid=" + APP_ID + "&noncestr=" + d.get("noncestr") + "&package=Sign=WXPay&partnerid=" + PARTNER_ID
					+ "&prepayid=" + d.get("prepayid") + "&timestamp=" + d.get("timestamp")));
			d.put("outtradeno", tradeNo);
		}
		return d;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Credits a paid trade once: amount and gift to the card, a recharge record; data = its id. */
	private Object credit(String tradeNo) {
		JsonObject t = trades.get(tradeNo);
		if (t == null) {
			throw no("交易不存在");
		}
		if (!t.get("paid").getAsBoolean()) {
			throw no("未查询到支付结果，请稍后再试");
		}
		if (t.has("recordId")) {
			return t.get("recordId").getAsInt();
		}
		JsonObject c = master(card(str(t, "cardNo")));
		JsonObject[] model = new JsonObject[1];
		JsonObject opt = option(c, str(t, "rechargeId"), model);
		double balance = money(num(c, "balance") + num(opt, "rechargeAmount") + num(opt, "giveAmount"));
		c.addProperty("balance", balance);
		c.addProperty("cardModelId", (int) num(model[0], "id"));
		c.addProperty("discount", str(opt, "discount"));
		JsonObject r = new JsonObject();
		int id = nextId("rechargeRecords");
		r.addProperty("id", id);
		r.addProperty("cardNo", str(t, "cardNo"));
		r.addProperty("date", now("yyyy-MM-dd"));
		r.addProperty("time", now("HH:mm:ss"));
		r.addProperty("rechargeType", "1");
		r.addProperty("payMethod", str(t, "payMethod"));
		r.addProperty("amount", num(opt, "rechargeAmount"));
		r.addProperty("giveAmount", num(opt, "giveAmount"));
		r.addProperty("discount", num(opt, "discount"));
		r.addProperty("balance", balance);
		r.addProperty("finalAmt", num(opt, "rechargeAmount"));
		list("rechargeRecords").add(r);
		t.addProperty("recordId", id);
		return id;
	}

	// ---- messages ----

	private Object messages(String phone) {
		List<String> merchantIds = new ArrayList<String>();
		for (JsonObject c : cardsOf(phone)) {
			merchantIds.add(str(merchantOf(c), "id"));
		}
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonElement e : list("messages")) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			if (merchantIds.contains(str(o, "merchantId"))) {
				o.add("merchant", one("merchants", "id", str(o, "merchantId")).deepCopy());
				r.add(o);
			}
		}
		r.sort(Comparator.comparing((JsonObject o) -> str(o, "createAt")).reversed());
		return r;
	}

	// ---- coupons ----

	private JsonObject modelView(JsonObject model) {
		JsonObject o = model.deepCopy();
		o.add("makeMerchant", one("merchants", "id", str(model, "merchantId")).deepCopy());
		return o;
	}

	/** The member's unused coupons, one coupon model each with their count. */
	private Object receivedCoupons(String phone) {
		Map<String, JsonObject> byModel = new LinkedHashMap<String, JsonObject>();
		for (JsonObject c : where("coupons", "phone", phone)) {
			if ("1".equals(str(c, "status"))) {
				JsonObject o = byModel.get(str(c, "couponModelId"));
				if (o == null) {
					o = modelView(one("couponModels", "id", str(c, "couponModelId")));
					o.addProperty("count", 0);
					byModel.put(str(c, "couponModelId"), o);
				}
				o.addProperty("count", (int) num(o, "count") + 1);
			}
		}
		if (byModel.isEmpty()) {
			throw new Refusal(80, "您还没有优惠券，快去领券中心看看吧");
		}
		return new ArrayList<JsonObject>(byModel.values());
	}

	/** The coupon models of that merchant (or of all when null) the member has not received yet. */
	private List<JsonObject> receivable(String phone, String merchantId) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonElement e : list("couponModels")) {
			JsonObject model = e.getAsJsonObject();
			boolean had = false;
			for (JsonObject c : where("coupons", "couponModelId", str(model, "id"))) {
				had |= phone != null && phone.equals(str(c, "phone"));
			}
			if (!had && (merchantId == null || merchantId.equals(str(model, "merchantId")))) {
				r.add(model);
			}
		}
		return r;
	}

	private Object receivableMerchants(Map<String, String> p) {
		Map<String, JsonObject> byMerchant = new LinkedHashMap<String, JsonObject>();
		for (JsonObject model : receivable(p.get("telephone"), null)) {
			JsonObject m = byMerchant.computeIfAbsent(str(model, "merchantId"), id -> {
				JsonObject o = one("merchants", "id", id).deepCopy();
				o.add("couponModelList", new JsonArray());
				return o;
			});
			m.getAsJsonArray("couponModelList").add(modelView(model));
		}
		if (byMerchant.isEmpty()) {
			throw new Refusal(80, "暂无可领取的优惠券");
		}
		double lon = coordinate(p.get("longitude")), lat = coordinate(p.get("latitude"));
		List<JsonObject> r = new ArrayList<JsonObject>(byMerchant.values());
		r.sort(Comparator.comparingDouble(m -> distance(m, lon, lat)));
		return r;
	}

	private Object receive(String phone, String merchantId) {
		List<JsonObject> models = receivable(phone, merchantId);
		if (phone == null || phone.isEmpty() || models.isEmpty()) {
			throw no("该商户的优惠券已经领完了");
		}
		long max = 0;
		for (JsonElement e : list("coupons")) {
			max = Math.max(max, Long.parseLong(str(e.getAsJsonObject(), "code")));
		}
		int given = 0;
		for (JsonObject model : models) {
			for (int i = 0; i < Math.max(1, (int) num(model, "count")); i++) {
				JsonObject c = new JsonObject();
				c.addProperty("code", Long.toString(++max));
				c.addProperty("phone", phone);
				c.addProperty("couponModelId", (int) num(model, "id"));
				c.addProperty("status", "1");
				c.addProperty("receiveDate", now("yyyy-MM-dd"));
				list("coupons").add(c);
				given++;
			}
		}
		return given;
	}

	private Object couponDetail(Map<String, String> p) {
		String status = p.get("status") == null ? "1" : p.get("status");
		for (JsonObject c : where("coupons", "phone", p.get("telephone"))) {
			if (str(c, "couponModelId").equals(p.get("couponModelId")) && status.equals(str(c, "status"))) {
				JsonObject model = one("couponModels", "id", str(c, "couponModelId"));
				String endDate = "";
				if ("1".equals(str(model, "expireType"))) {
					endDate = str(model, "endDate");
				} else if ("2".equals(str(model, "expireType"))) {
					try {
						Calendar cal = Calendar.getInstance();
						cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(str(c, "receiveDate")));
						cal.add(Calendar.DATE, (int) num(model, "availableDays"));
						endDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
					} catch (java.text.ParseException e) {
						throw new IllegalStateException(e);
					}
				}
				JsonObject o = new JsonObject();
				o.addProperty("code", str(c, "code"));
				o.addProperty("endDate", endDate);
				o.add("couponModel", modelView(model));
				JsonArray where = new JsonArray();
				where.add(one("merchants", "id", str(model, "merchantId")).deepCopy());
				o.add("chgOffMerchList", where);
				return o;
			}
		}
		throw no("优惠券不存在");
	}

	/** The member's coupon uses, newest first, as UseCoupon reads them. */
	private Object couponLog(String phone) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject l : where("couponLogs", "phone", phone)) {
			JsonObject model = one("couponModels", "id", str(l, "couponModelId"));
			JsonObject m = one("merchants", "id", str(l, "merchantId"));
			JsonObject o = new JsonObject();
			o.addProperty("count", (int) num(l, "count"));
			o.addProperty("couponModelDiscount", (int) num(model, "discount"));
			o.addProperty("couponModelType", str(model, "type"));
			o.addProperty("chargeOffMerchantName", str(m, "name"));
			o.addProperty("chargeOffMerchantNewLogo", str(m, "newLogo"));
			o.addProperty("formatAmount", String.format("%.2f", num(l, "amount")));
			o.addProperty("date", str(l, "date"));
			r.add(o);
		}
		if (r.isEmpty()) {
			throw new Refusal(80, "暂无用券记录");
		}
		r.sort(Comparator.comparing((JsonObject o) -> str(o, "date")).reversed());
		return r;
	}

	/** A POS order as PosOreder reads it: merchant name and logo, and the card's balance now. */
	private Object posOrder(String id) {
		JsonObject po = one("posOrders", "id", id);
		if (po == null) {
			throw no("订单不存在");
		}
		JsonObject m = one("merchants", "id", str(po, "merchantId"));
		JsonObject o = new JsonObject();
		o.addProperty("merchnantName", str(m, "name"));
		o.addProperty("merchantLogo", str(m, "newLogo"));
		o.addProperty("orderTotalAmt", num(po, "orderTotalAmt"));
		o.addProperty("couponCount", str(po, "couponCount"));
		o.addProperty("couponAmt", num(po, "couponAmt"));
		o.addProperty("transAmt", num(po, "transAmt"));
		o.addProperty("formatAmount", String.format("%.2f", num(po, "transAmt")));
		if (str(po, "cardNo") != null) {
			o.addProperty("cardNo", str(po, "cardNo"));
			o.addProperty("cardBalance", num(master(card(str(po, "cardNo"))), "balance"));
		}
		return o;
	}
}
