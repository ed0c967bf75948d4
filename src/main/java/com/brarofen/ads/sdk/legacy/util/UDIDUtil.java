/*
 * Keeps one device id string in a static field, filled on first use from the default preferences,
 * then from a file at a fixed path, and made at random only when both are empty. getUdid is
 * synchronized, so concurrent first calls get the same value. beforeWriteUdidFile and
 * afterWriteUdidFile set and clear a volatile flag, and while it is set readUdidFile returns null.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public class UDIDUtil {
    private static final String UDID_FILE = "/data/local/tmp/.wdj_config/.udid";
    private static String udid;
    private static volatile boolean writingFile = false;

    // One id for the device: from the preferences, else from the file, else made now; kept in both.
    public static synchronized String getUdid(Context context) {
        if (udid == null) {
            String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("udid", null);
            if (TextUtils.isEmpty(saved)) {
                saved = readUdidFile();
                if (TextUtils.isEmpty(saved)) {
                    // A new id is a dashless UUID, 32 hex characters. It is returned at once,
                    // without waiting for the started UdidWriteThread.
                    saved = UUID.randomUUID().toString().replace("-", "");
                    new UdidWriteThread(context, saved).start();
                } else {
                    // An id found only in the file is used at once, while UdidSaveThread runs in
                    // the background.
                    new UdidSaveThread(saved, context).start();
                }
            }
            // Once set, udid is never read again, so later changes to the preferences or the file
            // in this process are not seen.
            udid = saved;
        }
        return udid;
    }

    static void saveUdid(Context context, String udid) {
        new UdidSaveThread(udid, context).start();
        // UdidSaveThread runs in the background, but UdidFileWriteTask runs on the calling thread
        // before saveUdid returns.
        new UdidFileWriteTask(udid).run();
    }

    static void beforeWriteUdidFile() {
        writingFile = true;
    }

    static void afterWriteUdidFile() {
        writingFile = false;
    }

    private static String readUdidFile() {
        File file = new File(UDID_FILE);
        // A flagged write, a missing file or a read error all give null, which getUdid treats as
        // no saved id; only the first line is read.
        if (writingFile || !file.isFile()) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                return reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
