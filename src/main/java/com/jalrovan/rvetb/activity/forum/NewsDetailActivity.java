/*
 * Shows one forum case in a WebView and lets the user switch its collect and praise state on or
 * off. onCreate reads the case id from the launching intent and starts loadData, which fetches the
 * title and both flags. It then loads the case page, and a long press opens the same address in an
 * outside viewer. The isCollected and isPraised fields mirror the server state and decide whether
 * a tap sends the add request or the cancel request. Each button stays unclickable until its own
 * request answers.
 */
package com.jalrovan.rvetb.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.jalrovan.rvetc.statistics.StatisticsParams;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity implements View.OnClickListener {

	private ViewTitleBar mTitleBar;
	private WebView mWebView;
	private TextView mCollect;
	private TextView mPraise;
	/**
	 * Both flags stay false until loadData's reply arrives, so a tap before then always sends the
	 * add request.
	 */
	private boolean isCollected = false;
	private boolean isPraised = false;
	/**
	 * Taken from the "id" extra and null if that extra is absent; it is sent as case_id in every
	 * request and appended to the page address.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		mTitleBar = (ViewTitleBar) findViewById(R.id.title_bar);
		mTitleBar.setBackClickListener(this);
		mWebView = (WebView) findViewById(R.id.webview);
		mCollect = (TextView) findViewById(R.id.collect);
		mCollect.setOnClickListener(this);
		mPraise = (TextView) findViewById(R.id.praise);
		mPraise.setOnClickListener(this);

		id = getIntent().getStringExtra("id");

		// The request is asynchronous, so the title and button states can arrive before or after
		// the page finishes loading.
		loadData();

		WebSettings webSet = mWebView.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// No http sub-resources load inside the https page.
			webSet.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Applies only to pages that do not declare their own charset.
		mWebView.getSettings().setDefaultTextEncodingName("gb2312");
		String url;
		// RvetAPI.isDebug picks the test host over plain http, otherwise the production host over
		// https.
		if (RvetAPI.isDebug) {
			url = "http://api.test.forum.example/bbs-case/view?case_id=";
		} else {
			url = "https://api.forum.example/bbs-case/view?case_id=";
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// cancel() stops the load on any certificate error instead of continuing.
				handler.cancel();
			}
		});
		mWebView.loadUrl(url + id);
		// Held in a final local so the anonymous long-click listener can capture it.
		final String temp = url + id;
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Uri uri = Uri.parse(temp);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				// Returning false leaves the long press unconsumed, so the WebView's own
				// long-press handling still runs after the viewer is started.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.collect:
				collected();
				break;
			case R.id.praise:
				praised();
				break;
			// The title bar's back click reaches here through setBackClickListener. It reports
			// result code 8 with no data Intent before finishing.
			case R.id.img_back:
				setResult(8, null);
				finish();
				break;
			default:
				break;
		}
	}

	// 获取帖子详情，包括标题及收藏、点赞状态
	private void loadData() {
		// Any non-zero is_collect or is_praise counts as set. The selected state and the icon are
		// always switched together so they stay in step with the flag.
		RequestParams requestParams = new RequestParams();
		requestParams.add("case_id", id);
		RvetAPI.APICall("bbs-case/detail", requestParams, new RvetAPI.APICallback() {

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				// Zero means not collected, and any other integer, such as 1 or 2, means
				// collected.
				if (json.getInt("is_collect") == 0) {
					isCollected = false;
					mCollect.setSelected(false);
					mCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.collect_normal, 0, 0, 0);
				} else {
					isCollected = true;
					mCollect.setSelected(true);
					mCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.collect_pressed, 0, 0, 0);
				}
				if (json.getInt("is_praise") == 0) {
					isPraised = false;
					mPraise.setSelected(false);
					mPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.praise_normal, 0, 0, 0);
				} else {
					isPraised = true;
					mPraise.setSelected(true);
					mPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.praise_pressed, 0, 0, 0);
				}
				mTitleBar.setTitle(json.getString("title"));
			}

			@Override
			public void onFailure(Throwable error, JSONObject json) throws JSONException {}
		});
	}

	private void collected() {
		// Disabling first makes repeated taps wait for the reply. Success flips the flag,
		// selection and icon and logs an analytics event. Failure leaves all state unchanged, and
		// both paths re-enable the button.
		mCollect.setClickable(false);
		if (isCollected) {
			RequestParams params = new RequestParams();
			params.add("case_id", id);
			RvetAPI.APICall("bbs-case/cancel-collection", params, new RvetAPI.APICallback() {

				@Override
				public void onSuccess(JSONObject json) throws JSONException {
					mCollect.setSelected(false);
					mCollect.setClickable(true);
					isCollected = false;
					mCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.collect_normal, 0, 0, 0);
					MobclickAgent.onEvent(NewsDetailActivity.this, StatisticsParams.TOPIC_COLLECT_CANCEL);
				}

				@Override
				public void onFailure(Throwable error, JSONObject json) throws JSONException {
					// The server's "message" is shown when present; json can be null, so the
					// generic net_error string is the fallback.
					if (json != null && json.has("message")) {
						Misc.alert(json.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
					mCollect.setClickable(true);
				}
			});
		} else {
			RequestParams params = new RequestParams();
			params.add("case_id", id);
			RvetAPI.APICall("bbs-case/collection", params, new RvetAPI.APICallback() {

				@Override
				public void onSuccess(JSONObject json) throws JSONException {
					mCollect.setSelected(true);
					mCollect.setClickable(true);
					isCollected = true;
					mCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.collect_pressed, 0, 0, 0);
					MobclickAgent.onEvent(NewsDetailActivity.this, StatisticsParams.TOPIC_COLLECT);
				}

				@Override
				public void onFailure(Throwable error, JSONObject json) throws JSONException {
					if (json != null && json.has("message")) {
						Misc.alert(json.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
					mCollect.setClickable(true);
				}
			});
		}
	}

	private void praised() {
		// Works like collected() against the praise endpoints, with the same disable, flip and
		// re-enable pattern.
		mPraise.setClickable(false);
		if (isPraised) {
			RequestParams params = new RequestParams();
			params.add("case_id", id);
			RvetAPI.APICall("bbs-case/cancel-praise", params, new RvetAPI.APICallback() {

				@Override
				public void onSuccess(JSONObject json) throws JSONException {
					mPraise.setSelected(false);
					mPraise.setClickable(true);
					isPraised = false;
					mPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.praise_normal, 0, 0, 0);
					MobclickAgent.onEvent(NewsDetailActivity.this, StatisticsParams.TOPIC_PRAISE_CANCEL);
				}

				@Override
				public void onFailure(Throwable error, JSONObject json) throws JSONException {
					if (json != null && json.has("message")) {
						Misc.alert(json.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
					mPraise.setClickable(true);
				}
			});
		} else {
			RequestParams params = new RequestParams();
			params.add("case_id", id);
			RvetAPI.APICall("bbs-case/praise", params, new RvetAPI.APICallback() {

				@Override
				public void onSuccess(JSONObject json) throws JSONException {
					// Here the analytics event is logged before the view update, unlike the other
					// three branches; the order does not change the resulting state.
					MobclickAgent.onEvent(NewsDetailActivity.this, StatisticsParams.TOPIC_PRAISE);
					mPraise.setSelected(true);
					mPraise.setClickable(true);
					isPraised = true;
					mPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.praise_pressed, 0, 0, 0);
				}

				@Override
				public void onFailure(Throwable error, JSONObject json) throws JSONException {
					if (json != null && json.has("message")) {
						Misc.alert(json.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
					mPraise.setClickable(true);
				}
			});
		}
	}

}
