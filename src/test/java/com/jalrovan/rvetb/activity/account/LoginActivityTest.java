/*
 * Signs in through LoginActivity's real fields and button, then checks what happens once the
 * server's reply comes back. A seeded user must reach MainActivity, and the login screen must
 * finish. That user's id, name and a non-empty token must be stored in the "app_config"
 * preferences. A wrong password must show the server's message as a toast, start nothing, keep the
 * screen open and send exactly one login request.
 */
package com.jalrovan.rvetb.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.activity.base.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;
import stubserver.StubBackend;

/** Login through the real screen, RvetAPI and loopj client against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private StubBackend server;

	@Before
	public void setUp() {
		// reset() runs before every test, so the request counts and user records checked below
		// begin fresh each time.
		server = StubBackend.start();
		server.reset();
	}

	@Test
	public void seededUserReachesHome() {
		LoginActivity login = signIn(Seed.AUDITED_MOBILE, Seed.AUDITED_PASSWORD);
		// The reply arrives asynchronously, so the test polls until an activity start is queued
		// instead of reading it straight after the click.
		TestUtil.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		SharedPreferences prefs = login.getSharedPreferences("app_config", 0);
		// The expected id and name come from the server's own record of the seeded user, so they
		// need not be repeated here.
		assertEquals(server.user(Seed.AUDITED_MOBILE).get("id"), prefs.getString("user_id", ""));
		assertEquals(server.user(Seed.AUDITED_MOBILE).get("username"), prefs.getString("user_name", ""));
		assertFalse(prefs.getString("app_token", "").isEmpty());
	}

	@Test
	public void wrongPasswordShowsServersMessage() {
		LoginActivity login = signIn(Seed.AUDITED_MOBILE, "wrong-" + Seed.AUDITED_PASSWORD);
		TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// A count of exactly one shows the screen did not send the login again after the error
		// reply.
		assertEquals(1, server.requests("auth/login"));
	}

	/**
	 * setup() runs the full lifecycle so the views exist before they are filled; the helper
	 * returns right after the click and leaves each caller to wait for the outcome it expects.
	 */
	private static LoginActivity signIn(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username_ed)).setText(phone);
		((EditText) login.findViewById(R.id.login_pwd_ed)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}
}
