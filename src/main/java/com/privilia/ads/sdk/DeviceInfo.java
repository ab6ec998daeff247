package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.util.Locale;

/**
 * Each value is read when asked for. A value the app may not read is "".
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
final class DeviceInfo {

    private interface Reading {
        String read() throws Exception;
    }

    private static String read(Reading reading) {
        try {
            String value = reading.read();
            return null == value ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) SDK.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    static String getUserAgent() {
        return read(() -> WebSettings.getDefaultUserAgent(SDK.getContext()));
    }

    static String getImei() {
        return read(() -> telephony().getDeviceId());
    }

    static String getImsi() {
        return read(() -> telephony().getSubscriberId());
    }

    static String getPlmn() {
        return read(() -> telephony().getNetworkOperator());
    }

    static String getAndroidId() {
        return read(() -> Settings.Secure.getString(SDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getMake() {
        return Build.MANUFACTURER;
    }

    static String getBrand() {
        return Build.BRAND;
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * wifi, cellular, ethernet, or none.
     */
    static String getConnectionType() {
        return read(() -> {
            ConnectivityManager cm = (ConnectivityManager) SDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (null == info || !info.isConnected()) {
                return "none";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "cellular";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                default:
                    return "none";
            }
        });
    }

    static String getMac() {
        return read(() -> ((WifiManager) SDK.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress());
    }

    static String getOS() {
        return "Android";
    }

    static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
