/*
 * Polls "auth/status" every 3 seconds while isRun is set, copies the order id and status into the
 * shared UserInfo, and sends local "com.jalrovan.rvetb.message.status" broadcasts. A status
 * broadcast goes out when the status differs from statu, the last one sent; otherwise a callNum
 * broadcast goes out when callNum differs from the stored value. isRun starts false, so
 * setRun(true) must come before start(), or run returns at once. setRun(false) ends the loop after
 * the current sleep, and setStatu can reset the last status so the same value is broadcast again.
 */
package com.jalrovan.rvetb.thread;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷新订单状态的线程
 */
public class StatuThread extends Thread {
	private volatile boolean isRun;
	private String statu = "";
	private Context context;
	public boolean isRun() {
		return isRun;
	}
	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}
	
	
	public String getStatu() {
		return statu;
	}
	public void setStatu(String statu) {
		this.statu = statu;
	}
	public StatuThread(Context context) {
		this.context = context;
	}
	
	public void run() {
		while (isRun) {
			JSONObject jsonObject = RvetAPI.APISyncCall("auth/status", null);
			
			String status = "";
			String orderId = "0";
			String callNum = "0";
			String newCallNum = "0";
			// Fields are read in order, so when a later one is missing the earlier ones keep their
			// values; with status present and no callNum, status is still used and newCallNum
			// stays "0".
			if (jsonObject.has("status")) {
				try {
					status = jsonObject.getString("status");
					orderId = jsonObject.getString("order_id");
					newCallNum = jsonObject.getString("callNum");
					LogUtil.e("循环请求获取结果", "??????????"+jsonObject.toString()+"???"+RvetApplication.getUserInfo().getStatus()+"???"+status);
					// The id "0" never overwrites the stored order id.
					if (!"0".equals(orderId)) {
						if (!RvetApplication.getUserInfo().getOrderId().equals(orderId)) {
							RvetApplication.getUserInfo().setOrderId(orderId);
						}
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			 
			}
			
			// A status change takes precedence; on that pass callNum is not compared at all.
			if (!TextUtils.isEmpty(status)&&!statu.equals(status)) {
				statu = status;
				LogUtil.e("循环请求发送广播更新UI", "??????????"+status);
				RvetApplication.getUserInfo().setStatus(status);
				Intent orderIntent = new Intent("com.jalrovan.rvetb.message.status");
				orderIntent.putExtra("status", status);
				RvetApplication.localBroadcastManager.sendBroadcast(orderIntent);
			}else if (jsonObject.has("callNum") && RvetApplication.getUserInfo() != null) {
				Intent orderIntent = new Intent("com.jalrovan.rvetb.message.status");
				String mCallNum = RvetApplication.getUserInfo().getCallNum();
				// A reply without callNum and an empty stored callNum never broadcast. This
				// broadcast carries only "callNum", with no "status" extra.
				if (!TextUtils.isEmpty(mCallNum)&&!mCallNum.equals(newCallNum)) {
					callNum = newCallNum;
					RvetApplication.getUserInfo().setCallNum(callNum);
					orderIntent.putExtra("callNum", callNum);
					RvetApplication.localBroadcastManager.sendBroadcast(orderIntent);
					LogUtil.e("有新的抢单到达", callNum);
				} else {
					LogUtil.e("没有新的抢单到达", callNum);
				}
			}
			try { 
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.run();
	}
}
