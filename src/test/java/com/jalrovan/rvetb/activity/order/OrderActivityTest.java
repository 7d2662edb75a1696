package com.jalrovan.rvetb.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.Seed;
import stubserver.StubBackend;

/** Handling an assigned order: start, call, visit, case; the call-first and status rules. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
	private StubBackend server;

	@Before
	public void setUp() {
		server = StubBackend.start();
		server.reset();
	}

	private OrderActivity open(String callId, String status) {
		String orderId = server.assignOrder(Seed.AUDITED_MOBILE, callId);
		server.setUserStatus(Seed.AUDITED_MOBILE, status);
		Doctor.signIn(orderId, status);
		return Robolectric.buildActivity(OrderActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
	}

	@Test
	public void startCallVisitAndCase() {
		OrderActivity a = open("1", "12");
		TestUtil.waitFor(() -> text(a, R.id.tv_name).equals("张女士"));
		assertEquals("北京市朝阳区建国路88号", text(a, R.id.tv_address));
		assertEquals(View.GONE, a.findViewById(R.id.ll_btn).getVisibility());
		a.findViewById(R.id.tv_phone).performClick();
		assertEquals(a.getString(R.string.call_phone_toast), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btn_start).performClick();
		TestUtil.waitFor(() -> a.findViewById(R.id.ll_btn).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.btn_start).getVisibility());
		assertEquals("13", server.user(Seed.AUDITED_MOBILE).get("status"));
		assertEquals(a.getString(R.string.dialog_service), dialogMessage());

		a.findViewById(R.id.tv_phone).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		assertTrue(call.isShowing());
		call.findViewById(R.id.call_rvet).performClick();
		TestUtil.waitFor(() -> a.getString(R.string.rvet_38).equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> webcall = server.webcalls().get(0);
		assertEquals(Seed.AUDITED_MOBILE, webcall.get("tel"));
		assertEquals("13900000001", webcall.get("transferNumber"));

		a.findViewById(R.id.btn_out).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		TestUtil.waitFor(() -> text(a, R.id.btn_start).equals(a.getString(R.string.dialog_str4)));
		assertEquals("14", server.user(Seed.AUDITED_MOBILE).get("status"));

		server.setUserStatus(Seed.AUDITED_MOBILE, "15"); // the owner confirms the visit
		TestUtil.waitFor(() -> text(a, R.id.btn_start).equals(a.getString(R.string.dialog_str3)));
		a.findViewById(R.id.btn_start).performClick();
		Intent fill = shadowOf(a).getNextStartedActivity();
		assertEquals(FillCaseActivity.class.getName(), fill.getComponent().getClassName());
		assertEquals(Seed.VISIT_FEE, fill.getDoubleExtra("fee", 0), 0.001);
		shadowOf(a).receiveResult(fill, 10, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void consultAndVisitNeedACallFirst() {
		OrderActivity a = open("1", "13");
		TestUtil.waitFor(() -> text(a, R.id.tv_name).equals("张女士"));
		a.findViewById(R.id.btn_consult).performClick();
		assertEquals(a.getString(R.string.dialog_str1), dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		a.findViewById(R.id.btn_out).performClick();
		assertEquals(a.getString(R.string.dialog_str1), dialogMessage());
		assertEquals(0, server.requests("order/consult") + server.requests("order/visit"));

		a.findViewById(R.id.tv_phone).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.call_doc).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13900000001", dial.getDataString());
		assertTrue(a.getSharedPreferences("app_config", 0).getBoolean("call_phone", false));

		a.findViewById(R.id.btn_consult).performClick();
		TestUtil.waitFor(a::isFinishing);
		assertEquals("10", server.user(Seed.AUDITED_MOBILE).get("status"));
	}

	@Test
	public void statusDrivesTheScreen() {
		// a WeChat order already at 15: flagged, the case button offered; the owner cancels: "10" closes
		OrderActivity a = open("2", "15");
		TestUtil.waitFor(() -> text(a, R.id.tv_name).equals("陈先生"));
		assertEquals(a.getString(R.string.from_wechat), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.dialog_str3), text(a, R.id.btn_start));
		assertEquals(View.GONE, a.findViewById(R.id.ll_btn).getVisibility());
		assertFalse(a.isFinishing());
		server.cancelOrder(server.user(Seed.AUDITED_MOBILE).get("order_id"));
		TestUtil.waitFor(a::isFinishing);

		// an order cancelled before the screen opens ("4") closes it on load
		String orderId = server.assignOrder(Seed.AUDITED_MOBILE, "3");
		server.cancelOrder(orderId);
		Doctor.signIn(orderId, "12");
		OrderActivity b = Robolectric.buildActivity(OrderActivity.class).setup().get();
		TestUtil.waitFor(() -> text(b, R.id.tv_name).equals("刘小姐"));
		assertTrue(b.isFinishing());
	}
}
