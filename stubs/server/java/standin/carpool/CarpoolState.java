// Stand-in for the carpool API server: its in-memory state and rules (drivers, SMS codes,
// orders and trips, messages, pushes). CarpoolServer carries the HTTP side.
package standin.carpool;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;

public class CarpoolState {

	static final long CODE_TTL_MS = 10 * 60 * 1000L;
	static final int DEFAULT_OFFER_SECONDS = 60;
	/** seconds between the app's state polls and location uploads (the app needs at least 60) */
	static final int POLLING_SECONDS = 60, LATLNG_SECONDS = 60;
	static final String KF_NUMBER = "4008000000";

	static class Driver {
		int uid, star = 5, status, isself, balance;
		String phone, pwd, name = "", logo = "", passport;
		String carnum, carowner, cartime, cardnum, dtime, carcolor, carmodel, lat, lng, posname;
		final Map<String, String> pics = new HashMap<>(), push = new HashMap<>();
		final List<String> files = new ArrayList<>();
		boolean working;
		Order offer;
		String offerUdlid;
		Trip trip;
		final List<Trip> history = new ArrayList<>();
		final List<Msg> msgs = new ArrayList<>();
	}

	/** A passenger order; the public fields are those of the app's OrderPassengerInfoBean. */
	static class Order {
		public String phone, name, uid, orderid, gotime, saddr, eaddr, saddrname, eaddrname;
		public double slat, elat, slng, elng;
		/** 0 offered, 1 taken, 4 on board, 5 arrived, -1 withdrawn */
		public int status;
		public int type, gosoon, pnum, rmb, paytype, paystatus = 1;
		transient String scity, ecity, etime;
		transient int krmb;
		transient long deadline, placed;
	}

	static class Trip {
		String udlid, etime;
		long itime;
		/** 2 taken, pickup not started; 4 picking up; 5 under way */
		int phase = 2;
		final List<Order> orders = new ArrayList<>();
	}

	/** A message; the public fields are those of the app's MsgBean.MsgItemBean. */
	static class Msg {
		public String msgid, title, content;
		public long ctime;
		public int isdel, hasread, isplayout;
	}

	static class Code {
		String code;
		long sentAt;
	}

	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();
	private final Map<Integer, Driver> drivers = new TreeMap<>();
	private final Map<String, Driver> byPhone = new HashMap<>();
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<String, String> lastCodes = new HashMap<>();
	private final Map<String, Order> orders = new HashMap<>();
	private final Map<String, String> passengerIds = new HashMap<>();
	private final Map<String, byte[]> stored = new HashMap<>();
	private final List<String> outbox = new ArrayList<>();
	private int nextUid = 10001, nextOrder = 1, nextTrip = 1, nextMsg = 1, nextFile = 1;
	/** seeded from the clock so payloads of a later run still count as newer */
	private static long lastPushId = System.currentTimeMillis();
	private int apkVersionCode = 1;
	private String apkVersion = "1.0", apkNote = "", apkForce = "0";

	// ---- the other side of the service, and test access ----

	/** Creates a driver who can log in and take orders (registration and car info done). */
	public synchronized String registerDriver(String phone, String pwd, String name) {
		Driver d = newDriver(phone, pwd);
		d.name = name == null ? "" : name;
		d.status = 1;
		return String.valueOf(d.uid);
	}

	/** The last SMS code sent to this phone, for any reason; null if none. */
	public synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	/** Returns the push payloads (PushResultBean JSON) queued since the last call, oldest first. */
	public synchronized List<String> takeOutbox() {
		List<String> out = new ArrayList<>(outbox);
		outbox.clear();
		return out;
	}

