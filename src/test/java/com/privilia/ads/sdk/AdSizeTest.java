/*
 * Under hdpi, density 1.5, pixel sizes are dp times 1.5 rounded: BANNER's 320x50 dp becomes
 * 480x75, and 101x33 becomes 151.5 and 49.5, rounded to 152 and 50. Aspect ratios are width over
 * height, 320/50 = 6.4 and 11/4 = 2.75, with NaN for NATIVE.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdSizeTest {

    @Test
    @Config(qualifiers = "hdpi")
    public void pixelsFollowTheDensityRoundedAndNativeHasNoRatio() throws Exception {
        StandIn.init();
        assertEquals(480, AdSize.BANNER.getWidthInPixels());
        assertEquals(75, AdSize.BANNER.getHeightInPixels());
        assertEquals(152, new AdSize(101, 33).getWidthInPixels());
        assertEquals(50, new AdSize(101, 33).getHeightInPixels());
        assertEquals(6.4f, AdSize.BANNER.getAspectRatio(), 1e-6);
        assertEquals(2.75f, AdSize.NATIVE_11TO4.getAspectRatio(), 1e-6);
        assertTrue(Float.isNaN(AdSize.NATIVE.getAspectRatio()));
    }
}
