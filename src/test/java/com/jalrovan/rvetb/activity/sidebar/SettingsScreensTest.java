/*
 * Runs the settings and side menu screens under Robolectric with native graphics against
 * StubBackend. Before each test, the seeded audited doctor signs in through LoginActivity, so the
 * session and UserInfo hold that doctor. The static helpers build activities through setup, fill
 * EditTexts, and click a view while waiting for an expected toast. Tests check the screen and the
 * server's record (server.user) after each change, and check refusals through toasts and what
 * stays unchanged.
 */
package com.jalrovan.rvetb.activity.sidebar;

import static com.jalrovan.rvetb.TestUtil.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.example.getimagetest.ActivityCutPhoto;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.account.LoginActivity;
import com.jalrovan.rvetb.activity.setting.AlterPhoneActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import stubserver.*;

/** The settings and side menu screens against the stub backend, signed in through the real login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {
	private static final String ME = Seed.AUDITED_MOBILE;
	private StubBackend server;

	@Before
	public void setUp() {
		server = StubBackend.start();
		// Each test starts from seeded users with a fresh session.
		server.reset();
		signIn(ME, Seed.AUDITED_PASSWORD);
	}

	static void signIn(String mobile, String password) {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_username_ed, mobile);
		type(login, R.id.login_pwd_ed, password);
		login.findViewById(R.id.login_btn).performClick();
		waitFor(login::isFinishing);
		// Takes the home screen's intent, started by the login, off the record.
		shadowOf(login).getNextStartedActivity(); // home, opened by the login
	}

	static void expect(Object msg, View v) {
		// msg is either a string resource id (an Integer) or the literal text.
		String m = msg instanceof Integer ? str((Integer) msg) : (String) msg;
		// Clearing the toasts first keeps an older toast with the same text from ending the wait.
		ShadowToast.reset();
		v.performClick();
		waitFor(() -> m.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity a, int id, String t) {
		((EditText) a.findViewById(id)).setText(t);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void showsTheUserAndChangesNameAndSex() {
		SettingActivity s = open(SettingActivity.class);
		assertEquals("李明", text(s, R.id.setting_tv_nick));
		assertEquals("5年", text(s, R.id.setting_tv_worktime));
		assertEquals(ME, text(s, R.id.setting_tv_phone));
		assertEquals("男", text(s, R.id.setting_tv_sex));
		assertEquals("主治医生", text(s, R.id.setting_tv_worktitle));

		s.findViewById(R.id.setting_nick).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.update_setting_nick)).setText(" 李明远 ");
		// The spaces around the typed name are trimmed before it is saved and shown, and the
		// screen then sets result 33.
		d.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> text(s, R.id.setting_tv_nick).equals("李明远"));
		assertEquals("李明远", server.user(ME).get("username"));
		assertEquals(33, shadowOf(s).getResultCode());

		s.findViewById(R.id.setting_sex).performClick();
		Dialog sex = ShadowDialog.getLatestDialog();
		// The male marker shows first because the seeded doctor is male; choosing the other option
		// hides it, and the server stores "0".
		assertEquals(View.VISIBLE, sex.findViewById(R.id.update_sex_boy_selected).getVisibility());
		sex.findViewById(R.id.update_sex_girl_layout).performClick();
		assertEquals(View.INVISIBLE, sex.findViewById(R.id.update_sex_boy_selected).getVisibility());
		sex.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> text(s, R.id.setting_tv_sex).equals("女"));
		assertEquals("0", server.user(ME).get("sex"));
	}

	@Test
	public void phoneChangesThroughAlterPhone() {
		SettingActivity s = open(SettingActivity.class);
		s.findViewById(R.id.setting_phone).performClick();
		IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
		// The phone change is started for result with request code 257, and its intent builds
		// AlterPhoneActivity.
		assertEquals(257, req.requestCode);
		AlterPhoneActivity a = Robolectric.buildActivity(AlterPhoneActivity.class, req.intent).setup().get();
		String phone = "13911112222";
		type(a, R.id.et_phone, phone);
		// ck_phone is selected as soon as the number is typed, with no click.
		assertTrue(a.findViewById(R.id.ck_phone).isSelected());
		TextView getCode = a.findViewById(R.id.btn_get_code);
		expect(R.string.rvet_34, getCode);
		// After a code request, the button shows a countdown ending in re_get_code and takes no
		// clicks.
		assertTrue(getCode.getText().toString().endsWith(str(R.string.re_get_code)));
		assertFalse(getCode.isClickable());

		type(a, R.id.et_pwd, Seed.AUDITED_PASSWORD);
		assertTrue(a.findViewById(R.id.ck_pwd).isSelected());
		// codeFor returns the code the server issued for that number.
		type(a, R.id.et_code, server.codeFor(phone));
		expect(R.string.rvet_35, a.findViewById(R.id.btn_confirm));
		assertTrue(a.isFinishing());
		assertEquals(258, shadowOf(a).getResultCode());
		// The record moves to the new number and keeps id "1"; nothing is left under the old
		// number.
		assertNull(server.user(ME));
		assertEquals("1", server.user(phone).get("id"));

		shadowOf(s).receiveResult(req.intent, 258, null);
		// Handing result 258 back makes the settings screen show the new number.
		assertEquals(phone, text(s, R.id.setting_tv_phone));
	}

	@Test
	public void avatarFromTheCameraThroughTheCropScreen() throws Exception {
		SettingActivity s = open(SettingActivity.class);
		s.findViewById(R.id.rl_icon).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ArrayList<View> items = new ArrayList<>();
		// The icon menu item is found by its rvet_16 text, and tapping it closes the popup.
		pop.getContentView().findViewsWithText(items, str(R.string.rvet_16), View.FIND_VIEWS_WITH_TEXT);
		items.get(0).performClick();
		assertFalse(pop.isShowing());

		// The camera: writes its picture where the intent asks.
		IntentForResult cam = shadowOf(s).getNextStartedActivityForResult();
		// A 300×300 green PNG written to the EXTRA_OUTPUT URI acts as the photo the screen then
		// reads.
		Bitmap green = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		try (OutputStream out = s.getContentResolver().openOutputStream(
				(Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			green.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(s).receiveResult(cam.intent, Activity.RESULT_OK, null);

		// After the camera result, the screen starts the crop screen for a result, and the crop's
		// own result is passed back.
		IntentForResult cut = shadowOf(s).getNextStartedActivityForResult();
		ActivityCutPhoto crop = Robolectric.buildActivity(ActivityCutPhoto.class, cut.intent).setup().get();
		crop.findViewById(com.example.getimagetest.R.id.ok_btn).performClick();
		shadowOf(s).receiveResult(cut.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

		waitFor(() -> str(R.string.rvet_19).equals(ShadowToast.getTextOfLatestToast()));
		String url = server.user(ME).get("avatarUrl");
		// Upload success is toasted with rvet_19; UserInfo then holds the server's new avatar URL,
		// and result 33 is set.
		assertEquals(url, RvetApplication.getUserInfo().getImgUrl());
		assertEquals(33, shadowOf(s).getResultCode());
		ImageView icon = s.findViewById(R.id.img_icon);
		waitFor(() -> {
			Bitmap b = ((BitmapDrawable) icon.getDrawable()).getBitmap();
			int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			// The center pixel only has to be near pure green, which allows for compression and
			// scaling.
			return Color.red(c) < 40 && Color.green(c) > 215 && Color.blue(c) < 40;
		});
	}

	@Test
	public void unauditedUserIsRefusedEveryChange() {
		RvetAPI.isDebug = true; // the audit flag comes from the server only under isDebug
		try {
			signIn(Seed.PENDING_MOBILE, Seed.PENDING_PASSWORD);
		} finally {
			RvetAPI.isDebug = false;
		}
		assertFalse(RvetApplication.getUserInfo().isChecked());
		SettingActivity s = open(SettingActivity.class);
		// Counted first, so the check below shows that no refusal opened a dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		for (int id : new int[] { R.id.setting_nick, R.id.setting_sex, R.id.setting_phone, R.id.rl_icon }) {
			// Each of the four entries refuses with rvet_48 before any dialog, popup or screen
			// opens.
			expect(R.string.rvet_48, s.findViewById(id));
		}
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(s).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void alterPhoneRefusals() {
		AlterPhoneActivity a = open(AlterPhoneActivity.class);
		EditText phone = a.findViewById(R.id.et_phone), pwd = a.findViewById(R.id.et_pwd), code = a.findViewById(R.id.et_code);
		View get = a.findViewById(R.id.btn_get_code), ok = a.findViewById(R.id.btn_confirm);
		// Before anything else, both buttons require a phone number.
		expect(R.string.phone_empty, get);
		expect(R.string.phone_empty, ok);
		phone.setText("1391111");
		expect(R.string.phone_error, get);
		// With a short number, get-code refuses its format, but confirm checks the password
		// (empty, then wrong) before the number's format.
		expect(R.string.pwd_empty, ok);
		pwd.setText("wrong");
		assertFalse(a.findViewById(R.id.ck_pwd).isSelected());
		expect(R.string.pwd_error, ok);
		pwd.setText(Seed.AUDITED_PASSWORD);
		expect(R.string.phone_error, ok);
		phone.setText("23911112222"); // 11 digits, refused by the server
		expect("手机号格式不正确", get);
		// A refusal from the server starts no countdown, so the button still takes clicks.
		assertTrue(get.isClickable());
		phone.setText(Seed.OTHER_MOBILE);
		expect(R.string.code_empty, ok);
		code.setText("000000");
		// A wrong code is refused by the server, not on the screen.
		expect("验证码错误", ok);
		expect(R.string.rvet_34, get);
		code.setText(server.codeFor(Seed.OTHER_MOBILE));
		// A valid code for a number that another user holds is still refused, and the screen stays
		// open.
		expect("该手机号已注册", ok);
		assertFalse(a.isFinishing());
		// UserInfo keeps the old number after every refusal.
		assertEquals(ME, RvetApplication.getUserInfo().getPhone());
	}

	@Test
	public void feedbackIsSentThenTheScreenCloses() {
		FeedBackActivity f = open(FeedBackActivity.class);
		assertEquals(str(R.string.menu_feedback), text(f, R.id.title));
		type(f, R.id.et_content, " 接单提醒的声音太小 ");
		expect(R.string.rvet_26, f.findViewById(R.id.btn_submit));
		assertTrue(f.isFinishing());
		// The text is trimmed before it is sent; rvet_26 is shown and the screen finishes.
		assertEquals("接单提醒的声音太小", server.user(ME).get("advice"));
	}

	@Test
	public void feedbackRefusedKeepsTheText() {
		FeedBackActivity f = open(FeedBackActivity.class);
		EditText text = f.findViewById(R.id.et_content);
		text.setText("   ");
		expect(R.string.rvet_25, f.findViewById(R.id.btn_submit));
		// Blank text is refused on the screen with rvet_25, and no request is made.
		assertEquals(0, server.requests("auth/advice"));

		server.reset(); // the session is gone: the server refuses, the text stays for another try
		text.setText("无法接单");
		f.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> ShadowToast.showedToast("登录已失效，请重新登录"));
		assertFalse(f.isFinishing());
		assertEquals("无法接单", text.getText().toString());
		// The refused text is not stored on the server.
		assertNull(server.user(ME).get("advice"));

		server.pageNext("auth/advice"); // an error page, not JSON: a failure too
		f.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> ShadowToast.showedToast(str(R.string.net_error)));
		// The loading dialog is closed after a failed reply.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noticesPageForTheUserClearsTheFlag() throws Exception {
		// The seeded doctor has an unread notice; opening the page sets the local flag to "0"
		// right away.
		assertEquals("1", RvetApplication.getUserInfo().getNewNotice());
		NotifitionActivity n = open(NotifitionActivity.class);
		assertEquals("0", RvetApplication.getUserInfo().getNewNotice());
		WebView web = n.findViewById(R.id.notation_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals("https://api.vetclinic.example/notice/view?user_id=1&notice_id=0", url);
		// The csrf-token header is md5andbase32 of the request path.
		assertEquals(Misc.md5andbase32("notice/view"), headers.get("csrf-token"));

		// Stands in for the WebView's engine: fetch the page with the same headers, then finish the load.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		headers.forEach(c::setRequestProperty);
		try (InputStream in = c.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("平台服务规范更新"));
		}
		// The server clears its flag only when the page is fetched.
		assertEquals("0", server.user(ME).get("newNotice"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// The loading dialog stays open until the client's onPageFinished runs.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		n.findViewById(R.id.img_back).performClick();
		assertTrue(n.isFinishing());
		// Back finishes with result code 108.
		assertEquals(108, shadowOf(n).getResultCode());
	}

	@Test
	public void aboutAndAgreementShowTheirTexts() {
		AboutUsActivity about = open(AboutUsActivity.class);
		assertEquals(str(R.string.aboutus_title), text(about, R.id.title));
		assertEquals(str(R.string.aboutus_msg), text(about, R.id.aboutus_context_tv));
		about.findViewById(R.id.img_back).performClick();
		assertTrue(about.isFinishing());

		AgreementActivity agreement = open(AgreementActivity.class);
		assertEquals(str(R.string.agreement_title), text(agreement, R.id.title));
		WebView web = agreement.findViewById(R.id.agreement_webview);
		// The agreement is loaded from a bundled asset, not the server.
		assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());
	}
}
