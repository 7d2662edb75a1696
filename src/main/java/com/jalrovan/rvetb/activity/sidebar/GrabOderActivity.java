/*
 * Lists open orders that can be grabbed and lets the user take one. onCreate binds a
 * pull-to-refresh list to an adapter that shares the mArrayList instance, then loads the list, and
 * each pull-down reloads it. getGrabOrderInfo fetches call/index and refills that shared list in
 * place. A tap on a row's button reaches mOnClickListener, which reads the row's bean from the
 * button tag and passes its id to callOrder. A successful grab closes the screen, while a failure
 * that carries a server message reloads the list.
 */
package com.jalrovan.rvetb.activity.sidebar;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.model.user.GrabOrderBean;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抢单
 */
public class GrabOderActivity extends Activity {
    private ViewTitleBar mViewTitleBar;
    private PullToRefreshListView mListView;
    private GrabOrderAdapter mGrabOrderAdapter;
    /**
     * This is the same instance the adapter reads from, so it must be changed in place and
     * followed by notifyDataSetChanged rather than replaced.
     */
    private ArrayList<GrabOrderBean> mArrayList;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grab_order);
        mViewTitleBar = (ViewTitleBar) findViewById(R.id.grab_order_title);
        mViewTitleBar.setTitle(R.string.grab_order_title_str);
        mViewTitleBar.setBackFinish(this);

        mListView = (PullToRefreshListView) findViewById(R.id.grab_order_listview);
        mArrayList = new ArrayList<GrabOrderBean>();


        mGrabOrderAdapter = new GrabOrderAdapter(this, mArrayList, mOnClickListener);

        mListView.setAdapter(mGrabOrderAdapter);
        mLoadingDialog = new LoadingDialog(this);

        // Back cannot dismiss the dialog, so it stays up until one of the callbacks hides it.
        mLoadingDialog.setCancelable(false);
        mListView.setShowIndicator(false);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Shows the current date and time in abbreviated form as the pull header's
                // last-updated text.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                getGrabOrderInfo();
            }

            // Pull-up has no action; only pull-down reloads the list.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        // Puts the list into its refreshing state before the first load; onRefreshComplete in
        // either callback closes the header.
        mListView.setRefreshing();
        getGrabOrderInfo();

    }
    //获取抢单列表
    private void getGrabOrderInfo() {
        mLoadingDialog.show();
        RvetAPI.APICall("call/index", null, new RvetAPI.APICallback() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {

                mLoadingDialog.hide();
                // Clearing before refilling makes a reload replace the rows instead of appending
                // to them.
                if (mArrayList != null && mArrayList.size() > 0) {
                    mArrayList.clear();
                }

                // Each element of data must have id, avatarUrl, username and address; a missing
                // key makes getString throw JSONException out of this callback.
                JSONArray jsonArray = json.getJSONArray("data");

                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {

                    JSONObject object = jsonArray.getJSONObject(i);
                    GrabOrderBean model = new GrabOrderBean();
                    model.setId(object.getString("id"));
                    model.setImageURL(object.getString("avatarUrl"));
                    model.setName(object.getString("username"));
                    model.setAddress(object.getString("address"));

                    mArrayList.add(model);

                }
                mGrabOrderAdapter.notifyDataSetChanged();
                // An empty result switches the list to the empty-state layout.
                if (mArrayList.size() == 0) {

                    mListView.setEmptyView(LayoutInflater.from(GrabOderActivity.this).inflate(R.layout.view_load_empty, null));

                }
                mListView.onRefreshComplete();

            }
            @Override
            public void onFailure(Throwable error, JSONObject json) throws JSONException {

                mLoadingDialog.hide();
                if (json != null && json.has("message")) {
                    Misc.alert(json.getString("message"));
                } else {
                    Misc.alert(R.string.net_error);
                }
                // On failure the previous rows stay, and the empty view is set only when nothing
                // has been loaded yet.
                if (mArrayList.size() == 0) {
                    mListView.setEmptyView(LayoutInflater.from(GrabOderActivity.this).inflate(R.layout.view_load_empty, null));
                }
                mListView.onRefreshComplete();

            }
        });
    }
    //抢单
    private void callOrder(String callId) {
        mLoadingDialog.show();

        RequestParams requestParams = new RequestParams();
        requestParams.add("call_id", callId);
        RvetAPI.APICall("call/rob", requestParams, new RvetAPI.APICallback() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // Success closes this screen without reloading.
                mLoadingDialog.dismiss();
                finish();

            }
            @Override
            public void onFailure(Throwable error, JSONObject json) throws JSONException {

                mLoadingDialog.hide();
                if (json != null && json.has("message")) {
                    Misc.alert(json.getString("message"));
                    // Only a failure with a server message reloads the list, so the rows match the
                    // server's current state; a failure without a message leaves the list as it
                    // was.
                    getGrabOrderInfo();
                } else {
                    Misc.alert(R.string.net_error);
                }
            }
        });
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter stores each row's GrabOrderBean as the button's tag, which is what makes
            // this cast hold.
            GrabOrderBean model = (GrabOrderBean) v.getTag();
            String callId = model.getId();
            callOrder(callId);
        }
    };
}
