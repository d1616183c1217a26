/*
 * Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt, and the served
 * SDK loads its code from a dex file at run time, which no JVM can. Only what the app calls.
 */
package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AdSettings {
  private static final Set<String> testDevices = new LinkedHashSet<>();

  private AdSettings() {
  }

  public static void addTestDevice(String deviceHash) {
    testDevices.add(deviceHash);
  }

  public static void clearTestDevices() {
    testDevices.clear();
  }
}
