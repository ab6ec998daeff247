/*
 * Reads the default display's pixel size, density bucket and scale factor once, on first use of
 * the class, and serves them from static fields. The static block needs SDK.init to have stored a
 * context first.
 */
package com.privilia.ads.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

final class ScreenInfo {
    private static int width;
    private static int height;
    private static int dpi;
    private static float pxRatio;

    static {
        Context context = SDK.getContext();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        // From API 17, getRealMetrics gives the full panel size including system bars; older
        // releases only offer getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(dm);
        } else {
            display.getMetrics(dm);
        }
        width = dm.widthPixels;
        height = dm.heightPixels;
        dpi = dm.densityDpi;
        pxRatio = dm.density;
    }

    static int getWidth() {
        return width;
    }

    static int getHeight() {
        return height;
    }

    static int getDPI() {
        return dpi;
    }

    static float getPxRatio() {
        return pxRatio;
    }

}
