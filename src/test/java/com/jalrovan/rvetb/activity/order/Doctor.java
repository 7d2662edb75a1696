package com.jalrovan.rvetb.activity.order;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.network.RvetAPI;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.Seed;

/** Test support: a signed-in session for the seeded doctor, list rows, and a finger pull on a list. */
public final class Doctor {
	private Doctor() {
	}

	/** Logs the audited doctor in through RvetAPI (session cookie) and fills UserInfo as login does. */
	public static UserInfo signIn(String orderId, String status) {
		RequestParams p = new RequestParams();
		p.add("mobile", Seed.AUDITED_MOBILE);
		p.add("password", Seed.AUDITED_PASSWORD);
		final boolean[] done = { false };
		RvetAPI.APICall("auth/login", p, new RvetAPI.APICallback() {
			public void onSuccess(JSONObject json) throws org.json.JSONException {
				RvetApplication.getUserInfo().setId(json.getString("id"));
				done[0] = true;
			}

			public void onFailure(Throwable error, JSONObject json) {
			}
		});
		TestUtil.waitFor(() -> done[0]);
		UserInfo u = RvetApplication.getUserInfo();
		u.setPhone(Seed.AUDITED_MOBILE);
		u.setOrderId(orderId);
		u.setStatus(status);
		return u;
	}

	/** The laid-out rows of a list that hold a view with this id. */
	public static List<View> rows(ViewGroup list, int id) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(id) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** Drags a finger dy pixels over a pull-to-refresh view (positive: pull down, negative: pull up). */
	public static void pull(View ptr, int dy) {
		long t = SystemClock.uptimeMillis();
		int y = dy > 0 ? 100 : 700;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 5; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y + dy * i / 5, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, y + dy, 0));
	}
}
