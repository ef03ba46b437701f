/*
 * Static helpers around PackageManager. They find recently used or foreground packages (through
 * UsageAccessUtils when usage access is granted, otherwise a single top package from PathHelper),
 * start apps and URLs, test how intents resolve, and read this app's version, install times and
 * CHANNEL meta-data. Version code, version name and channel are cached statically after the first
 * successful read.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PackageUtils {

	/**
	 * -1 means the code has not been read yet; a failed lookup returns 0 without caching, so it is
	 * tried again next time.
	 */
	private static int cachedVersionCode = -1;
	private static String cachedVersionName = null;
	private static String channelName;

	/**
	 * 120000 ms is a two-minute window; the fallback list holds at most one package and is empty
	 * when the top package is unknown.
	 */
	public static List<String> getRecentPackageNames(Context context) {
		List<String> packageNames;
		if(UsageAccessUtils.hasUsageAccess(context)) {
			packageNames = UsageAccessUtils.getClassesWithin(context, 120000);
		} else {
			final String topActivity = PathHelper.getTopActivityPackage(context.getApplicationContext());
			packageNames = new ArrayList<>(1);
			if(topActivity != null) {
				packageNames.add(topActivity);
			}
		}
		return packageNames;
	}

	/**
	 * Same as getRecentPackageNames, but asks UsageAccessUtils.getPackagesWithin over the same
	 * two-minute window.
	 */
	public static List<String> getTopPackageNames(Context context) {
		List<String> topActivityPackages;
		if(UsageAccessUtils.hasUsageAccess(context)) {
			topActivityPackages = UsageAccessUtils.getPackagesWithin(context, 120000);
		} else {
			final String topActivity = PathHelper.getTopActivityPackage(context.getApplicationContext());
			topActivityPackages = new ArrayList<>(1);
			if(topActivity != null) {
				topActivityPackages.add(topActivity);
			}
		}
		return topActivityPackages;
	}

	public static boolean launchApp(Context context, String packageName) {
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent != null) {
				// NEW_TASK lets the launch start from a Context that is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns false when the package has no launch intent or when starting it throws.
		return false;
	}

	/**
	 * True as soon as any matching activity is exported.
	 */
	public static boolean canResolveExportedActivity(Context context, Intent intent) {
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
		if (resolveInfoList != null) {
			for (ResolveInfo info : resolveInfoList) {
					if (info != null && info.activityInfo != null && info.activityInfo.exported) {
						return true;
					}
			}
		}
		return false;
	}

	/**
	 * An exported match counts only if its launch mode is not singleInstance, singleTop or
	 * singleTask and its filter has neither a MAIN nor a VIEW action; a null filter counts.
	 * Example: a standard-mode activity whose filter has only SEND gives true, while the same
	 * activity with MAIN is skipped.
	 */
	public static boolean hasLaunchableActivity(Context context, Intent intent) {
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
		if (resolveInfoList != null) {
			for (ResolveInfo info : resolveInfoList) {
				if (info != null && info.activityInfo != null && info.activityInfo.exported) {
					boolean singleState = info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
							|| info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
							|| info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
					if(!singleState && info.filter != null) {
						singleState = false;
						for(int i=0; i<info.filter.countActions(); i++) {
							String action = info.filter.getAction(i);
							if((Intent.ACTION_MAIN.equals(action) || Intent.ACTION_VIEW.equals(action))) {
								singleState = true;
								break;
							}
						}
					}
					if(!singleState) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean isPackageInstalled(Context context, String pkgName) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		try {
			pm.getPackageInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int getVersionCode(Context context) {
		int versionCode;
		// Any value of 0 or more is taken as an earlier successful read.
		if(cachedVersionCode >= 0) {
			versionCode = cachedVersionCode;
		} else {
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				cachedVersionCode = versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				versionCode = 0;
			}
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		String versionName;
		// A null versionName is returned but leaves the cache unset, so the lookup repeats on the
		// next call.
		if(cachedVersionName != null) {
			versionName = cachedVersionName;
		} else {
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				cachedVersionName = versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "";
			}
		}
		return versionName;
	}

	public static String getAppLabel(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getApplicationLabel(pm.getPackageInfo(packageName, 0).applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException ignore) {

		}
		// Returns null when the package is not installed.
		return null;
	}

	/**
	 * Missing meta-data, or a missing CHANNEL key, falls back to "GP", which is cached and logged
	 * as an error; only a failed lookup of this app returns null without caching.
	 */
	public static String getChannelName(Context context) {
		if(channelName == null) {
			ApplicationInfo info;
			try {
				info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException ignore) {
				return null;
			}
			channelName = info.metaData != null ? info.metaData.getString("CHANNEL") : null;
			if(channelName == null) {
				channelName = "GP";
                Logger.error("PackageUtils", "Make sure set CHANNEL meta-data in AndroidManifest.xml.");
			}
		}
		return channelName;
	}

	/**
	 * Throws IntentException when no default activity resolves the URL or the start finds no
	 * activity; the intent carries NEW_TASK so a non-Activity Context can start it.
	 */
	public static void openUrl(Context context, String url) throws IntentException {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PackageManager packageManager = context.getPackageManager();
		ResolveInfo defaultInfo = packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (defaultInfo == null)
			throw new IntentException("defaultInfo is null");
		// no default handler chosen yet (resolver activity): use the first match
		if ("android".equals(defaultInfo.activityInfo.packageName)) {
			List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
			String packageName = list.get(0).activityInfo.packageName;
			browserIntent.setPackage(packageName);
		}
		try {
			context.startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			throw new IntentException("No Activity found to handle Intent");
		}
	}

	/**
	 * Only IntentException is swallowed; any other exception from openUrl still reaches the
	 * caller.
	 */
	public static void openUrlQuietly(Context context, String url) {
		try {
			openUrl(context, url);
		} catch (IntentException e) {
		}
	}

	/**
	 * firstInstallTime is in milliseconds since the epoch.
	 */
	public static long getFirstInstallTime(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		assert packageInfo != null;
		return packageInfo.firstInstallTime;
	}

	/**
	 * The VIEW intent is pinned to pkgName only when that package is installed and has a
	 * default-category activity; otherwise any handler may take it. An empty url leaves the intent
	 * without data, and a failed start is ignored.
	 */
	public static void openUrlWithPackage(Context context, String pkgName, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (!TextUtils.isEmpty(url)) {
			intent.setData(Uri.parse(url));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (isPackageInstalled(context, pkgName) && isPackageLaunchable(context, pkgName)) {
			intent.setPackage(pkgName);
		}
		try {
			context.startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The query intent has no action, only CATEGORY_DEFAULT and the package, so any
	 * default-category activity in that package makes this true.
	 */
	public static boolean isPackageLaunchable(Context context, String pkg) {
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(pkg);
		return context.getPackageManager().queryIntentActivities(intent, 0).size() != 0;
	}

	public static long getLastUpdateTime(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		assert packageInfo != null;
		return packageInfo.lastUpdateTime;
	}

	/**
	 * Returns null when this app's own package lookup fails.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return packageInfo;
	}

	/**
	 * Checked exception thrown by openUrl, so callers must handle a URL that could not be opened.
	 */
	public static class IntentException extends Exception {
		public IntentException(String msg) {
			super(msg);
		}
	}

}
