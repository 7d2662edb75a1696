/*
 * Shows the signed-in user's order history as a paged pull-to-refresh list, with a summary panel
 * of monthly counts and amounts above it. Pulling down resets paging and reloads from page 1.
 * Pulling up fetches the next page into the same list and adapter. Tapping an order stores that
 * customer's phone in a shared field and opens a popup. The popup's handler then either dials the
 * number directly or asks a web-call service to connect the user's own phone to it.
 */
package com.jalrovan.rvetb.activity.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.model.user.OrderBean;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.LogUtil;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.Popview;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.jalrovan.rvetc.statistics.StatisticsParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity {

	private PullToRefreshListView mListview;
	/**
	 * Backing list shared with the adapter; it is mutated in place and followed by
	 * notifyDataSetChanged, so it must never be reassigned.
	 */
	private List<OrderBean> mDataList;
	private OrderListAdapter	mAdapter;
	
	private ViewTitleBar mTitleBar;
	
	/**
	 * Next page to request, starting at 1. It advances only after a page is appended, so a failed
	 * request retries the same page.
	 */
	private int currentPage;
	/**
	 * Holds the response's "count" value; pages beyond it are not appended.
	 */
	private int totalPage;
	
	private Popview mPopview;
	/**
	 * Phone number of the most recently tapped order, read later by the popup's button handler.
	 */
	private String CallPhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		
		mTitleBar = (ViewTitleBar) findViewById(R.id.title_bar);
		currentPage=1;
		mTitleBar.setBackFinish(this);
		mDataList = new ArrayList<OrderBean>();
		mAdapter = new OrderListAdapter(this, mDataList);
		
		mTitleBar.setTitle(R.string.rvet_36);
		
		mListview = (PullToRefreshListView) findViewById(R.id.listview);
		mListview.setAdapter(mAdapter);
		// BOTH enables the pull-down gesture (refresh from page 1) and the pull-up gesture (load
		// the next page).
		mListview.setMode(PullToRefreshBase.Mode.BOTH);
		mListview.setOnItemClickListener(onItemClickListener);
		mListview.setShowIndicator(false);
		mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 在每次刷新的时候，都会调用这个函数
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_ABBREV_ALL);
				// 加载每次刷新的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				currentPage=1;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 点击加载更多时，涉及的网络加载。

				loadData();
				
			}
		});
		// Shows the refresh indicator while the first page loads; onRefreshComplete in loadData's
		// callbacks hides it again.
		mListview.setRefreshing();
		loadData();
		loadDoctorData();
	}
	
	/**
	 * Requests one page of orders, numbered by currentPage, and appends the results.
	 */
	private void loadData(){
		RequestParams params = new RequestParams();
		params.add("page", currentPage+"");
		RvetAPI.APICallGet("auth/orders", params, new RvetAPI.APICallback(){

			@Override
			public void onSuccess(JSONObject content) throws JSONException {
				totalPage = content.getInt("count");
				// A first-page response replaces the list, so a pull-down refresh does not
				// duplicate rows already shown.
				if (currentPage==1) {
					mDataList.clear();
				}
				// For example, with count 3 and currentPage 3, the page is appended and
				// currentPage becomes 4. The next pull-up requests page 4, and the response shows
				// the rvet_37 alert instead of adding rows.
				if (currentPage<=totalPage) {
					JSONArray array = content.getJSONArray("historys");
					
					int size = array.length();
					
					for (int i=0;i<size;i++) {
						JSONObject object= array.getJSONObject(i);
						OrderBean bean = new OrderBean();
						bean.orderId = object.getString("id");
						bean.iconUrl = object.getString("userAvatar");
						bean.name = object.getString("userName");
						bean.type = object.getString("is_consult");
						bean.time = object.getString("ordertime");
						bean.waitTime = object.getString("waittime");
						bean.real_pay = object.getString("real_pay");
						bean.phone = object.getString("userMobile");
						bean.money = object.getString("exceptional");
						mDataList.add(bean);
					}
					
					currentPage++;
					mAdapter.notifyDataSetChanged();
				}else{
					Misc.alert(R.string.rvet_37);
				}
				
				// The empty view is installed only when nothing has been loaded. The failure path
				// uses a different "load failed" layout, so which placeholder appears depends on
				// how the last request ended with no data.
				if (mDataList.size()==0) {
					mListview.setEmptyView(LayoutInflater.from(OrderListActivity.this).inflate(R.layout.view_load_empty, null));
				}
				// Called on both success branches so the pull indicator stops even when no rows
				// were added.
				mListview.onRefreshComplete();
			}

			@Override
			public void onFailure(Throwable error, JSONObject content)
					throws JSONException {
				mListview.onRefreshComplete();
				if (content!=null&&content.has("message")) {
					Misc.alert(content.getString("message"));
				}else{
					Misc.alert(R.string.net_error);
				}
				if (mDataList.size()==0) {
					mListview.setEmptyView(LayoutInflater.from(OrderListActivity.this).inflate(R.layout.view_load_fail, null));
				}
			}
			
		});
	}
	
	/**
	 * Fetches the monthly summary behind a loading dialog. It fills the summary TextViews, which
	 * are looked up before the call so that the callback can capture them as finals.
	 */
	private void loadDoctorData(){
		showLoadingDialog();
		final TextView tvTotal = (TextView)findViewById(R.id.total);
		final TextView tvConsult = (TextView)findViewById(R.id.consult_num);
		final TextView tvVisit = (TextView)findViewById(R.id.out_num);
		final TextView tvEncourage = (TextView)findViewById(R.id.encourage);
		final TextView tvCancel = (TextView)findViewById(R.id.cancel);
		final TextView tvcousultMoney = (TextView)findViewById(R.id.consult_money);
		final TextView tvVisitMoney = (TextView)findViewById(R.id.out_money);
		
		RvetAPI.APICall("auth/data", null, new RvetAPI.APICallback() {
			
			@Override
			public void onSuccess(JSONObject content) throws JSONException {
				cancelLoadingDialog();
				int consultCount = content.getInt("consultCount");
				int visitCount = content.getInt("visitsCount");
				int cancelCount = content.getInt("cancelCount");
				int encourage = content.getInt("exceptional");
				int consultMoney = content.getInt("money");
				int visitMoney = content.getInt("registration");
				
				// The total is each count multiplied by its per-unit amount, plus the bonus. For
				// example, consultCount 2, money 50, exceptional 10, visitsCount 1 and
				// registration 100 give 2*50+10+1*100 = 210.
				tvTotal.setText("本月总计：" + (consultCount*consultMoney+encourage+visitCount*visitMoney) + "元");
				tvConsult.setText(consultCount + "次  ");
				tvcousultMoney.setText(consultCount*consultMoney+"元");
				tvEncourage.setText(encourage+"元");
				
				tvCancel.setText(cancelCount + "次");
				tvVisit.setText(visitCount + "次  ");
				tvVisitMoney.setText(visitCount*visitMoney+"元");
				
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject content)
					throws JSONException {
				cancelLoadingDialog();
				if (content!=null&&content.has("message")) {
					Misc.alert(content.getString("message"));
				}else{
					Misc.alert(R.string.net_error);
				}
			}
		});
	}
	
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// the pull-to-refresh header occupies position 0
			OrderBean bean = mDataList.get(position-1);
			// The phone number is kept in a field because the popup's click listener, not this
			// method, uses it.
			CallPhone = bean.getPhone();
			
			mPopview = new Popview(OrderListActivity.this.getWindow());
			View contentView = LayoutInflater.from(OrderListActivity.this).inflate(R.layout.toast_call_phone, null);
			contentView.findViewById(R.id.button_one).setOnClickListener(onClickListener);
			contentView.findViewById(R.id.button_two).setOnClickListener(onClickListener);
			contentView.findViewById(R.id.button_three).setOnClickListener(onClickListener);
			mPopview.addContentView(contentView);
			mPopview.show();
			MobclickAgent.onEvent(OrderListActivity.this, StatisticsParams.ORDER_LONG_CLICK);
		}
	};
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The popup is dismissed before dispatch, so every button closes it, including
			// button_three, which falls to default and does nothing else.
			mPopview.dismiss();
			switch (v.getId()) {
			case R.id.button_one:
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + CallPhone));
				startActivity(phoneIntent);
				MobclickAgent.onEvent(OrderListActivity.this, StatisticsParams.ORDER_CALL_PHONE);
				break;
			case R.id.button_two:
				MobclickAgent.onEvent(OrderListActivity.this, StatisticsParams.ORDER_CALL);
				RequestParams params = new RequestParams();
				String appid = "YOUR_APP_ID";
				params.add("appId", appid);
				params.add("tel", RvetApplication.getUserInfo().getPhone());
				// The timestamp is in seconds. The same time value is used both for the parameter
				// and inside the sign digest of app key plus time, so the two must stay in step.
				long time = System.currentTimeMillis()/1000;
				LogUtil.e("aaa", "time:" + time);
				params.add("timestamp", time+"");
				String appkey = "YOUR_APP_KEY";
				String sign = Misc.getMd5Value(appkey + time);
				params.add("sign", sign);
				params.add("transferNumber", CallPhone);
				params.add("uniqueId", RvetApplication.getUserInfo().getOrderId());
				// A separate AsyncHttpClient is built with RvetAPI's scheme registry because this
				// call goes to an external endpoint rather than through RvetAPI's own request
				// helpers.
				AsyncHttpClient client = new AsyncHttpClient(RvetAPI.getSchemeRegistry(OrderListActivity.this));
				String url = "https://api.vlink.cn/interface/open/v1/webcall";
				client.get(url, params, new AsyncHttpResponseHandler(){

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						LogUtil.e("aaa", "" + content);
						Misc.alert(R.string.rvet_38);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						Misc.alert(R.string.net_error);
					}
				});
				break;
			default:
				break;
			}
		}
	};
}
