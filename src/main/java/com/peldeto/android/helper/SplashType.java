/*
 * Defines the two splash modes, each holding a string that toString returns and getType matches
 * without regard to case.
 */
package com.peldeto.android.helper;

public enum SplashType {
  TEXT("TEXT"),
  INTERSTITIAL("INTERSTITIAL");

  private String value;

  SplashType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override public String toString() {
    return getValue();
  }

  /**
   * Falls back to TEXT when nothing matches, including null, since equalsIgnoreCase(null) is
   * false; for example "interstitial" gives INTERSTITIAL and "banner" gives TEXT.
   */
  public static SplashType getType(String value) {
    for (SplashType splashType : SplashType.values()) {
      if (splashType.getValue().equalsIgnoreCase(value)) return splashType;
    }
    return TEXT;
  }
}
