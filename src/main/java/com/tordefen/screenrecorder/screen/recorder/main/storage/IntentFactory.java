/*
 * Turns JSON objects into IntentData descriptions and turns those into Android intents for
 * starting activities or sending broadcasts. parseAction reads action, package, className, data
 * and typed extras for an activity target, and parseLocalAction reads only action, extras and an
 * isLocal flag for a broadcast. IntentData builds the intent on demand, applies an explicit
 * package only after installed and launchable checks, and reports success as a boolean rather than
 * throwing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.utils.GooglePlayLauncher;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntentFactory {

    /**
     * Returns null for a null JSON object. Missing string keys come back from optString as empty
     * strings, which the builders treat as absent.
     */
    public static IntentData parseAction(JSONObject json) {
        IntentDataParser parser = new IntentDataParser();
        return parser.parseActivityData(json);
    }

    public static IntentData parseLocalAction(JSONObject json) {
        IntentDataParser parser = new IntentDataParser();
        return parser.parseBroadcastData(json);
    }

    /**
     * Mutable holder filled by both parse paths; the activity fields stay unset for broadcast
     * data, and isLocal matters only to sendBroadcast.
     */
    public static class IntentData {
        public String action;
        public String data;
        public String packageName;
        public String className;
        public Bundle extras;
        /**
         * Defaults to true, so a directly built instance, or broadcast JSON without an "isLocal"
         * key, goes through LocalBroadcastManager.
         */
        public boolean isLocal = true;

        public boolean startActivity(Context ctx) {
            boolean success = false;
            if (ctx != null) {
                // The application context is used only for package checks while building; the
                // original ctx starts the activity. FLAG_ACTIVITY_NEW_TASK is always set, which
                // allows starting from a non-activity context.
                Context context = ctx.getApplicationContext();
                final Intent intent = buildActivityIntent(context, this);
                Logger.info("cif", "intent:" + intent);
                try {
                    // Any exception, such as no activity matching the intent, is swallowed and
                    // reported as false.
                    ctx.startActivity(intent);
                    success = true;
                } catch (Exception e) {
                }
            }
            return success;
        }

        public boolean sendBroadcast(Context context) {
            boolean result = false;
            if (context != null) {
                final Intent intent = buildBroadcastIntent(context, this);
                Logger.info("cif", "intent:" + intent);
                // The local path returns true without checking for receivers; only the system path
                // can report false, when sendBroadcast throws.
                if (isLocal) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    result = true;
                } else {
                    try {
                        context.sendBroadcast(intent);
                        result = true;
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        }

        /**
         * Returns false only when data is null; data from parseAction is an empty string, not
         * null, when the key is missing, and it is passed on as is.
         */
        public boolean openUrl(String pkg) {
            boolean result;
            final String uri = data;
            if (uri == null) {
                result = false;
            } else {
                GooglePlayLauncher.downloadApp(uri, pkg);
                result = true;
            }

            return result;
        }

        /**
         * Returns true when PackageManager finds at least one activity for the same intent
         * startActivity would build. Unlike startActivity, ctx must not be null here.
         */
        public boolean canResolve(Context ctx) {
            Context context = ctx.getApplicationContext();
            Intent intent = buildActivityIntent(context, this);
            if (intent != null) {
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
                if (infos == null || infos.size() == 0) {
                    Logger.info("CommonIntentFactory", "Can not find a activity to start.");
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Package and class are applied only when the package is installed and launchable, or is
         * this app's own. Otherwise the intent stays implicit, using only the action and data.
         * className is ignored when no package is given.
         */
        private static Intent buildActivityIntent(Context context, IntentData data) {
            final Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (data != null) {
                if (!TextUtils.isEmpty(data.action)) {
                    intent.setAction(data.action);
                }

                String uri = data.data;
                if (!TextUtils.isEmpty(data.packageName)) {
                    // A package that is missing, or installed but neither launchable nor this
                    // app's own, leaves the intent implicit, resolved by action and data alone.
                    if (PackageUtils.isPackageInstalled(context, data.packageName)) {
                        if (data.packageName.equals(context.getPackageName())
                                || PackageUtils.isPackageLaunchable(context, data.packageName)) {
                            intent.setPackage(data.packageName);
                            if (data.packageName.contains("com.facebook.katana") && !TextUtils.isEmpty(data.data)){
                                uri = "fb://facewebmodal/f?href=" + data.data;
                            }

                            if (!TextUtils.isEmpty(data.className)) {
                                intent.setClassName(data.packageName, data.className);
                            }

                        }
                    }
                }


                // uri is the possibly rewritten value; empty data adds no URI.
                if (!TextUtils.isEmpty(uri)) {
                    intent.setData(Uri.parse(uri));
                }

                if (data.extras != null) {
                    intent.putExtras(data.extras);
                }
            }
            return intent;
        }

        /**
         * Broadcast intents carry only action and extras; package, class and data are ignored even
         * when set, and no task flag is added.
         */
        private static Intent buildBroadcastIntent(Context context, IntentData data) {
            final Intent intent = new Intent();

            if (data != null) {
                if (!TextUtils.isEmpty(data.action)) {
                    intent.setAction(data.action);
                }

                if (data.extras != null) {
                    intent.putExtras(data.extras);
                }
            }
            return intent;
        }

        @Override
        public String toString() {
            return "Action data:" + data + ", pkg:" + packageName + ", cls:" + className + ", action:" + action
                    + ", extras:<" + (extras != null ? extras.toString() : null) + ">";
        }
    }

    /**
     * Stateless; both factory methods create a fresh instance for every parse.
     */
    private static class IntentDataParser {

        private IntentData parseActivityData(JSONObject json) {
            IntentData data = null;
            if (json != null) {
                data = new IntentData();
                data.action = json.optString("action");
                data.packageName = json.optString("package");
                data.className = json.optString("className");
                data.data = json.optString("data");
                JSONArray extras = json.optJSONArray("extras");
                Bundle b = parseExtras(extras);
                data.extras = b;
            }
            return data;
        }

        /**
         * isLocal falls back to true when the key is absent.
         */
        private IntentData parseBroadcastData(JSONObject json) {
            IntentData data = null;
            if (json != null) {
                data = new IntentData();
                data.action = json.optString("action");
                data.isLocal = json.optBoolean("isLocal", true);
                JSONArray extras = json.optJSONArray("extras");
                Bundle b = parseExtras(extras);
                data.extras = b;
            }
            return data;
        }

        /**
         * Each element is an object with "key", "type" and "value"; the type is lowercased, so
         * "Integer" and "integer" both store an int. Non-object elements and unknown types are
         * skipped. A null or empty array returns null, not an empty Bundle.
         */
        private Bundle parseExtras(JSONArray extras) {
            try {
                Bundle b = null;

                if (extras != null && extras.length() > 0) {
                    int max = extras.length();
                    b = new Bundle(max);
                    // A repeated key overwrites the value stored by an earlier element.
                    for (int i = 0; i < max; i++) {
                        JSONObject item = extras.optJSONObject(i);
                        if (item != null) {
                            // The getters throw JSONException when key, type or value is missing
                            // or mistyped; rethrown unchecked, that aborts the whole parse instead
                            // of skipping the bad entry.
                            String k = item.getString("key");
                            String type = item.getString("type").toLowerCase();
                            if (TextUtils.equals(type, "string")) {
                                String v = item.getString("value");
                                b.putString(k, v);
                            } else if (TextUtils.equals(type, "integer")) {
                                int v = item.getInt("value");
                                b.putInt(k, v);
                            } else if (TextUtils.equals(type, "boolean")) {
                                boolean v = item.getBoolean("value");
                                b.putBoolean(k, v);
                            } else if (TextUtils.equals(type, "long")) {
                                long v = item.getLong("value");
                                b.putLong(k, v);
                            } else if (TextUtils.equals(type, "float")) {
                                // Read as a double and narrowed, e.g. 0.1 is stored as the nearest
                                // float.
                                float v = (float) (item.getDouble("value"));
                                b.putFloat(k, v);
                            } else if (TextUtils.equals(type, "double")) {
                                double v = item.getDouble("value");
                                b.putDouble(k, v);
                            }
                        }
                    }
                }

                return b;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // Rethrows a checked exception without declaring or wrapping it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
