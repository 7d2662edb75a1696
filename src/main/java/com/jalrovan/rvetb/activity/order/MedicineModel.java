/*
 * Holds one medicine's id, name, specifications, price text and chosen count.
 */
package com.jalrovan.rvetb.activity.order;

public class MedicineModel {
	public String medicineName = "";
	public String medicinePrice = "";
	public String medicineDes = "";
	public int medicineNum;
	public String id = "";

}
