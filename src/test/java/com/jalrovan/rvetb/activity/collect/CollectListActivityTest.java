/*
 * Logs in and collects cases through ForumListActivityTest's helpers on the shared stub server,
 * then opens CollectListActivity and reads rows from the adapter of the list inside its
 * pull-to-refresh view. Tests cover opening a case with request code 8 and reloading on return,
 * and cancelling by long-press after a confirmation dialog. They also cover paging five rows then
 * six and back to five, and the empty and failure views.
 */
package com.jalrovan.rvetb.activity.collect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.activity.forum.ForumListActivityTest;
import com.jalrovan.rvetb.activity.forum.NewsDetailActivity;
import com.jalrovan.rvetb.activity.order.OrdersTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubBackend;

/** CollectListActivity against the stub server: open, long-press cancel, back from a case, empty and failure views. */
@RunWith(RobolectricTestRunner.class)
public class CollectListActivityTest {

	private CollectListActivity activity;
	private ListView lv;

	private void open() {
		activity = Robolectric.buildActivity(CollectListActivity.class).setup().get();
		lv = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
	}

	private int rows() {
		// The adapter wraps a header and a footer around the rows, so an adapter count of 7 means
		// 5 rows.
		return lv.getAdapter().getCount() - 2; // the refresh header and footer
	}

	private View row(int i) {
		// Index 1 + i skips the header; each call builds a fresh view for that row.
		return lv.getAdapter().getView(1 + i, null, lv).findViewById(R.id.item_relayout);
	}

	/** The label under the image of the empty or failure view. */
	private static String text(View v) {
		// Child 1 is the label below the image.
		return ((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString();
	}

	@Test
	public void listsCollectedCasesOpensOneAndCancelsOneByLongPress() {
		ForumListActivityTest.login();
		ForumListActivityTest.call("bbs-case/collection", "case_id", "1");
		ForumListActivityTest.call("bbs-case/collection", "case_id", "2");
		open();
		TestUtil.waitFor(() -> rows() == 2);
		row(0).performClick();
		ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(NewsDetailActivity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals("1", open.intent.getStringExtra("id"));
		assertEquals(8, open.requestCode);
		shadowOf(activity).receiveResult(open.intent, 8, null);
		// The count reaches 2: one request for the first load and one for the reload after the
		// case screen returns.
		TestUtil.waitFor(() -> StubBackend.start().requests("bbs-case/case-collection") == 2);

		row(1).performLongClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.rvet_47), ((TextView) ask.findViewById(R.id.content)).getText().toString());
		ask.findViewById(R.id.ok_btn).performClick();
		// Cancelling the second row leaves one row, the first collected case.
		TestUtil.waitFor(() -> rows() == 1);
		assertEquals(activity.getString(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
		assertEquals("犬细小病毒的居家护理", ((TextView) row(0).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void backFromACaseReloadsFromPageOne() throws Exception {
		ForumListActivityTest.login();
		for (int i = 1; i <= 6; i++)
			ForumListActivityTest.call("bbs-case/collection", "case_id", "" + i);
		open();
		// The first page holds 5 of the 6 cases, and the pull loads the sixth.
		TestUtil.waitFor(() -> rows() == 5);
		OrdersTest.pull(activity, false);
		TestUtil.waitFor(() -> rows() == 6);
		row(0).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 8, null);
		// The wait ends on any change; the count must then be the first page alone.
		TestUtil.waitFor(() -> rows() != 6);
		assertEquals(5, rows());
	}

	@Test
	public void showsTheEmptyViewWithNothingCollectedAndTheFailureViewWithoutASession() {
		ForumListActivityTest.login();
		open();
		TestUtil.waitFor(() -> lv.getEmptyView() != null);
		assertEquals(activity.getString(R.string.load_empty), text(lv.getEmptyView()));
		// An empty list shows load_empty and also toasts no_context.
		assertEquals(activity.getString(R.string.no_context), ShadowToast.getTextOfLatestToast());

		// Logging out ends the session, so the next open gets the failure view with net_error.
		ForumListActivityTest.call("auth/logout");
		open();
		TestUtil.waitFor(() -> lv.getEmptyView() != null);
		assertEquals(activity.getString(R.string.net_error), text(lv.getEmptyView()));
	}
}
