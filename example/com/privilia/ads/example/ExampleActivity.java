package com.privilia.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.privilia.ads.sdk.AdListener;
import com.privilia.ads.sdk.AdSize;
import com.privilia.ads.sdk.AdView;
import com.privilia.ads.sdk.InterstitialAd;
import com.privilia.ads.sdk.SDK;

/**
 * The host app: a banner at the top of its screen, and an interstitial shown once it has loaded.
 */
public class ExampleActivity extends Activity {
    private InterstitialAd interstitialAd;
    private boolean interstitialShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDK.init(getApplicationContext());

        AdView banner = new AdView(this);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdListener(new PrintingListener("banner"));
        LinearLayout layout = new LinearLayout(this);
        float density = getResources().getDisplayMetrics().density;
        layout.addView(banner, new LinearLayout.LayoutParams((int) (320 * density), (int) (50 * density)));
        setContentView(layout);
        banner.loadAd("banner");

        interstitialAd = new InterstitialAd("interstitial");
        interstitialAd.setAdListener(new PrintingListener("interstitial") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!interstitialShown) {
                    interstitialShown = true;
                    interstitialAd.show();
                }
            }
        });
    }

    private static class PrintingListener implements AdListener {
        private final String name;

        PrintingListener(String name) {
            this.name = name;
        }

        private void print(String callback) {
            System.out.println("[" + name + "] " + callback);
        }

        @Override
        public void onAdLoaded() {
            print("onAdLoaded");
        }

        @Override
        public void onAdRendered() {
            print("onAdRendered");
        }

        @Override
        public void onAdImpressionFinished() {
            print("onAdImpressionFinished");
        }

        @Override
        public void onAdFailedToLoad(Exception e) {
            print("onAdFailedToLoad " + e);
        }

        @Override
        public void onAdClicked() {
            print("onAdClicked");
        }

        @Override
        public void onAdOpened() {
            print("onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            print("onAdLeftApplication");
        }

        @Override
        public void onAdClosed() {
            print("onAdClosed");
        }
    }
}
