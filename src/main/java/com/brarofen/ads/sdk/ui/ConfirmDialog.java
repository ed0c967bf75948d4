/*
 * Translucent full-screen dialog asking the user to confirm installing one ad, with optional
 * confirm and cancel buttons bound to that ad. It listens to the event bus only while shown,
 * registering in its show listener and unregistering in its dismiss listener, and closes itself
 * when the ad's download is running or complete or its package is added. Touch positions recorded
 * in dispatchTouchEvent are attached to the click and close events.
 */
package com.brarofen.ads.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.events.DownloadEvent;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.events.PackageEvent;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.utils.AdBinders;
import com.brarofen.ads.sdk.utils.ClickTracker;

public class ConfirmDialog extends Dialog {

  final Ad ad;
  /**
   * True only for an interstitial ad with a non-empty banner; passed to click tracking.
   */
  final boolean isInterstitialWithBanner;
  
  int touchX, touchY;

  public ConfirmDialog(final Context context, Ad ad, int layoutId) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    this.ad = ad;
    isInterstitialWithBanner = this.ad.adFormat == Ads.AdFormat.interstitial && this.ad.banner != null 
        && this.ad.banner.length > 0;

    setCancelable(true);
    setContentView(layoutId);

    getWindow().setBackgroundDrawableResource(R.color.translucent_background_color);

    AdBinders.BannerBinder.bindDialog(this.ad, this);
    AdBinders.ButtonBinder.bindDialog(this.ad, this);
    AdBinders.TextBinder.bindDialog(this.ad, this);
    AdBinders.DialogBinder.bindDialog(this.ad, this);
    AdBinders.ClickTargetBinder.bindDialog(this.ad, this);

    // Layouts without this button, or without the cancel button below, simply get no listener.
    View confirmButton = findViewById(R.id.wdj_ad_install);
    if (confirmButton != null) {
      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Tracks the click as a download started from the confirm dialog, then closes it.
          ClickTracker.performClickWithAction(ConfirmDialog.this.ad, touchX, touchY,
              isInterstitialWithBanner, MuceActivityEvent.ACTION_DOWNLOAD_IN_CONFIRM);
          dismiss();
        }
      });
    }

    View cancelButton = findViewById(R.id.wdj_ad_cancel);
    if (cancelButton != null) {
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dismiss();
          AdsEventBusHolder.eventBus.post(MuceActivityEvent.actionEventForAd(ConfirmDialog.this.ad, MuceActivityEvent.ACTION_CLOSE, touchX, touchY, false));
        }
      });
    }

    setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Registering on show rather than in the constructor keeps a dialog that is never shown
        // off the bus.
        AdsEventBusHolder.eventBus.register(ConfirmDialog.this);
        AdsEventBusHolder.eventBus.post(MuceActivityEvent.requestPresent(MuceActivityEvent.TYPE_CONFIRM, ConfirmDialog.this.ad));
      }
    });

    setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        AdsEventBusHolder.eventBus.unregister(ConfirmDialog.this);
      }
    });
  }

  @Subscribe
  public void onDownloadEvent(DownloadEvent downloadEvent) {
    // Events for other ads are ignored by comparing md5.
    if (downloadEvent.ad.md5.equals(ad.md5)) {
      if (downloadEvent.running || downloadEvent.complete) {
        dismiss();
      } else {
        // Any other state for this ad rebinds the click target so it reflects the change.
        AdBinders.ClickTargetBinder.bindDialog(ad, this);
      }
    }
  }

  @Subscribe
  public void onPackageEvent(PackageEvent packageEvent) {
    // Only an added package with this ad's name closes the dialog; removals are ignored.
    if (packageEvent.packageName.equals(ad.packageName) && packageEvent.add) {
      dismiss();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Recorded before dispatch so the button handlers see the position of the touch that triggered
    // them.
    touchX = (int) ev.getX();
    touchY  = (int) ev.getY();
    return super.dispatchTouchEvent(ev);
  }

}
