/*
 * Detects device shakes from the accelerometer and delivers them only to the most recently added
 * listener, and only while it is enabled. Listeners live in a static list; the sensor is
 * registered when the first listener arrives and unregistered when the last one is removed. Each
 * reading widens per-axis minimum and maximum values, and a shake fires when any axis range
 * reaches the threshold set by setSensitivity, after which the ranges restart.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * <b>shake监听器</b><br>
 * 注册：{@link ShakeDetector#addListener}<br>
 * 反注册：{@link ShakeDetector#removeListener(String)}} {@link ShakeListener#getTag()}方式注册上去的需要用此方式反注册<br>
 * <p>
 * 当前版本：帧之间的变化量来判断是否发生了摇的事件，帧之间的变化量定义为：所有w帧里面最大的x与最小的x的距离。<br>
 * deltaAbsX = max(x1, x2,..., xw) - min(x1, x2,..., xw)<br>
 * deltaAbsY = max(y1, y2,..., yw) - min(y1, y2,..., yw)<br>
 * deltaAbsZ = max(z1, z2,..., zw) - min(z1, z2,..., zw)<br>
 */
public class ShakeDetector {

    public static interface ShakeListener {
        void onShake();

        String getTag();

        boolean isEnabled();
    }

    private static SensorManager sensorManager;

    /**
     * Tags identify listeners; only the last entry receives shakes.
     */
    private static LinkedList<ShakeListener> listeners = new LinkedList<>();

    /**
     * Minimums start high and maximums at 0; resetValues restores exactly these values.
     */
    private static float minX = 1.7014117E38f;
    private static float minY = 1.7014117E38f;
    private static float minZ = 1.7014117E38f;
    private static float maxX = 0;
    private static float maxY = 0;
    private static float maxZ = 0;

    /**
     * Per-axis thresholds in the sensor's m/s² readings; setSensitivity replaces all three with
     * one value.
     */
    private static float thresholdX = 3;
    private static float thresholdY = 3;
    private static float thresholdZ = 3;

    private static SensorEventListener sensorListener = new SensorEventListener() {
        // Time of the last delivered shake, shared by all listeners because it lives in the single
        // sensor listener.
        private long lastShakeTime = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (listeners.size() == 0)
                return;

            ShakeListener listener = listeners.getLast();
            if (listener == null || !listener.isEnabled())
                return;

            int type = event.sensor.getType();
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (type == Sensor.TYPE_ACCELEROMETER) {
                // Ranges grow from every reading since the last reset, not over a fixed window of
                // frames.
                maxX = Math.max(maxX, x);
                minX = Math.min(minX, x);
                maxY = Math.max(maxY, y);
                minY = Math.min(minY, y);
                maxZ = Math.max(maxZ, z);
                minZ = Math.min(minZ, z);

                float deltaAbsX = maxX - minX;
                float deltaAbsY = maxY - minY;
                float deltaAbsZ = maxZ - minZ;
                if (deltaAbsX >= thresholdX || deltaAbsY >= thresholdY || deltaAbsZ >= thresholdZ) {
                    Logger.info("DuShakeDetector", "摇一摇结束录屏: deltaAbsX:" + deltaAbsX + " deltaAbsY:" + deltaAbsY + " deltaAbsZ:" + deltaAbsZ);

                    //防止短时间内连续回调
                    if (System.currentTimeMillis() - lastShakeTime > 2500L) {
                        // Inside the 2.5 s cooldown nothing is delivered and the ranges are not
                        // reset, so they keep growing until a reading arrives after the cooldown.
                        listener.onShake();
                        onShakeDetected();
                        lastShakeTime = System.currentTimeMillis();
                    }

                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    static void onShakeDetected() {
        resetValues();
    }

    public static void addListener(ShakeListener shakeListener) {
        // Adding a tag again replaces the old entry and moves it to the end, making it the
        // receiver.
        removeListener(shakeListener.getTag());
        sensorManager = (SensorManager) DuRecorderApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the listener is not stored and sensorManager is cleared.
        if (sensor != null) {
            // 传感器灵敏度
            if (listeners.size() == 0)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Registration happens only when the list was empty, so later listeners share one
            // sensor registration.
            listeners.add(shakeListener);
            // Every add re-reads the sensitivity setting and resets the ranges.
            setSensitivity(AppSettings.getScreenSoundVolume());
        } else {
            sensorManager = null;
        }
    }

    /**
     * Removes only the first listener with this tag; an unknown tag removes nothing, but an empty
     * list still releases the sensor.
     */
    public static void removeListener(String tag) {
        ShakeListener result = null;
        for (ShakeListener item : listeners) {
            if (item.getTag().equals(tag)) {
                result = item;
                break;
            }
        }
        if (result != null)
            listeners.remove(result);

        // Unregistering also clears the ranges, so the next registration starts fresh.
        if (sensorManager != null && listeners.size() == 0) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;

            resetValues();
        }
    }

    private static void resetValues() {
        maxX = 0;
        maxY = 0;
        maxZ = 0;
        minX = 1.7014117E38f;
        minY = 1.7014117E38f;
        minZ = 1.7014117E38f;
    }

    /**
     * Sensitivity is clamped to 0..1 and higher is more sensitive: 1 gives a threshold of 3, 0
     * gives 63, and 0.5 gives (int)(0.435 * 60) + 3 = 29.
     */
    public static void setSensitivity(float s) {
        if (s > 1)
            s = 1;
        if (s < 0)
            s = 0;

        resetValues();
        int threshold = (int) (Math.pow(1 - s, 1.2) * 60) + 3;
        thresholdX = threshold;
        thresholdY = threshold;
        thresholdZ = threshold;
    }

}
