package com.jalrovan.rvetb.activity.order;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.network.RvetAPI;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.Seed;

/** Test support: a signed-in session for the seeded doctor, list rows, a released pull on a list. */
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

	/** Rows in a list's adapter, without the pull-to-refresh header and footer. */
	public static int count(ListView list) {
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * A released pull on a pull-to-refresh list: what the library does at the end of the gesture (its
	 * touch handling needs a real frame clock), i.e. it calls the screen's own refresh listener.
	 */
	@SuppressWarnings("unchecked")
	public static void pull(View ptr, boolean down) {
		try {
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			f.setAccessible(true);
			PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
			if (down) {
				l.onPullDownToRefresh((PullToRefreshBase<ListView>) ptr);
			} else {
				l.onPullUpToRefresh((PullToRefreshBase<ListView>) ptr);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
