/*
 * Shows the forum case list from "bbs-case/index" under a header that holds a banner ViewPager
 * filled from "advertising/index" (type "2"). The page counter advances inside the success
 * callback after a page is added, so pull-up simply reloads with the current counter, while
 * pull-down resets it to 1. Banners auto-advance through a Handler that posts NEXT_IMG to itself
 * every 5000 ms. The loop starts only when more than one banner loads, and pending messages are
 * removed in onDestroy. Tapping a list row or a banner opens NewsDetailActivity with the case id
 * and logs a MobclickAgent event carrying that id.
 */
package com.jalrovan.rvetb.activity.forum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.model.user.ForumBean;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.PointView;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.jalrovan.rvetc.statistics.StatisticsParams;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社交活动圈列表
 */
public class ForumListActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Message code for the banner auto-advance loop in mHandler.
	 */
	public static final int NEXT_IMG = 101;

	private PointView mPagerPointView;
	private ViewPager mViewPager;
	private PullToRefreshListView mListView;
	private ViewTitleBar mTitleBar;

	private ForumListAdapter mAdapter;
	private List<ForumBean> mDataList;

	private BannerAdapter mBannerAdapter;
	/**
	 * One ImageView per banner, in server order. The handler wraps the page index by this list's
	 * size.
	 */
	private List<View> mPagerViews;

	private Handler mHandler;

	/**
	 * Next page to request; incremented only when a response returns a page within totalPage.
	 */
	private int page = 1;
	private View head;

	private ImageLoader imageLoader;
	/**
	 * Reused for every banner click event; cleared before each put so it always carries one id.
	 */
	private HashMap<String, String> TopBannermap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_list);
		imageLoader = ImageLoader.getInstance();
		mTitleBar = (ViewTitleBar) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.rvet_41);
		mTitleBar.setBackFinish(this);

		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setShowIndicator(false);

		// 广告显示头布局
		head = LayoutInflater.from(this).inflate(R.layout.view_banner, null);
		ListView lv = mListView.getRefreshableView();
		// The banner header is added before setAdapter below; on older platforms ListView requires
		// headers to be added before the adapter is set.
		lv.addHeaderView(head);

		// 广告
		mViewPager = (ViewPager) head.findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		mPagerPointView = (PointView) head.findViewById(R.id.pagerPointView);
		mPagerPointView.setPointRes(R.drawable.banner_point2);
		mPagerPointView.setSelectPointRes(R.drawable.banner_point1);

		mDataList = new ArrayList<ForumBean>();
		mAdapter = new ForumListAdapter(this, mDataList);
		mListView.setAdapter(mAdapter);

		loadData();
		loadBannerData();

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						page = 1;
						loadData();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						// The page counter was already advanced by the last successful load, so no
						// increment happens here.
						loadData();
					}
				});
		// Reused for every row click; cleared before each put.
		final HashMap<String, String> map = new HashMap<String, String>();
		TopBannermap = new HashMap<String, String>();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The code treats list position 2 as the first data row, after the header rows, so
				// position 2 maps to mDataList index 0.
				ForumBean mForumBean = mDataList.get(position - 2);
				Intent mIntent = new Intent(ForumListActivity.this, NewsDetailActivity.class);
				mIntent.putExtra("id", mForumBean.id);
				startActivity(mIntent);
				map.clear();
				map.put("id", mForumBean.id);
				MobclickAgent.onEvent(ForumListActivity.this, StatisticsParams.HOME_TOPIC, map);
			}
		});

		mPagerViews = new ArrayList<View>();
		
		// Created in onCreate on the main thread, so handleMessage runs on the UI thread and may
		// touch the pager.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case NEXT_IMG:
					// Example: with 3 banners and current item 2, (2 + 1) % 3 = 0 wraps back to
					// the first banner.
					int page =(mViewPager.getCurrentItem() + 1) % mPagerViews.size();
					mViewPager.setCurrentItem(page);
					// Reschedules itself, so the banners advance every 5000 ms until the screen is
					// destroyed.
					mHandler.sendEmptyMessageDelayed(NEXT_IMG, 5000);
					break;

				default:
					break;
				}
			}
		};

	}

	@Override
	protected void onDestroy() {
		// Removing pending NEXT_IMG messages stops the self-rescheduling loop, which would
		// otherwise keep firing after the screen is gone.
		mHandler.removeMessages(NEXT_IMG);
		super.onDestroy();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The modulo keeps the highlighted dot within the point count.
		mPagerPointView.setCurrentPoint(position % mPagerPointView.getCount());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void loadData() {
		RequestParams mParams = new RequestParams();
		mParams.add("page", page + "");

		RvetAPI.APICall("bbs-case/index", mParams, new RvetAPI.APICallback() {
					@Override
					public void onSuccess(JSONObject json)
							throws JSONException {
						// The list is cleared in the callback, so old rows stay visible until page
						// 1 arrives.
						if (page == 1) {
							mDataList.clear();
						}
							// Example with totalPage 3: pages 1 to 3 are appended and page becomes
							// 4; the next pull-up gets 4 > 3, shows the end alert, and page stays
							// 4.
							if (page <= json.getInt("totalPage")) {
							JSONArray caseA = json.getJSONArray("case");
							int num = caseA.length();
							for (int i = 0; i < num; i++) {
								JSONObject content = caseA.getJSONObject(i);
								ForumBean mForum = new ForumBean();
								mForum.id = content.getString("id");
								mForum.author = "作者："+ content.getString("author");
								mForum.title = content.getString("title");
								mForum.content = content.getString("intor_doc");
								mForum.date = Misc.getDate(content.getString("created_at"), "yyyy-MM-dd");
								mForum.iconUrl = content.getString("authorUrl");
								mDataList.add(mForum);
							}
							page++;
							mAdapter.notifyDataSetChanged();
						}else{
							Misc.alert(R.string.rvet_37);
						}
						if(mDataList.size()==0){
							mListView.setEmptyView(LayoutInflater.from(ForumListActivity.this).inflate(R.layout.view_load_empty, null));
						}
						// The pull indicator is ended on every success path, including the
						// end-of-list case.
						mListView.onRefreshComplete();
					}
					@Override
					public void onFailure(Throwable error, JSONObject json)
							throws JSONException {
						mListView.onRefreshComplete();
						if(mDataList.size()==0){
							mListView.setEmptyView(LayoutInflater.from(ForumListActivity.this).inflate(R.layout.view_load_fail, null));
						}
					}
				});
	}

	/**
	 * 请求广告数据
	 */
	private void loadBannerData() {
		RequestParams mParams = new RequestParams();
		mParams.add("type", "2");
		RvetAPI.APICall("advertising/index", mParams, new RvetAPI.APICallback() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				JSONArray mArr = json.getJSONArray("advertising");
				final int count = mArr.length();
				// 设置广告小点个数
				mPagerPointView.setCountOfPoint(count);
				mPagerPointView.setCurrentPoint(0);
				for (int i = 0; i < count; i++) {
					JSONObject mObject = mArr.getJSONObject(i);
					// Declared final so the loading listener can set the placeholder or bitmap on
					// this specific view.
					final ImageView img = new ImageView(ForumListActivity.this);
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					// Captured per banner so each click listener opens its own case.
					final String id =mObject.getString("case_id");
					mPagerViews.add(img);
					img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ForumListActivity.this,NewsDetailActivity.class);
							intent.putExtra("id", id);
							TopBannermap.clear();
							TopBannermap.put("id", id);
							MobclickAgent.onEvent(ForumListActivity.this, StatisticsParams.ADVERTISEMENT_CLICK, TopBannermap);
							startActivity(intent);
						}
					});

					// The image loads asynchronously; the default banner is shown when loading
					// starts and again if loading fails.
					imageLoader.displayImage(mObject.getString("url"), img,new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							img.setImageResource(R.drawable.banner_default);
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							img.setImageResource(R.drawable.banner_default);
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							if(null!=loadedImage){
								img.setImageBitmap(loadedImage);
							}
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
				}

				// The adapter is created only after every banner view has been added.
				mBannerAdapter = new BannerAdapter(ForumListActivity.this,mPagerViews);
				mViewPager.setAdapter(mBannerAdapter);
				// Auto-advance needs at least two banners; the first switch comes 5000 ms after
				// the banners load.
				if (count > 1) {
					mHandler.sendEmptyMessageDelayed(NEXT_IMG, 5000);
				}
			}
			@Override
			public void onFailure(Throwable error, JSONObject json)
					throws JSONException {
			}
		});
	}

}
