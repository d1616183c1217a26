/*
 * Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt, and the served
 * SDK loads its code from a dex file at run time, which no JVM can. Only what the app calls.
 */
package com.facebook.ads;

public class AdError {
  private final int errorCode;
  private final String errorMessage;

  public AdError(int errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
