/*
 * Gates the interstitial ad SDK behind the server-set isshow flag. Loaddata initializes the SDK
 * once and registers AdsListener on the SDK event bus. The listener's events toggle
 * noInterstitialAds and close a dialog already on screen when no ad is found. showBird puts an
 * InterstitialView in a title-less Dialog and records it in shownDialog until dismissal; the three
 * Process methods only delegate to it.
 */
package valmefen.babystory.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.events.AdNoAdsFoundEvent;
import com.brarofen.ads.sdk.events.AdPresentEvent;
import com.brarofen.ads.sdk.models.FrequencyCaps;
import com.brarofen.ads.sdk.ui.InterstitialView;
import com.squareup.otto.Subscribe;

/**
 * 广告SDK的入口
 */
public class Wind {
	/** 是否显示广告(服务器的OpenAD)，0为不显示 */
	public static int isshow = 0;
	private static final String INTERSTITIAL_TAG = "interstitial";
	private static boolean inited = false;
	/** 插屏广告没有找到广告 */
	private static volatile boolean noInterstitialAds = false;
	/** 显示中的插屏广告，没有广告时关掉 */
	private static Dialog shownDialog;

	/**
	 * 初始化广告SDK(只一次)，appId和appKey取自manifest的meta-data
	 */
	public static synchronized void Loaddata(Context context) {
		// synchronized together with inited keeps the listener registration and SDK init to one
		// run. While isshow is 0 nothing is marked, so a later call made after isshow turns
		// positive still initializes.
		if (isshow <= 0 || inited) {
			return;
		}
		inited = true;
		String appId = Utility.getMetaValue(context, "BRAROFEN_APP_ID");
		String appKey = Utility.getMetaValue(context, "BRAROFEN_APP_KEY");
		AdsEventBusHolder.eventBus.register(new AdsListener());
		Ads.init(context.getApplicationContext(), appId, appKey);
	}

	/**
	 * 显示插屏广告，广告关闭、SDK未初始化或没有广告时返回false
	 */
	public static boolean showBird(Activity activity) {
		// Skips when ads are off, before the SDK has its config, or when the last interstitial
		// request found no ad and the frequency cap has not expired.
		if (isshow <= 0 || AdsEventBusHolder.adConfig == null || (noInterstitialAds && !capExpired())) {
			return false;
		}
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		InterstitialView view = InterstitialView.inflate(activity, INTERSTITIAL_TAG, null);
		view.setCloseButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Clears the field only if it still holds this dialog, so dismissing an older
				// dialog does not drop a newer one.
				if (shownDialog == dialog) {
					shownDialog = null;
				}
			}
		});
		dialog.setContentView(view);
		dialog.show();
		shownDialog = dialog;
		return true;
	}

	/** 频次限制已过期(没有广告是频次限制所致时，过期后可再显示) */
	private static boolean capExpired() {
		FrequencyCaps caps = AdsEventBusHolder.adConfig.frequencyCaps;
		// Missing cap data counts as not expired, so the no-ads state then blocks showing until an
		// ad is presented.
		return caps != null && caps.interstitial != null && System.currentTimeMillis() >= caps.interstitial.expiredTime;
	}

	public static void ProcessPlayAd(Activity activity) {
		showBird(activity);
	}

	public static void ProcessFavoriteAd(Activity activity) {
		showBird(activity);
	}

	public static void ProcessHappyNow(Activity activity) {
		showBird(activity);
	}

	public static class AdsListener {
		@Subscribe
		public void onNoAdsFound(AdNoAdsFoundEvent event) {
			if (event.adFormat == Ads.AdFormat.interstitial) {
				noInterstitialAds = true;
				// Closes the dialog already on screen, which has no ad to show.
				if (shownDialog != null) {
					shownDialog.dismiss();
				}
			}
		}

		@Subscribe
		public void onAdPresent(AdPresentEvent event) {
			if (event.adFormat == Ads.AdFormat.interstitial) {
				noInterstitialAds = false;
			}
		}
	}
}
