/*
 * Checks AdResponse's parsing defaults and its macro filling. Missing or unexpected JSON values
 * fall back instead of throwing. macroReplace has three overloads: view geometry and visibility
 * flags for impressions, tap coordinates and an interval for clicks, and video metadata.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdResponseTest {

    @Before
    public void setUp() throws Exception {
        StandIn.init();
    }

    @Test
    public void absentOrOddFieldsFallBack() throws Exception {
        AdResponse bare = new AdResponse("{}");
        assertEquals(AdResponse.ACTION_OPEN_IN_APP, bare.getAction());
        // A string where a number is expected gives the same default as an absent action.
        assertEquals(AdResponse.ACTION_OPEN_IN_APP, new AdResponse("{\"action\":\"download\"}").getAction());
        assertEquals(-1, bare.getOrientation());
        // Orientation names match without regard to case; an unknown name gives -1, the same as no
        // field.
        assertEquals(0, new AdResponse("{\"orientation\":\"Horizontal\"}").getOrientation());
        assertEquals(1, new AdResponse("{\"orientation\":\"VERTICAL\"}").getOrientation());
        assertEquals(-1, new AdResponse("{\"orientation\":\"diagonal\"}").getOrientation());
        // A known tracker key with no list gives an empty array, while an unknown key gives null.
        assertEquals(0, bare.getTrackers(AdResponse.CLICK_TRACKERS).length);
        assertNull(bare.getTrackers("unknown_trackers"));
        assertEquals("", bare.getHtmlSnippet());

        // The script URL is split at its '?': the part before is the path and the query after is
        // the params. With no '?', the path is the whole URL.
        AdResponse script = new AdResponse("{\"js_script_url\":\"https://s.example/a.js?unit=b&id=1\"}");
        assertEquals("https://s.example/a.js", script.getJsPath());
        assertEquals("unit=b&id=1", script.getJsParams());
        assertEquals("", bare.getJsPath());
        assertEquals("https://s.example/a.js", new AdResponse("{\"js_script_url\":\"https://s.example/a.js\"}").getJsPath());
    }

    @Test
    public void macrosAreFilledForImpressionsClicksAndVideo() throws Exception {
        assertEquals("w=1&h=2&l=3&r=4&t=5&b=6&x=7&y=8&v=true&s=false&f=true", AdResponse.macroReplace(
                "w={xy_sdk_width}&h={xy_sdk_height}&l={xy_sdk_left}&r={xy_sdk_right}&t={xy_sdk_top}"
                        + "&b={xy_sdk_bottom}&x={xy_sdk_x}&y={xy_sdk_y}&v={xy_sdk_visible}&s={xy_sdk_is_shown}"
                        + "&f={xy_sdk_has_window_focus}", 1, 2, 3, 4, 5, 6, 7, 8, true, false, true));
        // The last argument is a long interval, and -1 is written out unchanged.
        assertEquals("w=1&h=2&dx=3&dy=4&ux=5&uy=6&i=-1", AdResponse.macroReplace(
                "w={xy_sdk_width}&h={xy_sdk_height}&dx={xy_sdk_click_down_x}&dy={xy_sdk_click_down_y}"
                        + "&ux={xy_sdk_click_up_x}&uy={xy_sdk_click_up_y}&i={xy_sdk_reporting_interval}", 1, 2, 3, 4, 5, 6, -1L));
        VideoController.Metadata metadata = new VideoController.Metadata("{\"currentTime\":29.6,\"duration\":29.9,"
                + "\"videoWidth\":640,\"videoHeight\":360,\"autoplay\":false,\"muted\":false,\"volume\":1}");
        // Video seconds are truncated to whole numbers: currentTime 29.6 gives t=29, and duration
        // 29.9 gives e=29.
        assertEquals("t=29&b=0&e=29&f=1&l=1&type=1&by=2&s=1", AdResponse.macroReplace(
                "t={xy_gdt_video_time}&b={xy_gdt_video_begin_time}&e={xy_gdt_video_end_time}"
                        + "&f={xy_gdt_video_play_first_frame}&l={xy_gdt_video_play_last_frame}&type={xy_gdt_video_type}"
                        + "&by={xy_gdt_video_behavior}&s={xy_gdt_video_status}", metadata));
    }
}
