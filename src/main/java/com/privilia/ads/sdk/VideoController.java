/*
 * Connects an ad WebView's HTML5 video to native code in both directions. Commands go in by
 * loading javascript: URLs that act on the page's first video element. Events come back through a
 * Trigger object exposed to the page's script. Trigger updates a shared Metadata, fires the
 * AdResponse trackers set by init, and forwards each event to the current AdVideoListener.
 * Metadata exists only after the page reports a load; its type, status, volume, muted and
 * currentTime fields then change with later events.
 */
package com.privilia.ads.sdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoController {

    private final WebView webView;

    private final Trigger trigger;

    private AdResponse response;

    VideoController(WebView webView) {
        this.webView = webView;
        this.trigger = new Trigger();
        // Registered in the constructor under a fixed name, so the page's script can call the
        // Trigger methods marked @JavascriptInterface through that name.
        this.webView.addJavascriptInterface(trigger, "priviliaVideoEventTrigger");
    }

    /**
     * Until this is called, hasVideo returns false, and start, end and break events fire no
     * trackers.
     */
    void init(AdResponse response) {
        this.response = response;
    }

    public boolean hasVideo() {
        return this.response != null && this.response.hasVideo();
    }

    public void play() {
        // The guard makes this a no-op on pages without a video. Only the first video element is
        // driven, and nothing is returned to Java.
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].play();");
    }

    public void pause() {
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].pause();");
    }

    public void mute(boolean muted) {
        // The boolean is concatenated as true or false, giving for example muted = true; at the
        // end of the script.
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].muted = " + muted + ";");
    }

    public AdVideoListener getAdVideoListener() {
        return trigger.getAdVideoListener();
    }

    public void setAdVideoListener(AdVideoListener adVideoListener) {
        this.trigger.setAdVideoListener(adVideoListener);
    }

    /**
     * Null until the page's first load event is parsed. After that, later events update the same
     * object in place.
     */
    public Metadata getMetadata() {
        return trigger.metadata;
    }

    public static class Metadata {

        public static final int TYPE_FIRST_PLAY = 1;
        public static final int TYPE_CONTINUE_PLAY = 2;
        public static final int TYPE_REPLAY = 3;

        public static final int STATUS_NORMAL = 0;
        public static final int STATUS_LOADING = 1;
        public static final int STATUS_ERROR = 2;

        /**
         * type moves from FIRST_PLAY to CONTINUE_PLAY on a pause, and to REPLAY on a second end.
         * status moves from LOADING to NORMAL on play, and to ERROR on an error.
         */
        private int type = TYPE_FIRST_PLAY;
        private int status = STATUS_LOADING;
        private boolean ended = false;
        private String data;
        private double currentTime;
        private double duration;
        private double videoWidth;
        private double videoHeight;
        private boolean autoplay;
        private boolean muted;
        private double volume;

        /**
         * Throws JSONException if any of the seven keys is missing or has the wrong type. The raw
         * string is kept for toString.
         */
        Metadata(String json) throws JSONException {
            data = json;
            JSONObject jsonObject = new JSONObject(json);
            currentTime = jsonObject.getDouble("currentTime");
            duration = jsonObject.getDouble("duration");
            videoWidth = jsonObject.getDouble("videoWidth");
            videoHeight = jsonObject.getDouble("videoHeight");
            autoplay = jsonObject.getBoolean("autoplay");
            muted = jsonObject.getBoolean("muted");
            volume = jsonObject.getDouble("volume");
        }

        public double getCurrentTime() {
            return currentTime;
        }

        public double getDuration() {
            return duration;
        }

        public double getVideoWidth() {
            return videoWidth;
        }

        public double getVideoHeight() {
            return videoHeight;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        public boolean isMuted() {
            return muted;
        }

        public double getVolume() {
            return volume;
        }

        public int getType() {
            return type;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return data;
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so listener calls are posted
     * to the WebView's UI thread, to the listener that was set when the event came. The try blocks
     * only catch failures to post. An exception thrown by the listener happens later and is not
     * caught here.
     */
    private class Trigger {
        /**
         * Volatile because page events write these fields while other threads read them through
         * the outer getters.
         */
        private volatile Metadata metadata;

        private volatile AdVideoListener adVideoListener;

        AdVideoListener getAdVideoListener() {
            return adVideoListener;
        }

        void setAdVideoListener(AdVideoListener adVideoListener) {
            this.adVideoListener = adVideoListener;
        }

        @JavascriptInterface
        public void callOnVideoLoad(String jsonStr) {
            // Only the first successful parse is kept; later load events return here and notify
            // nobody.
            if (metadata != null) {
                return;
            }

            try {
                metadata = new Metadata(jsonStr);
            } catch (JSONException e) {
                // On a parse failure the listener is still notified. onVideoLoad receives the
                // field as it stands when the posted call runs, which is null here.
                Logging.e("Video Metadata", e);
            }

            // Copied to a local so a concurrent setAdVideoListener cannot change it between the
            // null check and the post.
            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoLoad(metadata));
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoStart() {
            if (response != null) {
                // The begin trackers fire on every start event, whether or not metadata was
                // parsed.
                response.trackReport(AdResponse.VIDEO_PLAY_BEGIN_TRACKERS);
            }

            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoStart());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoPlay() {
            if (metadata != null) {
                metadata.status = Metadata.STATUS_NORMAL;
            }

            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoPlay());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoPause() {
            if (metadata != null) {
                // Any pause, even after an end, sets CONTINUE_PLAY. A following end still
                // overrides it with REPLAY, because ended stays true.
                metadata.type = Metadata.TYPE_CONTINUE_PLAY;
            }

            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoPause());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoEnd() {
            if (metadata != null) {
                // The first end only sets ended; any later end marks a replay. Trace: after one
                // end, ended is true and type is unchanged; after a second end, type is REPLAY.
                if (metadata.ended) {
                    metadata.type = Metadata.TYPE_REPLAY;
                }
                metadata.ended = true;
            }

            if (response != null) {
                // metadata may be null here if no load was parsed; it is passed on as it is.
                response.videoTrackReport(AdResponse.VIDEO_PLAY_ENDED_TRACKERS, metadata);
            }

            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoEnd());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoVolumeChange(double volume, boolean muted) {
            // Volume and muted are copied on each change, so Metadata reflects the page's latest
            // values.
            if (metadata != null) {
                metadata.volume = volume;
                metadata.muted = muted;
            }

            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoVolumeChange(volume, muted));
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoTimeUpdate(double currentTime, double duration) {
            if (metadata != null) {
                // Only currentTime is stored. duration goes to the listener, while Metadata keeps
                // the value parsed at load.
                metadata.currentTime = currentTime;
            }

            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoTimeUpdate(currentTime, duration));
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoError() {
            if (metadata != null) {
                // status stays ERROR until a later play event sets NORMAL.
                metadata.status = Metadata.STATUS_ERROR;
            }

            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoError());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoBreak() {
            if (response != null) {
                // The break trackers get metadata as it stands, which may be null, the same as the
                // end trackers.
                response.videoTrackReport(AdResponse.VIDEO_PLAY_BREAK_TRACKERS, metadata);
            }

            final AdVideoListener listener = adVideoListener;
            if (null == listener) {
                return;
            }

            try {
                webView.post(() -> listener.onVideoBreak());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }
    }

}
