package com.privilia.ads.sdk;

import android.net.Uri;

import com.privilia.ads.sdk.http.CryptHandler;
import com.privilia.ads.sdk.http.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for one ad. The request carries the readings that only an ad request reads;
 * the callback runs on the main thread.
 */
final class AdRequest {
    private static final HttpClient client = new HttpClient();

    static {
        client.use(new CryptHandler());
        client.setHeader("User-Agent", DeviceInfo.getUserAgent());
    }

    static void request(String adUnitId, int width, int height, AdCallback callback) {
        String adUrl = Uri.parse(SDK.SERVER).buildUpon().appendEncodedPath("sdk/ad").toString();
        String data;
        try {
            data = new JSONObject()
                    .put("ad_unit_id", adUnitId)
                    .put("width", width)
                    .put("height", height)
                    .put("sdk_version", SDK.VERSION)
                    .put("app", new JSONObject()
                            .put("name", AppInfo.getName())
                            .put("bundle", AppInfo.getBundle())
                            .put("version", AppInfo.getVersion())
                            .put("bundles", AppInfo.getBundles()))
                    .put("device", new JSONObject()
                            .put("imei", DeviceInfo.getImei())
                            .put("imsi", DeviceInfo.getImsi())
                            .put("plmn", DeviceInfo.getPlmn())
                            .put("android_id", DeviceInfo.getAndroidId())
                            .put("model", DeviceInfo.getModel())
                            .put("make", DeviceInfo.getMake())
                            .put("brand", DeviceInfo.getBrand())
                            .put("language", DeviceInfo.getLanguage())
                            .put("connection_type", DeviceInfo.getConnectionType())
                            .put("mac", DeviceInfo.getMac())
                            .put("os", DeviceInfo.getOS())
                            .put("os_version", DeviceInfo.getOSVersion()))
                    .put("screen", new JSONObject()
                            .put("width", ScreenInfo.getWidth())
                            .put("height", ScreenInfo.getHeight())
                            .put("dpi", ScreenInfo.getDPI())
                            .put("px_ratio", ScreenInfo.getPxRatio()))
                    .put("geo", new JSONObject()
                            .put("latitude", GeoInfo.getLatitude())
                            .put("longitude", GeoInfo.getLongitude())
                            .put("accuracy", GeoInfo.getAccuracy()))
                    .put("battery", new JSONObject()
                            .put("level", BatteryInfo.getLevel())
                            .put("scale", BatteryInfo.getScale())
                            .put("present", BatteryInfo.isPresent())
                            .put("technology", BatteryInfo.getTechnology())
                            .put("status", BatteryInfo.getStatus())
                            .put("plugged", BatteryInfo.getPlugged())
                            .put("health", BatteryInfo.getHealth())
                            .put("voltage", BatteryInfo.getVoltage())
                            .put("temperature", BatteryInfo.getTemperature())
                            .put("battery_low", BatteryInfo.isBatteryLow()))
                    .put("sensor", new JSONObject()
                            .put("accelerometer_x", SensorInfo.getAccelerometerX())
                            .put("accelerometer_y", SensorInfo.getAccelerometerY())
                            .put("accelerometer_z", SensorInfo.getAccelerometerZ())
                            .put("gyroscope_x", SensorInfo.getGyroscopeX())
                            .put("gyroscope_y", SensorInfo.getGyroscopeY())
                            .put("gyroscope_z", SensorInfo.getGyroscopeZ()))
                    .toString();
        } catch (JSONException e) {
            callback.action(null, e);
            return;
        }

        client.post(adUrl, data, (response, error) -> {
            if (null != error) {
                callback.action(null, error);
            } else if (response.getCode() != 200) {
                callback.action(null, new IOException("No ad: HTTP " + response.getCode() + " " + response.getMessage()));
            } else if (null == response.getData() || response.getData().length == 0) {
                callback.action(null, new IOException("No ad: empty response"));
            } else {
                try {
                    callback.action(new AdResponse(response.getDataString()), null);
                } catch (JSONException e) {
                    callback.action(null, e);
                }
            }
        });
    }
}
