/*
 * Reads a URL's whole response body into memory and decodes it as UTF-8. It returns null on any
 * IOException, including the one getInputStream throws for an HTTP error status.
 */
package com.galvatro.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

	/**
	 * 下载文本文件，返回其内容；无法获取时返回 null
	 */
	public String download(String urlStr) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			// Timeouts are in milliseconds: 10 s to connect and 20 s for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 4];
			int readsize;
			while ((readsize = is.read(buffer)) > 0) {
				out.write(buffer, 0, readsize);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Logout.setdebuglogout("HttpDownloader", "download err: " + e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on both success and failure.
				conn.disconnect();
			}
		}
	}
}
