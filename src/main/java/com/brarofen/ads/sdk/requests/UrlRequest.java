package com.brarofen.ads.sdk.requests;

import android.util.Log;

import com.brarofen.ads.sdk.utils.TaskRunner;
import com.brarofen.ads.sdk.utils.Utils;

import java.io.IOException;

// a GET in the background whose answer is not needed (impression tracking)
public class UrlRequest implements Runnable {
  private final String url;

  public UrlRequest(String url) {
    this.url = url;
  }

  public void submit(TaskRunner runner) {
    runner.execute(this);
  }

  @Override
  public void run() {
    try {
      Utils.httpGet(url);
    } catch (IOException e) {
      Log.w("UrlRequest", "request failed: " + url, e);
    }
  }
}
