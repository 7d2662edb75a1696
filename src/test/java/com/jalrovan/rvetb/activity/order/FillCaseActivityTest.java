package com.jalrovan.rvetb.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Seed;
import stubserver.StubBackend;

/** The case report: drugs searched and chosen, the running totals, the submit. */
@RunWith(RobolectricTestRunner.class)
public class FillCaseActivityTest {
	private FillCaseActivity a;
	private ListView list;
	private StubBackend server;

	@Before
	public void setUp() {
		server = StubBackend.start();
		server.reset();
		String orderId = server.assignOrder(Seed.AUDITED_MOBILE, "1");
		server.setUserStatus(Seed.AUDITED_MOBILE, "15");
		Doctor.signIn(orderId, "15");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FillCaseActivity.class).putExtra("fee", 30.0);
		a = Robolectric.buildActivity(FillCaseActivity.class, i).setup().get();
		list = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
		TestUtil.waitFor(() -> Doctor.count(list) == 20);
		a.findViewById(R.id.tv_medicine).performClick();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(R.id.rl_content).findViewById(id)).getText().toString();
	}

	private static void tap(List<View> rows, int row, int id, int times) {
		for (int i = 0; i < times; i++) {
			rows.get(row).findViewById(id).performClick();
		}
	}

	@Test
	public void searchChooseAndSubmit() {
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.viewflipper)).getDisplayedChild());
		((EditText) a.findViewById(R.id.et_search)).setText("阿莫西林");
		a.findViewById(R.id.img_search).performClick();
		TestUtil.waitFor(() -> Doctor.count(list) == 2);
		List<View> rows = Doctor.rows(list, R.id.img_add);
		tap(rows, 0, R.id.img_add, 2); // 12.50 each
		tap(rows, 1, R.id.img_add, 1); // 38.00
		assertEquals("3", text(R.id.tv_total_num));
		assertEquals("￥93.00", text(R.id.tv_total_price));

		Doctor.pull(a.findViewById(R.id.listview), true); // pull down: the whole list again
		TestUtil.waitFor(() -> Doctor.count(list) == 20);
		assertEquals("2", ((TextView) Doctor.rows(list, R.id.tv_num).get(0).findViewById(R.id.tv_num)).getText());

		a.findViewById(R.id.submit).performClick();
		assertEquals(a.getString(R.string.rvet_6), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.viewflipper)).getDisplayedChild());
		((EditText) a.findViewById(R.id.et_content)).setText("犬细小病毒，补液三天");
		a.findViewById(R.id.submit).performClick();
		TestUtil.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null
				&& a.getString(R.string.rvet_7).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString()));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(10, shadowOf(a).getResultCode());
		assertEquals("10", server.user(Seed.AUDITED_MOBILE).get("status")); // the server took 63.00 for the drugs
	}

	@Test
	public void totalsFollowEachUnit() {
		assertEquals("1", text(R.id.tv_total_num));
		assertEquals(a.getString(R.string.rvet_4), text(R.id.tv_des));
		List<View> rows = Doctor.rows(list, R.id.img_add);
		tap(rows, 0, R.id.img_reduce, 1); // nothing to take away
		assertEquals("0", ((TextView) rows.get(0).findViewById(R.id.tv_num)).getText());
		tap(rows, 0, R.id.img_add, 2); // 12.50
		tap(rows, 1, R.id.img_add, 1); // 15.00
		assertEquals("3", text(R.id.tv_total_num));
		assertEquals("￥70.00", text(R.id.tv_total_price));
		assertEquals(a.getString(R.string.rvet_4) + "+2" + a.getString(R.string.rvet_5), text(R.id.tv_des));
		tap(rows, 1, R.id.img_reduce, 1);
		assertEquals("2", text(R.id.tv_total_num));
		assertEquals("￥55.00", text(R.id.tv_total_price));

		a.findViewById(R.id.rl_content).performClick(); // the chosen list, changed in the dialog
		ListView chosen = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		List<View> dialogRows = Doctor.rows(chosen, R.id.img_add);
		assertEquals(1, dialogRows.size());
		tap(dialogRows, 0, R.id.img_add, 1);
		assertEquals("￥67.50", text(R.id.tv_total_price));
		ShadowDialog.getLatestDialog().dismiss();

		Doctor.pull(a.findViewById(R.id.listview), true); // a reloaded row keeps its count, once
		TestUtil.waitFor(() -> server.requests("drug/index") == 2 && Doctor.count(list) == 20);
		rows = Doctor.rows(list, R.id.img_add);
		assertEquals("3", ((TextView) rows.get(0).findViewById(R.id.tv_num)).getText());
		tap(rows, 0, R.id.img_add, 1);
		assertEquals("2", text(R.id.tv_total_num));
		assertEquals("￥80.00", text(R.id.tv_total_price));
		a.findViewById(R.id.rl_content).performClick();
		assertEquals(1, Doctor.count((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)));
	}
}
