/*
 * Shows one interstitial ad at a time inside two containers, one for ads with a banner and one for
 * ads without, advancing through a list loaded in pages of five. Ads are stored by absolute list
 * index in adsByIndex, while the read position is an AtomicInteger shared through indexByTag by
 * every view with the same tag, so a new view continues where the previous one stopped. showNext
 * takes the next showable ad or marks the view as waiting, and onGotAds and onGotEof resume or end
 * that wait. initAds must be called once before anything that uses adRequestHandler.
 */
package com.brarofen.ads.sdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.events.AdNoAdsFoundEvent;
import com.brarofen.ads.sdk.events.AdPresentEvent;
import com.brarofen.ads.sdk.events.DownloadEvent;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.initsteps.BlockedPackages;
import com.brarofen.ads.sdk.initsteps.SkippedPackages;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.requests.UrlRequest;
import com.brarofen.ads.sdk.utils.AdBinders;
import com.brarofen.ads.sdk.utils.AdRequestHandler;
import com.brarofen.ads.sdk.utils.ClickTracker;
import com.brarofen.ads.sdk.utils.TaskRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class InterstitialView extends FrameLayout implements AdRequestHandler.AdLoadListener {

  /**
   * One cursor per tag for the whole process, created under a lock on the map.
   */
  private static final Map<String, AtomicInteger> indexByTag = new HashMap<>();

  private View bannerView;
  private View nonBannerView;
  /**
   * Makes AdPresentEvent go out once per view, on its first page of ads.
   */
  private boolean presentSent = false;
  private AtomicInteger nextIndex;
  /**
   * Set when showNext found no ad at the cursor; the next page or end of list resolves it.
   */
  private boolean waitingForAd = false;
  /**
   * Set when the cursor has been reset to 0 after an end of list and cleared when an ad is shown,
   * so each failed search wraps at most once.
   */
  private boolean wrapped = false;
  /**
   * One past the highest index stored so far; -1 before any page.
   */
  private int maxIndex = -1;
  private final SparseArray<Ad> adsByIndex = new SparseArray<>();

  int touchX, touchY;

  AdRequestHandler adRequestHandler;
  Ad currentAd;

  public InterstitialView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public static InterstitialView inflate(Context context, String tag, ViewGroup root) {
    InterstitialView result =
        (InterstitialView) LayoutInflater.from(context).inflate(R.layout.interstitial, root, false);
    result.initAds(tag);
    return result;
  }

  public void initAds(String tag) {
    initAds(tag, R.layout.confirm_download);
  }

  public void initAds(String tag, final int dialogLayoutId) {
    // adRequestHandler doubles as the initialized flag, so only one call per view succeeds.
    if (adRequestHandler != null) {
      throw new IllegalStateException("multi initAds called");
    }
    synchronized (indexByTag) {
      if (indexByTag.containsKey(tag)) {
        nextIndex = indexByTag.get(tag);
      } else {
        nextIndex = new AtomicInteger(0);
        indexByTag.put(tag, nextIndex);
      }
    }

    adRequestHandler = new AdRequestHandler(Ads.AdFormat.interstitial, tag, null, this);

    bannerView = findViewById(R.id.wdj_ad_interstitial_banner);
    nonBannerView = findViewById(R.id.wdj_ad_interstitial_non_banner);

    // With nothing loaded yet this marks the view as waiting and requests the first page from the
    // shared cursor.
    showNext();

    OnClickListener onAdClickListener = new OnClickListener() {
      @Override
      public void onClick(View view) {
        Ad ad = currentAd;
        if (ad != null) {
          AdsEventBusHolder.eventBus.post(MuceActivityEvent.actionEventForAd(currentAd,
              MuceActivityEvent.ACTION_SHOW_CONFIRM_DIALOG, touchX, touchY, ad.banner != null && ad.banner.length > 0));
          new ConfirmDialog(getContext(), ad, dialogLayoutId).show();
        }
      }
    };

    if (bannerView != null) {
      bannerView.setOnClickListener(onAdClickListener);
    }
    if (nonBannerView != null) {
      nonBannerView.setOnClickListener(onAdClickListener);
    }
  }

  public void setCloseButtonClickListener(final OnClickListener listener) {
    // Wraps the caller's listener so a close event with the touch position is posted first; the
    // close views are made visible here.
    OnClickListener onCloseClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        AdsEventBusHolder.eventBus.post(MuceActivityEvent.buildActionEvent(currentAd,
            MuceActivityEvent.TYPE_INTERSTITIAL, adRequestHandler.adTag, MuceActivityEvent.ACTION_CLOSE,
            touchX, touchY, currentAd != null && currentAd.banner != null && currentAd.banner.length > 0));
        listener.onClick(v);
      }
    };

    if (bannerView != null) {
      View closeUI = bannerView.findViewById(R.id.wdj_ad_close);
      if (closeUI != null) {
        closeUI.setVisibility(VISIBLE);
        closeUI.setOnClickListener(onCloseClickListener);
      }
    }

    if (nonBannerView != null) {
      View closeUI = nonBannerView.findViewById(R.id.wdj_ad_close);
      if (closeUI != null) {
        closeUI.setVisibility(VISIBLE);
        closeUI.setOnClickListener(onCloseClickListener);
      }
    }
  }

  private void showAd(final Ad ad) {
    if (ad == null) {
      return;
    }

    this.currentAd = ad;
    // Showing an ad ends the wrap, so a later end of list may reset the cursor again.
    wrapped = false;

    AdsEventBusHolder.eventBus.post(MuceActivityEvent.requestPresent(MuceActivityEvent.TYPE_INTERSTITIAL, ad));
    // Marked in the bid tracker that pollAd consults through canShow.
    AdsEventBusHolder.bidTracker.markShown(ad.bidId);

    final View bannerView = this.bannerView;
    final View nonBannerView = this.nonBannerView;

    if (bannerView != null) {
      // Both containers are hidden before binding, and only the one matching the ad is shown
      // again.
      bannerView.setVisibility(GONE);
    }
    if (nonBannerView != null) {
      nonBannerView.setVisibility(GONE);
    }

    if (!TextUtils.isEmpty(ad.imprUrl)) {
      new UrlRequest(ad.imprUrl).submit(TaskRunner.instance);
    }

    AdBinders.BannerBinder.bindView(ad, this);
    AdBinders.ButtonBinder.bindView(ad, this);
    AdBinders.InterstitialBinder.bindView(ad, this);
    AdBinders.TextBinder.bindView(ad, this);
    AdBinders.ClickTargetBinder.bindView(ad, this);
    AdBinders.BannerImageBinder.bindWithListener(ad, this, new BannerCallbackAndListener(ad));
    AdBinders.ActionButtonBinder.bindWithListener(ad,
        this,
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            ClickTracker.performClick(ad, touchX, touchY, false);
          }
        });

    // An ad counts as a banner ad only when its banner is non-null and non-empty, the same test
    // the click events use.
    if (ad.banner != null && ad.banner.length > 0) {
      if (bannerView != null) {
        bannerView.setVisibility(VISIBLE);
      }
    } else {
      if (nonBannerView != null) {
        nonBannerView.setVisibility(VISIBLE);
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    AdsEventBusHolder.eventBus.register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    AdsEventBusHolder.eventBus.unregister(this);
  }

  @Subscribe
  public void onDownloadEvent(DownloadEvent downloadEvent) {
    // force run on UI thread
    post(new Runnable() {
      @Override
      public void run() {
        // Rebinds only the non-banner container's click target, for whatever ad is current when
        // this runs, whichever download the event was about.
        if (currentAd != null) {
          AdBinders.ClickTargetBinder.bindView(currentAd, findViewById(R.id.wdj_ad_interstitial_non_banner));
        }
      }
    });
  }

  // not thread safe
  @Override
  public void onGotAds(List<Ad> ads, final int start, final int adCount) {
    // Stores each ad at its absolute index: start 10 and adCount 5 fill indices 10 to 14.
    for (int i = 0, index = start; i < adCount; i++, index++) {
      adsByIndex.put(index, ads.get(i));
    }
    // In that example maxIndex becomes 15, one past the last stored index.
    maxIndex = Math.max(maxIndex, start + adCount);

    // A showNext that found nothing is retried now that ads exist.
    if (waitingForAd) {
      waitingForAd = false;
      showNext();
    }

    if (!presentSent) {
      presentSent = true;
      AdsEventBusHolder.eventBus.post(new AdPresentEvent(Ads.AdFormat.interstitial, adRequestHandler.adTag,
          adRequestHandler.category));
    }
  }

  private Ad pollAd() {
    Ad result;
    do {
      // A gap at the cursor stops the search without moving it, so the page requested from that
      // index fills it.
      result = adsByIndex.get(nextIndex.get());
      if (result == null) {
        return null;
      } else {
        // The cursor moves past every ad read, skipped ones included, and the move is seen by
        // other views of the same tag.
        nextIndex.incrementAndGet();
      }
    } while (!AdsEventBusHolder.bidTracker.canShow(result.bidId)
        || SkippedPackages.packages.contains(result.packageName)
        || BlockedPackages.packages.contains(result.packageName));

    return result;
  }

  @Override
  public void onGotEof(String message, Throwable throwable) {
    if (!waitingForAd) {
      return; // the end of the list met by a prefetch: the ad shown stays
    }
    // One retry from the start: with the cursor at 12, an end of list sets it to 0 and calls
    // showNext; a second end before any ad is shown reports failure, as does an end with the
    // cursor already at 0.
    if (nextIndex.get() != 0 && !wrapped) {
      wrapped = true;
      nextIndex.set(0);
      showNext();
    } else {
      AdsEventBusHolder.eventBus.post(new AdNoAdsFoundEvent(Ads.AdFormat.interstitial,
          adRequestHandler.adTag, adRequestHandler.category, message, throwable));
      AdsEventBusHolder.eventBus.post(MuceActivityEvent
          .requestPresentFail(MuceActivityEvent.TYPE_INTERSTITIAL, adRequestHandler.adTag, throwable));
    }
  }

  public void showNext() {
    Ad ad = pollAd();
    if (ad == null) {
      waitingForAd = true;
    } else {
      showAd(ad);
    }

    // Prefetches when fewer than five stored indices lie ahead: maxIndex 5 and cursor 1 leave 4,
    // so five ads from index 1 are requested; before any page, maxIndex -1 always triggers a
    // request.
    if (maxIndex - nextIndex.get() < 5) {
      adRequestHandler.requestAds(nextIndex.get(), 5);
    }
  }

  /**
   * Image-load callback for an ad's banner: a failure is reported like finding no ads, success
   * does nothing, and a click opens the confirm dialog with the default layout.
   */
  private class BannerCallbackAndListener implements OnClickListener, Callback {

    private final Ad ad;

    public BannerCallbackAndListener(Ad ad) {
      this.ad = ad;
    }

    @Override
    public void onSuccess() {}

    @Override
    public void onError() {
      AdsEventBusHolder.eventBus.post(new AdNoAdsFoundEvent(Ads.AdFormat.interstitial,
          adRequestHandler.adTag, adRequestHandler.category, "banner load fail", null));
      AdsEventBusHolder.eventBus.post(MuceActivityEvent.requestPresentFail(
          MuceActivityEvent.TYPE_INTERSTITIAL, adRequestHandler.adTag, null));
    }

    @Override
    public void onClick(View view) {
      new ConfirmDialog(getContext(), ad, R.layout.confirm_download).show();
    }
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // The position is kept for click and close events.
    touchX = (int) ev.getX();
    touchY = (int) ev.getY();
    return super.onInterceptTouchEvent(ev);
  }

}
