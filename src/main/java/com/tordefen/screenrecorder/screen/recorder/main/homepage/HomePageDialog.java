/*
 * Decides whether to show a once-per-day promotional image dialog on the home page, and shows it.
 * Entry point show() moves the work off the calling thread to checkAndShow, which reads a JSON
 * array from the data pipe and parses it into HomePageActivityInfo entries. It keeps the entries
 * whose audience rule (target) matches the current login and VIP state and whose per-user show
 * count is below the limit, then takes the lowest target. For targets 0 to 2 a valid BDUSS is
 * required first. The image is preloaded on the main thread, and only a successful load shows the
 * dialog and records the show in HomePagePrefs.
 */
package com.tordefen.screenrecorder.screen.recorder.main.homepage;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BdussLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageDialog {
   /**
    * Holds the dialog created by DialogActivity so the close and image clicks can dismiss it;
    * dismissDialog clears it again.
    */
   private static CustomDialog dialog = null;

   static void log(String msg) {
      trace(msg);
   }

   public static void show(final Context context) {
      // checkAndShow reads preferences and parses JSON; the UI steps are posted back with
      // runOnMainThread.
      ThreadUtils.runAsync(() -> HomePageDialog.checkAndShow(context));
   }


   private static void checkAndShow(Context context) {

      // Pipe entry 21 holds the JSON array of candidate activities; if nothing has been pulled
      // yet, nothing is shown.
      String info = DataPipeManager.getInstance().getPipeData(21);
      if (TextUtils.isEmpty(info)) {
         trace("未拉取到数据通道数据");
         return;
      }
      long currentTime = System.currentTimeMillis();
      // Only a successful show writes the last show time, so a failed image load or BDUSS fetch
      // leaves a retry possible the same day.
      long lastTime = HomePagePrefs.getLastShowTime();
      if (TimeUtil.isSameDay(lastTime, currentTime)) {
        trace("当日已经展示过");
         return;
      }

      List<HomePageActivityInfo> list = parseInfoList(context, info);
      if(list == null || list.isEmpty()){
         trace("解析数据失败");
         return;
      }

      List<HomePageActivityInfo> result = new ArrayList<>();
      // Each check method also stores the user's current show count and channel key on the entry,
      // and showDialog later uses them to increment the count.
      for(HomePageActivityInfo aInfo : list){
         int target = aInfo.target;
         boolean check = false;
         if(target == 0){
            check = checkAnchorCondition(context, aInfo);
         }else if(target == 1){
            check = checkNonAnchorCondition(context, aInfo);
         }else if(target == 2){
            check = checkAllLoginCondition(context, aInfo);
         }else{
            check = checkAllUsersCondition(context, aInfo);
         }
         if(check){
            result.add(aInfo);
         }

      }

      // Sorting puts lower targets first. Entries with targets 0 and 1 compare equal, and
      // Collections.sort is stable, so they keep their JSON order; for example targets [3, 1, 0,
      // 2] sort to [1, 0, 2, 3] and the target 1 entry wins.
      Collections.sort(result);
      if(result.isEmpty()){
         trace("无满足条件数据，不展示");
         return;
      }
      HomePageActivityInfo finalInfo = result.get(0);
      trace("满足条件数据:" + finalInfo);
      if(finalInfo.target == 0 || finalInfo.target ==1 || finalInfo.target == 2){
         // Login-based targets need a valid BDUSS before showing. If it is missing, this call ends
         // here and the preload runs only from the listener's onSuccess; a failure drops the
         // dialog for this call.
         if(!BdussLoginManager.isBdussValid()){
            trace("bduss失效或者不存在，开始获取");
            BdussLoginManager.addListener(new BdussLoginManager.BdussListener() {

               @Override
               public void onSuccess() {
                  log("bduss获取成功");
                  // The listener callback's thread is not fixed here, so the preload is posted to
                  // the main thread like the direct path below.
                  ThreadUtils.runOnMainThread(() -> preloadImage(context, finalInfo));
               }

               @Override
               public void onFailure(String msg) {
                  log("bduss获取失败:" + msg);
               }
            });
            return;
         }
      }
      ThreadUtils.runOnMainThread(() -> preloadImage(context, finalInfo));
   }

   /**
    * Returns null for an empty array or for any JSONException. A missing or mistyped imageUrl,
    * showTimes, target or action in any element therefore drops every entry, not only that one.
    */
   private static List<HomePageActivityInfo> parseInfoList(Context context, String infoJson) {
      List<HomePageActivityInfo> list = null;
         try{
         JSONArray jsonArray = new JSONArray(infoJson);
         int length = jsonArray.length();
         if(length <= 0){
            trace("数据有误");
            return null;
         }
         list = new ArrayList<>();
         for(int i = 0; i < length; i++){
             JSONObject json = jsonArray.getJSONObject(i);
             String imageUrl = json.getString("imageUrl");
             int showTimes = json.getInt("showTimes");
             int target = json.getInt("target");
            JSONObject action = json.getJSONObject("action");
            boolean canJump = false;
            IntentFactory.IntentData jumpData = null;
            JSONObject jump = action.optJSONObject("jump");
            // A jump action counts only if its intent can be resolved on this device.
            if(jump != null){
               jumpData = IntentFactory.parseAction(jump);
               if(jumpData != null){
                  canJump = jumpData.canResolve(context);
               }
            }

            boolean canSend = false;
            IntentFactory.IntentData sendData = null;
            JSONObject send = action.optJSONObject("send");
            if(send != null){
               sendData = IntentFactory.parseLocalAction(send);
               canSend = sendData != null;
            }
            // Entries with neither a usable jump nor a usable send would make the image click do
            // nothing, so they are skipped; if all are skipped the list is empty and the caller
            // stops.
            if(!canJump && !canSend){
               trace("jump and send are both invalid.");
               continue;
            }
            HomePageActivityInfo aInfo = new HomePageActivityInfo();
            aInfo.imageUrl = imageUrl;
            aInfo.showTimes = showTimes;
            aInfo.target = target;
            aInfo.jumpAction = jumpData;
            aInfo.sendAction = sendData;
            list.add(aInfo);
         }
      }catch (JSONException e){
         list = null;
      }
      return list;
   }

   /**
    * 登陆已绑定主播，且为vip，且展示次数不超过最大次数
    */

   private static boolean checkAnchorCondition(Context context, HomePageActivityInfo info){
      trace("-------------------");
      trace("目标为登录主播");
      if(!isLoggedInValid(context)){
         trace("不符合条件:非有效登录(未登录或者未获取到channelId)");
         return false;
      }
      if(!isVip()){
         trace("不符合条件:不是vip");
         return false;
      }
      String channelId = YoutubeSettings.getInstance().getLiveChannelId();
      // Show counts are keyed by channel id, so each YouTube channel gets its own limit; for
      // example with showTimes 3 and a stored count of 2 the entry passes, and after one more show
      // the count becomes 3 and it is rejected.
      int showCount = HomePagePrefs.getShowCount(channelId);
      if(showCount >= info.showTimes){
         trace("不符合条件:该用户展示次数已经达到上限:" + info.showTimes);
         return false;
      }
      trace("符合条件，放入待定区域");
      info.alreadyShowTimes = showCount;
      info.channelId = channelId;
      return true;
   }
   /**
    * 登陆但非主播，且非vip，且展示次数不超过最大次数
    */

   private static boolean checkNonAnchorCondition(Context context, HomePageActivityInfo info){
      trace("-------------------");
      trace("目标为登录非主播");
      if(!isLoggedInValid(context)){
         trace("不符合条件:非有效登录(未登录或者未获取到channelId)");
         return false;
      }
      if(isVip()){
         trace("不符合条件:是vip");
         return false;
      }
      String channelId = YoutubeSettings.getInstance().getLiveChannelId();
      int showCount = HomePagePrefs.getShowCount(channelId);
      if(showCount >= info.showTimes){
         trace("不符合条件:该用户展示次数已经达到上限:" + info.showTimes);
         return false;
      }
      trace("符合条件，放入待定区域");
      info.alreadyShowTimes = showCount;
      info.channelId = channelId;
      return true;
   }
   /**
    * 所有登陆用户，展示次数不超过最大次数
    */

   private static boolean checkAllLoginCondition(Context context, HomePageActivityInfo info){
      trace("-------------------");
      trace("目标为所有登录用户");
      if(!isLoggedInValid(context)){
         trace("不符合条件:非有效登录(未登录或者未获取到channelId)");
         return false;
      }
      String channelId = YoutubeSettings.getInstance().getLiveChannelId();
      int showCount = HomePagePrefs.getShowCount(channelId);
      if(showCount >= info.showTimes){
         trace("不符合条件:该用户展示次数已经达到上限:" + info.showTimes);
         return false;
      }
      trace("符合条件，放入待定区域");
      info.alreadyShowTimes = showCount;
      info.channelId = channelId;
      return true;
   }
   /**
    * 所有用户，展示次数不超过最大次数
    */
   private static boolean checkAllUsersCondition(Context context, HomePageActivityInfo info){
      trace("-------------------");
      trace("目标为所有用户");
      // All-users entries share one fixed count key, so the limit is per device rather than per
      // channel.
      String channelId = "defaultChannelId";
      int showCount = HomePagePrefs.getShowCount(channelId);
      if(showCount >= info.showTimes){
         trace("不符合条件:该用户展示次数已经达到上限:" + info.showTimes);
         return false;
      }
      trace("符合条件，放入待定区域");
      info.alreadyShowTimes = showCount;
      info.channelId = channelId;
      return true;
   }

   private static void preloadImage(Context context, HomePageActivityInfo info) {
      trace("预拉取图片资源");
      // The Glide listener triggers the dialog; both callbacks return false so Glide still does
      // its default handling.
      ImageLoader.with(context)
              .load(info.imageUrl)
              .listener(new RequestListener<Drawable>() {
                 @Override
                 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // On failure nothing is shown or recorded.
                    log("预拉取图片失败:" + (e != null ? e.getMessage() : ""));
                    return false;
                 }

                 @Override
                 public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    log("预拉取图片成功,展示弹窗");
                    showDialog(context, info);
                    return false;
                 }
              })
              .preload();
   }

   /**
    * Builds the dialog through DialogActivity. The last show time and the incremented count are
    * written right after the show request, before the dialog-created callback is guaranteed to
    * have run.
    */
   private static void showDialog(Context context, HomePageActivityInfo info) {
      View dv = createDialogView(context, info);
      CustomDialog.Builder builder = new CustomDialog.Builder(context)
              .setTitle3((String)null)
              .setCustomView(dv)
              .setWidth(-2)
              .setFlatCard(true)
              .setCancelable(true);
      DialogActivity.show(context, builder, true, false,
              new DialogActivity.DialogCreatedCallback() {
                 @Override
                 public void onDialogCreated(CustomDialog cd) {
                    dialog = cd;
                 }
              }, "HomePageActivity");
      HomePagePrefs.setLastShowTime(System.currentTimeMillis());
      // alreadyShowTimes and channelId were set by the check method that accepted this entry.
      HomePagePrefs.setShowCount(info.channelId, info.alreadyShowTimes + 1);
      reportShow();
   }

   private static View createDialogView(Context context, HomePageActivityInfo info) {
      View dv = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_home_page_activity_dialog, null);
      ImageView close = dv.findViewById(com.tordefen.screenrecorder.editor.R.id.home_page_activity_close);
      close.setOnClickListener((v) -> {
         dismissDialog();
         reportClose();
      });
      ImageView im = dv.findViewById(com.tordefen.screenrecorder.editor.R.id.home_page_activity_image);
      // If both actions are present, both run: the activity starts first, then the broadcast is
      // sent. After that the dialog closes and the jump click is reported.
      im.setOnClickListener((v) -> {
         IntentFactory.IntentData jumpAction = info.jumpAction;
         IntentFactory.IntentData sendAction = info.sendAction;
         if(jumpAction == null && sendAction == null){
            return;
         }
         if(jumpAction != null){
            String name = jumpAction.className;
            // Jumps into the YouTube activity package first mark YouTube as the selected live
            // platform.
            if(name.startsWith("com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity")){
               PlatformSelector.setSelected(PlatformSelector.PlatformType.YOUTUBE);
            }
            jumpAction.startActivity(context);
         }
         if(sendAction != null){
            sendAction.sendBroadcast(context);
         }
         dismissDialog();
         reportJump();
      });
      // Loads the same URL the preload fetched, so Glide can serve it from its cache.
      ImageLoader.with(context)
              .load(info.imageUrl)
              .into(im);
      return dv;
   }

   private static void dismissDialog() {
      if(dialog != null){
         Activity oa = dialog.getOwnerActivity();
         // Dismisses only while the owner activity is alive; the reference is cleared either way
         // so a stale dialog is not kept.
         if(oa != null && !oa.isDestroyed()){
            dialog.dismiss();
         }
         dialog = null;
      }
   }

   private static boolean isLoggedInValid(Context context){
      // A channel id is required as well as login, because it is the key for the per-user show
      // count.
      return YouTubeLoginManager.getInstance(context).isLoggedIn() && !TextUtils.isEmpty(YoutubeSettings.getInstance().getLiveChannelId());
   }

   private static boolean isVip(){
      return LiveToolsPreferences.isVipActive();
   }

   /**
    * One candidate parsed from the pipe JSON. The fields up to sendAction come from JSON;
    * alreadyShowTimes and channelId are filled in by the check that accepted it.
    */
   static class HomePageActivityInfo implements Comparable {
      public String imageUrl;
      public int showTimes;
      public int target;
      // json 转换出来的实例
      public IntentFactory.IntentData jumpAction;
      public IntentFactory.IntentData sendAction;

      // 以下是补间数据

      // 该值从prefs中读取
      public int alreadyShowTimes;
      // 该值根据登陆用户和主播状态得取，不一定不为空
      public String channelId;

      @Override
      public String toString() {
         return "HomePageActivityInfo{" +
                 "imageUrl='" + imageUrl + '\'' +
                 ", showTimes=" + showTimes +
                 ", target=" + target +
                 ", alreadyShowTimes=" + alreadyShowTimes +
                 ", channelId='" + channelId + '\'' +
                 '}';
      }

      @Override
      public int compareTo(Object o) {
         HomePageActivityInfo other = (HomePageActivityInfo) o;
         // Uses a raw Comparable, so the cast throws ClassCastException if anything but another
         // HomePageActivityInfo is passed.
         return this.compareByTarget(other);
      }

      public int compareByTarget(HomePageActivityInfo other){
         if((this.target == 0 || this.target == 1) && (other.target == 0 || other.target == 1)){
            return 0;
         }
         int result = this.target - other.target;
         // Clamps the difference to -1, 0 or 1; for example targets 3 and 0 give 3, which clamps
         // to 1.
         return Math.max(Math.min(result, 1), -1);

      }
   }

   // 以下是统计代码
   private static void trace(String s){
   }

   private static void reportShow() {
      Bundle args = new Bundle();
      args.putString("page", "home_page_activity_dialog");
      // Each show sends one "show" event; close and jump clicks send "click" events with the
      // button name.
      ReportHelper.reportEventData("show", args);
   }

   private static void reportJump() {
      Bundle args = new Bundle();
      args.putString("page", "home_page_activity_dialog");
      args.putString("btn", "jump");
      ReportHelper.reportEventData("click", args);
   }

   private static void reportClose() {
      Bundle args = new Bundle();
      args.putString("page", "home_page_activity_dialog");
      args.putString("btn", "close");
      ReportHelper.reportEventData("click", args);
   }
}
