/*
 * Slides from a snapshot of the previous ad to the newly loaded page. prepareAnimation, called
 * when a page starts, hides the view and adds a bitmap copy of it to the same parent;
 * startAnimation, called when the page finishes, shows the view, slides the snapshot out and the
 * view in, and removes the snapshot when its animation ends. imageView carries the snapshot
 * between the two calls, so prepare must come first for there to be anything to slide out.
 * isGoBack picks the reverse animations and is reset once a snapshot is removed.
 */
package com.privilia.ads.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 动画显示辅助类
 */
final class AnimationHelper {
    /**
     * Non-null from prepareAnimation until the out animation ends.
     */
    private ImageView imageView;
    private boolean isGoBack = false;
    private boolean isFirst = false;

    /**
     * 启动动画
     */
    void startAnimation(final View view, Context context) {
        setFirst(false);

        view.setVisibility(View.VISIBLE);

        if (null != imageView) {
            imageView.setVisibility(View.GONE);
        }

        Animation translateIn = AnimationUtils.loadAnimation(context, R.anim.translate_in_go);
        Animation translateOut = AnimationUtils.loadAnimation(context, R.anim.translate_out_go);

        // Go-back replaces the forward pair with the reverse pair.
        if (isGoBack()) {
            translateIn = AnimationUtils.loadAnimation(context, R.anim.translate_in_back);
            translateOut = AnimationUtils.loadAnimation(context, R.anim.translate_out_back);
        }

        // Fill-after keeps both views at their end positions when the animation stops.
        translateIn.setFillAfter(true);
        translateOut.setFillAfter(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            translateIn.setDetachWallpaper(true);
            translateOut.setDetachWallpaper(true);
        }

        if (null != imageView) {
            imageView.startAnimation(translateOut);
        }
        view.startAnimation(translateIn);

        translateOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes the snapshot and resets the direction so the next transition goes
                // forward unless set again.
                if (null != imageView) {
                    ((ViewGroup) view.getParent()).removeView(imageView);
                    imageView = null;
                    setGoBack(false);
                }
            }
        });
    }

    /**
     * 准备Animation的截图ImageView
     */
    void prepareAnimation(View view, Context context) {
        view.setVisibility(View.GONE);

        // An existing snapshot is reused, so only one is ever in the parent.
        if (null == imageView) {
            imageView = new ImageView(context);
            imageView.setPadding(0, 0, 0, 0);

            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = view.getDrawingCache();
            if (null != bitmap) {
                // Copied so the ImageView keeps its own pixels when the view's drawing cache
                // changes.
                imageView.setImageBitmap(Bitmap.createBitmap(bitmap));
            }

            ViewGroup viewGroup = (ViewGroup) view.getParent();
            // With no parent the snapshot is never shown, and startAnimation only animates the
            // view.
            if (viewGroup != null) {
                viewGroup.addView(imageView);
            }
        }
    }

    boolean isGoBack() {
        return isGoBack;
    }

    void setGoBack(boolean goBack) {
        isGoBack = goBack;
    }

    boolean isFirst() {
        return isFirst;
    }

    void setFirst(boolean first) {
        isFirst = first;
    }
}
