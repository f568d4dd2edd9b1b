/*
 * On creation, loads the native library libgame.so by absolute path from the app's private files
 * directory, throwing UnsatisfiedLinkError if no loadable file is there.
 */
package com.galvatro.longba.cmge;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

/**
 * 游戏界面：加载 Logo 安装到应用目录的 libgame.so
 */
public class happysanguoandroid extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.load(new File(getFilesDir(), "libgame.so").getPath());
	}
}
