/*
 * Loads an ad unit's JSON from a server, keeps it in shared preferences for one hour, and launches
 * a full-screen activity to show it. The constructor registers the unit's event trigger in a
 * static map, which the activity reads by ad unit id, and then posts the first loadAd. isLoaded
 * reloads the cache when needed, and it also requires every preloaded resource to still be in
 * CacheManager. show polls isLoaded every 200 ms until its expiration passes. Showing an ad clears
 * the cache and, except for splash ads, starts loading the next one.
 */
package com.privilia.ads.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class InterstitialAd {

    /**
     * Shared with InterstitialAdActivity, which finds the trigger by the ad unit id in its intent;
     * a second ad with the same id replaces the entry.
     */
    final static Map<String, AdEventTrigger> triggers = new ConcurrentHashMap<>();
    final static Map<String, AdVideoListener> adVideoListeners = new ConcurrentHashMap<>();
    /**
     * One hour in milliseconds; cached data older than this is treated as absent.
     */
    private static final long millisOfHour = 60 * 60 * 1000;
    final static int INTERSTITIAL = 0;
    final static int SPLASH = 1;
    final static int REWARDED_VIDEO = 2;
    private int adType = INTERSTITIAL;
    private final AdEventTrigger trigger = new AdEventTrigger();
    /**
     * Retry delay in ms after a failed request; each failure doubles it while it is below 30000,
     * so the delays run 1000, 2000, 4000, 8000, 16000, 32000 and then stay at 32000.
     */
    private final AtomicInteger interval = new AtomicInteger(1000);
    private final Handler handler = new Handler();
    private String adUnitId;
    private String data; // json
    private SharedPreferences preferences;
    private boolean loaded;
    private boolean loading = false;
    private boolean immersiveModeEnabled = true;
    private long startTime = 0;
    /**
     * Resource paths that must all still be cached for the ad to count as ready; null means no set
     * was stored.
     */
    private Set<String> preloads;

    public InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
        triggers.put(adUnitId, trigger);
        // Posted so that subclasses set their ad type before the first request is sized.
        handler.post(this::loadAd);
    }


    /**
     * Reads this unit's JSON, save time and preload set. Data saved more than an hour ago is
     * discarded, and a missing date reads as 0, so data with no date counts as expired.
     */
    private void loadFromCache() {
        Context context = SDK.getContext();
        this.preferences = context.getSharedPreferences("privilia_cache", Context.MODE_PRIVATE);
        this.data = preferences.getString(this.adUnitId, null);
        long date = preferences.getLong(this.adUnitId + "_date", 0);
        this.preloads = preferences.getStringSet(this.adUnitId + "_preloads", null);

        if (date + millisOfHour < System.currentTimeMillis()) {
            this.data = null;
        }
        // An empty JSON string counts as not loaded.
        this.loaded = this.data != null && !this.data.isEmpty();

    }

    protected void setAdType(int adType) {
        this.adType = adType;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")
    protected AdVideoListener getAdVideoListener() {
        return InterstitialAd.adVideoListeners.get(this.getAdUnitId());
    }

    protected void setAdVideoListener(AdVideoListener adVideoListener) {
        InterstitialAd.adVideoListeners.put(this.getAdUnitId(), adVideoListener);
    }

    /**
     * Gets the AdListener for the InterstitialAd.
     */
    public AdListener getAdListener() {
        return trigger.getAdListener();
    }

    /**
     * Sets the AdListener for the InterstitialAd.
     */
    public void setAdListener(AdListener adListener) {
        trigger.setAdListener(adListener);
    }

    /**
     * Returns the ad unit ID for this ad.
     */
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Returns {@code true} if this interstitial ad has been loaded. A {@code false} value could be
     * returned either if the ad has not been loaded or if the ad has expired.
     */
    public boolean isLoaded() {
        // An unloaded ad, or one saved over an hour ago, reads the cache again, which drops an
        // expired ad. This is what makes preferences non-null before loadAd sends a request.
        if (!this.loaded || preferences.getLong(this.adUnitId + "_date", 0) + millisOfHour < System.currentTimeMillis()) {
            this.loadFromCache();
        }
        if (this.loaded) {
            // No stored preload set means nothing else has to be cached.
            if (preloads == null) {
                return true;
            }
            for (String preload : this.preloads) {
                // A preload missing from CacheManager makes the ad not ready, even though loaded
                // stays true.
                if (CacheManager.get(preload) == null) {
                    return false;
                }
            }

        }
        return this.loaded;
    }


    /**
     * Requests an ad unless a ready one is cached or a request is already in flight. On failure it
     * reports the error and retries after the current interval. On success it caches the script
     * and preloads, saves the JSON with the current time, and fires onAdLoaded.
     */
    private void loadAd() {
        if (this.isLoaded()) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        int width = ScreenInfo.getWidth();
        int height = ScreenInfo.getHeight();
        // Interstitials are always requested at 640x960; every other type uses the screen size.
        if (adType == INTERSTITIAL) {
            width = 640;
            height = 960;
        }
        AdRequest.request(this.adUnitId, width, height, (response, error) -> {
            // Cleared first, so the retry posted below and any later call can start a new request.
            loading = false;
            if (error != null) {
                trigger.callOnAdFailedToLoad(error);
                int delay = interval.get();
                if (delay < 30000) {
                    interval.set(delay * 2);
                }
                handler.postDelayed(this::loadAd, delay);
            } else {
                CacheManager.cache(response.getJsPath());
                CacheManager.cache(response.getPreloads());

                this.data = response.getJSON().toString();
                // The saved time drives the one-hour expiry checked in loadFromCache and isLoaded.
                preferences.edit()
                        .putString(adUnitId, data)
                        .putLong(adUnitId + "_date", System.currentTimeMillis())
                        .putStringSet(adUnitId + "_preloads", new HashSet<>(Arrays.asList(response.getPreloads())))
                        .apply();
                this.loaded = true;
                trigger.callOnAdLoaded();
            }
        });
    }

    public AdDefaultCustomListener getAdDefaultCustomListener() {
        return trigger.getAdDefaultCustomListener();
    }
    
    public void setAdDefaultCustomListener(AdDefaultCustomListener listener) {
        this.trigger.setAdDefaultCustomListener(listener);
    }

    @Nullable
    public AdCustomListener getAdCustomListener(@NonNull String action) {
        return this.trigger.getAdCustomListener(action);
    }

    public void setAdCustomListener(@NonNull String action, @NonNull AdCustomListener listener) {
        this.trigger.setAdCustomListener(action, listener);
    }

    public void removeAdCustomListener(@NonNull String action) {
        this.trigger.removeAdCustomListener(action);
    }

    public void setImmersiveMode(boolean immersiveModeEnabled) {
        this.immersiveModeEnabled = immersiveModeEnabled;
    }



    /**
     * Tries to show for up to expiration ms from now and waits for a load if needed; for example,
     * show() allows 3000 ms, which is about 15 checks at 200 ms apart.
     */
    public void show(long expiration) {
        startTime = System.currentTimeMillis();
        showAd(expiration);
    }

    public void show() {
        show(3000);
    }

    private void showAd(long expiration) {
        // Once the window has passed, the attempt just stops and nothing is reported.
        if (System.currentTimeMillis() - this.startTime < expiration) {
            if (isLoaded()) {
                showAd();
            } else {
                handler.postDelayed(() -> showAd(expiration), 200);
            }
        }
    }

    /**
     * Hands the cached JSON to the activity, then empties it from memory and preferences so the
     * same ad is not shown twice.
     */
    private void showAd() {
        Context context = SDK.getContext();
        Intent intent = new Intent(context, InterstitialAdActivity.class);
        intent.putExtra("ad_unit_id", getAdUnitId());
        intent.putExtra("data", data);
        intent.putExtra("immersive", immersiveModeEnabled);
		intent.putExtra("ad_type", adType);

        // The context from SDK is used to start the activity, so the activity is started in a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        this.data = null;
        this.loaded = false;
        this.preferences.edit()
                .remove(adUnitId)
                .remove(adUnitId + "_date")
                .remove(adUnitId + "_preloads")
                .apply();
		
		// Splash ads don't fetch a follow-up ad; every other type starts the next request at once.
		if (adType != SPLASH){
			loadAd();
		}
    }
}
