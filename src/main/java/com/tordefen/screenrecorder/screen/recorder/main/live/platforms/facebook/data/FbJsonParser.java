/*
 * Wraps one Graph API JSON response and reads typed values from it: ids, stream URL parts, live
 * view counts, links, comment pages, pages and groups. Every accessor checks for a null response
 * and falls back to "", 0, an empty list or null instead of throwing. Missing fields are read
 * through org.json's opt methods, so absent strings come back as "" and absent objects are
 * skipped. List responses are read from a "data" array, while getDataUrl reads "data" as an
 * object. The same parser can be asked for any of these views, and each call reads the response
 * again without caching.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FbJsonParser {
    private JSONObject response;

    public FbJsonParser(JSONObject response) {
        this.response = response;
    }

    public String getId() {
        return this.response == null ? "" : this.response.optString("id");
    }

    // Part of the stream URL before the last '/'.
    public String getStreamBase() {
        if (this.response == null) {
            return "";
        }
        String streamUrl = this.response.optString("stream_url");
        // Requires at least one '/' in the URL. For "a/b/c" the base is "a/b", and the separating
        // slash belongs to neither part.
        return TextUtils.isEmpty(streamUrl) ? "" : streamUrl.substring(0, streamUrl.lastIndexOf(47));
    }

    // Part of the stream URL after the last '/'.
    public String getStreamKey() {
        if (this.response == null) {
            return "";
        }
        String streamUrl = this.response.optString("stream_url");
        // For "a/b/c" the key is "c". With no '/', lastIndexOf gives -1, so the whole URL comes
        // back as the key.
        return TextUtils.isEmpty(streamUrl) ? "" : streamUrl.substring(streamUrl.lastIndexOf(47) + 1);
    }

    /**
     * Reads a comments page into a Response by reusing its fields. entries holds one PollItem per
     * comment, with the comment text as title and the author name as id. statusCode holds the
     * count, and message holds the cursor for the next page.
     */
    public FacebookApi.Response parseComments() {
        FacebookApi.Response result = new FacebookApi.Response();
        if (this.response != null) {
            List<PollItem> itemList = new ArrayList<>();
            JSONArray dataArray = this.response.optJSONArray("data");
            if (dataArray != null) {
                // The count is the raw array length, so an entry that is not an object is still
                // counted even though no PollItem is made for it. Two entries with one null give
                // statusCode 2 and one item.
                result.statusCode = dataArray.length();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.optJSONObject(i);
                    if (item != null) {
                        PollItem pollItem = new PollItem();
                        pollItem.title = item.optString("message");
                        JSONObject jsonFrom = item.optJSONObject("from");
                        if (jsonFrom != null) {
                            pollItem.id = jsonFrom.optString("name");
                        }
                        itemList.add(pollItem);
                    }
                }
            }
            // Whenever the response exists, entries is an empty list rather than null, even if
            // there is no data array.
            result.entries = itemList;
            JSONObject paging = this.response.optJSONObject("paging");
            if (paging != null) {
                JSONObject cursors = paging.optJSONObject("cursors");
                if (cursors != null) {
                    // message keeps the Response default when paging or cursors is absent.
                    result.message = cursors.optString("after");
                }
            }
            Logger.info("fbresponejsonparser", "result.totalResults = " + result.statusCode + "  result.nextPageToken = " + result.message);
            for (int index = 0; index < itemList.size(); index++) {
                PollItem comment = itemList.get(index);
                Logger.info("fbresponejsonparser", "userName = " + comment.id + "  comment = " + comment.title);
            }
        }
        return result;
    }

    public int getLiveViews() {
        if (this.response == null) {
            return 0;
        }
        // optInt yields 0 when live_views is missing or not a number.
        return this.response.optInt("live_views");
    }

    public String getPermalinkUrl() {
        return this.response == null ? "" : this.response.optString("permalink_url");
    }

    public String getPictureUrl() {
        return this.response == null ? "" : this.response.optString("picture");
    }

    public String getDataUrl() {
        JSONObject dataObj;
        // Here "data" is read as an object, unlike the array-shaped "data" read by parseComments,
        // parsePages and parseGroups.
        if (this.response != null && (dataObj = this.response.optJSONObject("data")) != null) {
            return dataObj.optString("url");
        }
        return "";
    }

    public String getName() {
        return this.response == null ? "" : this.response.optString("name");
    }

    /**
     * Builds one FacebookAccount for each object in data. It carries the page token, category,
     * name, id, the avatar from picture.data.url and the perms. Entries that are not objects are
     * skipped, and a null response or missing data gives an empty list.
     */
    public List<FacebookAccount> parsePages() {
        List<FacebookAccount> pageList = new ArrayList<>();
        if (this.response != null) {
            JSONArray dataArray = this.response.optJSONArray("data");
            if (dataArray != null) {
                int size = dataArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject pageObj = dataArray.optJSONObject(i);
                    if (pageObj != null) {
                        FacebookAccount pageInfo = new FacebookAccount();
                        pageInfo.accessToken = pageObj.optString("access_token");
                        pageInfo.category = pageObj.optString("category");
                        pageInfo.name = pageObj.optString("name");
                        pageInfo.id = pageObj.optString("id");
                        JSONObject pictureObj = pageObj.optJSONObject("picture");
                        if (pictureObj != null) {
                            JSONObject dataObj = pictureObj.optJSONObject("data");
                            if (dataObj != null) {
                                pageInfo.avatarUrl = dataObj.optString("url");
                            }
                        }
                        JSONArray permsArray = pageObj.optJSONArray("perms");
                        if (permsArray != null) {
                            List<String> perms = new ArrayList<>();
                            for (int k = 0; k < permsArray.length(); k++) {
                                perms.add(permsArray.optString(k));
                            }
                            // perms stays unset when the entry has no perms array. An empty perms
                            // array gives an empty list instead.
                            pageInfo.perms = perms;
                        }
                        pageList.add(pageInfo);
                    }
                }
            }
        }
        return pageList;
    }

    /**
     * Returns null only for a null response. Otherwise it returns an account with just id and
     * avatar set, and the avatar is "" when picture or picture.data is absent.
     */
    public FacebookAccount getPageInfo() {
        FacebookAccount pageInfo = null;
        if (this.response != null) {
            JSONObject pictureObj = this.response.optJSONObject("picture");
            String url = "";
            if (pictureObj != null) {
                JSONObject dataObj = pictureObj.optJSONObject("data");
                if (dataObj != null) {
                    url = dataObj.optString("url");
                }
            }
            pageInfo = new FacebookAccount();
            pageInfo.id = this.response.optString("id");
            pageInfo.avatarUrl = url;
        }
        return pageInfo;
    }

    /**
     * Reads the same fields as getPageInfo but produces a FacebookLiveUser, leaving name and
     * privacy unset.
     */
    public FacebookLiveUser getGroupInfo() {
        FacebookLiveUser info = null;
        if (this.response != null) {
            JSONObject pictureObj = this.response.optJSONObject("picture");
            String url = "";
            if (pictureObj != null) {
                JSONObject dataObj = pictureObj.optJSONObject("data");
                if (dataObj != null) {
                    url = dataObj.optString("url");
                }
            }
            info = new FacebookLiveUser();
            info.id = this.response.optString("id");
            info.avatarUrl = url;
        }
        return info;
    }

    // Parses at most the first 20 groups.
    public List<FacebookLiveUser> parseGroups() {
        // Unlike parsePages, a null response gives null rather than an empty list.
        if (this.response == null) {
            return null;
        }
        List<FacebookLiveUser> groupList = new ArrayList<>();
        JSONArray dataArray = this.response.optJSONArray("data");
        if (dataArray != null) {
            // The cap counts array positions, not groups kept. With 25 entries where the fourth is
            // not an object, only 19 groups come back, and the last five entries are never read.
            int total = dataArray.length() > 20 ? 20 : dataArray.length();
            for (int i = 0; i < total; i++) {
                JSONObject jsonGroup = dataArray.optJSONObject(i);
                if (jsonGroup != null) {
                    FacebookLiveUser group = new FacebookLiveUser();
                    group.name = jsonGroup.optString("name");
                    group.id = jsonGroup.optString("id");
                    group.privacy = jsonGroup.optString("privacy");
                    JSONObject pictureObj = jsonGroup.optJSONObject("picture");
                    if (pictureObj != null) {
                        JSONObject dataObj = pictureObj.optJSONObject("data");
                        if (dataObj != null) {
                            group.avatarUrl = dataObj.optString("url");
                        }
                    }
                    groupList.add(group);
                }
            }
        }
        return groupList;
    }
}
