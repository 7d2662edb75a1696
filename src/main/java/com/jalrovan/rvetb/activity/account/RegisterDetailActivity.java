/*
 * Collects a doctor's registration details and sends them as one signup request. The launching
 * intent supplies the mobile number, invitation code and password. The screen adds name, hospital,
 * licence code, sex, working years from one picker and a level from a second picker; its third
 * level opens a subject popup whose toggles fill str_list. Tapping one of three image views sets
 * select_id and opens a camera/gallery menu, and the picture path that comes back in
 * onActivityResult is uploaded at once, its URL stored in uploadArraylist at that slot. The submit
 * button needs all three URLs and every field, then posts them and opens AuditActivity on success.
 */
package com.jalrovan.rvetb.activity.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.getimagetest.ActivityCamera;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.listener.InputTextWatcher;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.Popview;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.loopj.android.http.RequestParams;
import com.pickerview.OptionsPopupWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on ActivityCamera for toCamare, toPhoto, toCatPicture and the REQUEST_* codes used in
 * onActivityResult.
 */
public class RegisterDetailActivity extends ActivityCamera implements android.view.View.OnClickListener {
	private Button ok_btn;// 去审核
	private ImageView sexImage_btn;// 选择性别

	private ViewTitleBar mViewTitleBar;// 标题
	private LoadingDialog mLoadingDialog;// 加载提示框
	private Popview mPopview;// 照片获取选择弹框
	private EditText name_ed, license_code_ed, hosptal_ed; // edittext
	private String working_time, level, license_code, moble, pwd;// workingtime:工作年限,level:级别名称
	private boolean is_girl = false;// 是否为女性
	private TextView mTextSexChang,workTimeTv, levelTv;// 文字显示性别、工作时间，级别选择
	private String Invitation_code = "";// 邀请码
	private int select_id = 0;// 1身份证正面，2身份证反面，3执业证照
	private String subject = "";// 学科
	/**
	 * Result code passed to setResult just before this activity finishes after a successful
	 * signup.
	 */
	private int finsh_code = 14;
	private ImageView mImageWokrtime,mImageLevel,mImgUsrename,mImgHosptal,mImageLicense;//检查

	private ImageView id_card_front_imageview, id_card_reverse_imageview, license_imageview;

