package net.youmi.android.appoffers;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Youmi offers wall, where users earn points by installing other apps. There is
 * no offers service here: the wall is a short notice and gives no points.
 */
public class YoumiOffersManager {
	public static void init(Context context, String appId, String appSecret) {
	}

	public static void showOffers(Context context, int type) {
		Toast.makeText(context, "Offers wall (stand-in): no offers here", Toast.LENGTH_SHORT).show();
	}
}