	/**
	 * A passenger places an order: fields as the order's (name, phone, scity, ecity, saddr, eaddr,
	 * saddrname, eaddrname, slat, slng, elat, elng, gotime, gosoon, type, pnum, rmb, krmb, and
	 * paytype, the pay method chosen: 1 cash, 2 WeChat), plus
	 * "driver" (phone or uid, else the first free working driver) and "offersec" (time to take it).
	 * Returns the order id, or null when no driver can be offered it.
	 */
	public synchronized String placeOrder(Map<String, String> f) {
		expireOffers();
		Driver d = null;
		String want = f.get("driver");
		for (Driver c : drivers.values()) {
			boolean named = want == null || want.equals(c.phone) || want.equals(String.valueOf(c.uid));
			if (named && c.working && c.status == 1 && c.offer == null && (c.trip == null || c.trip.phase == 2)) {
				d = c;
				break;
			}
		}
		if (d == null) {
			return null;
		}
		Order o = new Order();
		o.orderid = String.valueOf(nextOrder++);
		o.phone = str(f, "phone", "1390000" + String.format("%04d", Integer.parseInt(o.orderid) % 10000));
		o.name = str(f, "name", "乘客" + o.orderid);
		if (!passengerIds.containsKey(o.phone)) {
			passengerIds.put(o.phone, String.valueOf(50001 + passengerIds.size()));
		}
		o.uid = passengerIds.get(o.phone);
		o.scity = str(f, "scity", "");
		o.ecity = str(f, "ecity", "");
		o.saddr = str(f, "saddr", "");
		o.eaddr = str(f, "eaddr", "");
		o.saddrname = str(f, "saddrname", o.saddr);
		o.eaddrname = str(f, "eaddrname", o.eaddr);
		o.slat = num(f, "slat");
		o.slng = num(f, "slng");
		o.elat = num(f, "elat");
		o.elng = num(f, "elng");
		o.gosoon = (int) num(f, "gosoon", 1);
		o.gotime = str(f, "gotime", time(System.currentTimeMillis()));
		o.type = (int) num(f, "type", 0);
		o.pnum = (int) num(f, "pnum", 1);
		o.rmb = (int) num(f, "rmb", 0);
		o.krmb = (int) num(f, "krmb", 0);
		o.paytype = (int) num(f, "paytype", 0);
		o.placed = System.currentTimeMillis();
		o.deadline = o.placed + 1000L * (long) num(f, "offersec", DEFAULT_OFFER_SECONDS);
		orders.put(o.orderid, o);
		d.offer = o;
		d.offerUdlid = d.trip != null ? d.trip.udlid : "T" + (nextTrip++);
		push(1, d, "neworder", o.orderid);
		return o.orderid;
	}

	/** The passenger pays (paytype 1 cash, 2 WeChat); WeChat money goes to the driver's balance. */
	public synchronized boolean pay(String orderid, int paytype) {
		Order o = orders.get(orderid);
		if (o == null || o.status < 1 || o.paystatus != 1 || (paytype != 1 && paytype != 2)) {
			return false;
		}
		o.paystatus = 2;
		o.paytype = paytype;
		Driver d = driverOf(o);
		if (paytype == 2 && d != null) {
			d.balance += o.rmb - o.krmb;
		}
		return true;
	}

	/** Staff send a driver (phone or uid) a message; a spoken one is also pushed. Null if no such driver. */
	public synchronized String sendMessage(String driver, String title, String content, boolean spoken) {
		Driver d = byPhone.get(driver);
		if (d == null && driver != null && driver.matches("\\d+")) {
			d = drivers.get(Integer.valueOf(driver));
		}
		if (d == null) {
			return null;
		}
		Msg m = new Msg();
		m.msgid = String.valueOf(nextMsg++);
		m.title = title == null ? "" : title;
		m.content = content == null ? "" : content;
		m.ctime = System.currentTimeMillis() / 1000;
		m.isplayout = spoken ? 1 : 0;
		d.msgs.add(m);
		if (spoken) {
			push(2, d, "msg", m.msgid);
		}
		return m.msgid;
	}

	/** What the server holds of a driver (phone): {lat, lng, posname} of the last updloc; null if unknown. */
	public synchronized String[] position(String phone) {
		Driver d = byPhone.get(phone);
		return d == null ? null : new String[] { d.lat, d.lng, d.posname };
	}

