package net.youmi.android;

import android.content.Context;

/** Stand-in for the Youmi ad SDK's set-up call; there is no ad service here, so it does nothing. */
public class AdManager {
	public static void init(Context context, String appId, String appSecret, int refreshSeconds,
			boolean testMode) {
	}
}
