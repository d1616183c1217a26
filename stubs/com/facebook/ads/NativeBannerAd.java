/*
 * Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt, and the served
 * SDK loads its code from a dex file at run time, which no JVM can. Only what the app calls.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeBannerAd extends NativeAdBase {
  public NativeBannerAd(Context context, String placementId) {
    super(context, placementId);
  }

  public void registerViewForInteraction(View view, AdIconView iconView, List<View> clickableViews) {
  }
}