	// 已上传图片链接，按 select_id 分槽：身份证正面、身份证反面、执业证照
	private String[] uploadArraylist = new String[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_detail);
		initView();
		registerMessageReceiver();
	}

	private void initView() {
		mLoadingDialog = new LoadingDialog(this);
		mImageWokrtime=(ImageView) findViewById(R.id.ck_worktime);
		mImageLevel=(ImageView) findViewById(R.id.ck_level);
		mImgUsrename=(ImageView) findViewById(R.id.ck_username);
		mImgHosptal=(ImageView) findViewById(R.id.ck_hosptal);
		mImageLicense=(ImageView) findViewById(R.id.ck_license);
		mViewTitleBar = (ViewTitleBar) findViewById(R.id.register_detail_title);
		mViewTitleBar.setBackFinish(this);
		mViewTitleBar.setTitle(R.string.register_detail_title_str);
		mTextSexChang=(TextView) findViewById(R.id.register_detail_sex_change);


		// getExtras() returns null when the intent carries no extras, so the starting intent must
		// include them. These three values are sent unchanged as code, mobile and password in the
		// signup request.
		moble = getIntent().getExtras().getString("mobile");
		Invitation_code = getIntent().getExtras().getString("code");
		pwd = getIntent().getExtras().getString("pwd");
		name_ed = (EditText) findViewById(R.id.register_detail_username_ed);
		name_ed.addTextChangedListener(new InputTextWatcher(mImgUsrename, 1));
		hosptal_ed = (EditText) findViewById(R.id.register_detail_hosptal_ed);
		hosptal_ed.addTextChangedListener(new InputTextWatcher(mImgHosptal, 7));


		sexImage_btn = (ImageView) findViewById(R.id.register_detail_sex_image);

		id_card_front_imageview = (ImageView) findViewById(R.id.register__detail_id_card_front);
		id_card_reverse_imageview = (ImageView) findViewById(R.id.register__detail_id_card_reverse);
		license_imageview = (ImageView) findViewById(R.id.register_detail_license_image);
		workTimeTv = (TextView) findViewById(R.id.register_detail_worktime_ed);
		workTimeTv.setOnClickListener(this);
		workTimeTv.addTextChangedListener(new InputTextWatcher(mImageWokrtime, 7));
		levelTv = (TextView) findViewById(R.id.register_detail_level_ed);
		levelTv.setOnClickListener(this);
		levelTv.addTextChangedListener(new InputTextWatcher(mImageLevel, 7));


		license_imageview.setOnClickListener(this);
		license_code_ed = (EditText) findViewById(R.id.register_detail_license_ed);
		license_code_ed.addTextChangedListener(new InputTextWatcher(mImageLicense, 6));
		ok_btn = (Button) findViewById(R.id.register_ok_btn);
		sexImage_btn.setOnClickListener(this);
		id_card_front_imageview.setOnClickListener(this);
		id_card_reverse_imageview.setOnClickListener(this);
		ok_btn.setOnClickListener(this);

		// Working-years picker; the listener below turns the chosen index back into a label from
		// options1Items.
		pwOptions = new OptionsPopupWindow(this, 0);
		// Adds "1" to "15" for i = 0..14, and on i == 14 also appends R.string.time_top, giving 16
		// entries with time_top at index 15.
		for (int i =0; i < 15; i++) {
			options1Items.add((i+1) + "");
			if(i==14){
				options1Items.add(getString(R.string.time_top));
			}
		}

		pwOptions.setPicker(options1Items);
		pwOptions.setSelectOptions(0);
		pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// Index 15 is the time_top entry; any other index gets the unit appended, e.g.
				// options1 = 4 gives "5年".
				if(options1!=15){
					working_time = options1Items.get(options1)+"年";
				}else{
					// The last entry, R.string.time_top, already names its unit.
					working_time = options1Items.get(options1);
				}
				workTimeTv.setText(working_time);
			}
		});

		pwOptions_two = new OptionsPopupWindow(this, 0);
		options1Items_two.add(getString(R.string.register_doctor));
		options1Items_two.add(getString(R.string.register_miandoctor));
		options1Items_two.add(getString(R.string.register_expert));
		pwOptions_two.setPicker(options1Items_two);
		pwOptions_two.setSelectOptions(0);
		pwOptions_two.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// Index 2 is the third entry (register_expert). Instead of setting a level it
				// opens the subject popup, whose confirm button ends in handler message 20.
				if (options1 == 2) {
					mRegister_select_subject = new Register_select_subject(RegisterDetailActivity.this, mViewTitleBar, onClickListener);
					mRegister_select_subject.showPopup();
				} else {
					 level = options1Items_two.get(options1);
					subject = "";
					// qualifications is set only when the picked label equals one of the literal
					// strings at the bottom of the class; otherwise it keeps its earlier value,
					// which is null until a level is chosen.
					if (level.equals(Doctor_str)) {
						qualifications = "0";
					}
					if (level.equals(MainDoctor_str)) {
						qualifications = "1";
					}

					levelTv.setText(level);

				}

			}
		});

	}


	@Override

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.register_detail_worktime_ed:
				// Both pickers are shown at the bottom of the window; the anchor view only
				// supplies the window token.
				pwOptions.showAtLocation(name_ed, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.register_detail_level_ed:
				pwOptions_two.showAtLocation(workTimeTv, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.register_detail_sex_image:
				// Flips between the two sexes on each tap; the submit step sends "0" when is_girl
				// is true and "1" otherwise.
				if (is_girl) {
					sexImage_btn.setImageResource(R.drawable.sex_boy);
					is_girl = false;
					mTextSexChang.setText("男");
				} else {
					is_girl = true;
					mTextSexChang.setText("女");
					sexImage_btn.setImageResource(R.drawable.sex_girl);
				}

				break;
			case R.id.register__detail_id_card_front:// 正面身份证
				// select_id must be set before the menu opens, because onActivityResult and Upload
				// read it to choose which image view and which URL slot to fill.
				select_id = 1;
				getPhotoPop();
				break;
			case R.id.register__detail_id_card_reverse:// 反面身份证
				select_id = 2;
				getPhotoPop();
				break;
			case R.id.register_detail_license_image:// 执业照片
				select_id = 3;
				getPhotoPop();
				break;
			case R.id.register_ok_btn:

			// Each URL sits in the slot of the image it was taken for (front ID, back ID, licence).
			if (!Arrays.asList(uploadArraylist).contains(null)) {
							String eid_a = uploadArraylist[0];// 身份证正面照
							String eid_b = uploadArraylist[1];// 身份证反面照
							String sex = is_girl ? "0" : "1";
							String certificate = uploadArraylist[2];// 执业证正面照
							String license_code =license_code_ed.getText().toString().trim();// 执业证代码
							String hospital = hosptal_ed.getText().toString().trim();;// 医院
							String username = name_ed.getText().toString().trim();;// 用户姓名

							// Checks run in this order and stop at the first empty value; break
							// leaves the whole switch, so no request is sent after an alert.
							if (TextUtils.isEmpty(license_code)){
								Misc.alert(getString(R.string.register_license_error));
								break;
							}

							if (TextUtils.isEmpty(username)){
								Misc.alert(getString(R.string.register_username_error));
								break;
							}
							if (TextUtils.isEmpty(working_time)){
								Misc.alert(getString(R.string.register_worktime_error));
								break;
							}

					   // Holds "0" or "1" from the level picker, or "2" after the subject popup is
					   // confirmed.
					   if (TextUtils.isEmpty(qualifications)){
						   Misc.alert(getString(R.string.register_level_error));
							break;
						}

							if (TextUtils.isEmpty(hospital)){
								Misc.alert(getString(R.string.register_hosptal_error));
								break;
							}
							// The dialog is shown before the request, and each callback hides it.
							mLoadingDialog.show();

							RequestParams params = new RequestParams();
							params.put("code", Invitation_code);// 邀请码
							params.put("mobile", moble);// 手机号
							params.put("username", username);// 用户姓名
							params.put("password", pwd);// 密码
							params.put("sex", sex);// 性别
							params.put("eid_a", eid_a);// 身份证正面照
							params.put("eid_b", eid_b);// 身份证反面照
							params.put("certificate", certificate);// 执照正面照
							params.put("certificate_code", license_code);// 执业证代码
							params.put("hospital", hospital);// 医院
							params.put("qualifications", qualifications);// 级别编码
							// Empty unless the specialist path ran handler case 20, which builds
							// the comma-joined list.
							params.put("subject", subject);// 学科，多个用逗号分隔
							params.put("working_time", working_time);// 工作年限

							RvetAPI.APICall("auth/signup", params, new RvetAPI.APICallback() {
								@Override
								public void onSuccess(JSONObject content) {
									mLoadingDialog.hide();
									Intent it = new Intent(RegisterDetailActivity.this, AuditActivity.class);
									// The result is set before finish() so it reaches whoever
									// started this activity; the same intent is also used to open
									// AuditActivity.
									RegisterDetailActivity.this.setResult(finsh_code, it);
									startActivity(it);
									finish();
								}

								@Override
								public void onFailure(Throwable error, JSONObject content) throws JSONException {
									mLoadingDialog.hide();
									// Shows the server's "message" when the failure body has one,
									// otherwise the generic network error.
									if (content.has("message")) {
										Misc.alert(content.getString("message"));
									} else {
										Misc.alert(R.string.net_error);
									}
								}
							});


						}else{

							// Reached while any slot is still null, e.g. when only the two ID card
							// images have been uploaded.
							Misc.alert(getString(R.string.register_image_error));

						}

				break;

			default:
				break;
		}
	}

	/**
	 * Created anew each time level index 2 is picked; handler case 20 closes the latest instance.
	 */
	private Register_select_subject mRegister_select_subject;

	/**
	 * Click handler passed to the subject popup. Each subject button toggles its field between "0"
	 * and its label and keeps str_list in step; the confirm button hands off to the handler.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.r_yanke://眼科
					// "0" marks a subject as not selected; once selected, the field holds the
					// label that was added to str_list.
					if (yanke.equals("0")) {
						v.setBackgroundResource(R.drawable.register_left_select);
						yanke = "眼科";
						str_list.add(yanke);
					} else {
						v.setBackgroundResource(R.drawable.register_left_normal);
						// The label is removed before the field is reset, since remove matches by
						// the stored label; in reverse order it would look for "0" and leave the
						// label in the list.
						str_list.remove(yanke);
						yanke = "0";
					}

					break;
				case R.id.r_yake://牙科
					if (yake.equals("0")) {
						// Subjects alternate between left and right background drawables, matching
						// their column in the popup.
						v.setBackgroundResource(R.drawable.register_right_select);
						yake = "牙科";
						str_list.add(yake);
					} else {
						v.setBackgroundResource(R.drawable.register_right_nonmal);
						str_list.remove(yake);
						yake = "0";
					}

					break;
				case R.id.r_mk://猫科
					if (mk.equals("0")) {
						v.setBackgroundResource(R.drawable.register_left_select);
						mk = "猫科";
						str_list.add(mk);
					} else {
						v.setBackgroundResource(R.drawable.register_left_normal);
						str_list.remove(mk);
						mk = "0";
					}

					break;
				case R.id.r_nk://内科
					if (nk.equals("0")) {
						v.setBackgroundResource(R.drawable.register_right_select);
						nk = "内科";
						str_list.add(nk);
					} else {
						v.setBackgroundResource(R.drawable.register_right_nonmal);
						str_list.remove(nk);
						nk = "0";
					}

					break;
				case R.id.r_gwk://骨外科
					if (gwk.equals("0")) {
						v.setBackgroundResource(R.drawable.register_left_select);
						gwk = "骨外科";
						str_list.add(gwk);
					} else {
						v.setBackgroundResource(R.drawable.register_left_normal);
						str_list.remove(gwk);
						gwk = "0";
					}

					break;
				case R.id.r_yxk://影像科
					if (yxk.equals("0")) {
						v.setBackgroundResource(R.drawable.register_right_select);
						yxk = "影像科";
						str_list.add(yxk);
					} else {
						v.setBackgroundResource(R.drawable.register_right_nonmal);
						str_list.remove(yxk);
						yxk = "0";
					}

					break;


				case R.id.r_zlk://肿瘤科
					if (zlk.equals("0")) {
						v.setBackgroundResource(R.drawable.register_left_select);
						zlk = "肿瘤科";
						str_list.add(zlk);
					} else {
						v.setBackgroundResource(R.drawable.register_left_normal);
						str_list.remove(zlk);
						zlk = "0";
					}

					break;
				case R.id.r_pwk://普外科
					if (pwk.equals("0")) {
						v.setBackgroundResource(R.drawable.register_right_select);
						pwk = "普外科";
						str_list.add(pwk);
					} else {
						v.setBackgroundResource(R.drawable.register_right_nonmal);
						str_list.remove(pwk);
						pwk = "0";
					}

					break;
				case R.id.r_xxgk://心血管科
					if (xxgk.equals("0")) {
						v.setBackgroundResource(R.drawable.register_left_select);
						xxgk = "心血管科";
						str_list.add(xxgk);
					} else {
						v.setBackgroundResource(R.drawable.register_left_normal);
						str_list.remove(xxgk);
						xxgk = "0";
					}

					break;
				case R.id.r_pfk://皮肤病科
					if (pfk.equals("0")) {
						v.setBackgroundResource(R.drawable.register_right_select);
						pfk = "皮肤病科";
						str_list.add(pfk);
					} else {
						v.setBackgroundResource(R.drawable.register_right_nonmal);
						str_list.remove(pfk);
						pfk = "0";
					}

					break;
				case R.id.r_table_ok_btn://科室选择确定
					// Joining the subjects and closing the popup happen in handler case 20.
					handler.sendEmptyMessage(20);
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Activity fields, so selections and str_list stay the same when the popup is closed and
	 * opened again.
	 */
	private String yanke = "0", yake = "0", mk = "0", nk = "0", gwk = "0", yxk = "0", zlk = "0", pwk = "0", xxgk = "0",
			pfk = "0";
	private String qualifications;
	/**
	 * Selected subject labels in the order they were clicked; case 20 joins them in this order.
	 */
	private ArrayList<String> str_list = new ArrayList<String>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// First stage: the camera or gallery result is passed to toCatPicture together with
			// its request code.
			if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_PHOTO
					|| requestCode == 10005) {
				toCatPicture(data, requestCode);
			} else if (requestCode == REQUEST_CUT || requestCode == REQUEST_PREVIEW) {
				// Second stage: the final image path comes back in the "DATA" extra; an empty or
				// missing path, or a missing file, only shows a toast.
				String path = data.getStringExtra("DATA");
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f != null && f.exists()) {
						// Shows a preview in the view chosen by select_id (1 front ID, 2 back ID,
						// 3 licence).
						if (select_id == 1) {
							id_card_front_imageview.setImageBitmap(BitmapFactory.decodeFile(path));
						}
						if (select_id == 2) {
							id_card_reverse_imageview.setImageBitmap(BitmapFactory.decodeFile(path));
						}
						if (select_id == 3) {
							license_imageview.setImageBitmap(BitmapFactory.decodeFile(path));
						}
						// Every accepted picture is uploaded right away. Its URL is stored in
						// uploadArraylist only on success.
						mLoadingDialog.show();
						RequestParams params = new RequestParams();
						try {
							// The file was checked to exist just above, so the
							// FileNotFoundException branch only logs.
							params.put("file", f);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}// 图片文件
						RvetAPI.APICall("auth/upfile", params, new RvetAPI.APICallback() {
							@Override
							public void onSuccess(JSONObject content) {
								mLoadingDialog.hide();
								try {
									// Upload stores the URL in the slot given by select_id; a
									// response without "url" skips both the store and the success
									// alert.
									Upload(content.getString("url"));
									Misc.alert("图片上传成功");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error, JSONObject content) throws JSONException {
								mLoadingDialog.hide();
								if (content.has("message")) {
									Misc.alert(content.getString("message"));
								} else {
									Misc.alert(R.string.net_error);
								}
							}
						});
					} else {
						Toast.makeText(RegisterDetailActivity.this, "文件不存在", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(RegisterDetailActivity.this, "文件不存在", Toast.LENGTH_LONG).show();
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			// A cancelled or failed step leaves the stored URLs unchanged.
			Toast.makeText(RegisterDetailActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
		} else if (resultCode == RESULT_FIRST_USER) {
			Toast.makeText(RegisterDetailActivity.this, "操作失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 广播接收器
	 *
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "register" action is acted on; it asks the handler to redisplay
			// working_time.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				// 刷新工作时间显示
				RegisterDetailActivity.this.handler.sendEmptyMessage(19);
			}
		}
	}

	// 注册广播
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered at the highest allowed priority so this receiver is among the first to get
		// ordered broadcasts of this action.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public RegisterDetailActivity() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the loading dialog so it does not outlive the activity's window.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		// Matches the single registration made in onCreate.
		unregisterReceiver(mMessageReceiver);
	}

	/**
	 * 相机
	 */
	private void getPhotoPop() {
		// The menu is built once and reused for all three image views; select_id, not the menu,
		// tells which image is being replaced.
		if (mPopview == null) {
			mPopview = new Popview(getWindow());
			mPopview.setllContainBackground(getResources().getColor(R.color.transparent));
			mPopview.addItem(getString(R.string.rvet_16), Gravity.CENTER, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// First item starts the camera via toCamare; the second opens the gallery via
					// toPhoto; each dismisses the menu after starting.
					toCamare();
					mPopview.dismiss();
				}
			});
			mPopview.addItem(getString(R.string.rvet_17), Gravity.CENTER, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 从本地获取
					toPhoto();
					mPopview.dismiss();
				}
			});
			// The cancel item has no click listener of its own.
			mPopview.addItem(getString(R.string.cancel), Gravity.CENTER, null);
		}
		mPopview.show();
	}

	/**
	 * 记录上传图片链接
	 *
	 * @param content
	 */
	private void Upload(String content) {
		// A null URL is ignored. Otherwise it fills, or on a retake replaces, the slot of select_id.
		if (content != null) {
			// Maps select_id 1..3 to index 0..2, e.g. select_id 3 stores the licence image URL in
			// uploadArraylist[2], which submit sends as certificate.
			uploadArraylist[select_id - 1] = content;
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Opens LoginActivity with the mobile number under the "moble" key and closes this
				// screen.
				case 1:
					Intent i = new Intent(RegisterDetailActivity.this, LoginActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("moble", moble);
					i.putExtras(bundle);
					startActivity(i);
					finish();
					break;
				case 19://工作时间
					// Redisplays the last picked working_time; it is null if the picker has not
					// been used.
					workTimeTv.setText(working_time);
					break;
				case 20:// 级别2
					// Joins the subjects in click order, for example ["眼科","牙科"] gives "眼科,牙科" and
					// the label "专科(眼科,牙科)". With nothing selected, subject is emptied and the
					// label is just "专科".
					int size=str_list.size();
					if (size>0) {
						for (int index = 0; index < size; index++) {
							if (index==0) {
								subject=str_list.get(index);
							}else{
								subject+=","+str_list.get(index);
							}
						}
						levelTv.setText("专科(" + subject + ")");
					}else{
						subject = "";
						levelTv.setText("专科");
					}

					// Set even when no subject is selected, so confirming the popup always counts
					// as choosing the specialist level.
					qualifications="2";


					// Closes the popup built when level index 2 was picked; message 20 comes only
					// from that popup's confirm button.
					mRegister_select_subject.closePopup();
					break;
			}
		}
	};
	public MessageReceiver mMessageReceiver;
	/**
	 * Action string that MessageReceiver filters on.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "register";
	private OptionsPopupWindow pwOptions, pwOptions_two;
	/**
	 * Labels for the working-years picker, filled once in initView; index 15 is time_top.
	 */
	private ArrayList<String> options1Items = new ArrayList<String>();
	private ArrayList<String> options1Items_two = new ArrayList<String>();
	/**
	 * Compared with the level picker's label to choose qualifications "0" or "1".
	 */
	private final String Doctor_str="医生";
	private final String MainDoctor_str="主治医生";
}
