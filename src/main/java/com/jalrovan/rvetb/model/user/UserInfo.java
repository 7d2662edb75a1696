/*
 * Keeps the current user's profile in memory and mirrors it in the "app_config" shared preferences
 * under keys starting with "user_". saveToPreference writes the stored fields, init reads them
 * back through the setters, and clearData empties both memory and storage. setStatus writes
 * straight through to storage, and getPhone and getPassword fall back to storage when their field
 * is empty; the other accessors touch only the field. Every write ends with commit, so it
 * completes before the method returns.
 */
package com.jalrovan.rvetb.model.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalrovan.rvetb.application.RvetApplication;

public class UserInfo {
	private String status = "";
	private String phone = "";
	private String orderId = "";
	private String name = "";
	private String password = "";
	private String workYear = "";
	private String workTitle = "";
	private String id = "";
	private String newNotice = "";
	/**
	 * Unlike the other strings this starts as null, so getImgUrl returns null until a setter, init
	 * or clearData gives it a value.
	 */
	private String imgUrl;
	/**
	 * Not written by saveToPreference, read by init or reset by clearData, so it lives only in
	 * memory and keeps its value through clearData.
	 */
	private String callNum = "0";
	private String sex= "";
	private boolean isChecked = false;
	
	
	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getWorkTitle() {
		return workTitle;
	}

	public void setWorkTitle(String workTitle) {
		this.workTitle = workTitle;
	}

	public String getCallNum() {
		return callNum;
	}

	public void setCallNum(String callNum) {
		this.callNum = callNum;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	public String getNewNotice() {
		return newNotice;
	}

	public void setNewNotice(String newNotice) {
		this.newNotice = newNotice;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Storing first keeps the saved status in step even when saveToPreference is never called;
	 * init's own call here rewrites the value it has just read.
	 */
	public void setStatus(String status) {
		SharedPreferences sp = RvetApplication.getContext()
				.getSharedPreferences("app_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_status", status);
		editor.commit();
		this.status = status;
	}

	public String getPhone() {
		// An empty or null field is filled from storage, so the phone is available after a restart
		// before init runs; if nothing is stored the field stays empty and storage is read again
		// on the next call.
		if (TextUtils.isEmpty(phone)) {
			SharedPreferences sp = RvetApplication.getContext()
					.getSharedPreferences("app_config", Context.MODE_PRIVATE);
			phone = sp.getString("user_phone_num", "");
		}
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		// Same fallback as getPhone, which lets a caller such as InputTextWatcher's type 4 compare
		// against the saved password without init having run.
		if (TextUtils.isEmpty(password)) {
			SharedPreferences sp = RvetApplication.getContext()
					.getSharedPreferences("app_config", Context.MODE_PRIVATE);
			password = sp.getString("user_password", "");
		}
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getWorkYear() {
		return workYear;
	}

	public void setWorkYear(String workYear) {
		this.workYear = workYear;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Uses the same keys init reads. A null imgUrl is stored as null, which SharedPreferences
	 * treats as removing the key, so a later init yields an empty string.
	 */
	public void saveToPreference(){
		SharedPreferences sp = RvetApplication.getContext()
				.getSharedPreferences("app_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_id", id);
		editor.putString("user_name", name);
		editor.putString("user_password", password);
		editor.putString("user_phone_num", phone);
		editor.putString("user_work_year", workYear);
		editor.putString("user_status", status);
		editor.putString("user_sex", sex);
		editor.putString("user_worktitle", workTitle);
		editor.putString("user_order_id", orderId);
		editor.putString("user_notice", newNotice);
		editor.putString("user_img_url", imgUrl);
		editor.putBoolean("user_checked", isChecked);
		editor.commit();
	}
	/**
	 * Missing keys fall back to empty strings and false, so on a fresh install every read field
	 * becomes empty; callNum is left as it was.
	 */
	public void init(){
		SharedPreferences sp = RvetApplication.getContext()
				.getSharedPreferences("app_config", Context.MODE_PRIVATE);
		setId(sp.getString("user_id", ""));
		setName(sp.getString("user_name", ""));
		setOrderId(sp.getString("user_order_id", ""));
		setNewNotice(sp.getString("user_notice", ""));
		setPassword(sp.getString("user_password", ""));
		setPhone(sp.getString("user_phone_num", ""));
		setStatus(sp.getString("user_status", ""));
		setSex(sp.getString("user_sex", ""));
		setImgUrl(sp.getString("user_img_url", ""));
		setWorkYear(sp.getString("user_work_year", ""));
		setWorkTitle(sp.getString("user_worktitle", ""));
		setChecked(sp.getBoolean("user_checked", false));
	}
	/**
	 * Removes each key saveToPreference writes. imgUrl is reset to an empty string here rather
	 * than to its initial null.
	 */
	public void clearData() {
		status = "";
		phone = "";
		orderId = "";
		name = "";
		password = "";
		workYear = "";
		id = "";
		newNotice = "";
		imgUrl= "";
		sex = "";
		workTitle = "";
		isChecked = false;
		
		SharedPreferences sp = RvetApplication.getContext()
				.getSharedPreferences("app_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("user_id");
		editor.remove("user_name");
		editor.remove("user_order_id");
		editor.remove("user_notice");

		editor.remove("user_password");
		editor.remove("user_phone_num");
		editor.remove("user_status");
		editor.remove("user_img_url");
		editor.remove("user_sex");
		editor.remove("user_work_year");
		editor.remove("user_worktitle");
		editor.remove("user_checked");

		editor.commit();

	}

}
