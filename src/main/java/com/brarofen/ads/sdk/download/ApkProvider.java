/*
 * Serves downloaded APK files to other apps as read-only content: uris. uri() puts only the file's
 * name into the uri, and openFile() looks that name up again in the SDK's "wdj_adnetwork" working
 * folder. No queries, inserts, updates or deletes are supported; those methods return null or 0.
 */
package com.brarofen.ads.sdk.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brarofen.ads.sdk.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;

// Lets the package installer read a downloaded APK, kept in the app's own storage, through a content: uri that
// DownloadObserver grants it.
public class ApkProvider extends ContentProvider {
  public static final String APK_TYPE = "application/vnd.android.package-archive";

  public static Uri uri(Context context, File apk) {
    return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".wdj_apks").appendPath(apk.getName()).build();
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Wrapping the last path segment in a File and taking getName() drops any directory part. If
    // the file is missing, open throws FileNotFoundException.
    File apk = new File(Utils.prepareDirectory(getContext(), "wdj_adnetwork"), new File(uri.getLastPathSegment()).getName());
    return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    // Reports the APK type for every uri, whatever file it names.
    return APK_TYPE;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
