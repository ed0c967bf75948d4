/*
 * Runnable that holds one SharedPreferences editor and commits it synchronously on whichever
 * thread runs it.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.SharedPreferences;

final class EditorCommitTask implements Runnable {
    final SharedPreferences.Editor editor;

    EditorCommitTask(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override public void run() {
        editor.commit();
    }
}
