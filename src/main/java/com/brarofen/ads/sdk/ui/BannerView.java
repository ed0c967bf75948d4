/*
 * Shows a rotating strip of ads for one configured tag, sliding in a new ad view on a timer, and
 * at once when the shown ad's download starts or a package event names its package. Loader
 * callbacks and event-bus events are all turned into messages for InternalHandler, so the queue,
 * counters and current ad are changed only inside dispatchMessage on the handler's thread. Ads
 * arrive in pages of five into adQueue, are filtered by pollAd and turned into child views by
 * createAdView, and showNextAd swaps the shown child for the new one. Attaching the view or making
 * its window visible starts the timer; detaching or hiding the window cancels timer and request
 * messages.
 */
package com.brarofen.ads.sdk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.squareup.otto.Subscribe;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.events.AdNoAdsFoundEvent;
import com.brarofen.ads.sdk.events.AdPresentEvent;
import com.brarofen.ads.sdk.events.DownloadEvent;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.events.PackageEvent;
import com.brarofen.ads.sdk.initsteps.BlockedPackages;
import com.brarofen.ads.sdk.initsteps.SkippedPackages;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.models.Banner;
import com.brarofen.ads.sdk.requests.UrlRequest;
import com.brarofen.ads.sdk.utils.AdBinders;
import com.brarofen.ads.sdk.utils.AdRequestHandler;
import com.brarofen.ads.sdk.utils.ClickTracker;
import com.brarofen.ads.sdk.utils.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BannerView extends ViewFlipper implements AdRequestHandler.AdLoadListener {

  // internal handler
  private static final int MSG_REQUEST = 1;
  private static final int MSG_ADVANCE = 2;
  /**
   * Messages 3 and 4 carry an md5 or a package name in obj, which dispatchMessage compares with
   * currentAd.
   */
  private static final int MSG_DOWNLOAD_START = 3;
  private static final int MSG_PACKAGE_ADDED = 4;
  private static final int MSG_AD_AVAILABLE = 5;
  private static final int MSG_NO_AD_AVAILABLE = 6;

  private final int layoutId;
  private final LayoutInflater inflater;
  /**
   * Both are clamped to at least 2000 ms; minDelay spaces the timer ticks, and period is the
   * minimum gap between advances that are not forced.
   */
  private final int minDelay;
  private final int period;

  private final AdRequestHandler adRequestHandler;

  private final Handler handler = new InternalHandler(this);

  /**
   * True from sending a page request until its onGotAds or onGotEof result is handled, so only one
   * load is in flight at a time.
   */
  private boolean requestPending = false;

  /**
   * Offset of the next page to request; reset to 0 when the loader reports the end so the list is
   * fetched again from its start.
   */
  private int receivedAdCount = 0;

  private Queue<Ad> adQueue = new LinkedList<>();
  /**
   * Elapsed-realtime ms of the last advance check that passed; the initial 0 lets the first timer
   * tick advance at once.
   */
  private long lastShownTime = 0;

  /**
   * Last touch position seen by onInterceptTouchEvent, sent with click events.
   */
  int touchX, touchY;

  /**
   * Set in createAdView as soon as a view is built; read by the click listener and by the download
   * and package messages.
   */
  Ad currentAd;

  public BannerView(Context context, String tag) {
    this(context, tag, R.layout.banner);
  }

  public BannerView(Context context, String tag, int layoutId) {
    this(context, tag, layoutId, R.layout.confirm_download);
  }

  public BannerView(Context context, String tag, int layoutId, final int dialogLayoutId) {
    super(context);

    // A tag without a banner entry in the loaded config fails construction, so the config must be
    // available first.
    Banner bannerConfig = AdsEventBusHolder.adConfig.bannerConfig.get(tag);
    if (bannerConfig == null) {
      throw new NullPointerException("banner with adTag " + tag + " not found");
    }
    // E.g. a configured delay of 500 becomes 2000, while 5000 stays 5000.
    this.minDelay = Math.max(2000, bannerConfig.delay);
    this.period = Math.max(2000, bannerConfig.period);

    this.inflater = LayoutInflater.from(context);
    this.layoutId = layoutId;

    this.adRequestHandler = new AdRequestHandler(Ads.AdFormat.banner, tag, null, this);

    setInAnimation(context, android.R.anim.slide_in_left);
    setOutAnimation(context, android.R.anim.slide_out_right);
    // Lets the very first ad slide in too.
    setAnimateFirstView(true);

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Read once so the posted event and the dialog refer to the same ad.
        Ad thisAd = currentAd;
        if (thisAd != null) {
          AdsEventBusHolder.eventBus.post(MuceActivityEvent
              .actionEventForAd(thisAd, MuceActivityEvent.ACTION_SHOW_CONFIRM_DIALOG, touchX, touchY, false));
          new ConfirmDialog(getContext(), thisAd, dialogLayoutId).show();
        }
      }
    });
  }

  @Override
  public void onGotAds(List<Ad> ads, final int start, final int adCount) {
    // Only hands the page to the handler; start and adCount are unused because this view tracks
    // its own offset in receivedAdCount.
    handler.sendMessage(handler.obtainMessage(MSG_AD_AVAILABLE, ads));
  }

  /**
   * Advances when forced or when period has passed since lastShownTime, refills the queue when
   * five or fewer ads remain, and re-arms the timer.
   */
  private void showNextAd(boolean force) {
    long currentElapsed = SystemClock.elapsedRealtime();
    if (force || currentElapsed >= lastShownTime + period) {
      final Ad ad = pollAd();
      if (ad != null) {
        View newView = createAdView(ad);
        addView(newView);
        // The new view is added behind the current one and shown, which runs the slide animations,
        // and then the old view at index 0 is dropped.
        setDisplayedChild(1);
        removeViewAt(0);
      }
      // Updated even when no ad could be polled, so an empty queue also waits a full period before
      // the next unforced try.
      lastShownTime = currentElapsed;
    }

    if (adQueue.size() <= 5) {
      requestAds();
    }

    // The delay is minDelay minus the time since lastShownTime: right after an advance it is
    // minDelay; with minDelay 3000 and the last advance 1000 ms ago it is 2000.
    scheduleNext((int) (minDelay - (currentElapsed - lastShownTime)));
  }

  private void dispatchMessage(Message message) {
    switch (message.what) {
      case MSG_REQUEST:
        if (!requestPending) {
          requestPending = true;
          // Asks for five ads after those already received, e.g. offset 10 after two full pages.
          adRequestHandler.requestAds(receivedAdCount, 5);
        }
        break;

      case MSG_ADVANCE:
        showNextAd(false);
        break;

      case MSG_DOWNLOAD_START:
        // Forces a swap only when the download that started belongs to the ad on screen.
        if (currentAd != null && message.obj.equals(currentAd.md5)) {
          showNextAd(true);
        }
        break;

      case MSG_PACKAGE_ADDED:
        // Any package event with the shown ad's package name forces a swap; the event's add flag
        // is not checked here.
        if (currentAd != null && message.obj.equals(currentAd.packageName)) {
          showNextAd(true);
        }
        break;

      case MSG_AD_AVAILABLE:
        List<Ad> ads = (List<Ad>) message.obj;
        requestPending = false;
        // Counts every received ad, even ones pollAd later skips, so the next page continues after
        // them.
        receivedAdCount += ads.size();

        adQueue.addAll(ads);

        if (getChildCount() == 0) { // not showing ad yet
          Ad ad = pollAd();
          // Every queued ad was skipped or blocked, so another page is requested.
          if (ad == null) {
            requestAds();
          } else {
            addView(createAdView(ad));
            // Starts the rotation; AdPresentEvent is posted only when the first ad view goes into
            // an empty flipper.
            scheduleNext(minDelay);

            AdsEventBusHolder.eventBus
                .post(new AdPresentEvent(Ads.AdFormat.banner, adRequestHandler.adTag,
                    adRequestHandler.category));
          }
        }
        break;

      case MSG_NO_AD_AVAILABLE:
        Object[] objs = (Object[]) message.obj;
        String errorMessage = (String) objs[0];
        Throwable throwable = (Throwable) objs[1];

        requestPending = false;
        // An end after at least one received ad means the list ran out, so it is read again; only
        // an end on the very first page is reported as failure.
        if (receivedAdCount != 0) {
          // start over from the beginning
          receivedAdCount = 0;
          requestAds();
        } else {
          AdsEventBusHolder.eventBus.post(new AdNoAdsFoundEvent(Ads.AdFormat.banner,
              adRequestHandler.adTag, adRequestHandler.category, errorMessage, throwable));
          AdsEventBusHolder.eventBus.post(MuceActivityEvent
              .requestPresentFail(MuceActivityEvent.TYPE_BANNER, adRequestHandler.adTag, throwable));
        }
        break;
    }
  }

  /**
   * Discards ads whose package is in the skipped or blocked sets; returns null once the queue is
   * empty.
   */
  private Ad pollAd() {
    Ad ad;
    do {
      ad = adQueue.poll();
      if (ad == null) {
        return null;
      }
    } while (SkippedPackages.packages.contains(ad.packageName)
        || BlockedPackages.packages.contains(ad.packageName));
    return ad;
  }

  @Override
  public void onGotEof(String message, Throwable throwable) {
    handler.sendMessage(handler.obtainMessage(MSG_NO_AD_AVAILABLE,
        new Object[] {message, throwable}));
  }

  @Subscribe
  public void onDownloadEvent(DownloadEvent downloadEvent) {
    if (downloadEvent.start) {
      // Only download starts are forwarded; the md5 is compared with the shown ad on the handler
      // thread.
      handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_START, downloadEvent.ad.md5));
    }
  }

  @Subscribe
  public void onPackageEvent(PackageEvent packageEvent) {
    handler.sendMessage(handler.obtainMessage(MSG_PACKAGE_ADDED, packageEvent.packageName));
  }

  /**
   * Download, package and loader messages already queued are still handled.
   */
  private void cancelMessages() {
    handler.removeMessages(MSG_REQUEST);
    handler.removeMessages(MSG_ADVANCE);
  }

  private void scheduleNext(int delay) {
    // Checks the view's own visibility, so a hidden banner is not rescheduled; removing first
    // keeps a single pending timer.
    if (getVisibility() == VISIBLE) {
      handler.removeMessages(MSG_ADVANCE);
      handler.sendEmptyMessageDelayed(MSG_ADVANCE, delay);
    }
  }

  private void requestAds() {
    // This stops duplicate queued requests; requestPending stops a second one while a request is
    // in flight.
    if (!handler.hasMessages(MSG_REQUEST)) {
      handler.sendEmptyMessage(MSG_REQUEST);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // On first attach lastShownTime is still 0, so this immediate tick passes the period check
    // and, with an empty queue, requests the first page.
    scheduleNext(0);
    AdsEventBusHolder.eventBus.register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    cancelMessages();
    AdsEventBusHolder.eventBus.unregister(this);
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

    if (visibility == VISIBLE) {
      scheduleNext(0);
    } else {
      cancelMessages();
    }
  }

  private View createAdView(final Ad ad) {
    if (!TextUtils.isEmpty(ad.imprUrl)) {
      // The impression URL is fired when the view is built, before it is added to the flipper.
      new UrlRequest(ad.imprUrl).submit(TaskRunner.instance);
    }

    AdsEventBusHolder.eventBus.post(MuceActivityEvent.requestPresent(MuceActivityEvent.TYPE_BANNER, ad));

    currentAd = ad;

    // Not attached here; the caller adds it with addView.
    View adView = inflater.inflate(layoutId, this, false);

    AdBinders.BannerBinder.bindView(ad, adView);
    AdBinders.ButtonBinder.bindView(ad, adView);
    AdBinders.TextBinder.bindView(ad, adView);
    AdBinders.ImageBinder.bindView(ad, adView);
    AdBinders.ClickTargetBinder.bindView(ad, adView);

    // The click target tracks the click itself, without the confirm dialog opened by the flipper's
    // own listener.
    View clickTarget = adView.findViewById(AdBinders.ClickTargetBinder.viewId());
    if (clickTarget != null) {
      clickTarget.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          ClickTracker.performClick(ad, touchX, touchY, false);
        }
      });
    }
    return adView;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Only records the position for click events; interception is left to the superclass.
    touchX = (int) ev.getX();
    touchY = (int) ev.getY();
    return super.onInterceptTouchEvent(ev);
  }

  /**
   * Holds the view weakly so pending delayed messages do not keep a detached view alive; messages
   * arriving after it is collected are dropped, and exceptions from dispatchMessage are logged
   * instead of thrown.
   */
  private static class InternalHandler extends Handler {
    private final WeakReference<BannerView> viewRef;

    public InternalHandler(BannerView view) {
      this.viewRef = new WeakReference<BannerView>(view);
    }

    @Override
    public void handleMessage(Message msg) {
      BannerView bannerView = viewRef.get();
      if (bannerView != null) {
        try {
          bannerView.dispatchMessage(msg);
        } catch (Throwable e) {
          Log.e("BannerView.Handler", "internalHandleMessage", e);
        }
      }
      super.handleMessage(msg);
    }
  }

}
