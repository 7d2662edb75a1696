/*
 * Runs MainActivity against the stub backend with a stored user, the way LoginActivity leaves one.
 * home() saves the credentials, builds the activity and waits until no loading dialog is showing,
 * which marks the refresh reply as handled. Tests cover the refresh failure dialogs, the free/busy
 * button and foreground notification, status polling with the call badge, the tiles and the audit
 * gate, and the drawer menu. Others cover the background service that announces orders and the
 * push alias. Every test must leave controller set, because tearDown destroys it, resets
 * RvetAPI.isDebug and stops status polling.
 */
package com.jalrovan.rvetb.activity.base;

import static com.jalrovan.rvetb.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.activity.account.LoginActivity;
import com.jalrovan.rvetb.activity.collect.CollectListActivity;
import com.jalrovan.rvetb.activity.forum.ForumListActivity;
import com.jalrovan.rvetb.activity.order.*;
import com.jalrovan.rvetb.activity.sidebar.*;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.service.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.time.Duration;

import stubserver.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A is the audited seed user and FREE the other seeded one; APK is compared with the data of
	 * the intent that opens the update link.
	 */
	static final String A = Seed.AUDITED_MOBILE, FREE = Seed.OTHER_MOBILE, APK = "https://api.backend.example/n.apk";
	StubBackend server = StubBackend.start();
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		server.reset();
		// The cached location is cleared so one test's location cannot reach another test's state
		// requests.
		RvetApplication.bdLocation = null;
	}

	@After
	public void tearDown() {
		RvetAPI.isDebug = false;
		controller.pause().stop().destroy();
		TestUtil.stopStatusPolling();
	}

	/** A user stored as LoginActivity stores one opens home; waits for the refresh reply. */
	MainActivity home(String mobile, String password, Intent intent) {
		UserInfo u = RvetApplication.getUserInfo();
		u.setPhone(mobile);
		// A null password takes the server's stored one, so the refresh succeeds; any other value
		// makes it fail.
		u.setPassword(password != null ? password : server.user(mobile).get("password"));
		u.setId(server.user(mobile).get("id"));
		u.setChecked(true);
		u.saveToPreference();
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The wait ends only when no LoadingDialog is showing, which means the refresh reply has
		// been handled.
		TestUtil.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
		return controller.get();
	}

	static String msg(Dialog d) {
		TextView t = d.findViewById(content);
		return t == null ? null : t.getText().toString();
	}

	static void opens(Activity a, View root, int[] ids, Class<?>... screens) {
		for (int i = 0; i < screens.length; i++) {
			root.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), next(a));
		}
	}

	static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Gives the next started activity's class name, or its data string when there is no
		// component (such as the APK link), or null when nothing started. Each call takes one
		// start off the queue.
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
	}

	static Intent lastService(Class<?> c) {
		Intent i, last = null;
		// Drains every queued service start of the application and keeps the last one for c, so
		// the others are discarded and a later call sees only newer starts.
		while ((i = shadowOf(RvetApplication.getInstance()).getNextStartedService()) != null) {
			last = i.getComponent().getClassName().equals(c.getName()) ? i : last;
		}
		return last;
	}

	static RvetForegroundService foreground() {
		Intent i = lastService(RvetForegroundService.class);
		// A fresh service is built from that intent and given one start command, so its foreground
		// notification can be read.
		return Robolectric.buildService(RvetForegroundService.class, i).create().startCommand(0, 1).get();
	}

	static String foregroundTitle() { // free, busy or in an order
		return shadowOf(foreground()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
	}

	/**
	 * Advances the main looper's clock by ms, which runs any delayed tasks that fall due in that
	 * time.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void refreshOnOpenAndItsFailures() {
		MainActivity a = home(A, "old-password", null); // 402: offers to log in again
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.user_error), msg(d));
		d.findViewById(ok_btn).performClick();
		assertEquals(LoginActivity.class.getName(), next(a));
		// Each home() builds a new controller, so the previous activity is destroyed first.
		controller.pause().stop().destroy();

		server.failNext("auth/login", 200, 401, "401", "登录已失效"); // 401: only RvetAPI's re-login dialog
		home(A, null, null);
		assertTrue(msg(ShadowDialog.getLatestDialog()).contains("登录已失效"));
		controller.pause().stop().destroy();

		server.failNext("auth/login", 503, 0, "503", "服务不可用"); // outage: reload dialog, whose button retries
		a = home(A, null, null);
		Dialog reload = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.net_setting_error), msg(reload));
		reload.findViewById(ok_btn).performClick();
		// The retry's successful refresh both closes the dialog and loads the user's fields, which
		// are checked below.
		TestUtil.waitFor(() -> !reload.isShowing() && "11".equals(RvetApplication.getUserInfo().getStatus()));
		UserInfo u = RvetApplication.getUserInfo();
		assertEquals("0|3|主治医生|5年|男", String.join("|", u.getOrderId(), u.getCallNum(), u.getWorkTitle(),
				u.getWorkYear(), u.getSex()));
	}

	@Test
	public void freeBusyButtonAndForegroundNotification() {
		Location here = new Location("gps");
		here.setLatitude(39.9);
		// The last known gps location is set, so the state request carries latitude 39.9.
		shadowOf(RvetApplication.getContext().getSystemService(LocationManager.class)).setLastKnownLocation("gps", here);
		MainActivity a = home(A, null, null);
		assertEquals(a.getString(R.string.foregroundservice_topstatus_bussy), foregroundTitle());
		Button btn = a.findViewById(btn_change);
		TextView des = a.findViewById(tv_change_des);
		btn.performClick(); // widens the description only
		// After one second of looper time the description has reached full width, and no state
		// request has been sent yet.
		idle(1000);
		assertEquals(a.getResources().getDimensionPixelSize(R.dimen.dp_200), des.getWidth());
		assertEquals(0, server.requests("auth/state"));
		btn.performClick();
		// The second click sends the state request; the server then holds "10" and the
		// notification shows the free title.
		TestUtil.waitFor(() -> a.getString(R.string.free).contentEquals(btn.getText()));
		assertEquals("10", server.user(A).get("status"));
		assertEquals(a.getString(R.string.foregroundservice_topstatus_free), foregroundTitle());
		server.addCall("宠主", "北京市", "13900001000"); // going free soon after a busy refresh still polls
		// The badge is the second child of the grab tile's parent.
		TextView badge = (TextView) ((ViewGroup) a.findViewById(ll_order_rob).getParent()).getChildAt(1);
		TestUtil.waitFor(() -> "4".contentEquals(badge.getText()));

		// Each switch takes two taps a second apart: the first widens the description and the
		// second sends the request.
		tapTwice(btn);
		TestUtil.waitFor(() -> a.getString(R.string.bussy).contentEquals(btn.getText()));
		assertEquals("11", server.user(A).get("status"));
		assertEquals("39.9", server.user(A).get("lat")); // from the location stand-in
		// The next state reply is an error, so its message must show as a toast.
		server.failNext("auth/state", 200, 0, "400", "当前有未完成的订单");
		tapTwice(btn);
		TestUtil.waitFor(() -> "当前有未完成的订单".equals(ShadowToast.getTextOfLatestToast()));
	}

	static void tapTwice(View btn) {
		btn.performClick();
		idle(1000);
		btn.performClick();
	}

	@Test
	public void pollingShowsCallsAndOpensNewOrder() throws Exception {
		// The url and des extras make home offer the update dialog.
		MainActivity a = home(FREE, null, new Intent().putExtra("url", APK).putExtra("des", "修复问题"));
		Dialog d = ShadowDialog.getLatestDialog(); // the update link, offered as the status is free
		assertEquals("修复问题", msg(d));
		d.findViewById(ok_btn).performClick();
		assertEquals(APK, next(a));
		View grab = a.findViewById(ll_order_rob);
		TextView badge = (TextView) ((ViewGroup) grab.getParent()).getChildAt(1);
		assertEquals("3", badge.getText().toString());
		int n = server.requests("auth/status");
		// A failed status reply must leave the stored call count at 3.
		server.failNext("auth/status", 200, 0, "400", "请求错误"); // a reply without a status keeps the count
		TestUtil.waitFor(() -> server.requests("auth/status") > n);
		Thread.sleep(500);
		assertEquals("3", RvetApplication.getUserInfo().getCallNum());
		// 97 more calls make 100 in all, which the badge caps as "99+".
		for (int i = 0; i < 97; i++) {
			server.addCall("宠主", "北京市", "13900001000");
		}
		TestUtil.waitFor(() -> "99+".contentEquals(badge.getText()));
		String order = server.assignOrder(FREE, null);
		TestUtil.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The class and the order id are joined, so one assert checks both.
		assertEquals(OrderActivity.class.getName() + order, i.getComponent().getClassName() + i.getStringExtra("order_id"));
	}

	@Test
	public void tilesAndAuditGate() {
		MainActivity a = home(A, null, null);
		int[] tiles = { ll_order_rob, ll_order, ll_collect, ll_forum };
		opens(a, a.getWindow().getDecorView(), tiles, GrabOderActivity.class, OrderListActivity.class,
				CollectListActivity.class, ForumListActivity.class);
		controller.pause().stop().destroy();

		// With isDebug set, the is_audit field decides: a pending user gets no free/busy button,
		// and the first two tiles only toast rvet_48.
		RvetAPI.isDebug = true; // is_audit decides
		MainActivity p = home(Seed.PENDING_MOBILE, null, null);
		assertEquals(View.GONE, p.findViewById(btn_change).getVisibility());
		for (int i = 0; i < 2; i++) {
			p.findViewById(tiles[i]).performClick();
			assertEquals(p.getString(R.string.rvet_48), ShadowToast.getTextOfLatestToast());
			assertNull(next(p));
		}
		// The last start sent to the foreground service stops it.
		assertTrue(shadowOf(foreground()).isForegroundStopped()); // home sent the stop action
	}

	@Test
	public void drawerMenu() {
		MainActivity a = home(A, null, null);
		View menu = a.findViewById(menu_layout), decor = a.getWindow().getDecorView();
		a.findViewById(menu_icon).performClick();
		// The drawer slides only as frames are drawn: 40 frames at 20 ms each give 800 ms of
		// looper time.
		for (int i = 0; i < 40; i++) { // drawn frames run the drawer's slide
			idle(20);
			decor.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
		assertTrue(((DrawerLayout) a.findViewById(drawer_layout)).isDrawerOpen(menu));

		opens(a, menu, new int[] { menu_setting, menu_msg, menu_feedback, menu_protocol, menu_about },
				SettingActivity.class, NotifitionActivity.class, FeedBackActivity.class, AgreementActivity.class,
				AboutUsActivity.class);
		RvetApplication.getUserInfo().setName("新名字");
		// A result for request code 33 makes the menu reread the name from the user info.
		shadowOf(a).receiveResult(new Intent(a, SettingActivity.class), 33, null);
		assertEquals("新名字", ((TextView) menu.findViewById(name)).getText().toString());

		menu.findViewById(menu_update).performClick();
		TestUtil.waitFor(() -> a.getString(R.string.setting_no_updata).equals(ShadowToast.getTextOfLatestToast()));
		// Publishing a newer version makes the next update check show a dialog with its
		// description instead of the no-update toast.
		server.publishVersion(Seed.VERSION + 1, APK, "新版本说明");
		menu.findViewById(menu_update).performClick();
		TestUtil.waitFor(() -> "新版本说明".equals(msg(ShadowDialog.getLatestDialog())));
		ShadowDialog.getLatestDialog().findViewById(ok_btn).performClick();
		assertEquals(APK, next(a));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press does not finish the activity; only the second one does.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backgroundServiceAnnouncesNewOrder() throws Exception {
		home(A, null, null);
		controller.pause().stop();
		// Trimming memory with UI_HIDDEN puts the app in the background, which starts RvetbService
		// with is_run true.
		RvetApplication.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); // app in background
		Intent start = lastService(RvetbService.class);
		assertTrue(start.getBooleanExtra("is_run", false));
		ServiceController<RvetbService> svc = Robolectric.buildService(RvetbService.class, start).create().startCommand(0, 1);
		TestUtil.stopStatusPolling(); // only the service may see the new order

		String order = server.assignOrder(A, "2");
		NotificationManager nm = svc.get().getSystemService(NotificationManager.class);
		// The new order is posted as notification id 3.
		TestUtil.waitFor(() -> shadowOf(nm).getNotification(3) != null);
		Notification n = shadowOf(nm).getNotification(3);
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("中关村大街1号"));
		assertEquals("android.resource://com.jalrovan.rvetb/" + R.raw.notification,
				nm.getNotificationChannel(n.getChannelId()).getSound().toString());
		assertEquals(order, RvetApplication.getUserInfo().getOrderId());

		int polls = server.requests("auth/status");
		// After a failed poll no extra poll comes within a second, so exactly one more request is
		// counted.
		server.failNext("auth/status", 503, 0, "503", "服务不可用"); // after a failed poll the next still waits
		TestUtil.waitFor(() -> server.requests("auth/status") > polls);
		Thread.sleep(1000);
		assertEquals(polls + 1, server.requests("auth/status"));
		// is_run false stops polling; the 3.5 s sleep lets any pending poll finish before the
		// count is taken, and the original intent then starts polling again.
		svc.get().onStartCommand(new Intent().putExtra("is_run", false), 0, 2); // stopped, then run again
		Thread.sleep(3500);
		int stopped = server.requests("auth/status");
		svc.get().onStartCommand(start, 0, 3);
		TestUtil.waitFor(() -> server.requests("auth/status") > stopped);

		// When home returns, the service is stopped and home opens the order, and the notification
		// title shows the order state.
		controller.restart().resume(); // home returns: the service stops; the status is an order
		assertEquals(RvetbService.class.getName(),
				shadowOf(RvetApplication.getInstance()).getNextStoppedService().getComponent().getClassName());
		svc.destroy();
		TestUtil.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		assertEquals(controller.get().getString(R.string.foregroundservice_topstatus_bussy_no), foregroundTitle());
	}

	@Test
	public void pushAliasSetAtLoginClearedAtExit() {
		SharedPreferences jpush = RvetApplication.getContext().getSharedPreferences("jpush_standin", 0);
		for (boolean debug : new boolean[] { false, true }) {
			RvetAPI.isDebug = debug;
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(login_username_ed)).setText(A);
			((EditText) login.findViewById(login_pwd_ed)).setText(Seed.AUDITED_PASSWORD);
			login.findViewById(login_btn).performClick();
			TestUtil.waitFor(() -> login.isFinishing());
			// The alias prefix depends on isDebug, followed by the user's id.
			assertEquals((debug ? "RVETBB_" : "RVETB_") + server.user(A).get("id"), jpush.getString("alias", null));
		}
		MainActivity a = home(A, null, null);
		while (next(a) != null);
		a.findViewById(menu_exit).performClick();
		TestUtil.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), next(a));
		// Exit clears both the alias and the stored user id to empty strings.
		assertEquals("", jpush.getString("alias", null));
		assertEquals("", RvetApplication.getUserInfo().getId());
	}
}
