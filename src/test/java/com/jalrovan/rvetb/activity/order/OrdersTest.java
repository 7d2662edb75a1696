/*
 * Drives the order screens (grabbing a call, handling an order, filling a case report and the
 * history list) under Robolectric against StubBackend. open resets the server, can assign a call
 * to the signed-in doctor, and sets the doctor's status. It then signs in through RvetAPI and
 * copies id, phone, order id and status into the shared UserInfo, so the screen starts from the
 * same state the server holds. Rows are found after a forced measure and layout, because a
 * ListView has no child views before layout. pull calls the screen's refresh listener directly
 * through reflection. Tests change server state in the middle (assignOrder, cancelOrder,
 * setUserStatus) to check how each screen responds.
 */
package com.jalrovan.rvetb.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.view.View.MeasureSpec.EXACTLY;
import static com.jalrovan.rvetb.TestUtil.waitFor;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.sidebar.GrabOderActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.network.RvetAPI;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.Seed;
import stubserver.StubBackend;

/** Orders through the real screens against the stub backend: grab, handle, case report, history. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * Each test instance gets the running backend, and open resets it.
	 */
	private final StubBackend server = StubBackend.start();

	/** Seed state, the doctor signed in through RvetAPI and UserInfo set as login does. */
	private <T extends Activity> T open(String callId, String status, Class<T> screen, Intent intent) {
		server.reset();
		// A null callId leaves the doctor without an order, with order id "0".
		String orderId = callId == null ? "0" : server.assignOrder(Seed.AUDITED_MOBILE, callId);
		server.setUserStatus(Seed.AUDITED_MOBILE, status);
		RequestParams p = new RequestParams();
		p.add("mobile", Seed.AUDITED_MOBILE);
		p.add("password", Seed.AUDITED_PASSWORD);
		UserInfo u = RvetApplication.getUserInfo();
		RvetAPI.APICall("auth/login", p, new RvetAPI.APICallback() {
			public void onSuccess(JSONObject json) throws org.json.JSONException {
				// Success copies only the server's id. The wait below needs id "1", so a failed
				// login leaves it unmet.
				u.setId(json.getString("id"));
			}

			public void onFailure(Throwable error, JSONObject json) {
			}
		});
		waitFor(() -> "1".equals(u.getId()));
		// The other UserInfo fields are set by hand, as login would set them.
		u.setPhone(Seed.AUDITED_MOBILE);
		u.setOrderId(orderId);
		u.setStatus(status);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String message() {
		// Reads the content text of the dialog shown last.
		return text(dialog().getWindow().getDecorView(), R.id.content);
	}

	private static android.app.Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private String me(String field) {
		// Reads one field of the doctor's record straight from the server, not from the screen.
		return server.user(Seed.AUDITED_MOBILE).get(field);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static boolean said(Activity a, int res) {
		return a.getString(res).equals(ShadowToast.getTextOfLatestToast());
	}

	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private static int count(ListView l) {
		// Counts data rows only, leaving out header and footer views.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	private static View row(ListView l, int id, int i) { // row i as laid out: the i-th child holding id
		// A measure and layout at 480×1600 creates the child views; it runs on every call because
		// the adapter may have changed.
		l.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(1600, EXACTLY));
		l.layout(0, 0, 480, 1600);
		for (int c = 0;; c++) {
			// i counts down only on children that hold id, so headers are skipped; i = 1 returns
			// the second such child.
			if (l.getChildAt(c).findViewById(id) != null && i-- == 0) {
				return l.getChildAt(c);
			}
		}
	}

	private static void tap(ListView l, int row, int id, int times) {
		for (int i = 0; i < times; i++) {
			// The row is found again before each click, because a click can rebuild the rows.
			row(l, id, row).findViewById(id).performClick();
		}
	}

	public static void pull(Activity a, boolean down) throws Exception { // a released pull calls the screen's listener
		PullToRefreshBase ptr = (PullToRefreshBase) a.findViewById(R.id.listview);
		// mOnRefreshListener2 is the library's private field; reading it gives the listener the
		// screen registered.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2 l = (PullToRefreshBase.OnRefreshListener2) f.get(ptr);
		if (down) {
			// The listener is called directly, with no touch or refresh animation; down selects
			// the pull-down handler.
			l.onPullDownToRefresh(ptr);
		} else {
			l.onPullUpToRefresh(ptr);
		}
	}

	@Test
	public void grabACallTakenCallAndEmptyList() {
		// Status "11" with no order, so the screen lists open calls; three are seeded.
		GrabOderActivity a = open(null, "11", GrabOderActivity.class, null);
		ListView l = list(a, R.id.grab_order_listview);
		waitFor(() -> count(l) == 3);
		assertEquals("名称：张女士", text(row(l, R.id.grab_order_item_okbtn, 0), R.id.grab_order_item_name));
		server.assignOrder(Seed.OTHER_MOBILE, "1"); // taken by others meanwhile
		server.assignOrder(Seed.OTHER_MOBILE, "3");
		// Tapping the top row (call 1), which is now taken, gets a refusal toast and a reload that
		// leaves one call.
		tap(l, 0, R.id.grab_order_item_okbtn, 1);
		waitFor(() -> count(l) == 1);
		assertEquals("该订单已被其他医生抢走", ShadowToast.getTextOfLatestToast());
		// The remaining call is grabbed, the screen finishes, and the server moves the doctor to
		// status "12".
		tap(l, 0, R.id.grab_order_item_okbtn, 1);
		waitFor(a::isFinishing);
		assertEquals("12", me("status"));

		// All calls are now taken, so the new screen shows its empty view, whose second child
		// holds load_empty.
		GrabOderActivity b = Robolectric.buildActivity(GrabOderActivity.class).setup().get();
		ListView empty = list(b, R.id.grab_order_listview);
		waitFor(() -> empty.getEmptyView() != null && empty.getEmptyView().isShown());
		assertEquals(b.getString(R.string.load_empty), ((TextView) ((ViewGroup) empty.getEmptyView()).getChildAt(1)).getText());
	}

	@Test
	public void orderStartCallVisitAndCase() {
		// Call 1 is assigned and the status is "12", before the order is started.
		OrderActivity a = open("1", "12", OrderActivity.class, null);
		waitFor(() -> text(a, R.id.tv_name).equals("张女士"));
		click(a, R.id.tv_phone);
		// Before the start, a tap on the phone only shows call_phone_toast.
		assertTrue(said(a, R.string.call_phone_toast));
		// Start moves the server from "12" to "13", shows ll_btn and opens the dialog_service
		// dialog.
		click(a, R.id.btn_start);
		waitFor(() -> a.findViewById(R.id.ll_btn).isShown());
		assertEquals("13", me("status"));
		assertEquals(a.getString(R.string.dialog_service), message());

		click(a, R.id.tv_phone); // call through the call-back service
		// call_rvet goes through the server's call-back request, and the server records the number
		// it transfers to.
		dialog().findViewById(R.id.call_rvet).performClick();
		waitFor(() -> said(a, R.string.rvet_38));
		assertEquals("13900000001", server.webcalls().get(0).get("transferNumber"));

		// Confirming the visit changes the start button to dialog_str4. Setting status "15" on the
		// server then turns it into dialog_str3 with no tap, so the screen follows the server's
		// status.
		click(a, R.id.btn_out);
		dialog().findViewById(R.id.ok_btn).performClick();
		waitFor(() -> text(a, R.id.btn_start).equals(a.getString(R.string.dialog_str4)));
		server.setUserStatus(Seed.AUDITED_MOBILE, "15"); // the owner confirms the visit
		waitFor(() -> text(a, R.id.btn_start).equals(a.getString(R.string.dialog_str3)));
		click(a, R.id.btn_start);
		// The started screen gets the seeded visit fee as its "fee" extra.
		Intent fill = shadowOf(a).getNextStartedActivity();
		assertEquals(Seed.VISIT_FEE, fill.getDoubleExtra("fee", 0), 0.001);
		// Result code 10 from that screen finishes the order screen.
		shadowOf(a).receiveResult(fill, 10, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void orderCallFirstAndStatusRules() {
		// At "13", with no call placed yet, consult and visit both show dialog_str1 and send
		// nothing to the server.
		OrderActivity a = open("1", "13", OrderActivity.class, null);
		waitFor(() -> text(a, R.id.tv_name).equals("张女士"));
		click(a, R.id.btn_consult);
		assertEquals(a.getString(R.string.dialog_str1), message());
		dialog().dismiss();
		click(a, R.id.btn_out);
		assertEquals(a.getString(R.string.dialog_str1), message());
		assertEquals(0, server.requests("order/consult") + server.requests("order/visit"));

		click(a, R.id.tv_phone);
		// call_doc dials the owner directly with ACTION_CALL.
		dialog().findViewById(R.id.call_doc).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:13900000001", dial.getAction() + " " + dial.getData());
		// After the call, consult goes through, the screen finishes and the server status ends at
		// "10".
		click(a, R.id.btn_consult);
		waitFor(a::isFinishing);
		assertEquals("10", me("status"));

		// WeChat order at 15: flagged, case button; owner cancels, "10" closes
		OrderActivity c = open("2", "15", OrderActivity.class, null);
		waitFor(() -> text(c, R.id.tv_name).equals("陈先生"));
		// The order is flagged with the from_wechat toast, and the start button offers the case
		// report (dialog_str3).
		assertTrue(said(c, R.string.from_wechat));
		assertEquals(c.getString(R.string.dialog_str3), text(c, R.id.btn_start));
		assertTrue(!c.findViewById(R.id.ll_btn).isShown() && !c.isFinishing());
		// Cancelling on the server finishes the open screen.
		server.cancelOrder(me("order_id"));
		waitFor(c::isFinishing);

		// cancelled ("4") before opening: closes on load
		server.assignOrder(Seed.AUDITED_MOBILE, "3");
		// This screen is not built through open, so UserInfo gets the new order id by hand, and no
		// reset runs.
		RvetApplication.getUserInfo().setOrderId(me("order_id"));
		server.cancelOrder(me("order_id"));
		OrderActivity b = Robolectric.buildActivity(OrderActivity.class).setup().get();
		waitFor(() -> text(b, R.id.tv_name).equals("刘小姐"));
		// The order is already cancelled when it loads, so the screen finishes right after showing
		// it.
		assertTrue(b.isFinishing());
	}

	private FillCaseActivity fillCase() {
		// A fee of 30.0 is passed in; the totals below add it to the drug prices.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FillCaseActivity.class).putExtra("fee", 30.0);
		FillCaseActivity a = open("1", "15", FillCaseActivity.class, i);
		// The full drug list's first page holds 20 rows.
		waitFor(() -> count(list(a, R.id.listview)) == 20);
		click(a, R.id.tv_medicine);
		return a;
	}

	@Test
	public void fillCaseSearchChooseAndSubmit() throws Exception {
		FillCaseActivity a = fillCase();
		ListView l = list(a, R.id.listview);
		((EditText) a.findViewById(R.id.et_search)).setText("阿莫西林");
		click(a, R.id.img_search);
		// The search leaves two matching drugs.
		waitFor(() -> count(l) == 2);
		tap(l, 0, R.id.img_add, 2); // 12.50
		tap(l, 1, R.id.img_add, 1); // 38.00
		pull(a, true); // pull down: full list, counts kept
		waitFor(() -> count(l) == 20);
		// The top row of the reloaded full list still shows the 2 chosen in the search.
		assertEquals("2", text(row(l, R.id.tv_num, 0), R.id.tv_num));

		click(a, R.id.submit);
		// Submitting with no case text is refused with rvet_6, and nothing is sent.
		assertTrue(said(a, R.string.rvet_6));
		((EditText) a.findViewById(R.id.et_content)).setText("犬细小病毒，补液三天");
		click(a, R.id.submit);
		// A successful submit shows a dialog whose message is rvet_7; its ok button finishes the
		// screen with result 10.
		waitFor(() -> dialog().findViewById(R.id.ok_btn) != null && a.getString(R.string.rvet_7).equals(message()));
		dialog().findViewById(R.id.ok_btn).performClick();
		assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == 10);
		assertEquals("10", me("status")); // it checks 63.00 against the drugs
	}

	@Test
	public void fillCaseTotalsFollowEachUnit() throws Exception {
		FillCaseActivity a = fillCase();
		ListView l = list(a, R.id.listview);
		View bar = a.findViewById(R.id.rl_content);
		// The count shows lines, with the fee as one line: 1 at the start, then 3 once two drugs
		// are chosen.
		assertEquals("1", text(bar, R.id.tv_total_num));
		tap(l, 0, R.id.img_reduce, 1); // nothing to take away
		tap(l, 0, R.id.img_add, 2); // 12.50
		tap(l, 1, R.id.img_add, 1); // 15.00
		// The price is the fee plus drugs: 30.00 + 2 × 12.50 + 15.00 = 70.00. tv_des counts the
		// two drug lines.
		assertEquals("3 ￥70.00 " + a.getString(R.string.rvet_4) + "+2" + a.getString(R.string.rvet_5),
				text(bar, R.id.tv_total_num) + " " + text(bar, R.id.tv_total_price) + " " + text(bar, R.id.tv_des));
		tap(l, 1, R.id.img_reduce, 1);
		// Taking back the 15.00 drug gives 30.00 + 25.00 = 55.00 over two lines.
		assertEquals("2 ￥55.00", text(bar, R.id.tv_total_num) + " " + text(bar, R.id.tv_total_price));

		bar.performClick(); // the chosen list, changed in the dialog
		ListView chosen = (ListView) dialog().findViewById(R.id.listview);
		// The dialog lists only drugs with a count above zero, so only the first one remains.
		assertEquals(1, count(chosen));
		tap(chosen, 0, R.id.img_add, 1);
		// Adding in the dialog updates the screen's bar: 55.00 + 12.50 = 67.50.
		assertEquals("￥67.50", text(bar, R.id.tv_total_price));
		dialog().dismiss();

		pull(a, true); // a reloaded row keeps its count, counted once
		waitFor(() -> server.requests("drug/index") == 2 && count(l) == 20);
		assertEquals("3", text(row(l, R.id.tv_num, 0), R.id.tv_num));
		tap(l, 0, R.id.img_add, 1);
		// The fourth unit gives 30.00 + 4 × 12.50 = 80.00. The count stays 2 lines, so the
		// reloaded row is not counted twice.
		assertEquals("2 ￥80.00", text(bar, R.id.tv_total_num) + " " + text(bar, R.id.tv_total_price));
	}

	@Test
	public void historyFiguresPagesAndCallBack() throws Exception {
		OrderListActivity a = open(null, "11", OrderListActivity.class, null);
		ListView l = list(a, R.id.listview);
		// The wait needs both the four rows and the month totals, which come with the list reply.
		waitFor(() -> count(l) == 4 && text(a, R.id.total).length() > 0);
		// month: 1 consult × 20 + 2 visits × 50 + 15 rewards; 1 cancelled
		assertEquals("本月总计：135元 1次   100元 15元 1次", text(a, R.id.total) + " " + text(a, R.id.consult_num) + " "
				+ text(a, R.id.out_money) + " " + text(a, R.id.encourage) + " " + text(a, R.id.cancel));
		pull(a, false); // one page only: past the last
		waitFor(() -> said(a, R.string.rvet_37));
		server.pageNext("auth/orders"); // an error page, not JSON: a failure too
		pull(a, true);
		// The failed reload shows net_error.
		waitFor(() -> said(a, R.string.net_error));

		View row = row(l, R.id.name, 0);
		// Tapping a history row opens a popup whose second button asks the server to call back
		// that row's number.
		l.performItemClick(row, l.getPositionForView(row), 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.button_two).performClick();
		waitFor(() -> server.webcalls().size() == 1);
		assertEquals("13900000011", server.webcalls().get(0).get("transferNumber"));
	}
}
