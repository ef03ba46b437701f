/*
 * Declares read-only access to loaded configuration: string getters for identifiers, ad priority
 * and splash type, and boolean getters for on/off flags. Implementations decide where the values
 * come from.
 */
package com.peldeto.android.repo;

public interface ILoadConfigRepo {

  String getAMNativeIdSplash();

  String getAdPriority();

  String getAMInterIdSplash();

  /**
   * Comes back as a raw string; the interface applies no parsing or default, so any conversion is
   * left to the caller.
   */
  String getSplashType();

  String getYMNativeId();

  String getYMInterstitialId();

  String getAMITCollectPhoto();

  String getAMITEditPhoto();

  String getAMITCollectVideo();

  String getAMITEditVideo();

  boolean isLiveAMNativeSplash();

  boolean isLiveAMInterSplash();

  boolean isLiveITSplash();

  boolean isLiveNTSplash();

  boolean isLiveYMNative();

  boolean isLiveYMInterstitial();

  boolean isLiveAMITCollectPhoto();

  boolean isLiveAMITEditPhoto();

  boolean isLiveAMITCollectVideo();

  boolean isLiveAMITEditVideo();

  boolean isBlockAdOnIncentiveUser();
}
