/*
 * Checks what SDK.init sets up, through StandIn.init and Robolectric shadows. It covers the crash
 * handler placed in front of the existing default one, the receivers for downloads, installs and
 * battery, the server configuration, and the readers behind GeoInfo, BatteryInfo and SensorInfo.
 * The readings test grants the permission and prepares location and the gyroscope before calling
 * init.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SDKTest {

    @Test
    public void initHandsCrashesOnRegistersReceiversAndAppliesTheConfiguration() throws Exception {
        // The default handler is shared by the whole JVM, so it is restored in finally whatever
        // the outcome.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before init, so that the handler SDK.init puts in front has this one to hand
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Application app = StandIn.init();
            List<String> actions = new ArrayList<>();
            for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
                receiver.intentFilter.actionsIterator().forEachRemaining(actions::add);
            }
            assertTrue(actions.containsAll(List.of(DownloadManager.ACTION_DOWNLOAD_COMPLETE,
                    Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_BATTERY_CHANGED)));

            // of the bundles the server asks about, only the installed one is kept
            StandIn.until(() -> AppInfo.getBundles().length() > 0);
            // StandIn asks the server to check this package and com.example.absent. Only the
            // installed test package survives.
            assertEquals("[\"com.privilia.ads.sdk\"]", AppInfo.getBundles().toString());

            // with the server's DEBUG level, the crash is posted, then handed on
            RuntimeException crash = new RuntimeException("boom");
            // The handler is called directly instead of throwing, so the test thread is not lost.
            // The crash reaches the previous handler synchronously, while the post has to be
            // awaited.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
            StandIn.until(() -> StandIn.requests("/sdk/logging").stream().anyMatch(r -> r.body.contains("boom")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void readingsFollowLocationBatteryAndGyroscope() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.9, 116.4));
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensorManager).addSensor(gyroscope);
        StandIn.init();

        // Read at once without waiting, because init took the last known GPS fix.
        assertEquals(39.9, GeoInfo.getLatitude(), 1e-9);
        // A new fix reaches GeoInfo through the location listener on a later looper turn, hence
        // until.
        shadowOf(locationManager).simulateLocation(location(31.2, 121.5));
        StandIn.until(() -> GeoInfo.getLongitude() == 121.5);

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
        StandIn.until(() -> BatteryInfo.getLevel() == 80);
        // The temperature extra is reported as sent, 250.
        assertEquals(250, BatteryInfo.getTemperature());

        // 1 rad/s: the first event starts the clock, each later one adds the time since the one before
        for (long second = 1; second <= 3; second++) {
            // Timestamps are in nanoseconds: 1, 2 and 3 s. At 1 rad/s on x, the second and third
            // events each add 1 rad, 2 rad in all. SensorInfo reports this in degrees, about
            // 114.6.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[]{1, 0, 0})
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(second * 1000000000L).build());
        }
        assertEquals(Math.toDegrees(2), SensorInfo.getGyroscopeX(), 0.01);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
