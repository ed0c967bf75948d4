/*
 * Shared helpers for the SDK: a working folder under the app's files directory, ad server URLs
 * built from a stored host, and a blocking HTTP GET that returns the body as UTF-8 text.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Utils {
  /**
   * Used for both the connect and the read timeout, in milliseconds.
   */
  static final int TIMEOUT_MILLIS = 15000;

  // The SDK's working folder, in the app's own storage where no other app can replace the APKs (the installer reads
  // them through ApkProvider).
  public static File prepareDirectory(Context context, String name) {
    File base = context.getFilesDir();
    File dir = new File(base, name);
    // If the folder exists already, mkdirs does nothing. The File is returned either way.
    dir.mkdirs();
    return dir;
  }

  // The ad server's URL for path; its host is the default preference "AdServerHost".
  public static String adServerUrl(Context context, String path, Map<String, String> params) {
    String host = PreferenceManager.getDefaultSharedPreferences(context).getString("AdServerHost", "ads.example");
    // The scheme is always http; the host falls back to the default when the preference is unset.
    Uri.Builder builder = Uri.parse("http://" + host + path).buildUpon();
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        if (entry.getValue() != null) {
          builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
      }
    }
    return builder.build().toString();
  }

  public static String httpGet(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    try {
      // Asking for the response code sends the request. Any status other than 200 throws before
      // the body is read.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      in.close();
      // The body is decoded as UTF-8 whatever charset the response declares.
      return out.toString("UTF-8");
    } finally {
      // Runs on success and on failure, so the connection is released either way.
      connection.disconnect();
    }
  }
}
