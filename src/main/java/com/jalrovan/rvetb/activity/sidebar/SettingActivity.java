/*
 * Shows the signed-in user's profile from RvetApplication.getUserInfo() and lets the user change
 * nickname, sex, phone and avatar. Each change is allowed only when getUserInfo().isChecked() is
 * true. Nickname and sex edits go through reusable ToastDialogs that share one OK listener. That
 * listener calls UpdateUserInfo, which posts to the server and, on success, updates both the label
 * and the cached user info. For the avatar, a popup offers camera or gallery; the chosen picture
 * returns through onActivityResult, is uploaded, and is then reloaded from its new URL. Phone
 * changes are done in AlterPhoneActivity and read back from user info when it returns result code
 * 258.
 */
package com.jalrovan.rvetb.activity.sidebar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.getimagetest.ActivityCamera;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.setting.AlterPhoneActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.dialog.ToastDialog;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.Popview;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.jalrovan.rvetc.statistics.StatisticsParams;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends ActivityCamera implements View.OnClickListener {
	private ViewTitleBar mTitleBar;
	private TextView mTvName;
	private TextView mTvYear;
	private TextView mTvPhone;
	private TextView mTvWorkTitle;
	private TextView mTvSex;
	private ImageView mIcon;

	private ImageLoader mImageLoader;
	private Popview mPopview;
	/**
	 * Set by the sex dialog's two rows and by the dialog's first build, then read when the request
	 * is sent and again when the success callback picks the label.
	 */
	private String sex = "1";// "1"表示男，"0"表示女
	/**
	 * Created on the first nickname click and reused, together with ContentView, so the EditText
	 * keeps whatever text was last typed.
	 */
	private ToastDialog toast;
	private ToastDialog sextoast;
	private View ContentView;
	private View sexContentView;
	private LoadingDialog mLoadingDialog;
	/**
	 * Nickname last sent by UpdateUserInfo, kept so the success callback can store and show it.
	 */
	private String name;
	/**
	 * Type of the latest UpdateUserInfo call (0 nickname, 1 sex), read by its success callback to
	 * decide what to update.
	 */
	private int TypeURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mLoadingDialog=new LoadingDialog(this);
		mTitleBar = (ViewTitleBar) findViewById(R.id.title_bar);
		mTvName = (TextView) findViewById(R.id.setting_tv_nick);
		mTvPhone = (TextView) findViewById(R.id.setting_tv_phone);
		mTvSex = (TextView) findViewById(R.id.setting_tv_sex);
		mTvWorkTitle = (TextView) findViewById(R.id.setting_tv_worktitle);
		mTvYear = (TextView) findViewById(R.id.setting_tv_worktime);
		findViewById(R.id.rl_icon).setOnClickListener(this);
		findViewById(R.id.setting_nick).setOnClickListener(this);
		findViewById(R.id.setting_sex).setOnClickListener(this);
		findViewById(R.id.setting_phone).setOnClickListener(this);
		findViewById(R.id.setting_tv_worktitle).setOnClickListener(this);
		findViewById(R.id.setting_tv_worktime).setOnClickListener(this);
		mIcon = (ImageView) findViewById(R.id.img_icon);
		
		mTitleBar.setTitle(R.string.menu_setting);
		mTitleBar.setBackFinish(this);
		mImageLoader = ImageLoader.getInstance();

		mTvName.setText(RvetApplication.getUserInfo().getName());
		mTvYear.setText(RvetApplication.getUserInfo().getWorkYear());
		mTvPhone.setText(RvetApplication.getUserInfo().getPhone());
		mTvSex.setText(RvetApplication.getUserInfo().getSex());

		mTvWorkTitle.setText(RvetApplication.getUserInfo().getWorkTitle());
		// The rounded default head is shown first, so the icon is not blank while the remote image
		// loads or if loading returns no bitmap.
		mIcon.setImageBitmap(Misc.toRoundBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.default_head)));
		
		// Loads asynchronously; the listener swaps in the rounded bitmap only when one was
		// returned.
		mImageLoader.loadImage(RvetApplication.getUserInfo().getImgUrl(),
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if (loadedImage != null) {
							mIcon.setImageBitmap(Misc
									.toRoundBitmap(loadedImage));
						}
					}
				});

		// Popup with a camera item, a gallery item and a cancel item whose listener is null; each
		// picture item dismisses the popup after starting its action.
		mPopview = new Popview(this.getWindow());
		mPopview.setllContainBackground(getResources().getColor(
				R.color.transparent));
		mPopview.addItem(getString(R.string.rvet_16), Gravity.CENTER,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toCamare();
						mPopview.dismiss();
					}
				});
		mPopview.addItem(getString(R.string.rvet_17), Gravity.CENTER,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						toPhoto();
						mPopview.dismiss();
					}
				});

		mPopview.addItem(getString(R.string.cancel), Gravity.CENTER, null);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_nick://修改昵称
			// Editing is gated on the user info's checked flag; an unchecked user only gets the
			// rvet_48 alert, the same as in every branch below.
			if (RvetApplication.getUserInfo().isChecked()) {
				MobclickAgent.onEvent(this, StatisticsParams.SETTING_NAME);
				// The layout and dialog are built once and reused on later clicks, so the OK
				// listener and content view are attached only one time.
				if (ContentView == null) {
					ContentView = LayoutInflater.from(this).inflate(
							R.layout.setting_nick_toast, null);
				}
				if (toast == null) {
					toast = new ToastDialog(this);
					toast.addCancelBtn(R.string.cancel, null);
					toast.addOkBtn(null, UpdateNickOnclickListener);
					toast.addView(ContentView);
				}
				toast.show();
			}else {
				Misc.alert(R.string.rvet_48);
			}
			break;
		case R.id.setting_sex://修改性别
			if (RvetApplication.getUserInfo().isChecked()) {
			if (sexContentView == null) {
				sexContentView = LayoutInflater.from(this).inflate(
						R.layout.setting_sex_toast, null);
			}
			// The two row listeners are reattached on every click; each shows one check mark,
			// hides the other and sets sex, so the choice is held in the field until OK is
			// pressed.
			sexContentView.findViewById(R.id.update_sex_boy_layout)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sexContentView.findViewById(
									R.id.update_sex_girl_selected)
									.setVisibility(View.INVISIBLE);
							sexContentView.findViewById(
									R.id.update_sex_boy_selected).setVisibility(
									View.VISIBLE);
							sex = "1";
						}
					});
			sexContentView.findViewById(R.id.update_sex_girl_layout)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sexContentView.findViewById(
									R.id.update_sex_girl_selected)
									.setVisibility(View.VISIBLE);
							sexContentView.findViewById(
									R.id.update_sex_boy_selected).setVisibility(
									View.INVISIBLE);
							sex = "0";
						}
					});

			// The initial selection comes from the cached sex text only when the dialog is first
			// built: "男" selects male, and any other value selects female.
			if (sextoast == null) {
				sextoast = new ToastDialog(this);
				sextoast.addCancelBtn(R.string.cancel, null);
				// Shares the nickname dialog's OK listener, which tells the two dialogs apart by
				// identity.
				sextoast.addOkBtn(null, UpdateNickOnclickListener);

				if (RvetApplication.getUserInfo().getSex().equals("男")) {
					sexContentView.findViewById(R.id.update_sex_girl_selected)
							.setVisibility(View.INVISIBLE);
					sexContentView.findViewById(R.id.update_sex_boy_selected)
							.setVisibility(View.VISIBLE);
					sex = "1";
				} else {
					sexContentView.findViewById(R.id.update_sex_girl_selected)
							.setVisibility(View.VISIBLE);
					sexContentView.findViewById(R.id.update_sex_boy_selected)
							.setVisibility(View.INVISIBLE);
					sex = "0";
				}
				sextoast.addView(sexContentView);
			}
			sextoast.show();
		}else {
			Misc.alert(R.string.rvet_48);
		}
			break;
		case R.id.setting_phone://修改手机号
			if (RvetApplication.getUserInfo().isChecked()) {
			MobclickAgent.onEvent(this, StatisticsParams.SETTING_PHONE);
			Intent intent = new Intent(this, AlterPhoneActivity.class);
			// Request code 257; onActivityResult reacts to the outcome only through result code
			// 258, and that branch does not check the request code.
			startActivityForResult(intent, 257);
			}else {
			Misc.alert(R.string.rvet_48);
			}
			break;

		case R.id.rl_icon://修改头像
			if (RvetApplication.getUserInfo().isChecked()) {
			MobclickAgent.onEvent(this, StatisticsParams.SETTING_AVATAR);
			mPopview.show();
			}else {
				Misc.alert(R.string.rvet_48);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Dismisses first, then compares the dialog against toast and sextoast: the nickname dialog
	 * sends the trimmed EditText text as type 0, the sex dialog sends the current sex field as
	 * type 1, and any other dialog does nothing.
	 */
	private DialogInterface.OnClickListener UpdateNickOnclickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (dialog == toast) {
				EditText editext = (EditText) ContentView
						.findViewById(R.id.update_setting_nick);
				String value = editext.getText().toString().trim();
				UpdateUserInfo(0, value);
			} else if (dialog == sextoast) {
				UpdateUserInfo(1, sex);
			}

		}
	};

	/**
	 * Shows the loading dialog, then picks the endpoint from type: 0 goes to auth/edit-username
	 * with a username param, and any other value goes to auth/edit-sex with a sex param. Both
	 * callbacks cancel the loading dialog.
	 */
	private void UpdateUserInfo(int type, String value) {
		mLoadingDialog.show();
		String url;
		RequestParams params = new RequestParams();
		// Stored in a field so the callback can read it; the callback sees the value from the most
		// recent call when the response arrives.
		TypeURL = type;
		if (TypeURL == 0) {
			params.add("username", value);
			url = "auth/edit-username";
			 name = value;
		} else {
			params.add("sex", value);
			url = "auth/edit-sex";
		}
		RvetAPI.APICall(url, params, new RvetAPI.APICallback() {

			@Override
			public void onSuccess(JSONObject content) {
				// The label is derived from the sex field, not from the response. For example, sex
				// "0" gives "女", which is shown and saved to user info; any other value gives "男".
				if (TypeURL == 1) {
					String pre;
					if (sex.equals("0")) {
						pre = "女";
					} else {
						pre = "男";
					}
					mTvSex.setText(pre);
					RvetApplication.getUserInfo().setSex(pre);
				} else {
					RvetApplication.getUserInfo().setName(name);
					mTvName.setText(name);
					// Result code 33 is set only after a nickname change, not after a sex change.
					SettingActivity.this.setResult(33);
				}
				mLoadingDialog.cancel();
			}

			@Override
			public void onFailure(Throwable error, JSONObject object)
					throws JSONException {
				mLoadingDialog.cancel();
				// Uses the server's message when there is one; with no body or no message key, the
				// generic network error is shown instead.
				if (object != null && object.has("message")) {
					Misc.alert(object.getString("message"));
				} else {
					Misc.alert(R.string.net_error);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK leads to image handling; canceled and first-user results do nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			// Pick results, including request code 10005, are passed to toCatPicture along with
			// their request code.
			case REQUEST_CAMERA:
			case REQUEST_PHOTO:
			case 10005:
				toCatPicture(data, requestCode);
				break;

			case REQUEST_CUT:
			case REQUEST_PREVIEW:
				// The result Intent carries a file path under the DATA extra; a missing or empty
				// path, or a path to a file that does not exist, ends with the rvet_18 alert.
				final String dataA = data.getStringExtra("DATA");
				if (dataA != null && dataA.length() > 0) {
					final File file = new File(dataA);
					if (file != null && file.exists()) {
						RequestParams params = new RequestParams();
						// If the file cannot be opened, the stack trace is printed and the upload
						// still goes ahead with the params as they are.
						try {
							params.put("file", file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						RvetAPI.APICall("auth/avatar", params,
								new RvetAPI.APICallback() {

									@Override
									public void onSuccess(JSONObject object)
											throws JSONException {
										// The URL from the response replaces the cached one before
										// the image is reloaded from it.
										RvetApplication.getUserInfo()
												.setImgUrl(
														object.getString("url"));
										mImageLoader.loadImage(
												RvetApplication.getUserInfo()
														.getImgUrl(),
												new SimpleImageLoadingListener() {

													@Override
													public void onLoadingComplete(
															String imageUri,
															View view,
															Bitmap loadedImage) {
														super.onLoadingComplete(
																imageUri, view,
																loadedImage);
														if (loadedImage != null) {
															mIcon.setImageBitmap(Misc
																	.toRoundBitmap(loadedImage));
														}
													}
												});
										// Sets result code 33, as after a nickname change, so the
										// launching activity receives it.
										SettingActivity.this.setResult(33);
										Misc.alert(R.string.rvet_19);
									}

									@Override
									public void onFailure(Throwable error,
											JSONObject object)
											throws JSONException {
										// A null body gives the rvet_20 alert; otherwise the
										// server message is shown in a short Toast.
										if (object == null) { // 接口不可用
											Misc.alert(R.string.rvet_20);
										}else {
											Toast.makeText(SettingActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
										}

									}
								});
					} else {
						Misc.alert(R.string.rvet_18);
					}

				} else {
					Misc.alert(R.string.rvet_18);
				}
				break;
			default:
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {

		} else if (resultCode == Activity.RESULT_FIRST_USER) {

		} else if (resultCode == 258) { // 返回修改的手机号
			// The new phone number is read from the shared user info, not from the returned
			// Intent.
			mTvPhone.setText(RvetApplication.getUserInfo().getPhone());
		}
	}

}
