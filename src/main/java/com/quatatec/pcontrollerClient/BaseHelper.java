/*
 * Writes app log lines at info level through Android's Log.
 */
package com.quatatec.pcontrollerClient;

import android.util.Log;

public class BaseHelper {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
