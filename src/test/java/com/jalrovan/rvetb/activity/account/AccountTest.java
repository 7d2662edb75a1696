package com.jalrovan.rvetb.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.activity.base.MainActivity;
import com.jalrovan.rvetb.activity.base.WelcomeActivity;
import com.jalrovan.rvetb.activity.guide.GuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.Seed;
import stubserver.StubBackend;

/** Welcome routing, the guide's way out, login's refusals and re_login, the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private StubBackend server;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		server = StubBackend.start();
		server.reset();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0);
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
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

	@Test
	public void welcomeRoutesToLoginOrHomeWithTheUpdate() throws Exception {
		prefs.edit().putInt("first_login", 2).commit();
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(LoginActivity.class.getName(), started(w));
		assertEquals(0, server.requests("site/version"));

		prefs.edit().putString("user_id", "1").commit();
		server.publishVersion(Seed.VERSION + 1, "https://api.backend.example/uploads/rvetb2.apk", "新版本");
		WelcomeActivity w2 = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Field url = WelcomeActivity.class.getDeclaredField("url");
		url.setAccessible(true);
		TestUtil.waitFor(() -> {
			try {
				return url.get(w2) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		assertNull(shadowOf(w2).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent home = shadowOf(w2).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("https://api.backend.example/uploads/rvetb2.apk", home.getStringExtra("url"));
		assertEquals("新版本", home.getStringExtra("des"));
		assertTrue(w2.isFinishing());
	}

	@Test
	public void guideBackWithAStoredPhoneOpensHome() {
		prefs.edit().putString("user_phone_num", Seed.AUDITED_MOBILE).commit();
		GuideActivity g = Robolectric.buildActivity(GuideActivity.class).setup().get();
		((ViewPager) g.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		assertEquals(View.GONE, g.findViewById(R.id.pagerPointView).getVisibility());
		g.onBackPressed();
		assertEquals(MainActivity.class.getName(), started(g));
		assertEquals(2, prefs.getInt("first_login", 1));
		assertTrue(g.isFinishing());
	}

	@Test
	public void loginRefusesBadInputAndReLoginPrefillsAndCloses() {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(l, R.id.login_btn);
		toast(l, R.string.login_empty);
		set(l, R.id.login_username_ed, "1380000000");
		set(l, R.id.login_pwd_ed, Seed.AUDITED_PASSWORD);
		click(l, R.id.login_btn);
		toast(l, R.string.phone_error);
		assertEquals(0, server.requests("site/token"));

		prefs.edit().putString("user_phone_num", Seed.AUDITED_MOBILE).putString("user_password", Seed.AUDITED_PASSWORD)
				.commit();
		Intent again = new Intent(l, LoginActivity.class).putExtra("re_login", true);
		LoginActivity re = Robolectric.buildActivity(LoginActivity.class, again).setup().get();
		assertEquals(Seed.AUDITED_MOBILE, ((TextView) re.findViewById(R.id.login_username_ed)).getText().toString());
		assertEquals(Seed.AUDITED_PASSWORD, ((TextView) re.findViewById(R.id.login_pwd_ed)).getText().toString());
		click(re, R.id.login_btn);
		TestUtil.waitFor(re::isFinishing);
		assertNull(shadowOf(re).getNextStartedActivity());
		assertEquals(1, server.requests("auth/login"));
	}

	@Test
	public void forgottenPasswordCountsDownResetsAndFillsLogin() {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(l, R.id.tv_forget_pwd);
		ShadowActivity.IntentForResult fwd = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(101, fwd.requestCode);
		ForgetPwdActivity f = Robolectric.buildActivity(ForgetPwdActivity.class, fwd.intent).setup().get();
		String m = Seed.PENDING_MOBILE;
		click(f, R.id.btn_confirm);
		toast(f, R.string.phone_empty);
		set(f, R.id.et_phone, m.substring(1));
		click(f, R.id.btn_confirm);
		toast(f, R.string.phone_error);
		set(f, R.id.et_phone, m);
		click(f, R.id.btn_confirm);
		toast(f, R.string.code_empty);
		set(f, R.id.et_code, "1");
		set(f, R.id.et_pwd, "newpass");
		set(f, R.id.et_pwd_again, "newpast");
		click(f, R.id.btn_confirm);
		toast(f, R.string.pwd_diff);
		assertEquals(0, server.requests("auth/password"));

		Button code = (Button) f.findViewById(R.id.btn_get_code);
		code.performClick();
		TestUtil.waitFor(() -> f.getString(R.string.rvet_34).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(code.getText().toString().endsWith(f.getString(R.string.re_get_code)));
		assertFalse(code.isClickable());

		set(f, R.id.et_code, server.codeFor(m));
		set(f, R.id.et_pwd_again, "newpass");
		click(f, R.id.btn_confirm);
		TestUtil.waitFor(f::isFinishing);
		assertEquals("newpass", server.user(m).get("password"));
		assertEquals(101, shadowOf(f).getResultCode());
		shadowOf(l).receiveResult(fwd.intent, 101, shadowOf(f).getResultIntent());
		assertEquals(m, ((TextView) l.findViewById(R.id.login_username_ed)).getText().toString());
	}
}
