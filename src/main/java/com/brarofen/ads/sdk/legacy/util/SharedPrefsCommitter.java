package com.brarofen.ads.sdk.legacy.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedPrefsCommitter {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @TargetApi(9)
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (SystemUtil.isSdkAtLeast(9)) {
            // apply exists since API Level 9
            editor.apply();
        } else {
            executor.execute(new EditorCommitTask(editor));
        }
    }
}
