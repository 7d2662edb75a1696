/*
 * A plain holder for one open call in the grab list: its id, image URL, name and address, each
 * read and written through its own getter and setter.
 */
package com.jalrovan.rvetb.model.user;

/**
 * One open call in the grab list.
 */
public class GrabOrderBean {
	/**
	 * Every field starts as an empty string, so a getter returns null only after a setter was
	 * given null.
	 */
	private String id = "";
	private String imageURL = "";
	private String name = "";
	private String address = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
