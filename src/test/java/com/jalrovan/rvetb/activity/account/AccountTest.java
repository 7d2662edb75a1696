/*
 * Robolectric tests for the account screens, run against StubBackend, a local stub server, with
 * app settings kept in the app_config shared preferences. The static helpers set and read text
 * views, click, check the latest toast, name the next started activity and move the paused main
 * looper's clock forward. TestUtil.waitFor idles the looper until a server reply has been handled.
 * Each test seeds the prefs or the server first, because the screens read them when they are
 * created.
 */
package com.jalrovan.rvetb.activity.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.activity.base.*;
import com.jalrovan.rvetb.activity.guide.GuideActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;

import stubserver.*;

/** Welcome routing, the guide's way out, login's refusals and re_login, the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * setUp resets this server before each test, so counts such as requests("site/token") reflect
	 * only the current test.
	 */
	private final StubBackend server = StubBackend.start();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		server.reset();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0);
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void toast(Activity a, int res) {
		assertEquals(a.getString(res), ShadowToast.getTextOfLatestToast());
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Moves the paused looper's clock forward and runs the delayed posts that fall due, such as
	 * the welcome screen's 2 s timer.
	 */
	static void after(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Reads WelcomeActivity's private url field by reflection. A non-null value shows the version
	 * reply has been handled.
	 */
	private static Object url(WelcomeActivity w) {
		try {
			var f = WelcomeActivity.class.getDeclaredField("url");
			f.setAccessible(true);
			return f.get(w);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void welcomeRoutesToLoginOrHomeWithTheUpdate() {
		// With first_login 2 and no stored user_id, the welcome screen is expected to open login.
		prefs.edit().putInt("first_login", 2).commit();
		var w = open(WelcomeActivity.class, null);
		after(2000);
		assertEquals(LoginActivity.class.getName(), started(w));

		prefs.edit().putString("user_id", "1").commit();
		// A version one above Seed.VERSION counts as newer, so home should receive its url and
		// description as extras.
		server.publishVersion(Seed.VERSION + 1, "https://x.example/b.apk", "新版本");
		var w2 = open(WelcomeActivity.class, null);
		TestUtil.waitFor(() -> url(w2) != null); // site/version answered before the 2 s timer
		after(2000);
		// Peek first, because started() consumes the same intent on the next line.
		Intent home = shadowOf(w2).peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started(w2));
		assertEquals("https://x.example/b.apk|新版本", home.getStringExtra("url") + "|" + home.getStringExtra("des"));
	}

	@Test
	public void guideBackWithAStoredPhoneOpensHome() {
		prefs.edit().putString("user_phone_num", Seed.AUDITED_MOBILE).commit();
		var g = open(GuideActivity.class, null);
		((ViewPager) g.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		// On the third page (index 2) the page dots are hidden.
		assertEquals(View.GONE, g.findViewById(R.id.pagerPointView).getVisibility());
		g.onBackPressed();
		assertEquals(MainActivity.class.getName(), started(g));
		// Leaving the guide stores first_login 2; the default of 1 here would show if nothing was
		// written.
		assertEquals(2, prefs.getInt("first_login", 1));
	}

	@Test
	public void loginRefusesBadInputAndReLoginPrefillsAndCloses() {
		var l = open(LoginActivity.class, null);
		click(l, R.id.login_btn);
		toast(l, R.string.login_empty);
		set(l, R.id.login_username_ed, "1380000000");
		set(l, R.id.login_pwd_ed, "123456");
		click(l, R.id.login_btn);
		toast(l, R.string.phone_error);
		// 1380000000 has only ten digits, so login refuses it before sending anything; site/token
		// is never requested.
		assertEquals(0, server.requests("site/token"));

		prefs.edit().putString("user_phone_num", Seed.AUDITED_MOBILE)
				.putString("user_password", Seed.AUDITED_PASSWORD).commit();
		var re = open(LoginActivity.class, new Intent(l, LoginActivity.class).putExtra("re_login", true));
		assertEquals(Seed.AUDITED_MOBILE + Seed.AUDITED_PASSWORD,
				text(re, R.id.login_username_ed) + text(re, R.id.login_pwd_ed));
		click(re, R.id.login_btn);
		TestUtil.waitFor(re::isFinishing);
		// With re_login the screen fills in the stored credentials and, after a successful login,
		// just finishes without starting another screen.
		assertNull(shadowOf(re).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordCountsDownResetsAndFillsLogin() {
		var l = open(LoginActivity.class, null);
		click(l, R.id.tv_forget_pwd);
		var fwd = shadowOf(l).getNextStartedActivityForResult();
		var f = open(ForgetPwdActivity.class, fwd.intent);
		String m = Seed.PENDING_MOBILE;
		// Each row fills fields from the front in the order of ids, on top of what earlier rows
		// set, so the checks fail one after another: empty phone, ten-digit phone, missing code,
		// then passwords that differ.
		String[][] inputs = { {}, { "1380000000" }, { m }, { m, "1", "newpass", "newpast" } };
		int[] refusals = { R.string.phone_empty, R.string.phone_error, R.string.code_empty, R.string.pwd_diff };
		int[] ids = { R.id.et_phone, R.id.et_code, R.id.et_pwd, R.id.et_pwd_again };
		for (int i = 0; i < refusals.length; i++) {
			for (int k = 0; k < inputs[i].length; k++) {
				set(f, ids[k], inputs[i][k]);
			}
			click(f, R.id.btn_confirm);
			toast(f, refusals[i]);
		}

		click(f, R.id.btn_get_code);
		TestUtil.waitFor(() -> f.getString(R.string.rvet_34).equals(ShadowToast.getTextOfLatestToast()));
		after(1000);
		// One second into the countdown the button reads 5, another digit, then re_get_code, for
		// example 59; so the timer began near 60 s.
		assertTrue(text(f, R.id.btn_get_code).matches("5\\d" + f.getString(R.string.re_get_code)));

		set(f, R.id.et_code, server.codeFor(m));
		set(f, R.id.et_pwd_again, "newpass");
		click(f, R.id.btn_confirm);
		TestUtil.waitFor(f::isFinishing);
		assertEquals("newpass", server.user(m).get("password"));
		// Login gets this result code and result intent back, and fills the phone field from it.
		assertEquals(101, shadowOf(f).getResultCode());
		shadowOf(l).receiveResult(fwd.intent, 101, shadowOf(f).getResultIntent());
		assertEquals(m, text(l, R.id.login_username_ed));
	}
}
