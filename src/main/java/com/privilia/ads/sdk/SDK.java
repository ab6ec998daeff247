/*
 * Starts the SDK once per process. It stores the Context that other classes read through
 * getContext, then starts crash handling, a receiver and the geo, battery and sensor readers.
 */
package com.privilia.ads.sdk;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SDK {
    public static final String VERSION = "1.4.4";

    static final String SERVER = System.getProperty("privilia.server", "https://api.adserver.example");

    private static Context context;
    private static AtomicBoolean inited = new AtomicBoolean(false);

    public static void init(Context context) {
        if (context == null) return;
        // Only the first non-null call gets past compareAndSet. The context is stored before the
        // calls below because SensorInfo.init and, through ScreenInfo, the first Logging call read
        // it.
        if (!inited.compareAndSet(false, true)) return;

        SDK.context = context;

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        DownloadHelper.registerReceiver();

        GeoInfo.init();

        BatteryInfo.init();

        SensorInfo.init();

        Logging.v("InitProvider", "init");
    }

    static Context getContext() {
        return context;
    }
}
