package com.privilia.ads.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps a full-screen activity's content above the soft keyboard: adjustResize does nothing in a
 * full-screen window, so the content's child takes the visible display frame's height whenever
 * that height changes.
 */
final class AndroidBug5497Workaround {

    static void assistActivity(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View child = content.getChildAt(0);
        int[] previousHeight = {0};
        child.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect frame = new Rect();
            child.getWindowVisibleDisplayFrame(frame);
            int height = frame.height();
            if (height != previousHeight[0]) {
                child.getLayoutParams().height = height;
                child.requestLayout();
                previousHeight[0] = height;
            }
        });
    }
}
