/*
 * Keeps process-wide constants and mutable static counters and flags, and hands point balance
 * queries, awards and spends directly to YoumiPointsManager using the Context the caller supplies.
 */
package com.quatatec.pcontrollerClient;

import android.content.Context;

import net.youmi.android.appoffers.YoumiPointsManager;

public class AppConfig {
	public final static long INIT_CONSUME_WORD_COUNT = 0;
	public final static long CONSUME_WORD_LIMIT = 50;
	public final static boolean DEFAULT_ENABLED = false;
	/**
	 * Mutable static state: every class in the process reads and writes the same copies, and the
	 * values start over when the process restarts.
	 */
	public static long wordCount = 0;
	public static long savedWordCount = 0;
	public static boolean enabled = false;
	public final static String RELEASE_TOKEN = "b8g6mgnz7gq277849ggcm5elpkcm7p";
	public final static String MARKET_TOKEN = "mr781dnaqnkvkvzo3kwwrg26o9uwcz";
	public final static String PARTNER_TOKEN = "yx10p4i12a6l3vi2vhur12575ysgaz";
	public final static String PUBLISHER_TOKEN = "svv4lto2j6yr6enifq7stgpmwi6cxm";
	public final static String CHANNEL_TOKEN = "dh6p2175p65tosh9vrij5w2o55t0fg";
	public static final String DEVICE_TOKEN = "device.android."+"e4bdxcxf7qjq4655vc7f9j8zoup1a7";

	public final static int MAX_ATTEMPTS = 5;
	
	/**
	 * No local caching; each call asks YoumiPointsManager afresh.
	 */
	public static int getPoints(Context c){
		return YoumiPointsManager.queryPoints(c);
	}
	public static void addPoints(Context c,int value){
		YoumiPointsManager.awardPoints(c, value);
	}
	public static void spendPoints(Context c,int value){
		YoumiPointsManager.spendPoints(c, value);
	}
}
