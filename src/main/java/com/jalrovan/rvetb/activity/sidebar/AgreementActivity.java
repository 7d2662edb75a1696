/*
 * Shows the service agreement: a title bar with the agreement title and a WebView that loads the
 * bundled agreement.html.
 */
package com.jalrovan.rvetb.activity.sidebar;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.view.ViewTitleBar;

/**
 * =====================================================================
 * 服务协议 (the agreement.html asset, also shown at registration)
 */
public class AgreementActivity extends BaseActivity {
	private ViewTitleBar mViewTitleBar;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		mViewTitleBar = (ViewTitleBar) findViewById(R.id.agreement_title);
		mViewTitleBar.setTitle(R.string.agreement_title);
		mViewTitleBar.setBackFinish(this);
		mWebView = (WebView) findViewById(R.id.agreement_webview);
		mWebView.loadUrl("file:///android_asset/agreement.html");
	}
}
