/*
 * Reads the host app's package name, label and version name once, when the class loads, and keeps
 * a filtered list of installed package names that only setBundles changes.
 */
package com.privilia.ads.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;

final class AppInfo {
    private static String name = "";
    private static String bundle = "";
    private static String version = "";
    private static JSONArray bundles = new JSONArray();

    static {
        // The lookup runs only once, so SDK.getContext() must already return a context when this
        // class is first used.
        Context context = SDK.getContext();

        try {
            PackageManager pm = context.getPackageManager();
            bundle = context.getPackageName();

            PackageInfo info = pm.getPackageInfo(getBundle(), 0);

            name = pm.getApplicationLabel(context.getApplicationInfo()).toString();

            version = (info.versionName == null) ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any lookup failure, including a package that is not installed, yields false.
     */
    static boolean isInstalled(String bundle) {
        try {
            PackageManager pm = SDK.getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(bundle, 0);
            return info != null;
        } catch (Exception ignored) {}

        return false;
    }

    static String getName() {
        return name;
    }

    static String getBundle() {
        return bundle;
    }

    static String getVersion() {
        return version;
    }

    static JSONArray getBundles() {
        return bundles;
    }

    /**
     * Builds a fresh array holding only the installed entries and swaps it in whole; e.g.
     * ["a","b"] with only b installed stores ["b"].
     */
    static synchronized void setBundles(JSONArray bundlesToCheck) {
        JSONArray installed = new JSONArray();

        int len = bundlesToCheck.length();
        for (int i = 0; i < len; i++) {
            String bundle = bundlesToCheck.optString(i);
            if (AppInfo.isInstalled(bundle)) {
                installed.put(bundle);
            }
        }

        AppInfo.bundles = installed;
    }

}
