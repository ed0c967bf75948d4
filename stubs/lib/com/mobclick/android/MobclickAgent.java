/*
 * Stand-in for com.mobclick.android.MobclickAgent, the Umeng analytics SDK (usage statistics, custom
 * events and "online parameters"), which is not available here. It talks to no server: sessions and
 * events are only written to the log, and no online parameter is ever set, so getConfigParams returns
 * "" as the real SDK does for an unknown key and the app keeps its defaults.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static long sessionContinueMillis = 30 * 1000;
	private static long lastPauseMillis = 0;
	private static int session = 0;

	/** a new session starts unless the app comes back within sessionContinueMillis of the last pause */
	public static synchronized void onResume(Context context) {
		if (session == 0 || System.currentTimeMillis() - lastPauseMillis > sessionContinueMillis) {
			session++;
		}
		Log.d(TAG, "onResume " + context.getClass().getName() + " session " + session);
	}

	public static synchronized void onPause(Context context) {
		lastPauseMillis = System.currentTimeMillis();
		Log.d(TAG, "onPause " + context.getClass().getName() + " session " + session);
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d(TAG, "onEvent " + eventId + " " + label);
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig: no online config server");
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void setSessionContinueMillis(long millis) {
		sessionContinueMillis = millis;
	}
}
