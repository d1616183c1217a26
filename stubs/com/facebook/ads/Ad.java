/*
 * Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt, and the served
 * SDK loads its code from a dex file at run time, which no JVM can. Only what the app calls.
 */
package com.facebook.ads;

public interface Ad {
}
