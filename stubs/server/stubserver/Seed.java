// Stands in for the app's server (not reachable here): the seed data of the stub backend, all in one place.
package stubserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

/** The state StubBackend starts from and returns to on reset(). */
public final class Seed {
	/** Audited doctor (is_audit 3), busy ("11"), one unread notice, order history this month. */
	public static final String AUDITED_MOBILE = "13800000001", AUDITED_PASSWORD = "123456";
	/** Doctor whose audit is pending (is_audit 1). */
	public static final String PENDING_MOBILE = "13800000002", PENDING_PASSWORD = "abc123";
	/** Second audited doctor, free ("10"), no history. */
	public static final String OTHER_MOBILE = "13800000003", OTHER_PASSWORD = "654321";
	/** Price of a phone consultation and the fee of a home visit (yuan). */
	public static final int CONSULT_PRICE = 20, VISIT_FEE = 50;
	/** The installed versionCode in the manifest; the seed publishes the same, so no update is offered. */
	public static final int VERSION = 1;

	/**
	 * Fills a StubBackend's maps and lists with fixed records: three doctors, three open calls,
	 * five past orders of doctor 1, a drug catalogue, seven cases, two banners, two notices and
	 * three generated PNG files. The drug catalogue comes from a name|spec|price list split on
	 * semicolons, and the case authors are taken from the list in turn. Past orders meant for this
	 * month are stamped no earlier than the month's first second, so they still count in the
	 * current month when the month has only just begun. One order lies ten days before the month.
	 */
	static final String IMG = "https://api.backend.example/uploads/";

	private Seed() {
	}

