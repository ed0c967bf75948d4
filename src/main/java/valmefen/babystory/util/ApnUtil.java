/*
 * Helpers for the device's mobile network setup: reading and writing the preferred access point
 * through the telephony carriers content provider, and checking whether the Wi-Fi network is up.
 * getWapAPN reports only the two WAP-style access point names it recognises, so callers can tell
 * when traffic should go through a carrier proxy.
 */
package valmefen.babystory.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class ApnUtil {
	/**
	 * Content URI for the preferred access point row; both the update and the query go through it.
	 */
	private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	public static final String APN_ID = "apn_id";
	private static final int ID_INDEX = 0;
	/**
	 * Stores the given id in the apn_id column of the preferred access point row, so the system
	 * uses that access point.
	 */
	public static void setSelectedApnKey(Context context,String key) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(APN_ID, key);
		resolver.update(PREFERRED_APN_URI, values, null, null);    
	}
	
	public static String getWapAPN(Context context) {
		String result = null;
		// Limits the query to rows whose current column is 1; an empty or null cursor yields null.
		Cursor cursor_current = context.getContentResolver().query(PREFERRED_APN_URI, null, "current=1", null,null);
		if(cursor_current!=null){
			if (cursor_current.moveToFirst()) {
				String proxy = cursor_current.getString(cursor_current.getColumnIndex("proxy"));
				String apn = cursor_current.getString(cursor_current.getColumnIndex("apn"));
				String port = cursor_current.getString(cursor_current.getColumnIndex("port"));
				String current = cursor_current.getString(cursor_current.getColumnIndex("current"));
				Utility.println("apn="+apn+",proxy="+proxy+",port="+port+", current="+current);
				// Only "cmwap" or "uniwap", in any letter case, produce a result, and it is
				// returned in lower case; any other access point name gives null.
				if (apn!=null&&(apn.toLowerCase().equals("cmwap")||apn.toLowerCase().equals("uniwap"))) {
					result = apn.toLowerCase();
				}
			}
			// The cursor is closed whether or not a row was found.
			cursor_current.close();
		}
		
		return result;
	}
	
	public static boolean usingWifi(Context context) {
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A Wi-Fi link that is still connecting counts as in use, as well as one that is
		// connected.
		return NetworkInfo.State.CONNECTED.equals(info.getState())||NetworkInfo.State.CONNECTING.equals(info.getState());//CONNECTED：已连接，CONNECTING：连接中
	}
}
