/*
 * Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt, and the served
 * SDK loads its code from a dex file at run time, which no JVM can. Only what the app calls.
 */
package com.facebook.ads;

/**
 * Test devices matter only to the real network, which the stand-in never asks.
 */
public final class AdSettings {
  private AdSettings() {
  }

  public static void addTestDevice(String deviceHash) {
  }

  public static void clearTestDevices() {
  }
}
