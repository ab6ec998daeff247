/*
 * Callbacks an app implements to follow an ad's lifecycle; every method has an empty default, so
 * an implementation overrides only the events it needs. AdEventTrigger posts them through its
 * Handler and logs any exception they throw.
 */
package com.privilia.ads.sdk;

public interface AdListener {

    /**
     * 广告已渲染时调用
     * */
    default void onAdRendered() {}

    /**
     * 广告已展示完成
     */
    default void onAdImpressionFinished() {}

    /**
     * 广告展示出错时调用
     *
     * @param errorCode 错误码
     * @param description 错误描述
     */
    default void onAdImpressionReceivedError(final int errorCode, final String description) {}

    /**
     * 广告成功加载时调用
     */
    default void onAdLoaded() {}

    /**
     * 广告加载失败时调用
     *
     * @param e 错误
     */
    default void onAdFailedToLoad(final Exception e) {}

    /**
     * 广告打开时调用
     */
    default void onAdOpened() {}

    /**
     * 点击广告时调用
     */
    default void onAdClicked() {}

    /**
     * 用户离开当前广告控件，打开其他应用时调用
     */
    default void onAdLeftApplication() {}

    /**
     * 广告关闭时调用，该方法只在 onAdOpened 之后调用
     */
    default void onAdClosed() {}

}
