/*
 * Saves a SharedPreferences editor without blocking the caller. On API 9 and later it uses
 * apply(); on older releases it queues a synchronous commit on a background thread.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedPrefsCommitter {

    /**
     * There is only one worker thread, so queued commits run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (SystemUtil.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
            // apply exists since API Level 9
            editor.apply();
        } else {
            executor.execute(new EditorCommitTask(editor));
        }
    }
}
