/*
 * Sends a message to the Android log at debug level under the given tag.
 */
package com.galvatro.lib;

import android.util.Log;

public class Logout {

	public static void setdebuglogout(String tag, String msg) {
		Log.d(tag, msg);
	}
}
