/*
 * Holds one forum post as public strings, each defaulting to empty rather than null.
 */
package com.jalrovan.rvetb.model.user;

public class ForumBean {
	public String id = "";
	public String title = "";
	public String content = "";
	public String date = "";
	public String author = "";
	public String iconUrl = "";
	public String imgUrl = "";

}
