package com.privilia.ads.sdk;

/**
 * Every callback defaults to a no-op, so implementers override only the events they need. The JSON
 * and tracker handling that feeds metadata lives in the response and controller classes.
 */
public interface AdVideoListener {
    /**
     * Invoked when video ads are loaded successfully.
     */
    default void onVideoLoad(VideoController.Metadata metadata) {
    }

    /**
     * Invoked when the ad starts playing.
     */
    default void onVideoStart() {
    }

    /**
     * Invoked when the ad plays.
     */
    default void onVideoPlay() {
    }

    /**
     * Invoked when the ad pauses.
     */
    default void onVideoPause() {
    }

    /**
     * Invoked when the ad ends.
     */
    default void onVideoEnd() {
    }

    /**
     * Invoked when the ad volume changes.
     *
     * @param volume Returns the playing ad volume.
     */
    default void onVideoVolumeChange(double volume, boolean muted) {
    }

    /**
     * Invoked when the ad time updates.
     *
     * @param currentTime Returns the playing ad time.
     * @param duration    Returns the video content's real time.
     */
    default void onVideoTimeUpdate(double currentTime, double duration) {
    }

    /**
     * Invoked when an ad error occurs.
     */
    default void onVideoError() {
    }

    /**
     * Invoked when an ad break occurs.
     */
    default void onVideoBreak() {
    }
}
