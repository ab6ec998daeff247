/*
 * Copies the latest ACTION_BATTERY_CHANGED broadcast into static fields that the getters read.
 * Until init runs and a broadcast arrives, every getter returns the field's starting value.
 */
package com.privilia.ads.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

final class BatteryInfo {
    /**
     * level and scale must be read together: level 45 with scale 100 means 45 percent, and -1 in
     * either means unknown.
     */
    private static int level = -1;
    private static int scale = -1;
    private static boolean present = false;
    private static String technology = "";
    private static int status = 1;
    private static int plugged = 0;
    private static int health = 1;
    /**
     * voltage and temperature start at the same fallbacks onReceive uses for a missing extra; per
     * BatteryManager, temperature is in tenths of a degree Celsius, so 315 means 31.5.
     */
    private static int voltage = -1;
    private static int temperature = -273;
    private static boolean batteryLow = false;

    /**
     * Because this broadcast is sticky, registering delivers the current state at once; each call
     * adds another receiver, and all of them write the same fields.
     */
    static void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        SDK.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                // Unlike the initial empty string, a broadcast without this extra sets technology
                // to null.
                technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -273);
                batteryLow = intent.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
            }
        }, filter);
    }

    static int getLevel() {
        return level;
    }

    static int getScale() {
        return scale;
    }

    static boolean isPresent() {
        return present;
    }

    static String getTechnology() {
        return technology;
    }

    static int getStatus() {
        return status;
    }

    static int getPlugged() {
        return plugged;
    }

    static int getHealth() {
        return health;
    }

    static int getVoltage() {
        return voltage;
    }

    static int getTemperature() {
        return temperature;
    }

    static boolean isBatteryLow() {
        return batteryLow;
    }
}
