package net.youmi.android.appoffers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Youmi points service: it keeps the user's points balance on the device. The
 * balance starts at 0 and changes only through awardPoints and spendPoints.
 */
public class YoumiPointsManager {
	private static final String BALANCE = "points";

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("youmi_points", Context.MODE_PRIVATE);
	}

	public static int queryPoints(Context context) {
		return store(context).getInt(BALANCE, 0);
	}

	public static void awardPoints(Context context, int points) {
		store(context).edit().putInt(BALANCE, queryPoints(context) + points).commit();
	}

	/** Spends the points if the balance holds them; returns false and spends nothing otherwise. */
	public static boolean spendPoints(Context context, int points) {
		int balance = queryPoints(context);
		if (points > balance) {
			return false;
		}
		return store(context).edit().putInt(BALANCE, balance - points).commit();
	}
}
