/*
 * Stand-in for android.support.v4.app.NotificationCompat of the Android support library (support-v4).
 * Maven Central serves support-v4 only as r7, whose Builder lacks setProgress; this Builder has the
 * members the ads SDK calls and hands them on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

  public static class Builder {
    private final Notification.Builder builder;

    public Builder(Context context) {
      builder = new Notification.Builder(context);
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    public Builder setTicker(CharSequence tickerText) {
      builder.setTicker(tickerText);
      return this;
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Builder setProgress(int max, int progress, boolean indeterminate) {
      builder.setProgress(max, progress, indeterminate);
      return this;
    }

    public Builder setLargeIcon(Bitmap icon) {
      builder.setLargeIcon(icon);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
