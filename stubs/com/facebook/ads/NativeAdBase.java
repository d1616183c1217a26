/*
 * Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt, and the served
 * SDK loads its code from a dex file at run time, which no JVM can. Only what the app calls.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * What both native ad kinds share. loadAd reports the ad as loaded, on the main thread, with empty
 * texts and no call to action.
 */
public abstract class NativeAdBase implements Ad {
  private NativeAdListener listener;

  NativeAdBase(Context context, String placementId) {
  }

  public void setAdListener(NativeAdListener listener) {
    this.listener = listener;
  }

  public void loadAd() {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listener != null) {
        listener.onAdLoaded(this);
      }
    });
  }

  public void destroy() {
    listener = null;
  }

  /**
   * The stand-in tracks no clicks, so there is nothing to unregister.
   */
  public void unregisterView() {
  }

  public String getAdvertiserName() {
    return "";
  }

  public String getAdSocialContext() {
    return "";
  }

  public String getAdCallToAction() {
    return "";
  }

  public String getSponsoredTranslation() {
    return "";
  }

  public boolean hasCallToAction() {
    return false;
  }
}
