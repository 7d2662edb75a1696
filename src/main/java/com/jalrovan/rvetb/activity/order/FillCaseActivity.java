/*
 * Lets a user write a case description and pick medicines from a paged, searchable server list,
 * then submit both to finish the order. A ViewFlipper switches between the case panel and the
 * medicine panel. The main list adapter and the detail-dialog adapter share one change listener,
 * which keeps mResultMap, detailList and the running total in step. The running total starts at
 * the fee passed in the intent. On submit, the total minus that fee is sent as the medicine cost,
 * together with a JSON array of the chosen medicines.
 */
package com.jalrovan.rvetb.activity.order;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.dialog.MedicineDialog;
import com.jalrovan.rvetb.dialog.ToastDialog;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.LogUtil;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillCaseActivity extends BaseActivity implements View.OnClickListener {

	private ViewTitleBar mTitleBar;
	private ViewFlipper mViewFlipper;

	private View mBtnCase;
	private View mBtnMedicine;
	private View mBtnSearch;
	private View mBtnSubmit;
	
	private ImageView mCastleftIcon;
	private ImageView mDrugleftIcon;
	private TextView mCastTv;
	private TextView mDrugTv;
	private EditText mEtCase;
	private EditText mEtSearch;

	private TextView mTvPriceDes;
	private TextView mTvNum;
	private TextView mTvPriceTotal;

	/**
	 * Current page of server results shown in the main list; replaced on page 1, appended to on
	 * later pages.
	 */
	private List<MedicineModel> medicineList;

	private PullToRefreshListView mListView;
	private MedicineAdapter mAdapter;
	private MedicineDialog medicineDialog;

	private TextView mTvFee;

	private ListView mDetailListview;

	/**
	 * Chosen medicines shown in the dialog, each with a nonzero count.
	 */
	private List<MedicineModel> detailList;

	private MedicineAdapter detailAdapter;

	/**
	 * Fee plus the sum of unit prices for every add click, minus one price for every reduce click.
	 */
	private double mTotalPrice;

	// 保存选取的药品信息。
	private HashMap<String, MedicineModel> mResultMap;
	private int page = 1;

	private String mStrCase;
	private String mStrSearch;
	private double fee;

	private DecimalFormat mDecimalFormal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_case);
		// Formats prices with exactly two decimals, e.g. 75 becomes "75.00".
		mDecimalFormal = new DecimalFormat("0.00");
		// Defaults to 0 when the extra is absent; it seeds the total and is subtracted again at
		// submit.
		fee = getIntent().getDoubleExtra("fee", 0);

		mTitleBar = (ViewTitleBar) findViewById(R.id.title_bar);
		mTitleBar.setBackFinish(this);
		mTitleBar.setTitle(R.string.fill_case);

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);

		mBtnCase = findViewById(R.id.tv_case);
		mBtnCase.setOnClickListener(this);
		mCastleftIcon = (ImageView) findViewById(R.id.case_left_icon);
		mDrugleftIcon = (ImageView) findViewById(R.id.drug_left_icon);
		mCastTv = (TextView) findViewById(R.id.case_tv);
		mDrugTv = (TextView) findViewById(R.id.case_medicine);
		mBtnMedicine = findViewById(R.id.tv_medicine);
		mBtnMedicine.setOnClickListener(this);
		mBtnSearch = findViewById(R.id.img_search);
		mBtnSearch.setOnClickListener(this);
		mEtCase = (EditText) findViewById(R.id.et_content);
		mEtSearch = (EditText) findViewById(R.id.et_search);
		mBtnSubmit = findViewById(R.id.submit);
		mBtnSubmit.setOnClickListener(this);
		
		mCastTv.setSelected(true);
		mCastleftIcon.setSelected(true);
		mCastTv.setTextColor(getResources().getColor(R.color.title_color));
		mDrugTv.setTextColor(getResources().getColor(R.color.black));

		mTvPriceDes = (TextView) findViewById(R.id.tv_des);
		mTvNum = (TextView) findViewById(R.id.tv_total_num);
		mTvPriceTotal = (TextView) findViewById(R.id.tv_total_price);

		findViewById(R.id.rl_content).setOnClickListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		medicineList = new ArrayList<MedicineModel>();
		detailList = new LinkedList<MedicineModel>();
		mResultMap = new HashMap<String, MedicineModel>();

		medicineDialog = new MedicineDialog(this);
		// The detail list and fee label live in the dialog's layout, so they are looked up through
		// the dialog, not the activity.
		mDetailListview = (ListView) medicineDialog.findViewById(R.id.listview);
		mTvFee = (TextView) medicineDialog.findViewById(R.id.tv_fee);
		mTvFee.setText(getString(R.string.rvet_3) + fee);

		mTotalPrice = fee;
		// The count starts at 1 because the fee counts as one item; later it is the number of
		// chosen medicine kinds plus one.
		mTvNum.setText("1");
		mTvPriceTotal.setText("￥"+mTotalPrice);
		mTvPriceDes.setText(R.string.rvet_4);

		MedicineAdapter.onMedicineChangeLisener lisener = new MedicineAdapter.onMedicineChangeLisener() {

			@Override
			public void onChange(MedicineModel model, boolean isAdd) {
				// Removes this instance first, so it is never listed twice when it is re-added
				// below.
				detailList.remove(model);
				// a reloaded list holds a new instance for an already chosen medicine
				MedicineModel previous = mResultMap.get(model.id);
				if (previous != null) {
					detailList.remove(previous);
				}
				// A count of zero drops the medicine from the selection. Otherwise the map keeps
				// this instance, so submit and later reloads see its latest count.
				if (model.medicineNum == 0) {
					mResultMap.remove(model.id);
				} else {
					mResultMap.put(model.id, model);
					detailList.add(model);
				}

				// Each click changes the count by exactly one, so the total moves by one unit
				// price. For example, fee 50 and two adds at "12.5" give 75.00.
				if (isAdd) {
					mTotalPrice += Double.parseDouble(model.medicinePrice);
				} else {
					mTotalPrice -= Double.parseDouble(model.medicinePrice);
				}
				// Counts distinct medicine ids, not units: two units of one medicine give 1, shown
				// as 2 items.
				int temp = mResultMap.size();
				mTvNum.setText((temp + 1) + "");
				mTvPriceTotal.setText("￥"+mDecimalFormal.format(mTotalPrice));
				mTvPriceDes.setText(getString(R.string.rvet_4) + "+" + temp
						+ getString(R.string.rvet_5));
			}
		};

		mAdapter = new MedicineAdapter(medicineList, this, lisener);

		// Both adapters share the listener, so a change made in the dialog and one made in the
		// main list update the same map and total.
		detailAdapter = new MedicineAdapter(detailList, this, lisener);
		mDetailListview.setAdapter(detailAdapter);

		mViewFlipper.setDisplayedChild(0);
		// BOTH enables pull-down, which reloads page 1 without a search, and pull-up, which
		// fetches the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setAdapter(mAdapter);
		mBtnCase.setSelected(true);

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page = 1;
						// Pulling down drops any active search, so the unfiltered list comes back.
						mStrSearch = "";
						loadData(mStrSearch);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pulling up keeps the current search term, so more results of that search
						// are appended.
						page++;
						loadData(mStrSearch);
					}
				});
		mStrSearch = "";
		loadData("");
		
		medicineDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Counts changed in the dialog are stored on model objects the main list may also
				// show, so its rows are redrawn.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_case:
			mViewFlipper.setDisplayedChild(0);
			mBtnCase.setSelected(true);
			mCastleftIcon.setSelected(true);
			mBtnMedicine.setSelected(false);
			mDrugleftIcon.setSelected(false);
			mCastTv.setTextColor(getResources().getColor(R.color.title_color));
			mDrugTv.setTextColor(getResources().getColor(R.color.black));
			break;
		case R.id.tv_medicine:
			mViewFlipper.setDisplayedChild(1);
			mBtnCase.setSelected(false);
			mCastleftIcon.setSelected(false);
			mDrugleftIcon.setSelected(true);
			mBtnMedicine.setSelected(true);
			mCastTv.setTextColor(getResources().getColor(R.color.black));
			mDrugTv.setTextColor(getResources().getColor(R.color.title_color));
			break;
		case R.id.img_search:
			mStrSearch = mEtSearch.getText().toString().trim();
			// An empty search term only shows a toast; no request is sent.
			if (TextUtils.isEmpty(mStrSearch)) {
				Toast.makeText(this, "搜索的内容不能为空哦", Toast.LENGTH_SHORT).show();
			} else {
				// A new search starts at page 1, so its results replace the list instead of being
				// appended.
				page = 1;
				loadData(mStrSearch);
			}
			break;
		case R.id.rl_content:
			// The dialog opens only when at least one medicine has been chosen.
			if (detailList.size() > 0) {
				detailAdapter.notifyDataSetChanged();
				medicineDialog.show();
			}
			break;
		case R.id.submit:
			submitData();
			break;
		default:
			break;
		}
	}

	/**
	 * Requests one page of 20 drugs for the current page number and search term. The callback
	 * fills medicineList and stops the refresh animation.
	 */
	private void loadData(String search) {
		RequestParams params = new RequestParams();
		params.add("page", page + "");
		params.add("search", search);
		params.add("pageSize", "20");
		RvetAPI.APICallGet("drug/index", params, new RvetAPI.APICallback() {

			@Override
			public void onSuccess(JSONObject jsonObject) throws JSONException {
				// Page 1 replaces the list; later pages are appended.
				if (page == 1) {
					medicineList.clear();
				}
				JSONArray arr = jsonObject.getJSONArray("drug");
				int len = arr.length();
				// An empty page while the list already holds items is taken as the end of the
				// data: a toast is shown and the list is left unchanged.
				if (len != 0 || medicineList.size() == 0) {
					for (int i = 0; i < len; i++) {
						JSONObject object = arr.getJSONObject(i);
						MedicineModel model = new MedicineModel();

						model.id = object.getString("id");
						model.medicineDes = object.getString("specifications");
						model.medicineName = object.getString("name");
						model.medicinePrice = object.getString("price");
						model.medicineNum = 0;
						medicineList.add(model);
						// Restores the chosen count, so a reloaded row shows what was already
						// selected.
						if (mResultMap.containsKey(model.id)) {
							model.medicineNum = mResultMap
									.get(model.id).medicineNum;
						}
					}
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getBaseContext(), "亲，数据已经加载完了",
							Toast.LENGTH_SHORT).show();
				}
				// Called on every success path so the pull-to-refresh indicator stops.
				mListView.onRefreshComplete();

			}

			@Override
			public void onFailure(Throwable error, JSONObject content)
					throws JSONException {
				// Shows the server's message when the failure body has one, otherwise a generic
				// network error.
				if (content.has("message")) {
					Misc.alert(content.getString("message"));
				} else {
					Misc.alert(R.string.net_error);
				}
				mListView.onRefreshComplete();
			}
		});

	}

	private void submitData() {

		final LoadingDialog loadingDialog = new LoadingDialog(this);
		mStrCase = mEtCase.getText().toString().trim();

		// With no case text, the user is alerted and sent back to the case panel, and nothing is
		// submitted.
		if (TextUtils.isEmpty(mStrCase)) {
			Misc.alert(R.string.rvet_6);

			mViewFlipper.setDisplayedChild(0);
			mBtnCase.setSelected(true);
			mBtnMedicine.setSelected(false);
			return;
		}
		RequestParams params = new RequestParams();
		params.add("doctor_id", RvetApplication.getUserInfo().getId());
		params.add("order_id", RvetApplication.getUserInfo().getOrderId());
		params.add("content", mStrCase);
		// Sends only the medicine cost: a total of 75 with a fee of 50 gives "25.00".
		params.add("medicine", mDecimalFormal.format(mTotalPrice - fee) + "");
		JSONArray jsonArray = new JSONArray();

		// Builds one JSON object per chosen medicine id, including its count. A JSONException
		// skips only that item.
		for (String key : mResultMap.keySet()) {
			JSONObject object = new JSONObject();

			MedicineModel model = mResultMap.get(key);
			try {
				object.put("name", model.medicineName);
				object.put("specifications", model.medicineDes);
				object.put("price", model.medicinePrice);
				object.put("num", model.medicineNum);
				jsonArray.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		params.add("drug", jsonArray.toString());
		LogUtil.e("aaa", "total:"+mTotalPrice+"  "+jsonArray.toString());
		// The loading dialog is dismissed in both callbacks below.
		loadingDialog.show();
		RvetAPI.APICall("order/finish", params, new RvetAPI.APICallback() {

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				// Marks the order status as "10" and sets result code 10 for the caller.
				RvetApplication.getUserInfo().setStatus("10");
				setResult(10);
				loadingDialog.dismiss();
				ToastDialog toastDialog = new ToastDialog(FillCaseActivity.this, "",
						getString(R.string.rvet_7));
				// The dialog cannot be cancelled, so the user must press OK, which finishes the
				// activity.
				toastDialog.setCancelable(false);
				toastDialog.addOkBtn(R.string.rvet_8, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(10);
						finish();
						dialog.cancel();
					}
				});
				toastDialog.show();
				
			}

			@Override
			public void onFailure(Throwable error, JSONObject json)
					throws JSONException {
				if (json.has("message")) {
					Misc.alert(json.getString("message"));
				} else {
					Misc.alert(R.string.net_error);
				}
				loadingDialog.dismiss();
			}
		});

	}

}
