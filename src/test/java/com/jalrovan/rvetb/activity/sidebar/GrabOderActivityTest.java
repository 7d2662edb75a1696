package com.jalrovan.rvetb.activity.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.activity.order.Doctor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Seed;
import stubserver.StubBackend;

/** The open calls list: grab one, a call taken meanwhile, the empty list. */
@RunWith(RobolectricTestRunner.class)
public class GrabOderActivityTest {
	private StubBackend server;

	@Before
	public void setUp() {
		server = StubBackend.start();
		server.reset();
		Doctor.signIn("0", "11");
	}

	private static ListView list(GrabOderActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.grab_order_listview)).getRefreshableView();
	}

	@Test
	public void grabbingACallAssignsItAndCloses() {
		GrabOderActivity a = Robolectric.buildActivity(GrabOderActivity.class).setup().get();
		TestUtil.waitFor(() -> Doctor.rows(list(a), R.id.grab_order_item_okbtn).size() == 3);
		View row = Doctor.rows(list(a), R.id.grab_order_item_okbtn).get(1);
		assertEquals("名称：陈先生", ((TextView) row.findViewById(R.id.grab_order_item_name)).getText().toString());
		assertEquals("地址：北京市海淀区中关村大街1号",
				((TextView) row.findViewById(R.id.grab_order_item_address)).getText().toString());

		row.findViewById(R.id.grab_order_item_okbtn).performClick();
		TestUtil.waitFor(a::isFinishing);
		assertEquals("12", server.user(Seed.AUDITED_MOBILE).get("status"));
		assertFalse("0".equals(server.user(Seed.AUDITED_MOBILE).get("order_id")));
	}

	@Test
	public void takenCallShowsMessageAndReloadsToEmpty() {
		GrabOderActivity a = Robolectric.buildActivity(GrabOderActivity.class).setup().get();
		TestUtil.waitFor(() -> Doctor.rows(list(a), R.id.grab_order_item_okbtn).size() == 3);
		for (String id : new String[] { "1", "2", "3" }) {
			server.assignOrder(Seed.OTHER_MOBILE, id);
		}

		Doctor.rows(list(a), R.id.grab_order_item_okbtn).get(0).findViewById(R.id.grab_order_item_okbtn).performClick();
		TestUtil.waitFor(() -> server.requests("call/index") == 2 && list(a).getEmptyView() != null);
		assertEquals("该订单已被其他医生抢走", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(0, list(a).getAdapter().getCount() - list(a).getHeaderViewsCount() - list(a).getFooterViewsCount());
		TextView empty = (TextView) ((android.view.ViewGroup) list(a).getEmptyView()).getChildAt(1);
		assertEquals(a.getString(R.string.load_empty), empty.getText().toString());
		assertTrue(list(a).getEmptyView().isShown());
		assertEquals("0", server.user(Seed.AUDITED_MOBILE).get("order_id"));
	}
}
