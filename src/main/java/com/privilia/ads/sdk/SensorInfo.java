/*
 * Registers accelerometer and gyroscope listeners and keeps their latest readings in static
 * fields. Accelerometer values are copied as they arrive. Gyroscope rates are integrated over time
 * into running angles in degrees, so those fields hold total rotation since the first event rather
 * than a current rate. All fields read 0 until the first accepted event.
 */
package com.privilia.ads.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class SensorInfo {

    private static float accelerometerX = 0;
    private static float accelerometerY = 0;
    private static float accelerometerZ = 0;

    private static float gyroscopeX = 0;
    private static float gyroscopeY = 0;
    private static float gyroscopeZ = 0;

    private static long timestamp = 0;
    private static float[] angle = new float[3];
    /**
     * Converts nanoseconds to seconds: an event gap of 20,000,000 ns becomes 0.02 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;

    static void init() {
        SensorManager sensorManager = (SensorManager)SDK.getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Unreliable readings are dropped, so the getters keep returning the last accepted
                // values.
                if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    accelerometerX = event.values[0];
                    accelerometerY = event.values[1];
                    accelerometerZ = event.values[2];
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    // The first event only sets the baseline time, since there is no interval to
                    // integrate over yet.
                    if (timestamp == 0) {
                        timestamp = event.timestamp;
                    } else {
                        // integrate angular velocity over the elapsed time into a rotation angle
                        float dT = (event.timestamp - timestamp) * NS2S;
                        timestamp = event.timestamp;
                        // Angles accumulate in radians and are never reset. Example: 0.5 rad/s on
                        // one axis over 0.02 s adds 0.01 rad, about 0.57 degrees, to that axis.
                        angle[0] += event.values[0] * dT;
                        angle[1] += event.values[1] * dT;
                        angle[2] += event.values[2] * dT;
                        gyroscopeX = (float)Math.toDegrees(angle[0]);
                        gyroscopeY = (float)Math.toDegrees(angle[1]);
                        gyroscopeZ = (float)Math.toDegrees(angle[2]);
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The accelerometer getters return the last raw values in m/s², as Android reports them.
     */
    static float getAccelerometerX() {
        return accelerometerX;
    }

    static float getAccelerometerY() {
        return accelerometerY;
    }

    static float getAccelerometerZ() {
        return accelerometerZ;
    }

    static float getGyroscopeX() {
        return gyroscopeX;
    }

    static float getGyroscopeY() {
        return gyroscopeY;
    }

    static float getGyroscopeZ() {
        return gyroscopeZ;
    }

}
