package com.jalrovan.rvetb.model.user;

/**
 * One order of the history list. Every field starts as an empty string.
 */
public class OrderBean {
	public String orderId = "";
	public String iconUrl = "";
	public String name = "";
	public String type = "";
	public String time = "";
	public String waitTime = "";
	public String real_pay = "";
	public String phone = "";
	public String money = "";

	public String getPhone() {
		return phone;
	}
}
