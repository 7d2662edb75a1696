/*
 * Collects free-text feedback and sends it to the server. A click on the submit button trims the
 * input and rejects it locally when empty. Otherwise it shows a loading dialog and posts the
 * current user's id with the text to the auth/advice endpoint. The callback then closes the dialog
 * and either finishes the screen on success, or shows an error and keeps the screen open so the
 * text can be sent again.
 */
package com.jalrovan.rvetb.activity.sidebar;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * =====================================================================
 * 意见反馈页面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    private ViewTitleBar mTitleBar;//自定义TitleBar
    private EditText mEtContent;//输入框
    private String mStrContent;//输入的内容
    /**
     * Created once in onCreate and reused for every submit; it is shown before the request and
     * cancelled in both callbacks.
     */
    private LoadingDialog mLoadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        mTitleBar = (ViewTitleBar) findViewById(R.id.title_bar);
        mTitleBar.setBackFinish(this);
        mTitleBar.setTitle(R.string.menu_feedback);

        mEtContent = (EditText) findViewById(R.id.et_content);
        mLoadDialog=new LoadingDialog(this);

        findViewById(R.id.btn_submit).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_submit:
                // The text is stored trimmed, so input of only spaces counts as empty and never
                // reaches the server.
                mStrContent=mEtContent.getText().toString().trim();
                if(TextUtils.isEmpty(mStrContent)){
                    Misc.alert(R.string.rvet_25);
                    return;
                }
                mLoadDialog.show();
                RequestParams params = new RequestParams();
                // The user id is read from the application's cached user info when submit is
                // pressed.
                params.add("doctor_id", RvetApplication.getUserInfo().getId());
                params.add("content", mStrContent);
                RvetAPI.APICall("auth/advice", params, new RvetAPI.APICallback() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {

                        Misc.alert(R.string.rvet_26);
                        mLoadDialog.cancel();
                        finish();

                    }

                    @Override
                    public void onFailure(Throwable error, JSONObject json) throws JSONException {

                        // A server-supplied message takes priority over the generic network error
                        // text.
                        if (json.has("message")) {
                            Misc.alert(json.getString("message"));
                        }
                        else{
                            Misc.alert(R.string.net_error);
                        }
                        mLoadDialog.cancel();
                    }
                });

                break;
        }
    }
}
