/*
 * Checks ForumListActivity under Robolectric against the stub backend, after signing in through
 * RvetAPI. The static login and call helpers post through RvetAPI and wait in TestUtil.waitFor
 * until the success callback fires; NewsDetailActivityTest reuses login. Before each test, open
 * resets the server, signs in, builds the activity through setup and waits until the first page
 * shows five cases. Rows are read straight from the list adapter. Positions 0 and 1 are header
 * rows and the last is the footer, so only the rows between them are cases.
 */
package com.jalrovan.rvetb.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.network.RvetAPI;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import stubserver.Seed;
import stubserver.StubBackend;

/** ForumListActivity against the stub server: cases, banners, taps and the page rules. */
@RunWith(RobolectricTestRunner.class)
public class ForumListActivityTest {

	/** Signs the seeded audited doctor in through RvetAPI (its cookie rides on later calls). */
	public static void login() {
		// The reset runs before the sign-in, so every test starts from seeded data, and the new
		// session serves all later calls.
		StubBackend.start().reset();
		call("auth/login", "mobile", Seed.AUDITED_MOBILE, "password", Seed.AUDITED_PASSWORD);
	}

	/** Posts through RvetAPI and waits for success. */
	public static void call(String path, String... kv) {
		// kv holds name and value in turns, so its length must be even: ("mobile", m, "password",
		// p) adds two params.
		RequestParams p = new RequestParams();
		for (int i = 0; i < kv.length; i += 2)
			p.add(kv[i], kv[i + 1]);
		// A one-element array lets the anonymous callback hand the reply back, since it can't
		// assign a local; waitFor polls the slot.
		JSONObject[] reply = new JSONObject[1];
		RvetAPI.APICall(path, p, new RvetAPI.APICallback() {
			public void onSuccess(JSONObject json) {
				reply[0] = json;
			}

			public void onFailure(Throwable error, JSONObject json) {
				// Any failure reply becomes an AssertionError that carries both the path and the
				// reply body.
				throw new AssertionError(path + " failed: " + json);
			}
		});
		// Returns only after onSuccess has stored a reply, so callers can rely on the server
		// having handled the call.
		TestUtil.waitFor(() -> reply[0] != null);
	}

	private ActivityController<ForumListActivity> controller;
	private ForumListActivity activity;
	private PullToRefreshListView ptr;
	private ListView lv;

	@Before
	public void open() {
		login();
		// setup runs create, start and resume, so the screen has already asked for its first page.
		controller = Robolectric.buildActivity(ForumListActivity.class).setup();
		activity = controller.get();
		ptr = (PullToRefreshListView) activity.findViewById(R.id.listview);
		lv = ptr.getRefreshableView();
		TestUtil.waitFor(() -> titles().size() == 5);
	}

	/** The case titles the list shows, top to bottom (between the two header rows and the footer). */
	private List<String> titles() {
		List<String> out = new ArrayList<>();
		// Starts at 2 and stops before count - 1 to skip both headers and the footer; five cases
		// give an adapter count of 8.
		for (int i = 2; i < lv.getAdapter().getCount() - 1; i++)
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_title)).getText().toString());
		return out;
	}

	@Test
	public void listsCasesWithBannersAndOpensTheTappedCase() {
		View first = lv.getAdapter().getView(2, null, lv);
		// The date field must show the day before the test runs, in LocalDate's ISO form.
		assertEquals("犬细小病毒的居家护理|补液与隔离是关键。|作者：李明|" + LocalDate.now().minusDays(1), text(first));

		// The started intent carries the case id as the string extra "id"; the top row is case
		// "1".
		lv.performItemClick(first, 2, lv.getItemIdAtPosition(2));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("id"));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// The banner adapter arrives only after the banner data loads, so the pager is read once
		// it is set.
		TestUtil.waitFor(() -> pager.getAdapter() != null);
		ViewGroup dots = (ViewGroup) activity.findViewById(R.id.pagerPointView);
		// One dot per banner, so two dots mean two banners.
		assertEquals(2, dots.getChildCount());
		assertEquals(0, pager.getCurrentItem());
		// Idling the main looper for 5 seconds lets the auto-scroll move one page, from 0 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(1, pager.getCurrentItem());
		// The dot of the shown page uses banner_point1 and the other dot uses banner_point2, so
		// the dots follow the scroll.
		assertEquals(R.drawable.banner_point1, dot(dots, 1));
		assertEquals(R.drawable.banner_point2, dot(dots, 0));
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		// The page at position 1 opens case "3".
		assertEquals("3", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
		controller.pause().stop().destroy(); // the banners stop with the screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// Still on page 1 after another 5 seconds, so the scroll timer ended with the screen.
		assertEquals(1, pager.getCurrentItem());
	}

	/** The texts of a row, top to bottom. */
	private static String text(View row) {
		// The bar goes in only once s holds text, so four texts give three bars.
		String s = "";
		for (int id : new int[] { R.id.tv_title, R.id.tv_content, R.id.author, R.id.date })
			s += (s.isEmpty() ? "" : "|") + ((TextView) row.findViewById(id)).getText();
		return s;
	}

	private static int dot(ViewGroup dots, int i) {
		// Returns the resource id that the dot's drawable was built from.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	/** Drags the list down (refresh) or up at its end (more) and lets go. */
	private void pull(boolean up) {
		// Every event uses the same timestamp; only y changes.
		long t = SystemClock.uptimeMillis();
		// Going up starts at 400 and moves 12 × 40 = 480 px, ending at -80. Going down goes from
		// 100 to 580.
		float y = up ? 400 : 100;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 0; i < 12; i++) {
			y += up ? -40 : 40;
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y, 0));
	}

	/** Tall screen: the list's end is in view to pull up. */
	@Test
	@Config(qualifiers = "h1500dp")
	public void pageOneReplacesLaterPagesAppendAndPastTheLastSaysNoMore() {
		// start returns the running server without a reset, so its request counts include open's
		// first page.
		StubBackend server = StubBackend.start();
		pull(true);
		// The second page adds two cases to the five.
		TestUtil.waitFor(() -> titles().size() == 7);
		assertEquals("猫上呼吸道感染病例", titles().get(6));

		pull(true);
		// The third request asks past the last page; the wait also needs the refresh spinner to
		// stop.
		TestUtil.waitFor(() -> server.requests("bbs-case/index") == 3 && !ptr.isRefreshing());
		assertEquals(activity.getString(R.string.rvet_37), ShadowToast.getTextOfLatestToast());
		// The empty page leaves the seven rows as they were.
		assertEquals(7, titles().size());

		pull(false);
		// The fourth request reloads page one, which replaces the appended rows and brings the
		// list back to five.
		TestUtil.waitFor(() -> server.requests("bbs-case/index") == 4 && titles().size() == 5);
	}
}
