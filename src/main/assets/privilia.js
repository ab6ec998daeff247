/*
 * The fallback ad script: binds the page's first video element to the SDK's
 * window.priviliaVideoEventTrigger.
 */
(function () {
    var trigger = window.priviliaVideoEventTrigger;
    var video = document.getElementsByTagName('video')[0];
    if (!trigger || !video) {
        return;
    }
    var started = false;

    function finite(value) {
        return isFinite(value) ? value : 0;
    }

    function loaded() {
        trigger.callOnVideoLoad(JSON.stringify({
            currentTime: finite(video.currentTime),
            duration: finite(video.duration),
            videoWidth: video.videoWidth,
            videoHeight: video.videoHeight,
            autoplay: video.autoplay,
            muted: video.muted,
            volume: video.volume
        }));
    }

    if (video.readyState >= 1) {
        loaded();
    } else {
        video.addEventListener('loadedmetadata', loaded);
    }
    video.addEventListener('play', function () {
        if (!started) {
            started = true;
            trigger.callOnVideoStart();
        }
        trigger.callOnVideoPlay();
    });
    video.addEventListener('pause', function () {
        trigger.callOnVideoPause();
    });
    video.addEventListener('ended', function () {
        trigger.callOnVideoEnd();
    });
    video.addEventListener('volumechange', function () {
        trigger.callOnVideoVolumeChange(video.volume, video.muted);
    });
    video.addEventListener('timeupdate', function () {
        trigger.callOnVideoTimeUpdate(finite(video.currentTime), finite(video.duration));
    });
    video.addEventListener('error', function () {
        trigger.callOnVideoError();
    });
    document.addEventListener('visibilitychange', function () {
        if (document.hidden && !video.paused && !video.ended) {
            trigger.callOnVideoBreak();
        }
    });
})();
