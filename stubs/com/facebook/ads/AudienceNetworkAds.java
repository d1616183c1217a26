/*
 * Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt, and the served
 * SDK loads its code from a dex file at run time, which no JVM can. Only what the app calls.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
  private AudienceNetworkAds() {
  }

  /**
   * Nothing to set up: the stand-in serves no ads from a network.
   */
  public static void initialize(Context context) {
  }
}
