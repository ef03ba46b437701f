/*
 * Builds explicit share intents aimed at one chosen activity and starts them, and encodes metadata
 * attached to each file into a string for the dialog's listener. Each share method sets the
 * target's component, the MIME type and FLAG_ACTIVITY_NEW_TASK, which lets a non-Activity context
 * start the activity. It then calls startActivity and only logs any exception, so callers get no
 * failure signal. File paths become file URIs through Uri.fromFile.
 */
package com.tordefen.screenrecorder.screen.recorder.main.share;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareIntents {


    public static void shareVideo(Context context, ShareTarget target, String videoPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName cn = new ComponentName(target.packageName, target.activityName);
        intent.setComponent(cn);
        intent.setType("video/*");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Parsing the string form of the file URI gives an equivalent URI for the stream extra.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(videoPath)) + ""));
        // Looks the strings up by resource name at runtime. The share text is the
        // durec_share_video_content format filled in with the app name.
        String videoShare = context.getString(context.getResources().getIdentifier("durec_share_video_content", "string", context.getPackageName()), context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName())));
        // For this one package the formatted text goes into the subject and the text carries only
        // the app name. Every other target gets the formatted text as EXTRA_TEXT.
        if (TextUtils.equals(target.packageName, "com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, videoShare);
            videoShare = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
            intent.putExtra(Intent.EXTRA_TEXT, videoShare);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, videoShare);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience wrapper that shares a single path through shareImages.
     */
    public static void shareImage(Context context, ShareTarget target, String path) {
        ArrayList<String> paths = new ArrayList<>(1);
        paths.add(path);
        ShareIntents.shareImages(context,target,paths);
    }

    public static void shareImages(Context context, ShareTarget target, List<String> paths) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName cn = new ComponentName(target.packageName, target.activityName);
        intent.setComponent(cn);
        intent.setType("image/*");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // paths must be non-empty, because get(0) runs outside the try. One path, or a package
        // name containing this one, sends only the first file as a single stream; for example,
        // three paths sent to that package share only the first. Otherwise the action becomes
        // ACTION_SEND_MULTIPLE with a list of URIs.
        if (paths.size() == 1 || target.packageName.contains("com.twitter.android")) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(paths.get(0))));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for(String path : paths) {
                uris.add(Uri.fromFile(new File(path)));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the string itself as EXTRA_TEXT; no file is involved.
     */
    public static void shareText(Context context, ShareTarget target, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName cn = new ComponentName(target.packageName, target.activityName);
        intent.setComponent(cn);
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String encodeShareItem(String shareItem) {
        ArrayList<String> list = new ArrayList<>();
        list.add(shareItem);
        return encodeShareItems(list);
    }

    /**
     * Wraps each item's attached metadata in braces: class name, package name and app name, read
     * from FileAttachInfoManager. The first two are each followed by a # separator, and a missing
     * value is skipped together with its separator. For example, one item with all three gives
     * {C#P#A}, and a second item with only an app name appends {A}, giving {C#P#A}{A}. A null or
     * empty list gives an empty string.
     */
    public static String encodeShareItems(List<String> items) {
        StringBuilder builder = new StringBuilder();
        if(items != null) {
            for(String item : items) {
                builder.append("{");
                String coverClassName = FileAttachInfoManager.getInfo(item,"attach_classname_",null);
                if(coverClassName != null) {
                    builder.append(coverClassName);
                    builder.append("#");
                }
                String coverPackageName = FileAttachInfoManager.getInfo(item,"attach_pkgname_",null);
                if(coverPackageName != null) {
                    builder.append(coverPackageName);
                    builder.append("#");
                }
                String coverAppName = FileAttachInfoManager.getInfo(item,"attach_appname_",null);
                if(coverAppName != null) {
                    builder.append(coverAppName);
                }
                builder.append("}");
            }
        }
        return builder.toString();
    }

}
