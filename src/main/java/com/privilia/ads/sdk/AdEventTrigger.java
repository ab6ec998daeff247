/*
 * Delivers ad lifecycle events and custom events to the host's listeners on the thread whose
 * Looper the Handler is bound to. Each call method returns at once when no AdListener is set;
 * otherwise it posts the callback. Posting means listeners never run inside the caller's stack,
 * and any exception they throw is logged rather than passed on. Custom events sent through
 * dispatch go to the listener registered under their name, or else to the default custom listener.
 * The opened flag pairs onAdOpened with onAdClosed.
 */
package com.privilia.ads.sdk;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class AdEventTrigger {
    private AdListener adListener;
    /**
     * ConcurrentHashMap allows registration from any thread but rejects null names and listeners,
     * so put, get or remove with null throws NullPointerException.
     */
    private Map<String, AdCustomListener> adCustomListeners = new ConcurrentHashMap<>();
    private AdDefaultCustomListener adDefaultCustomListener;

    /**
     * Set by callOnAdOpened and cleared by callOnAdClosed; a close with no open before it is
     * dropped.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Handler() binds to the Looper of the thread that constructs this object, so the object must
     * be built on a thread that has one.
     */
    private final Handler handler = new Handler();

    AdListener getAdListener() {
        return this.adListener;
    }

    void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    AdDefaultCustomListener getAdDefaultCustomListener() {
        return this.adDefaultCustomListener;
    }

    void setAdDefaultCustomListener(final AdDefaultCustomListener adCustomListener) {
        this.adDefaultCustomListener = adCustomListener;
    }

    AdCustomListener getAdCustomListener(final String name) {
        return this.adCustomListeners.get(name);
    }

    void setAdCustomListener(final String name, final AdCustomListener adCustomListener) {
        this.adCustomListeners.put(name, adCustomListener);
    }

    void removeAdCustomListener(final String name) {
        this.adCustomListeners.remove(name);
    }

    void removeAllAdCustomListener() {
        this.adCustomListeners.clear();
    }

    /**
     * The lookup happens when the posted task runs, so a listener registered or removed between
     * dispatch and delivery is honoured. A named listener takes precedence, and the default
     * listener also receives the name; with neither, the event is dropped.
     */
    void dispatch(final String name, final String data) {
        handler.post(() -> {
            try {
                final AdCustomListener adCustomListener = getAdCustomListener(name);
                if (null != adCustomListener) {
                    adCustomListener.on(data);
                } else if (null != adDefaultCustomListener) {
                    adDefaultCustomListener.on(name, data);
                }
            } catch (Throwable t) {
                Logging.w("AdCustomListener", t);
            }
        });
    }

    void callOnAdRendered() {
        // The null check is made at call time, so events raised before setAdListener are lost, not
        // queued.
        if (null == adListener) {
            return;
        }
        handler.post(() -> {
            try {
                adListener.onAdRendered();
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }

    void callOnAdImpressionFinished() {
        if (null == adListener) {
            return;
        }
        handler.post(() -> {
            try {
                adListener.onAdImpressionFinished();
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }

    void callOnAdImpressionReceivedError(final int errorCode, final String description) {
        if (null == adListener) {
            return;
        }
        handler.post(() -> {
            try {
                adListener.onAdImpressionReceivedError(errorCode, description);
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }

    void callOnAdLoaded() {
        if (null == adListener) {
            return;
        }
        handler.post(() -> {
            try {
                adListener.onAdLoaded();
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }

    void callOnAdFailedToLoad(final Exception error) {
        if (null == adListener) {
            return;
        }
        handler.post(() -> {
            try {
                adListener.onAdFailedToLoad(error);
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }

    void callOnAdClicked() {
        if (null == adListener) {
            return;
        }
        handler.post(() -> {
            try {
                adListener.onAdClicked();
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }

    void callOnAdLeftApplication() {
        if (null == adListener) {
            return;
        }
        handler.post(() -> {
            try {
                adListener.onAdLeftApplication();
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }

    void callOnAdOpened() {
        if (null == adListener) {
            return;
        }
        // Set only when a listener exists, so an open with no listener also suppresses the later
        // close.
        opened.set(true);
        handler.post(() -> {
            try {
                adListener.onAdOpened();
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }

    void callOnAdClosed() {
        if (null == adListener) {
            return;
        }
        // Consumes the flag atomically: two opens followed by two closes give one onAdClosed,
        // because the second close finds the flag false.
        if (!opened.compareAndSet(true, false)) {
            return;
        }
        handler.post(() -> {
            try {
                adListener.onAdClosed();
            } catch (Throwable t) {
                Logging.w("AdListener", t);
            }
        });
    }
}
