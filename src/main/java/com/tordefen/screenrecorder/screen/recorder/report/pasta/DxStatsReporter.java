package com.tordefen.screenrecorder.screen.recorder.report.pasta;

import android.content.Context;
import android.text.TextUtils;

import com.dianxinos.dxservice.core.DxStatsService;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide wrapper around DxStatsService. Most report calls are posted to ThreadUtils, so
 * callers on the UI thread do not block.
 */
public class DxStatsReporter {

	private static final String TAG = DxStatsReporter.class.getSimpleName();

	private DxStatsService service;

	private static DxStatsReporter instance;

	private DxStatsReporter(Context context) {
		// Keeps the application context, so the singleton never holds on to an Activity.
		service = DxStatsService.getInstance(context.getApplicationContext());
		service.setMode(0);
	}

	public static DxStatsReporter getInstance(Context context) {
		// The lock makes creation happen once across threads. The context of the first caller is
		// the one kept.
		synchronized (DxStatsReporter.class) {
			if (instance == null) {
				instance = new DxStatsReporter(context);
			}
		}
		return instance;
	}

	public void reportAlive() {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				service.reportAlive();
				Logger.info(TAG, "report RecordMaster alive()");
			}
		});
	}

	public void reportStart() {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				service.reportStart();
				Logger.info(TAG, "report RecordMaster start()");
			}
		});
	}

	public void reportSign(final String val) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Each call adds a count of 1 under "sign", with val as the sub key.
				service.reportCount("sign", val, 1);
				Logger.info(TAG, "report " + "sign" + val);
			}
		});
	}

	/**
	 * Record event to dx service.
	 *
	 * @param key  the key of event
	 * @param data the data of event
	 */
	public void reportEvent(final String key, final JSONObject data) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				service.reportEvent(key, 0, data);
				Logger.info(TAG, "report event, key: " + key + ", data: " + String.valueOf(data));
			}
		});
	}

	/**
	 * Record event to dx service.
	 *
	 * @param key  the category of this event
	 * @param data the json data of this event
	 *             <p>
	 *             Please use {@link DxStatsReporter#reportEvent(String, JSONObject)}
	 *             instead
	 */
	@Deprecated
	public void reportEvent(final String key, final String data) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				service.reportEvent(key, 0, data);
				Logger.info(TAG, "report event, key: " + key + ", json: " + data);
			}
		});
	}

	/**
	 * Unlike the other methods, this runs on the caller's thread. The JSON holds the referrer and
	 * the current time in milliseconds.
	 */
	public void reportInstallReferrer(Context context, String referrer) {
		JSONObject data = new JSONObject();
		try {
			data.put("r", referrer);
			data.put("r_t", System.currentTimeMillis());
			service.reportEvent("install_referrer", 0, 0, 4, data);
		} catch (JSONException e) {
			if (BuildFlags.debugEnabled) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Record drec event to dx service.
	 *
	 * @param action   the action of event
	 * @param label    the label of event
	 */
	@Deprecated
	public void reportDrecEvent(final String action, final String label) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// A null or empty label sends a plain count under "drec_v1". Otherwise action and
				// label go as JSON under "drec_json_v1".
				if (TextUtils.isEmpty(label)) {
					service.reportCount("drec_v1", action, 1);
				} else {
					JSONObject data = new JSONObject();
					try {
						data.put("ac", normalizeKey(action));
						data.put("label", label);
						Logger.info(TAG, "report event, key: " + "drec_json_v1" + ", json: " + data.toString());
					} catch (JSONException e) {
						// do nothing
					}
					// If a put failed, the partly filled object is still sent.
					service.reportEvent("drec_json_v1", 0, data.toString());
				}
			}
		});
	}

	/**
	 * Record drec event with json data to dx service.
	 *
	 * @param action   the action of event
	 * @param label    the label of event
	 */
	public void reportDrecJsonEvent(final String action, final String label) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject data = new JSONObject();
				try {
					data.put("ac", normalizeKey(action));
					data.put("label", label);
					Logger.info(TAG, "report event, key: " + "drec_json_v1" + ", json: " + data.toString());
				} catch (JSONException e) {
					// do nothing
				}
				service.reportEvent("drec_json_v1", 0, data.toString());
			}
		});

	}

	/**
	 * Report event with a numeric value
	 *
	 * @param action   the action of event
	 * @param label    the label of event
	 * @param value    the value of event
	 */
	public void reportDrecValueEvent(final String action, final String label,
									 final long value) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject data = new JSONObject();
				try {
					data.put("ac", normalizeKey(action));
					data.put("value", value);
					// label is optional here, but value is always included.
					if (!TextUtils.isEmpty(label)) {
						data.put("label", label);
					}
					Logger.info(TAG, "report event, key: " + "drec_json_v1" + ", json: " + data.toString());
				} catch (JSONException e) {
					// do nothing
				}
				service.reportEvent("drec_json_v1", 0, data.toString());
			}
		});
	}

	private String normalizeKey(String key) {
		return key;
	}

}
