package com.jalrovan.rvetb.activity.base;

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
import com.jalrovan.rvetb.thread.StatuThread;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.time.Duration;

import stubserver.Seed;
import stubserver.StubBackend;

/** The home screen and its services against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String A = Seed.AUDITED_MOBILE, AP = Seed.AUDITED_PASSWORD, FREE = Seed.OTHER_MOBILE;
	static final String APK = "https://api.backend.example/uploads/rvetb-2.apk";
	StubBackend server;
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		server = StubBackend.start();
		server.reset();
		RvetApplication.bdLocation = null;
	}

	@After
	public void tearDown() throws InterruptedException {
		RvetAPI.isDebug = false;
		controller.pause().stop().destroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof StatuThread) {
				t.join(5000); // it stops after its current pass
			}
		}
	}

	/** A user signed in as LoginActivity stores one opens home; waits for the refresh reply. */
	MainActivity home(String mobile, String password, Intent intent) {
		UserInfo u = RvetApplication.getUserInfo();
		u.setPhone(mobile);
		u.setPassword(password);
		u.setId(server.user(mobile).get("id"));
		u.setChecked(true);
		u.saveToPreference();
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Dialog loading = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			loading = d instanceof LoadingDialog ? d : loading;
		}
		Dialog l = loading;
		TestUtil.waitFor(() -> !l.isShowing());
		return controller.get();
	}

	MainActivity home(String mobile) {
		return home(mobile, mobile.equals(A) ? AP : mobile.equals(FREE) ? Seed.OTHER_PASSWORD : Seed.PENDING_PASSWORD, null);
	}

	static String msg(Dialog d) {
		TextView t = d.findViewById(R.id.content);
		return t == null ? null : t.getText().toString();
	}

	static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
	}

	/** The last intent sent to service c since the last call. */
	static Intent lastService(Class<?> c) {
		Intent i, last = null;
		while ((i = shadowOf(RvetApplication.getInstance()).getNextStartedService()) != null) {
			last = i.getComponent().getClassName().equals(c.getName()) ? i : last;
		}
		return last;
	}

	/** Feeds an intent the app sent to the real foreground service; the notification's title. */
	static String foreground(Intent i) {
		ServiceController<RvetForegroundService> fg = Robolectric.buildService(RvetForegroundService.class, i).create();
		fg.startCommand(0, 1);
		return shadowOf(fg.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
	}

	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void openRefreshesUserFromServer() {
		MainActivity a = home(A);
		UserInfo u = RvetApplication.getUserInfo();
		assertEquals("11|0|3|主治医生|5年|男", String.join("|", u.getStatus(), u.getOrderId(), u.getCallNum(),
				u.getWorkTitle(), u.getWorkYear(), u.getSex()));
		assertEquals(a.getString(R.string.bussy), ((Button) a.findViewById(R.id.btn_change)).getText().toString());
	}

	@Test
	public void refreshFailures() {
		MainActivity a = home(A, "old-password", null); // 402: offers to log in again
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.user_error), msg(d));
		d.findViewById(R.id.ok_btn).performClick();
		assertEquals(LoginActivity.class.getName(), next(a));
		assertTrue(a.isFinishing());
		controller.pause().stop().destroy();

		server.failNext("auth/login", 503, 0, "503", "服务不可用"); // outage: reload dialog, whose button retries
		a = home(A);
		Dialog reload = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.net_setting_error), msg(reload));
		reload.findViewById(R.id.ok_btn).performClick();
		TestUtil.waitFor(() -> "11".equals(RvetApplication.getUserInfo().getStatus()) && !reload.isShowing());
		controller.pause().stop().destroy();

		server.failNext("auth/login", 200, 401, "401", "登录已失效"); // 401: RvetAPI's re-login dialog only
		a = home(A);
		assertTrue(msg(ShadowDialog.getLatestDialog()).contains("登录已失效"));
	}

	@Test
	public void freeBusyButtonAndForegroundNotification() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		shadowOf(RvetApplication.getInstance()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager lm = (LocationManager) RvetApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MainActivity a = home(A);
		assertEquals(a.getString(R.string.foregroundservice_topstatus_bussy), foreground(lastService(RvetForegroundService.class)));
		Button btn = a.findViewById(R.id.btn_change);
		TextView des = a.findViewById(R.id.tv_change_des);
		btn.performClick(); // widens the description only
		idle(1000);
		assertEquals(a.getResources().getDimensionPixelSize(R.dimen.dp_200), des.getWidth());
		assertEquals(0, server.requests("auth/state"));
		btn.performClick();
		TestUtil.waitFor(() -> a.getString(R.string.free).contentEquals(btn.getText()));
		assertEquals("10", server.user(A).get("status"));
		assertEquals(a.getString(R.string.free_des), des.getText().toString());
		assertEquals(a.getString(R.string.foregroundservice_topstatus_free), foreground(lastService(RvetForegroundService.class)));
		idle(1000);
		assertEquals(0, des.getWidth());

		btn.performClick();
		idle(1000);
		btn.performClick();
		TestUtil.waitFor(() -> a.getString(R.string.bussy).contentEquals(btn.getText()));
		assertEquals("11", server.user(A).get("status"));
		assertEquals("39.9", server.user(A).get("lat")); // from the location stand-in

		server.failNext("auth/state", 200, 0, "400", "当前有未完成的订单");
		btn.performClick();
		idle(1000);
		btn.performClick();
		TestUtil.waitFor(() -> "当前有未完成的订单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(a.getString(R.string.bussy), btn.getText().toString());
	}

	@Test
	public void pollingShowsCallsAndOpensNewOrder() {
		MainActivity a = home(FREE);
		View grab = a.findViewById(R.id.ll_order_rob);
		TextView badge = (TextView) ((ViewGroup) grab.getParent()).getChildAt(1);
		assertEquals("3", badge.getText().toString());
		for (int i = 0; i < 97; i++) {
			server.addCall("宠主" + i, "北京市", "13900001000");
		}
		TestUtil.waitFor(() -> "99+".contentEquals(badge.getText()));
		assertEquals(View.VISIBLE, badge.getVisibility());

		String order = server.assignOrder(FREE, null);
		TestUtil.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(order, i.getStringExtra("order_id"));
	}

	@Test
	public void tilesOpenTheirScreens() {
		MainActivity a = home(A);
		int[] tiles = { R.id.ll_order_rob, R.id.ll_order, R.id.ll_collect, R.id.ll_forum };
		Class<?>[] screens = { GrabOderActivity.class, OrderListActivity.class, CollectListActivity.class, ForumListActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			a.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), next(a));
		}
	}

	@Test
	public void auditGateUnderDebug() {
		RvetAPI.isDebug = true;
		MainActivity a = home(Seed.PENDING_MOBILE);
		assertFalse(RvetApplication.getUserInfo().isChecked());
		assertEquals(View.GONE, a.findViewById(R.id.btn_change).getVisibility());
		for (int id : new int[] { R.id.ll_order_rob, R.id.ll_order }) {
			a.findViewById(id).performClick();
			assertEquals(a.getString(R.string.rvet_48), ShadowToast.getTextOfLatestToast());
			assertNull(next(a));
		}
		// the stop action it sent removes the foreground notification
		Intent stop = lastService(RvetForegroundService.class);
		ServiceController<RvetForegroundService> fg = Robolectric.buildService(RvetForegroundService.class, stop).create();
		fg.startCommand(0, 1);
		assertTrue(shadowOf(fg.get()).isForegroundStopped());
	}

	@Test
	public void drawerMenu() {
		MainActivity a = home(A);
		DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
		View menu = a.findViewById(R.id.menu_layout);
		a.findViewById(R.id.menu_icon).performClick();
		View decor = a.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 40; i++) { // drawn frames run the drawer's slide
			idle(20);
			decor.draw(new Canvas(frame));
		}
		assertTrue(drawer.isDrawerOpen(menu));

		menu.findViewById(R.id.menu_setting).performClick();
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		RvetApplication.getUserInfo().setName("新名字");
		shadowOf(a).receiveResult(settings, 33, null);
		assertEquals("新名字", ((TextView) menu.findViewById(R.id.name)).getText().toString());
		int[] items = { R.id.menu_msg, R.id.menu_feedback, R.id.menu_protocol, R.id.menu_about };
		Class<?>[] screens = { NotifitionActivity.class, FeedBackActivity.class, AgreementActivity.class, AboutUsActivity.class };
		for (int i = 0; i < items.length; i++) {
			menu.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), next(a));
		}

		menu.findViewById(R.id.menu_update).performClick();
		TestUtil.waitFor(() -> a.getString(R.string.setting_no_updata).equals(ShadowToast.getTextOfLatestToast()));
		server.publishVersion(Seed.VERSION + 1, APK, "新版本说明");
		menu.findViewById(R.id.menu_update).performClick();
		TestUtil.waitFor(() -> "新版本说明".equals(msg(ShadowDialog.getLatestDialog())));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertEquals(APK, next(a));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(a.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void updateLinkOfferedWhenFree() {
		MainActivity a = home(FREE, Seed.OTHER_PASSWORD, new Intent().putExtra("url", APK).putExtra("des", "修复问题"));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("修复问题", msg(d));
		d.findViewById(R.id.ok_btn).performClick();
		assertEquals(APK, next(a));
	}

	@Test
	public void backgroundServiceAnnouncesNewOrder() {
		home(A);
		controller.pause().stop();
		RvetApplication.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); // app in background
		Intent start = lastService(RvetbService.class);
		assertTrue(start.getBooleanExtra("is_run", false));
		ServiceController<RvetbService> svc = Robolectric.buildService(RvetbService.class, start).create();
		svc.startCommand(0, 1);

		String order = server.assignOrder(A, "2");
		NotificationManager nm = (NotificationManager) RvetApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		TestUtil.waitFor(() -> shadowOf(nm).getNotification(3) != null);
		Notification n = shadowOf(nm).getNotification(3);
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("北京市海淀区中关村大街1号"));
		assertEquals("android.resource://com.jalrovan.rvetb/" + R.raw.notification,
				nm.getNotificationChannel(n.getChannelId()).getSound().toString());
		assertEquals(order, RvetApplication.getUserInfo().getOrderId());

		controller.restart().resume(); // home returns: the service stops; in an order
		assertEquals(RvetbService.class.getName(),
				shadowOf(RvetApplication.getInstance()).getNextStoppedService().getComponent().getClassName());
		svc.destroy();
		TestUtil.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		assertEquals(controller.get().getString(R.string.foregroundservice_topstatus_bussy_no),
				foreground(lastService(RvetForegroundService.class)));
	}

	@Test
	public void pushAliasSetAtLoginClearedAtExit() {
		SharedPreferences jpush = RvetApplication.getContext().getSharedPreferences("jpush_standin", 0);
		for (boolean debug : new boolean[] { false, true }) {
			RvetAPI.isDebug = debug;
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.login_username_ed)).setText(A);
			((EditText) login.findViewById(R.id.login_pwd_ed)).setText(AP);
			login.findViewById(R.id.login_btn).performClick();
			TestUtil.waitFor(() -> login.isFinishing());
			assertEquals((debug ? "RVETBB_" : "RVETB_") + server.user(A).get("id"), jpush.getString("alias", null));
		}
		MainActivity a = home(A);
		while (next(a) != null); // home, opened by the logins
		a.findViewById(R.id.menu_exit).performClick();
		TestUtil.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), next(a));
		assertEquals("", jpush.getString("alias", null));
		assertEquals("", RvetApplication.getUserInfo().getId());
	}
}