	/** The push id a driver (phone) bound with act (bind, bindxg, bindxmi); null if none. */
	public synchronized String pushBinding(String phone, String act) {
		Driver d = byPhone.get(phone);
		return d == null ? null : d.push.get(act);
	}

	/** Publishes a new release of the app (what getapk compares the caller's versionCode with). */
	public synchronized void publishApk(int versionCode, String version, String note, boolean force) {
		apkVersionCode = versionCode;
		apkVersion = version;
		apkNote = note == null ? "" : note;
		apkForce = force ? "1" : "0";
	}

	synchronized byte[] storedFile(String name) {
		return stored.get(name);
	}

	synchronized byte[] apkFile(String name) {
		return name.equals(apkVersionCode + ".apk") ? ("stand-in apk " + apkVersion).getBytes() : null;
	}

	// ---- the app's side ----

	/** Login with the decrypted fields (account, passwd, ...). */
	synchronized Map<String, Object> login(Map<String, String> f) {
		Driver d = byPhone.get(f.get("account"));
		if (d == null || d.pwd == null || !d.pwd.equals(f.get("passwd"))) {
			return fail("手机号或密码错误");
		}
		d.passport = d.uid + "_" + hex(16);
		return user(d, succ(d, null));
	}

	/** Login by passport alone (launch). */
	synchronized Map<String, Object> relogin(Map<String, String> f) {
		Driver d = auth(f);
		return d == null ? authFail() : user(d, succ(d, null));
	}

	synchronized Map<String, Object> sendCode(Map<String, String> f) {
		String act = f.get("act"), phone = f.get("phone");
		if (phone == null || !phone.matches("\\d{11}")) {
			return fail("请输入正确的手机号");
		}
		Driver d = byPhone.get(phone);
		if ("reg".equals(act)) {
			if (d != null && d.pwd != null) {
				return fail("该手机号已注册");
			}
		} else if ("reset".equals(act)) {
			if (d == null) {
				return fail("该手机号未注册");
			}
		} else {
			return fail("未知操作");
		}
		Code c = new Code();
		c.code = String.format("%06d", random.nextInt(1000000));
		c.sentAt = System.currentTimeMillis();
		codes.put(phone + "|" + act, c);
		lastCodes.put(phone, c.code);
		System.out.println("[carpool stand-in] SMS to " + phone + " (" + act + "): " + c.code);
		return succ(null, "验证码已发送");
	}

	/** Registration (with rfid/ugid) or password reset, from the decrypted fields. */
	synchronized Map<String, Object> setPassword(Map<String, String> f) {
		String phone = f.get("phone"), pwd = f.get("pwd");
		boolean reg = f.containsKey("rfid") || f.containsKey("ugid");
		if (!"changepwd".equals(f.get("act"))) {
			return fail("未知操作");
		}
		Code c = codes.get(phone + "|" + (reg ? "reg" : "reset"));
		if (c == null || !c.code.equals(f.get("code")) || System.currentTimeMillis() - c.sentAt > CODE_TTL_MS) {
			return fail("验证码错误或已过期");
		}
		if (pwd == null || pwd.length() < 6) {
			return fail("密码至少6位");
		}
		Driver d = byPhone.get(phone);
		if (reg && d != null && d.pwd != null) {
			return fail("该手机号已注册");
		}
		if (!reg && d == null) {
			return fail("该手机号未注册");
		}
		codes.remove(phone + "|" + (reg ? "reg" : "reset"));
		if (d == null) {
			d = newDriver(phone, pwd);
		}
		d.pwd = pwd;
		d.passport = d.uid + "_" + hex(16);
		return user(d, succ(d, null));
	}

