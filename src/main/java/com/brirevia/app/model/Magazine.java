/*
 * Carries one issue between the database and its callers as a plain mutable bean, with a getter
 * and setter per field and no logic of its own. The catalogue fields match the all_magazines
 * columns, and the download fields match those of the two download tables. A full-download entry
 * can hold its test-read counterpart in testReadMagazine, so the store list returns two linked
 * objects per issue.
 */
package com.brirevia.app.model;

/**
 * One magazine issue: its catalogue entry and, once it is downloaded, where and when.
 * type is 1 for the full download and 0 for the test-read download.
 */
public class Magazine {

	private String formatVersion;
	private int id;
	private String productId;
	private String picUrl;
	private String downloadUrl;
	private int size;
	private String testReadUrl;
	private int testReadSize;
	private String issue;
	private String forceTestReadDownload;
	private String authorization;
	/**
	 * The price is kept as text, so a value such as 1.99 comes back exactly as stored.
	 */
	private String price;
	private int encrypt;
	private String createDate;
	private long downloadSize;
	/**
	 * This stays null until a path is recorded, and the undownloaded list is made of the download
	 * rows where it is still null.
	 */
	private String localPath;
	/**
	 * This is null for an issue that has no download row, as the store list shows for entries that
	 * were never downloaded.
	 */
	private String startTime;
	private String finishTime;
	private int type;
	/**
	 * The store list query sets this even when no test-read row exists, in which case that
	 * object's download fields stay null.
	 */
	private Magazine testReadMagazine;

	public String getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(String formatVersion) {
		this.formatVersion = formatVersion;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getTestReadUrl() {
		return testReadUrl;
	}

	public void setTestReadUrl(String testReadUrl) {
		this.testReadUrl = testReadUrl;
	}

	public int getTestReadSize() {
		return testReadSize;
	}

	public void setTestReadSize(int testReadSize) {
		this.testReadSize = testReadSize;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public String getForceTestReadDownload() {
		return forceTestReadDownload;
	}

	public void setForceTestReadDownload(String forceTestReadDownload) {
		this.forceTestReadDownload = forceTestReadDownload;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(int encrypt) {
		this.encrypt = encrypt;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Magazine getTestReadMagazine() {
		return testReadMagazine;
	}

	public void setTestReadMagazine(Magazine testReadMagazine) {
		this.testReadMagazine = testReadMagazine;
	}
}
