/*
 * Lists the user's collected cases from "bbs-case/case-collection", one page per request, with
 * pull-down reloading from page 1 and pull-up requesting the next page. Tapping a row opens
 * NewsDetailActivity for a result; a result code of 8 reloads the list. Long-pressing a row asks
 * for confirmation, then calls "bbs-case/cancel-collection" and removes that row from the adapter.
 * The fields page, collectId and position are written by the listeners and read later by the
 * asynchronous callbacks, so the callbacks use whatever values are current when the response
 * arrives.
 */
package com.jalrovan.rvetb.activity.collect;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.activity.forum.NewsDetailActivity;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.dialog.ToastDialog;
import com.jalrovan.rvetb.model.user.ForumBean;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.jalrovan.rvetc.statistics.StatisticsParams;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏列表
 */
public class CollectListActivity extends BaseActivity {

	private PullToRefreshListView mListView;
	private ViewTitleBar mTitleBar;

	private CollectionAdpter mAdapter;
	private List<ForumBean> mDataList;

	private ToastDialog mToastDialog;
	private LoadingDialog mLoadingDialog;

	/**
	 * 1-based page number. It is set to 1 on pull-down and on result code 8, and incremented
	 * before each pull-up load.
	 */
	private int page = 1;
	/**
	 * Case id of the row last tapped or long-pressed, read from the row view's tag.
	 */
	private String collectId;
	/**
	 * List index of the long-pressed row. CancelCollect's success callback removes the row at this
	 * index.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_list);
		
		mTitleBar = (ViewTitleBar) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.rvet_43);
		mTitleBar.setBackFinish(this);

		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		// BOTH enables pull-down (reload) and pull-up (next page) on the same list.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setShowIndicator(false);

		mLoadingDialog = new LoadingDialog(this);
		mDataList = new ArrayList<ForumBean>(); 
		// The adapter receives both listeners; each row view's tag holds the case id as a String,
		// which the listeners read.
		mAdapter = new CollectionAdpter(this, mDataList, onClickListener , onLongClickListener);
		mListView.setAdapter(mAdapter);

		loadData();

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1 ;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				loadData();
			}
		});
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code of 8 reloads the list from page 1, which clears it first.
		if(resultCode == 8){
			page = 1;
			loadData();
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			collectId=(String) v.getTag();
			
			Intent intent = new Intent(CollectListActivity.this, NewsDetailActivity.class);
			intent.putExtra("id", collectId);
			// Request code 8 is sent, but onActivityResult checks only the result code.
			startActivityForResult(intent, 8); 
		}
	};

	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			collectId=(String) v.getTag();
			// 找到被长按条目在列表中的位置
			position = 0;
			for (int i = 0; i < mDataList.size(); i++) {
				if (mDataList.get(i).id.equals(collectId)) {
					position = i;
					break;
				}
			}
			// The dialog is built once and reused. Its OK handler reads the collectId field when
			// clicked, so it always cancels the most recently long-pressed case.
			if(mToastDialog==null){
				mToastDialog = new ToastDialog(CollectListActivity.this);
				mToastDialog.setMessage(R.string.rvet_47);
				mToastDialog.addCancelBtn(R.string.cancel, null);
				mToastDialog.addOkBtn(null ,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CancelCollect(collectId);
						MobclickAgent.onEvent(CollectListActivity.this, StatisticsParams.TOPIC_COLLECT_CANCEL);
					}
				});
			}
			mToastDialog.show();
			return true;
		}
	};

	private void loadData() {
		RequestParams mParams = new RequestParams();
		mParams.add("page", page + "");

		RvetAPI.APICall("bbs-case/case-collection", mParams, new RvetAPI.APICallback() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				// The list is cleared only for page 1 and only once the response arrives, so old
				// rows stay visible during a reload and later pages are appended.
				if (page == 1) {
					mDataList.clear();
				}
				// Example: totalPage 3 and page 4 shows the end-of-list alert and adds nothing;
				// page stays at 4.
				if (json.getInt("totalPage") == 0) {
					Misc.alert(R.string.no_context);
				} else if (page > json.getInt("totalPage")) {
					Misc.alert(R.string.rvet_37);
				} else {
					JSONArray caseA = json.getJSONArray("case");
					int num = caseA.length();
					for (int i = 0; i < num; i++) {
						JSONObject content = caseA.getJSONObject(i);
						ForumBean mForum = new ForumBean();
						mForum.id=content.getString("id");
						mForum.author = "作者："+ content.getString("author");
						mForum.title = content.getString("title");
						mForum.content = content.getString("intor_doc");
						mForum.date = Misc.getDate(content.getString("created_at"), "yyyy-MM-dd");
						mForum.iconUrl=content.getString("authorUrl");
						mDataList.add(mForum);
					}
				}
				mAdapter.notifyDataSetChanged();
				// The empty view is attached only when no rows exist after this response.
				if(mDataList.size()==0){
					mListView.setEmptyView(LayoutInflater.from(CollectListActivity.this).inflate(R.layout.view_load_empty, null));
				}
				mListView.onRefreshComplete();
			}

			@Override
			public void onFailure(Throwable error, JSONObject json) throws JSONException {
				// Ends the pull indicator first; the failure layout is shown only when there is
				// nothing to display.
				mListView.onRefreshComplete();
				if(mDataList.size()==0){
					mListView.setEmptyView(LayoutInflater.from(CollectListActivity.this).inflate(R.layout.view_load_fail, null));
				}
			}
		});
	}
	
	
	/**
	 * Shows a loading dialog until the cancel request returns. On success it removes the row at
	 * position rather than searching by id again.
	 */
	private void CancelCollect(String collectId){
		mLoadingDialog.show();
		RequestParams mParams = new RequestParams();
		mParams.add("case_id", collectId);
		RvetAPI.APICall("bbs-case/cancel-collection", mParams, new RvetAPI.APICallback() {
			
			@Override
			public void onSuccess(JSONObject content)  {
				mLoadingDialog.cancel();
				mAdapter.removeItem(position);
				mAdapter.notifyDataSetChanged();
				Misc.alert(R.string.cancel_collect_success);
			}
			@Override
			public void onFailure(Throwable error, JSONObject result)
					throws JSONException {
				mLoadingDialog.cancel();
				// A server-supplied "message" is preferred over the generic network error text.
				if (result.has("message")) {
					Misc.alert(result.getString("message"));
				} else {
					Misc.alert(R.string.net_error);
				}
				
			}
		});

	}

}
