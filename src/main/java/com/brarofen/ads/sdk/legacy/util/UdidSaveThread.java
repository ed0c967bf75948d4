/*
 * Thread that stores a UDID under the key "udid" in the context's default SharedPreferences and
 * hands the edit to SharedPrefsCommitter. A null or empty UDID writes nothing.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

final class UdidSaveThread extends Thread {
    final String udid;
    final Context context;

    UdidSaveThread(String udid, Context context) {
        this.udid = udid;
        this.context = context;
    }

    @Override
    public void run() {
        if (!TextUtils.isEmpty(udid)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("udid", udid);
            SharedPrefsCommitter.applyEditor(editor);
        }
    }
}
