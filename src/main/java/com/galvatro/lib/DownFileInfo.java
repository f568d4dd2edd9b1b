/*
 * Holds one version's download record, filled by MyXmlHandler from the update document and by Dao
 * from a stored row; each field maps to one download_info column.
 */
package com.galvatro.lib;

public class DownFileInfo {

	private String sVersion;
	private String sUrl;
	/**
	 * Parsed from the filesize element with Integer.parseInt, so it is limited to the int range.
	 */
	private int iFileSize;
	private long iCompeleteSize;
	/** 1 下载中，-1 已完成，0 失败 */
	private int isConDown;
	private String message;

	public String getsVersion() {
		return sVersion;
	}

	public void setsVersion(String sVersion) {
		this.sVersion = sVersion;
	}

	public String getsUrl() {
		return sUrl;
	}

	public void setsUrl(String sUrl) {
		this.sUrl = sUrl;
	}

	public int getiFileSize() {
		return iFileSize;
	}

	public void setiFileSize(int iFileSize) {
		this.iFileSize = iFileSize;
	}

	public long getiCompeleteSize() {
		return iCompeleteSize;
	}

	public void setiCompeleteSize(long iCompeleteSize) {
		this.iCompeleteSize = iCompeleteSize;
	}

	public int getIsConDown() {
		return isConDown;
	}

	public void setIsConDown(int isConDown) {
		this.isConDown = isConDown;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
