/*
 * Stores the home page dialog state in the private "sp_activity" preferences: one last show
 * timestamp for the whole device, and one show count per channel key.
 */
package com.tordefen.screenrecorder.screen.recorder.main.homepage;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

public class HomePagePrefs {
   private static BasePrefs prefs = new BasePrefs() {
      @Override
      protected SharedPreferences createPrefs() {
         return DuRecorderApplication.getAppContext().getSharedPreferences("sp_activity", Context.MODE_PRIVATE);
      }
   };

   public static long getLastShowTime() {
      return prefs.getLong("k_hpaLst", 0L);
   }

   public static void setLastShowTime(long time) {
      prefs.putLong("k_hpaLst", time);
   }

   public static int getShowCount(String channelId) {
      // The key is the prefix plus channelId, so a null channelId yields a key ending in "null";
      // unknown keys read as 0.
      return prefs.getInt("k_hapstbu" + channelId, 0);
   }

   public static void setShowCount(String channelId, int count) {
      prefs.putInt("k_hapstbu" + channelId, count);
   }
}
