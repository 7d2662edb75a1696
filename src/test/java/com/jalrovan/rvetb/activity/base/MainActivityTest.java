package com.jalrovan.rvetb.activity.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.activity.account.LoginActivity;
import com.jalrovan.rvetb.activity.collect.CollectListActivity;
import com.jalrovan.rvetb.activity.forum.ForumListActivity;
import com.jalrovan.rvetb.activity.order.OrderActivity;
import com.jalrovan.rvetb.activity.order.OrderListActivity;
import com.jalrovan.rvetb.activity.sidebar.*;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.service.RvetForegroundService;
import com.jalrovan.rvetb.thread.StatuThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Seed;
import stubserver.StubBackend;

/** The home screen against the stub backend: refresh, free/busy, status polling, tiles, drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static StubBackend server;
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		server = StubBackend.start();
		server.reset();
		RvetAPI.isDebug = false;
		RvetApplication.bdLocation = null;
	}

	@After
	public void tearDown() throws InterruptedException {
		RvetAPI.isDebug = false;
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof StatuThread) {
				t.join(5000);
			}
		}
	}

	/** A signed-in user (as LoginActivity stores one) opens home; waits for the refresh reply. */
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
		Dialog last = loading;
		TestUtil.waitFor(() -> !last.isShowing());
		return controller.get();
	}

	MainActivity home(String mobile, String password) {
		return home(mobile, password, null);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String next(MainActivity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
	}

	static Intent nextService(Class<?> c) {
		Intent i;
		while ((i = shadowOf(RvetApplication.getInstance()).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(c.getName())) {
				return i;
			}
		}
		return null;
	}

	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void openRefreshesUserFromServer() {
		MainActivity a = home(Seed.AUDITED_MOBILE, Seed.AUDITED_PASSWORD);
		UserInfo u = RvetApplication.getUserInfo();
		assertEquals("11", u.getStatus());
		assertEquals("0", u.getOrderId());
		assertEquals("3", u.getCallNum());
		assertEquals("主治医生", u.getWorkTitle());
		assertEquals("5年", u.getWorkYear());
		assertEquals("男", u.getSex());
		assertEquals(a.getString(R.string.bussy), text(a.getWindow().getDecorView(), R.id.btn_change));
		assertEquals(1, nextService(RvetForegroundService.class).getIntExtra("status", -1));
	}

	@Test
	public void refreshFailures() {
		// 402: the stored password no longer matches, so log in again
		MainActivity a = home(Seed.AUDITED_MOBILE, "old-password");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.user_error), text(d.getWindow().getDecorView(), R.id.content));
		d.findViewById(R.id.ok_btn).performClick();
		assertEquals(LoginActivity.class.getName(), next(a));
		assertTrue(a.isFinishing());
		controller.destroy();

		// a server outage: the reload dialog, whose button retries
		server.failNext("auth/login", 503, 0, "503", "服务不可用");
		a = home(Seed.AUDITED_MOBILE, Seed.AUDITED_PASSWORD);
		d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.net_setting_error), text(d.getWindow().getDecorView(), R.id.content));
		d.findViewById(R.id.ok_btn).performClick();
		TestUtil.waitFor(() -> server.requests("auth/login") == 3 && "11".equals(RvetApplication.getUserInfo().getStatus()));
		settle();
		assertFalse(d.isShowing());
		controller.pause().stop().destroy();

		// 401: RvetAPI asks to log in again, no reload dialog
		server.failNext("auth/login", 200, 401, "401", "登录已失效");
		a = home(Seed.AUDITED_MOBILE, Seed.AUDITED_PASSWORD);
		d = ShadowDialog.getLatestDialog();
		assertTrue(text(d.getWindow().getDecorView(), R.id.content).contains("登录已失效"));
	}

	@Test
	public void freeBusyButton() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		shadowOf(RvetApplication.getInstance()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager lm = (LocationManager) RvetApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MainActivity a = home(Seed.AUDITED_MOBILE, Seed.AUDITED_PASSWORD);
		nextService(RvetForegroundService.class);
		Button btn = a.findViewById(R.id.btn_change);
		TextView des = a.findViewById(R.id.tv_change_des);
		int wide = a.getResources().getDimensionPixelSize(R.dimen.dp_200);
		btn.performClick();
		settle();
		assertEquals(wide, des.getWidth());
		assertEquals(0, server.requests("auth/state"));
		btn.performClick();
		TestUtil.waitFor(() -> a.getString(R.string.free).contentEquals(btn.getText()));
		assertEquals("10", server.user(Seed.AUDITED_MOBILE).get("status"));
		assertEquals(0, nextService(RvetForegroundService.class).getIntExtra("status", -1));
		assertEquals(a.getString(R.string.free_des), des.getText().toString());
		settle();
		assertEquals(0, des.getWidth());

		btn.performClick();
		settle();
		btn.performClick();
		TestUtil.waitFor(() -> a.getString(R.string.bussy).contentEquals(btn.getText()));
		assertEquals("11", server.user(Seed.AUDITED_MOBILE).get("status"));
		assertEquals("39.9", server.user(Seed.AUDITED_MOBILE).get("lat"));
		assertEquals(1, nextService(RvetForegroundService.class).getIntExtra("status", -1));

		server.failNext("auth/state", 200, 0, "400", "当前有未完成的订单");
		btn.performClick();
		settle();
		btn.performClick();
		TestUtil.waitFor(() -> "当前有未完成的订单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(a.getString(R.string.bussy), btn.getText().toString());
	}

	@Test
	public void pollingShowsCallsAndOpensNewOrder() {
		MainActivity a = home(Seed.OTHER_MOBILE, Seed.OTHER_PASSWORD);
		View grab = a.findViewById(R.id.ll_order_rob);
		TextView badge = (TextView) ((ViewGroup) grab.getParent()).getChildAt(1);
		assertEquals("3", badge.getText().toString());
		for (int i = 0; i < 97; i++) {
			server.addCall("宠主" + i, "北京市", "13900001" + String.format("%03d", i));
		}
		TestUtil.waitFor(() -> "99+".contentEquals(badge.getText()));
		assertEquals(View.VISIBLE, badge.getVisibility());

		String order = server.assignOrder(Seed.OTHER_MOBILE, null);
		TestUtil.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(order, i.getStringExtra("order_id"));
	}
}
