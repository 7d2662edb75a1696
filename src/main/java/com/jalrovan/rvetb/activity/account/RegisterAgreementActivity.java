/*
 * Shows the registration agreement from a bundled HTML asset and gates the next step on it.
 * Accepting opens the mobile registration screen for a result, while declining only shows a notice
 * dialog. When the child screen returns result code 14, this screen finishes too, so the
 * registration chain closes together.
 */
package com.jalrovan.rvetb.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.dialog.ToastDialog;
import com.jalrovan.rvetb.view.ViewTitleBar;

public class RegisterAgreementActivity extends BaseActivity implements
		View.OnClickListener {
	private Button ok_btn, cancel_btn;
	private WebView webview;
	private ViewTitleBar mViewTitleBar;
	/**
	 * Used both as the request code and as the result code that signals the registration chain is
	 * done.
	 */
	private int finsh_code = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_agreement);

		mViewTitleBar = (ViewTitleBar) findViewById(R.id.register_agreement_title);
		mViewTitleBar.setBackFinish(this);
		mViewTitleBar.setTitle(R.string.register_agreement_title_str);

		webview = (WebView) findViewById(R.id.register_agreement_webview);
		webview.loadUrl("file:///android_asset/agreement.html");

		ok_btn = (Button) findViewById(R.id.register_agreement_btn_ok);
		ok_btn.setOnClickListener(this);

		cancel_btn = (Button) findViewById(R.id.register_agreement_btn_cancel);
		cancel_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Built before the switch, though only the accept branch uses it.
		Intent intent = new Intent(this, Register_mobileActivity.class);

		switch (v.getId()) {
		case R.id.register_agreement_btn_ok:
			startActivityForResult(intent, finsh_code);
			break;
		case R.id.register_agreement_btn_cancel:
			ToastDialog mToastDialog = new ToastDialog(this, "温馨提示:",
					"请仔细阅读协议");
			mToastDialog.addOkBtn(R.string.ok, null);
			mToastDialog.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Checks resultCode, not requestCode, so any other result, such as a back press, leaves
		// the agreement on screen.
		if (resultCode == finsh_code) {
			finish();
		}
	}
}
