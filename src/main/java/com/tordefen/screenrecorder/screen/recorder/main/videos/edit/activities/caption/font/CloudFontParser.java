/*
 * Builds the list of downloadable caption fonts from the JSON text returned by getPipeData(7). It
 * expects an object whose "font" array holds entries with name, url and textSize. It returns null
 * when the text is empty or when the top-level object or array cannot be parsed; otherwise it
 * returns a list, which may be empty.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFontParser {

  public static ArrayList<CloudFontInfo> loadCloudFonts(final Context context) {
    ArrayList<CloudFontInfo> fontList = null;
    String json = DataPipeManager.getInstance().getPipeData(7);
    Logger.info("CloudFont", json);
    if (!TextUtils.isEmpty(json)) {
      try {
        JSONArray fontArray = new JSONObject(json).getJSONArray("font");
        if(fontArray != null) {
          fontList = new ArrayList<>();
          for (int i = 0; i < fontArray.length(); i++) {
            JSONObject jsonObject = fontArray.getJSONObject(i);
            // An entry that lacks any of the three keys, or whose textSize is not numeric, is
            // skipped, and the remaining entries are still added.
            try {
              String name = jsonObject.getString("name");
              String url = jsonObject.getString("url");
              float textSize = (float) jsonObject.getDouble("textSize");
              CloudFontInfo cloudFontInfo = new CloudFontInfo();
              cloudFontInfo.name = name;
              cloudFontInfo.url = url;
              cloudFontInfo.textSize = textSize;
              fontList.add(cloudFontInfo);
            } catch (JSONException e) {
            }
          }
        }

      } catch (JSONException e) {

      }
    }
    return fontList;
  }

  /**
   * Plain holder for one parsed entry; textSize is the JSON number narrowed to float.
   */
  public static class CloudFontInfo {
    public String name;
    public String url;
    public float textSize;

    @Override
    public String toString() {
      return "CloudFontInfo{" +
          " name=" + name +
          ", url=" + url +
          ", textSize=" + textSize +
          '}';
    }
  }
}
