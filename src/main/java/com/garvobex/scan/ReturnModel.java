/*
 * Plain data holder for one return record: number (com_name), remark (content), time text, zy,
 * name and image path. Gson maps JSON keys straight to these field names, as the tests' "com_name"
 * payloads show.
 */
package com.garvobex.scan;

/**
 * 退货单号记录
 */
public class ReturnModel {

	/**
	 * Defaults to 0 until set.
	 */
	private long id;
	private String com_name;
	private String content;
	private String time;
	private String zy;
	private String name;
	private String imagePath;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCom_name() {
		return com_name;
	}

	public void setCom_name(String com_name) {
		this.com_name = com_name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getZy() {
		return zy;
	}

	public void setZy(String zy) {
		this.zy = zy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