	static void fill(StubBackend b) {
		long now = System.currentTimeMillis() / 1000;
		long monthStart = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		b.version.putAll(StubBackend.rec("maxversion", "" + VERSION, "down_url", IMG + "rvetb.apk", "doc", "修复已知问题"));

		user(b, "1", AUDITED_MOBILE, AUDITED_PASSWORD, "李明", "1", "3", "11", "5年", "1", "1");
		user(b, "2", PENDING_MOBILE, PENDING_PASSWORD, "王芳", "0", "1", "11", "2年", "0", "0");
		user(b, "3", OTHER_MOBILE, OTHER_PASSWORD, "赵强", "1", "3", "10", "8年", "2", "0");

		call(b, "1", "张女士", "北京市朝阳区建国路88号", "13900000001", "0", now - 600);
		call(b, "2", "陈先生", "北京市海淀区中关村大街1号", "13900000002", "1", now - 300);
		call(b, "3", "刘小姐", "北京市东城区王府井大街20号", "13900000003", "0", now - 60);

		// Doctor 1's history: this month 1 consultation, 2 visits, 1 cancel, tips 5+10; one consultation last month.
		past(b, "901", "周先生", "13900000011", "1", Math.max(monthStart, now - 3600), "6", "20.00", "5", "5");
		past(b, "902", "吴女士", "13900000012", "0", Math.max(monthStart, now - 7200), "12", "86.50", "10", "5");
		past(b, "903", "郑先生", "13900000013", "0", Math.max(monthStart, now - 10800), "9", "50.00", "0", "5");
		past(b, "904", "孙女士", "13900000014", "0", Math.max(monthStart, now - 14400), "0", "0.00", "0", "4");
		past(b, "905", "钱先生", "13900000015", "1", monthStart - 10 * 86400, "3", "20.00", "2", "5");

		String drugs = "阿莫西林胶囊|0.25g*24粒|12.50;头孢氨苄片|0.125g*30片|15.00;甲硝唑片|0.2g*100片|8.00;"
				+ "恩诺沙星注射液|10ml:0.5g|18.00;伊维菌素注射液|50ml|35.00;吡喹酮片|50mg*10片|22.00;"
				+ "阿苯达唑片|0.2g*10片|6.50;地塞米松注射液|1ml:5mg|3.00;葡萄糖注射液|250ml:12.5g|9.00;"
				+ "生理盐水|250ml|5.00;维生素B12注射液|1ml:0.5mg|4.00;复合维生素片|100片|28.00;"
				+ "益生菌粉|1g*10袋|32.00;蒙脱石散|3g*10袋|16.00;红霉素眼膏|2g|7.50;氯霉素滴眼液|8ml|6.00;"
				+ "耳漂洗液|120ml|45.00;碘伏消毒液|100ml|8.50;酮康唑乳膏|10g|14.00;布洛芬混悬液|100ml|25.00;"
				+ "泼尼松片|5mg*100片|10.00;阿莫西林克拉维酸钾片|50mg*10片|38.00";
		int n = 0;
		for (String d : drugs.split(";")) {
			String[] f = d.split("\\|");
			String id = "" + (++n);
			b.drugs.put(id, StubBackend.rec("id", id, "name", f[0], "specifications", f[1], "price", f[2]));
		}

		String[][] cases = { { "犬细小病毒的居家护理", "补液与隔离是关键。" }, { "猫泌尿结石病例分享", "公猫排尿困难需警惕尿道阻塞。" },
				{ "老年犬心脏病的用药体会", "二尖瓣病变的分期与用药。" }, { "兔子不吃东西怎么办", "胃肠停滞是兔子常见急症。" },
				{ "宠物术后伤口护理要点", "防舔咬、保持干燥、按时换药。" }, { "犬皮肤真菌感染诊疗", "伍德灯与镜检结合诊断。" },
				{ "猫上呼吸道感染病例", "喷嚏、流涕、结膜炎的对症治疗。" } };
		String[] authors = { "李明", "王芳", "赵强" };
		for (int i = 0; i < cases.length; i++) {
			String id = "" + (i + 1);
			b.cases.put(id, StubBackend.rec("id", id, "author", authors[i % 3], "authorUrl", IMG + "seed-avatar.png",
					"title", cases[i][0], "intor_doc", cases[i][1], "content", cases[i][1] + "（病例全文）",
					"created_at", "" + (now - (i + 1) * 86400L)));
		}
		b.banners.add(StubBackend.rec("type", "2", "case_id", "1", "url", IMG + "seed-banner1.png"));
		b.banners.add(StubBackend.rec("type", "2", "case_id", "3", "url", IMG + "seed-banner2.png"));
		b.notices.add(StubBackend.rec("id", "1", "title", "平台服务规范更新", "content", "接单后请在十分钟内与宠主联系。"));
		b.notices.add(StubBackend.rec("id", "2", "title", "春季防疫提醒", "content", "近期犬瘟热高发，请提醒宠主按时免疫。"));

		b.files.put("seed-avatar.png", StubBackend.png(0x4a90d9));
		b.files.put("seed-banner1.png", StubBackend.png(0xe8743b));
		b.files.put("seed-banner2.png", StubBackend.png(0x19a979));
	}

	private static void user(StubBackend b, String id, String mobile, String pwd, String name, String sex, String audit,
			String status, String work, String title, String notice) {
		b.users.put(id, StubBackend.rec("id", id, "mobile", mobile, "password", pwd, "username", name, "sex", sex,
				"is_audit", audit, "status", status, "order_id", "0", "workTime", work, "qualifications", title,
				"newNotice", notice, "avatarUrl", IMG + "seed-avatar.png", "hospital", "安心宠物医院",
				"certificate_code", "VET" + mobile.substring(7)));
	}

	private static void call(StubBackend b, String id, String name, String address, String mobile, String wx, long t) {
		b.calls.put(id, StubBackend.rec("id", id, "username", name, "address", address, "mobile", mobile, "is_wx", wx,
				"avatarUrl", IMG + "seed-avatar.png", "ordertime", "" + t));
	}

	private static void past(StubBackend b, String id, String name, String mobile, String consult, long t, String wait,
			String pay, String tip, String status) {
		Map<String, String> o = StubBackend.rec("id", id, "doctor_id", "1", "username", name, "mobile", mobile,
				"address", "北京市", "is_wx", "0", "avatarUrl", IMG + "seed-avatar.png", "registration", "" + VISIT_FEE,
				"status", status, "ordertime", "" + t, "waittime", wait, "is_consult", consult, "real_pay", pay,
				"exceptional", tip);
		b.orders.put(id, o);
	}
}
