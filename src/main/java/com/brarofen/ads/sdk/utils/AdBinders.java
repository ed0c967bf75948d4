/*
 * Static binders that copy fields of an Ad into the SDK layouts' views, finding each view by a
 * fixed R.id. Each binder null-checks the views it looks up and skips missing ones, so one binder
 * serves layouts that lack some of its views. Images load through the shared Picasso in
 * AdsEventBusHolder. The download button reads its state from BlockedPackages.downloadingMd5s and
 * InMemoryAppDownloadManager's file path.
 */
package com.brarofen.ads.sdk.utils;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.download.InMemoryAppDownloadManager;
import com.brarofen.ads.sdk.initsteps.BlockedPackages;
import com.brarofen.ads.sdk.models.Ad;

import java.util.Locale;

// Fill the views of the SDK's layouts (banner, interstitial, confirm_download) from an ad.
public class AdBinders {

  // the banner image (FillWidthImageView), hidden when the ad has none
  public static class BannerBinder {
    public static void bindView(Ad ad, View view) {
      bind(ad, (ImageView) view.findViewById(R.id.wdj_ad_banner), null);
    }

    public static void bindDialog(Ad ad, Dialog dialog) {
      bind(ad, (ImageView) dialog.findViewById(R.id.wdj_ad_banner), null);
    }

    /**
     * callback is null from bindView and bindDialog; only the first URL of the banner array is
     * used.
     */
    static void bind(Ad ad, ImageView image, Callback callback) {
      if (image == null) {
        return;
      }
      // A null array, an empty array or an empty first URL all hide the image with GONE, so it
      // also takes no space.
      if (ad.banner != null && ad.banner.length > 0 && !TextUtils.isEmpty(ad.banner[0])) {
        image.setVisibility(View.VISIBLE);
        AdsEventBusHolder.picasso.load(ad.banner[0]).into(image, callback);
      } else {
        image.setVisibility(View.GONE);
      }
    }
  }

  // the app's size, shown with the download button
  public static class ButtonBinder {
    public static void bindView(Ad ad, View view) {
      bind(ad, (TextView) view.findViewById(R.id.wdj_ad_size));
    }

    public static void bindDialog(Ad ad, Dialog dialog) {
      bind(ad, (TextView) dialog.findViewById(R.id.wdj_ad_size));
    }

    /**
     * A null appsize leaves the view's earlier text in place.
     */
    static void bind(Ad ad, TextView size) {
      if (size != null && ad.appsize != null) {
        // appsize is in bytes, shown in mebibytes with one decimal and a US-locale point; e.g.
        // 5,242,880 gives "5.0MB" and 1,572,864 gives "1.5MB".
        size.setText(String.format(Locale.US, "%.1fMB", ad.appsize / (1024f * 1024f)));
      }
    }
  }

  // title, and the tagline or else the description
  public static class TextBinder {
    public static void bindView(Ad ad, View view) {
      bind(ad, (TextView) view.findViewById(R.id.wdj_ad_title), (TextView) view.findViewById(R.id.wdj_ad_tagline));
    }

    public static void bindDialog(Ad ad, Dialog dialog) {
      bind(ad, (TextView) dialog.findViewById(R.id.wdj_ad_title), (TextView) dialog.findViewById(R.id.wdj_ad_tagline));
    }

    static void bind(Ad ad, TextView title, TextView tagline) {
      if (title != null) {
        title.setText(ad.title);
      }
      if (tagline != null) {
        // A null or empty tagline shows the description.
        tagline.setText(TextUtils.isEmpty(ad.tagline) ? ad.description : ad.tagline);
      }
    }
  }

  // the icon
  public static class ImageBinder {
    public static void bindView(Ad ad, View view) {
      ImageView icon = (ImageView) view.findViewById(R.id.wdj_ad_icon);
      // With no iconPath nothing is loaded, and the view keeps its current image.
      if (icon != null && !TextUtils.isEmpty(ad.iconPath)) {
        AdsEventBusHolder.picasso.load(ad.iconPath).into(icon);
      }
    }
  }

  // the download button: its label follows the download state (bound again on download events)
  public static class ClickTargetBinder {
    public static int viewId() {
      return R.id.wdj_ad_action;
    }

    public static void bindView(Ad ad, View view) {
      if (view != null) {
        bind(ad, (TextView) view.findViewById(viewId()), R.string.wdj_ad_download);
      }
    }

    /**
     * The dialog uses its own wdj_ad_install button and the start_download label, where bindView
     * uses viewId() and wdj_ad_download.
     */
    public static void bindDialog(Ad ad, Dialog dialog) {
      bind(ad, (TextView) dialog.findViewById(R.id.wdj_ad_install), R.string.start_download);
    }

    static void bind(Ad ad, TextView button, int idleLabel) {
      if (button == null) {
        return;
      }
      // The button is disabled only while the md5 is in downloadingMd5s; every other case enables
      // it again, so a rebind after a download event restores it.
      boolean downloading = BlockedPackages.downloadingMd5s.contains(ad.md5);
      button.setEnabled(!downloading);
      if (downloading) {
        button.setText(R.string.wdj_ad_downloading);
      } else if (ad.md5 != null && InMemoryAppDownloadManager.getDownloadFile(ad.md5).isFile()) {
        button.setText(R.string.wdj_ad_install_apk);
      } else {
        button.setText(idleLabel);
      }
    }
  }

  // the confirm dialog's description and install count
  public static class DialogBinder {
    public static void bindDialog(Ad ad, Dialog dialog) {
      TextView description = (TextView) dialog.findViewById(R.id.wdj_ad_description);
      if (description != null) {
        description.setText(ad.description);
      }
      TextView installed = (TextView) dialog.findViewById(R.id.wdj_ad_installed_count);
      if (installed != null) {
        installed.setText(ad.installedCountStr);
      }
    }
  }

  // the interstitial's text: the editor's comment, or else the description
  public static class InterstitialBinder {
    public static void bindView(Ad ad, View view) {
      TextView description = (TextView) view.findViewById(R.id.wdj_ad_description);
      if (description != null) {
        description.setText(TextUtils.isEmpty(ad.editorComment) ? ad.description : ad.editorComment);
      }
    }
  }

  // the interstitial's banner image, with its load callback and click listener
  public static class BannerImageBinder {
    /**
     * One listener plays both roles: Picasso reports the banner load to it as a Callback, and taps
     * reach it as a click listener, hence the intersection type.
     */
    public static <T extends View.OnClickListener & Callback> void bindWithListener(Ad ad, View view, T listener) {
      ImageView image = (ImageView) view.findViewById(R.id.wdj_ad_banner);
      if (image != null) {
        BannerBinder.bind(ad, image, listener);
        // The click listener is set even when the ad has no banner and the image is GONE.
        image.setOnClickListener(listener);
      }
    }
  }

  /**
   * Finds the button through ClickTargetBinder.viewId(), so both binders use the same view; the
   * label is left to ClickTargetBinder.
   */
  public static class ActionButtonBinder {
    public static void bindWithListener(Ad ad, View view, View.OnClickListener listener) {
      View button = view.findViewById(ClickTargetBinder.viewId());
      if (button != null) {
        button.setOnClickListener(listener);
      }
    }
  }
}
