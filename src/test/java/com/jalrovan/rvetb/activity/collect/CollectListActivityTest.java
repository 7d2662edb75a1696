package com.jalrovan.rvetb.activity.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.activity.forum.ForumListActivityTest;
import com.jalrovan.rvetb.activity.forum.NewsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubBackend;

/** CollectListActivity: the collected cases, opening one, cancelling by long press, empty and failure views. */
@RunWith(RobolectricTestRunner.class)
public class CollectListActivityTest {

	private CollectListActivity activity;
	private ListView lv;

	private void open() {
		activity = Robolectric.buildActivity(CollectListActivity.class).setup().get();
		lv = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
	}

	private int rows() {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The row the list shows at index i (after the refresh header). */
	private View row(int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv).findViewById(R.id.item_relayout);
	}

	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void listsCollectedCasesOpensOneAndCancelsOneByLongPress() {
		ForumListActivityTest.login();
		ForumListActivityTest.call("bbs-case/collection", "case_id", "1");
		ForumListActivityTest.call("bbs-case/collection", "case_id", "2");
		open();
		assertEquals("我的收藏", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		TestUtil.waitFor(() -> rows() == 2);
		assertEquals("犬细小病毒的居家护理", ((TextView) row(0).findViewById(R.id.tv_title)).getText().toString());

		row(0).performClick();
		ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(NewsDetailActivity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals("1", open.intent.getStringExtra("id"));
		assertEquals(8, open.requestCode);
		StubBackend server = StubBackend.start();
		shadowOf(activity).receiveResult(open.intent, 8, null);
		TestUtil.waitFor(() -> server.requests("bbs-case/case-collection") == 2);

		row(1).performLongClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(text(ask.getWindow().getDecorView()).contains(activity.getString(R.string.rvet_47)));
		ask.findViewById(R.id.ok_btn).performClick();
		TestUtil.waitFor(() -> rows() == 1);
		assertEquals(activity.getString(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
		assertEquals("犬细小病毒的居家护理", ((TextView) row(0).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void showsTheEmptyViewWithNothingCollectedAndTheFailureViewWithoutASession() {
		ForumListActivityTest.login();
		open();
		TestUtil.waitFor(() -> lv.getEmptyView() != null);
		assertEquals(activity.getString(R.string.load_empty), text(lv.getEmptyView()));
		assertEquals(activity.getString(R.string.no_context), ShadowToast.getTextOfLatestToast());

		ForumListActivityTest.call("auth/logout");
		open();
		TestUtil.waitFor(() -> lv.getEmptyView() != null);
		assertEquals(activity.getString(R.string.net_error), text(lv.getEmptyView()));
	}
}
