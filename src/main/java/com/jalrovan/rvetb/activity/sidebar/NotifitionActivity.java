/*
 * Shows the user's notices in a web view. onCreate reads the current user's id, shows a loading
 * dialog and loads the notice page for that user. The request carries a csrf-token header that
 * Misc.md5andbase32 derives from the path notice/view. The dialog closes when the page finishes
 * loading. The title bar's back control sets a result code before finishing, and the user's
 * new-notice flag is set to "0" once the page has been requested.
 */
package com.jalrovan.rvetb.activity.sidebar;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;

import java.util.HashMap;

/**
 * =====================================================================
 * 通知
 */
public class NotifitionActivity extends BaseActivity {
    private WebView mWebView;
    private Context mContext=this;
    private String user_id="";
    private ViewTitleBar mTitleBar;
    /**
     * Passed to setResult when the title bar's back control is used, so the caller can tell the
     * screen was closed that way.
     */
    private int resultCode=108;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifition);
        mTitleBar = (ViewTitleBar) findViewById(R.id.notifition_title);
        mTitleBar.setTitle("通知");
        mTitleBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(resultCode);
                finish();
            }
        });
        user_id = RvetApplication.getUserInfo().getId();
        mWebView = (WebView) findViewById(R.id.notation_webview);
        showLoadingDialog();
        String MD5Str = Misc.md5andbase32("notice/view");
        HashMap<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("csrf-token", MD5Str);
        // This encoding is used for page text when the page does not declare its own.
        mWebView.getSettings().setDefaultTextEncodingName("gb2312");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.loadUrl("https://api.vetclinic.example/notice/view?user_id=" + user_id + "&notice_id=0", extraHeaders);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load rather than proceeding.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                cancelLoadingDialog();
            }
        });

        if(RvetApplication.getUserInfo()!=null){
            RvetApplication.getUserInfo().setNewNotice("0");
        }
    }
}