	/** /driver/cpdriver.php */
	synchronized Map<String, Object> cpdriver(Map<String, String> f, String base) {
		expireOffers();
		String act = f.get("act") == null ? "" : f.get("act");
		Driver d = auth(f);
		if (act.equals("getapk")) {
			Map<String, Object> r = succ(d, null);
			int caller = (int) num(f, "versionCode", 0);
			r.put("isnew", apkVersionCode > caller ? "1" : "0");
			r.put("version", apkVersion);
			r.put("note", apkNote);
			r.put("isforce", apkForce);
			r.put("apkaddr", base + "/driver/apk/" + apkVersionCode + ".apk");
			return r;
		}
		if (d == null) {
			return authFail();
		}
		Trip t = d.trip;
		String udlid = f.get("udlid");
		switch (act) {
		case "getdstate":
		case "updloc": {
			if (act.equals("updloc")) {
				d.lat = f.get("lat");
				d.lng = f.get("lng");
				d.posname = f.get("posname");
			}
			Map<String, Object> r = succ(d, null);
			// no orders go to a driver whose registration is not complete: no need to follow him
			r.put("stopup", d.status == 1 ? 0 : 1);
			return r;
		}
		case "orderinfo": {
			Map<String, Object> r = succ(d, null);
			r.put("udlid", t != null ? t.udlid : d.offer != null ? d.offerUdlid : "");
			r.put("kfnumber", KF_NUMBER);
			r.put("itime", t != null ? t.itime : d.offer != null ? d.offer.placed / 1000 : 0);
			List<Order> offered = new ArrayList<>();
			if (d.offer != null) {
				offered.add(d.offer);
			}
			r.put("neworder", offered);
			r.put("takenorder", t != null ? t.orders : new ArrayList<Order>());
			return r;
		}
		case "takeorder":
			if (d.offer == null) {
				return fail(d, "订单已失效");
			}
			if (!d.offerUdlid.equals(udlid)) {
				return fail(d, "订单不存在");
			}
			if (t == null) {
				t = d.trip = new Trip();
				t.udlid = udlid;
				t.itime = System.currentTimeMillis() / 1000;
			}
			d.offer.status = 1;
			t.orders.add(d.offer);
			d.offer = null;
			return succ(d, "抢单成功");
		case "starttakepassenger":
			if (t == null || !t.udlid.equals(udlid) || t.phase != 2) {
				return fail(d, "当前不能开始接人");
			}
			if (d.offer != null) {
				return fail(d, "请先处理新订单");
			}
			t.phase = 4;
			return succ(d, null);
		case "takepassenger": {
			Order o = tripOrder(t, udlid, f.get("orderid"));
			if (o == null || t.phase < 4 || o.status != 1) {
				return fail(d, "当前不能接该乘客");
			}
			o.status = 4;
			return succ(d, null);
		}
		case "cardepart": {
			boolean onBoard = false;
			if (t != null) {
				for (Order o : t.orders) {
					onBoard |= o.status == 4;
				}
			}
			if (t == null || !t.udlid.equals(udlid) || t.phase != 4 || !onBoard) {
				return fail(d, "还没有接到乘客");
			}
			t.phase = 5;
			return succ(d, null);
		}
		case "passengerarrived": {
			Order o = tripOrder(t, udlid, f.get("orderid"));
			if (o == null || t.phase != 5 || o.status != 4) {
				return fail(d, "当前不能送达该乘客");
			}
			o.status = 5;
			o.etime = time(System.currentTimeMillis());
			boolean all = true;
			for (Order p : t.orders) {
				all &= p.status == 5;
			}
			if (all) {
				t.etime = o.etime;
				d.history.add(0, t);
				d.trip = null;
			}
			return succ(d, null);
		}
		case "getpaystatus": {
			Order o = tripOrder(t, udlid, f.get("orderid"));
			for (Trip h : d.history) {
				o = o != null ? o : tripOrder(h, udlid, f.get("orderid"));
			}
			if (o == null) {
				return fail(d, "订单不存在");
			}
			Map<String, Object> r = succ(d, null);
			r.put("data", o.paystatus);
			return r;
		}
		case "dstartwork":
			if (d.status != 1) {
				return fail(d, "请先完善车辆资料");
			}
			d.working = true;
			return succ(d, null);
		case "drest":
			if (t != null || d.offer != null) {
				return fail(d, "正在服务订单，不能收车");
			}
			d.working = false;
			return succ(d, null);
		case "msglist":
		case "pmsglist": {
			List<Msg> list = new ArrayList<>();
			for (int i = d.msgs.size() - 1; i >= 0; i--) {
				Msg m = d.msgs.get(i);
				if (m.isdel == 0 && (act.equals("msglist") || (m.isplayout == 1 && m.hasread == 0))) {
					list.add(m);
				}
			}
			if (act.equals("msglist")) {
				int start = Math.max(0, (int) num(f, "start", 0)), size = (int) num(f, "size", 20);
				list = new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(list.size(), start + Math.max(0, size))));
			}
			Map<String, Object> r = succ(d, null);
			r.put("data", gson.toJsonTree(list));
			if (act.equals("msglist")) {
				// a listed message that is not to be spoken has now been read; spoken ones are read once played
				for (Msg m : list) {
					m.hasread = m.isplayout == 0 ? 1 : m.hasread;
				}
			}
			return r;
		}
		case "hidemsg":
		case "hasreadmsg": {
			Msg m = null;
			for (Msg x : d.msgs) {
				m = x.msgid.equals(f.get("msgid")) ? x : m;
			}
			if (m == null) {
				return fail(d, "消息不存在");
			}
			if (act.equals("hidemsg")) {
				m.isdel = 1;
			} else {
				m.hasread = 1;
			}
			return succ(d, null);
		}
		case "getmyinfo": {
			Map<String, Object> r = user(d, succ(d, null));
			int unread = 0;
			for (Msg m : d.msgs) {
				unread += m.isdel == 0 && m.hasread == 0 ? 1 : 0;
			}
			r.put("carnum", d.carnum);
			r.put("unreadnum", unread);
			r.put("qrcode", base + "/driver/qr/" + d.uid + ".png");
			r.put("isself", d.isself);
			return r;
		}
		case "getbalance": {
			if (!String.valueOf(d.uid).equals(f.get("driverid"))) {
				return fail(d, "无权查看");
			}
			Map<String, Object> r = succ(d, null);
			r.put("data", d.balance);
			return r;
		}
		case "gettriplist":
		case "gettripdetail": {
			List<Map<String, Object>> data = new ArrayList<>();
			if (act.equals("gettriplist")) {
				int start = Math.max(0, (int) num(f, "start", 0)), size = (int) num(f, "size", 20);
				for (int i = start; i < d.history.size() && i < start + size; i++) {
					data.add(tripItem(d.history.get(i)));
				}
			} else {
				Trip h = null;
				for (Trip x : d.history) {
					h = x.udlid.equals(udlid) ? x : h;
				}
				if (h == null) {
					return fail(d, "行程不存在");
				}
				for (Order o : h.orders) {
					data.add(legItem(h, o));
				}
			}
			Map<String, Object> r = succ(d, null);
			r.put("data", data);
			return r;
		}
		case "updbaseinfo": {
			if (empty(f.get("carnum")) || empty(f.get("dname"))) {
				return fail(d, "请填写车牌号和司机姓名");
			}
			d.carnum = f.get("carnum");
			d.carowner = f.get("carowner");
			d.cartime = f.get("cartime");
			d.name = f.get("dname");
			d.cardnum = f.get("cardnum");
			d.dtime = f.get("dtime");
			d.carcolor = f.get("carcolor");
			d.carmodel = f.get("carmodel");
			return succ(d, null);
		}
		case "upcarpicpath": {
			for (String k : new String[] { "caridpic", "dpic", "upic", "carpic" }) {
				String url = f.get(k);
				if (empty(url) || !d.files.contains(url.substring(url.lastIndexOf('/') + 1))) {
					return fail(d, "请先上传证件照片");
				}
			}
			if (d.carnum == null) {
				return fail(d, "请先填写车辆信息");
			}
			for (String k : new String[] { "caridpic", "dpic", "upic", "carpic" }) {
				d.pics.put(k, f.get(k));
			}
			d.status = 1;
			return succ(d, null);
		}
		case "getjmstate": {
			Map<String, Object> r = succ(d, d.status == 1 ? "" : "您的车辆资料尚未完善，请尽快补充，完善后才能接单");
			r.put("showtip", d.status == 1 ? 0 : 1);
			return r;
		}
		default:
			return fail(d, "未知操作");
		}
	}

	/** /driver/upload.php: files maps a field name to its bytes and the uploaded file name. */
	synchronized Map<String, Object> upload(Map<String, String> f, Map<String, Object[]> files, String base) {
		Driver d = auth(f);
		if (d == null) {
			return authFail();
		}
		String[] keys = "setlogo".equals(f.get("act")) ? new String[] { "logo" }
				: "setcarpic".equals(f.get("act")) ? new String[] { "upic", "caridpic", "dpic", "carpic" } : null;
		if (keys == null) {
			return fail(d, "未知操作");
		}
		for (String k : keys) {
			if (!files.containsKey(k) || ((byte[]) files.get(k)[0]).length == 0) {
				return fail(d, "缺少照片：" + k);
			}
		}
		Map<String, Object> r = succ(d, null);
		for (String k : keys) {
			String fn = (String) files.get(k)[1];
			String ext = fn != null && fn.lastIndexOf('.') > 0 ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : ".jpg";
			String name = d.uid + "_" + (nextFile++) + "_" + k + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".jpg");
			stored.put(name, (byte[]) files.get(k)[0]);
			d.files.add(name);
			r.put(k, base + "/driver/files/" + name);
		}
		if (files.containsKey("logo")) {
			d.logo = (String) r.get("logo");
		}
		return r;
	}

	/** /driver/driverpush.php: bind (user_id, channel_id), bindxg and bindxmi (token). */
	synchronized Map<String, Object> bindPush(Map<String, String> f) {
		Driver d = auth(f);
		if (d == null) {
			return authFail();
		}
		String act = f.get("act");
		String value = "bind".equals(act) ? f.get("user_id") : f.get("token");
		if (!"bind".equals(act) && !"bindxg".equals(act) && !"bindxmi".equals(act)) {
			return fail(d, "未知操作");
		}
		if (empty(value)) {
			return fail(d, "缺少推送标识");
		}
		d.push.put(act, "bind".equals(act) ? value + "/" + f.get("channel_id") : value);
		return succ(d, null);
	}

	// ---- helpers ----

	private Driver newDriver(String phone, String pwd) {
		if (byPhone.containsKey(phone)) {
			throw new IllegalArgumentException("phone already registered: " + phone);
		}
		Driver d = new Driver();
		d.uid = nextUid++;
		d.phone = phone;
		d.pwd = pwd;
		drivers.put(d.uid, d);
		byPhone.put(phone, d);
		return d;
	}

	private Driver auth(Map<String, String> f) {
		String p = f.get("passport");
		int i = p == null ? -1 : p.indexOf('_');
		if (i <= 0 || !p.substring(0, i).matches("\\d{1,9}")) {
			return null;
		}
		Driver d = drivers.get(Integer.valueOf(p.substring(0, i)));
		return d != null && p.equals(d.passport) ? d : null;
	}

	private Driver driverOf(Order o) {
		for (Driver d : drivers.values()) {
			if (d.offer == o || (d.trip != null && d.trip.orders.contains(o))) {
				return d;
			}
			for (Trip t : d.history) {
				if (t.orders.contains(o)) {
					return d;
				}
			}
		}
		return null;
	}

	private void expireOffers() {
		long now = System.currentTimeMillis();
		for (Driver d : drivers.values()) {
			if (d.offer != null && now >= d.offer.deadline) {
				d.offer.status = -1;
				d.offer = null;
			}
		}
	}

	private static Order tripOrder(Trip t, String udlid, String orderid) {
		if (t != null && t.udlid.equals(udlid)) {
			for (Order o : t.orders) {
				if (o.orderid.equals(orderid)) {
					return o;
				}
			}
		}
		return null;
	}

	private void push(int type, Driver d, String reason, String parameter) {
		Map<String, Object> p = new LinkedHashMap<>();
		p.put("type", type);
		p.put("uid", String.valueOf(d.uid));
		p.put("pushid", ++lastPushId);
		p.put("reason", reason);
		p.put("parameter", parameter);
		outbox.add(gson.toJson(p));
	}

	private Map<String, Object> tripItem(Trip t) {
		Map<String, Object> r = legItem(t, t.orders.get(0));
		int trmb = 0, krmb = 0, prmb = 0, pnum = 0, paystatus = 2;
		for (Order o : t.orders) {
			trmb += o.rmb;
			krmb += o.krmb;
			prmb += o.paystatus == 2 ? o.rmb - o.krmb : 0;
			pnum += o.pnum;
			paystatus = o.paystatus == 2 ? paystatus : 1;
		}
		r.put("ecity", t.orders.get(t.orders.size() - 1).ecity);
		r.put("etime", t.etime);
		r.put("trmb", trmb);
		r.put("krmb", krmb);
		r.put("prmb", prmb);
		r.put("pnum", pnum);
		r.put("paystatus", paystatus);
		return r;
	}

	private static Map<String, Object> legItem(Trip t, Order o) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("udlid", t.udlid);
		r.put("orderid", o.orderid);
		r.put("scity", o.scity);
		r.put("ecity", o.ecity);
		r.put("etime", o.etime);
		r.put("quxiao", "0");
		r.put("paystatus", o.paystatus);
		r.put("paytype", o.paytype);
		r.put("trmb", o.rmb);
		r.put("prmb", o.paystatus == 2 ? o.rmb - o.krmb : 0);
		r.put("krmb", o.krmb);
		r.put("type", o.type);
		r.put("pnum", o.pnum);
		return r;
	}

	private Map<String, Object> user(Driver d, Map<String, Object> r) {
		r.put("phone", d.phone);
		r.put("name", d.name);
		r.put("logo", d.logo);
		r.put("enableum", "1");
		r.put("star", d.star);
		r.put("passport", d.passport);
		r.put("latlngtime", LATLNG_SECONDS);
		r.put("pollingtime", POLLING_SECONDS);
		r.put("status", d.status);
		return r;
	}

	/** ret and tip, plus the driver's state (driverflag, orderstatus, ofs in seconds) when d is known. */
	private Map<String, Object> reply(Driver d, String ret, String tip) {
		expireOffers();
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("ret", ret);
		r.put("tip", tip == null ? "" : tip);
		if (d != null) {
			int flag = d.working ? 1 : 2, os = 0;
			if (d.trip != null) {
				flag = 3;
				os = d.trip.phase == 2 ? (d.offer != null ? 3 : 2) : d.trip.phase;
			} else if (d.offer != null) {
				flag = 3;
				os = 1;
			}
			r.put("driverflag", flag);
			r.put("orderstatus", os);
			r.put("ofs", d.offer == null ? 0 : Math.max(0, (d.offer.deadline - System.currentTimeMillis() + 999) / 1000));
		}
		return r;
	}

	synchronized Map<String, Object> succ(Driver d, String tip) {
		return reply(d, "succ", tip);
	}

	synchronized Map<String, Object> fail(Driver d, String tip) {
		return reply(d, "fail", tip);
	}

	synchronized Map<String, Object> fail(String tip) {
		return reply(null, "fail", tip);
	}

	synchronized Map<String, Object> authFail() {
		Map<String, Object> r = fail("登录已失效，请重新登录");
		r.put("autherr", 1);
		return r;
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			sb.append(String.format("%02x", random.nextInt(256)));
		}
		return sb.toString();
	}

	private static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String str(Map<String, String> f, String k, String def) {
		return empty(f.get(k)) ? def : f.get(k);
	}

	private static double num(Map<String, String> f, String k) {
		return num(f, k, 0);
	}

	private static double num(Map<String, String> f, String k, double def) {
		try {
			return empty(f.get(k)) ? def : Double.parseDouble(f.get(k).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
