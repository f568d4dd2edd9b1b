/*
 * Provides storage helpers: the usable space on external storage, copying a stream into the app's
 * private files directory, and extracting one named zip entry there through copyFile. Failures are
 * logged through Logout and returned as false instead of thrown.
 */
package com.galvatro.lib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	/**
	 * SD卡的可用空间（字节）
	 */
	public static long readSystem() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/**
	 * 把流写入应用目录下的 name 文件
	 */
	public static boolean copyFile(InputStream is, String name, Context context) {
		try {
			// Truncates any existing file of that name in getFilesDir(). The input stream is not
			// closed here; its owner closes it.
			FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), name));
			try {
				byte[] buffer = new byte[1024 * 4];
				int readsize;
				while ((readsize = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
				}
			} finally {
				fos.close();
			}
			return true;
		} catch (IOException e) {
			Logout.setdebuglogout("FileUtils", "copyFile err: " + e);
			return false;
		}
	}

	/**
	 * 从 zip 中解压 name 到应用目录
	 */
	public static boolean upZipFile(File zip, String name, Context context) {
		try {
			ZipFile zipFile = new ZipFile(zip);
			try {
				ZipEntry entry = zipFile.getEntry(name);
				// An absent entry gives false before any target file is created.
				return entry != null
						&& copyFile(zipFile.getInputStream(entry), name, context);
			} finally {
				// Closing the ZipFile also closes the entry stream handed to copyFile.
				zipFile.close();
			}
		} catch (IOException e) {
			Logout.setdebuglogout("FileUtils", "upZipFile err: " + e);
			return false;
		}
	}
}
