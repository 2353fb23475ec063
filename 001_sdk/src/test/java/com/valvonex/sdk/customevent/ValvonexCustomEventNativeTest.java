/*
 * Exercises the native custom event directly, without a server. Each creative is wrapped in a JSON
 * object under "creative" and passed to loadNativeAd. Only if that reports loaded is buildNativeAd
 * used to fill a ValvonexNativeAd. One test checks that image and video creatives fill their own
 * getters and split |-separated tracker strings into lists. The other checks that a missing field
 * or an unknown ad_type fails with INVALID_AD_CONTENT.
 */
package com.valvonex.sdk.customevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexNativeAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ValvonexCustomEventNativeTest {

    /**
     * Written with unquoted keys and single-quoted strings, a lenient form that JSONObject parses,
     * as the second test does with new JSONObject(IMAGE).
     */
    private static final String IMAGE = "{ad_type: 'image_listing_based', ad_click_landing_url: 'https://l/',"
            + " ad_image_url: 'https://i/a.png', ad_image_width: 300, ad_image_height: 250,"
            + " ad_title: 'T', ad_brand: 'B', ad_description: 'D', ad_impression_urls: 'https://p/1|https://p/2'}";
    /**
     * In the video creative, the complete tracker holds two URLs joined by |, while the impression
     * and quartile trackers hold one each.
     */
    private static final String VIDEO = "{ad_type: 'video', ad_click_landing_url: 'https://l/',"
            + " ad_video_url: 'https://v/a.mp4', ad_video_mime: 'video/mp4', ad_video_width: 640, ad_video_height: 360,"
            + " ad_video_tracker_impression: 'https://t/i', ad_video_tracker_q1: 'https://t/1',"
            + " ad_video_tracker_q2: 'https://t/2', ad_video_tracker_q3: 'https://t/3',"
            + " ad_video_tracker_complete: 'https://t/c|https://t/d'}";

    @Test
    public void imageAndVideoAdsFillTheirOwnFields() throws Exception {
        ValvonexNativeAd image = new ValvonexNativeAd(RuntimeEnvironment.getApplication());
        assertEquals("loaded", load(IMAGE, image));
        assertEquals("T B D https://i/a.png 300x250 https://l/", image.getTitle() + " " + image.getBrand() + " "
                + image.getDescription() + " " + image.getMainImageUrl() + " " + image.getMainImageWidth() + "x"
                + image.getMainImageHeight() + " " + image.getClickLandingUrl());
        // The | in ad_impression_urls yields two list entries in their original order.
        assertEquals(Arrays.asList("https://p/1", "https://p/2"), image.getImpressionUrlList());
        // An image creative leaves the video getters unset.
        assertNull(image.getVideoUrl());

        ValvonexNativeAd video = new ValvonexNativeAd(RuntimeEnvironment.getApplication());
        assertEquals("loaded", load(VIDEO, video));
        assertEquals("https://v/a.mp4 video/mp4 640x360 https://l/", video.getVideoUrl() + " " + video.getVideoMime()
                + " " + video.getVideoWidth() + "x" + video.getVideoHeight() + " " + video.getClickLandingUrl());
        assertEquals(Arrays.asList("https://t/i"), video.getVideoImpressionTrackerUrlList());
        assertEquals(Arrays.asList("https://t/3"), video.getVideoQ3TrackerUrlList());
        // The two |-separated complete URLs become a two-element list, as with the image
        // impression URLs.
        assertEquals(Arrays.asList("https://t/c", "https://t/d"), video.getVideoCompleteTrackerUrlList());
        assertNull(video.getMainImageUrl());
    }

    @Test
    public void missingRequiredFieldIsInvalidAdContent() throws Exception {
        // Each case starts from a valid creative and drops one field: the landing URL, the image
        // width, or the video MIME type.
        JSONObject noLanding = new JSONObject(IMAGE);
        noLanding.remove("ad_click_landing_url");
        JSONObject noImageWidth = new JSONObject(IMAGE);
        noImageWidth.remove("ad_image_width");
        JSONObject noMime = new JSONObject(VIDEO);
        noMime.remove("ad_video_mime");
        // The JSON text is the assertion message, so a failing case shows which field was dropped.
        for (JSONObject ad : new JSONObject[] {noLanding, noImageWidth, noMime}) {
            assertEquals(ad.toString(), "failed INVALID_AD_CONTENT",
                    load(ad.toString(), new ValvonexNativeAd(RuntimeEnvironment.getApplication())));
        }
        // An ad_type other than image_listing_based or video fails the same way, even though a
        // landing URL is present.
        assertEquals("failed INVALID_AD_CONTENT", load("{ad_type: 'carousel', ad_click_landing_url: 'https://l/'}",
                new ValvonexNativeAd(RuntimeEnvironment.getApplication())));
    }

    /** Loads the creative as the mediator hands it over, then builds the ad when it loaded. */
    private static String load(String creative, ValvonexNativeAd nativeAd) throws Exception {
        // A one-element array lets the anonymous listener store the outcome. The callback must run
        // before loadNativeAd returns, otherwise outcome is still null when it is read below.
        final String[] outcome = new String[1];
        ValvonexCustomEventNative customEvent = ValvonexCustomEventNative.getInstance(null);
        customEvent.loadNativeAd(RuntimeEnvironment.getApplication(), new CustomEventLoadListener() {
            @Override
            public void onAdLoaded() {
                outcome[0] = "loaded";
            }

            @Override
            public void onAdFailedToLoad(Reason reason) {
                outcome[0] = "failed " + reason;
            }
        }, new JSONObject().put("creative", creative).toString(), new HashMap<>(), null);
        // buildNativeAd is only called after a successful load, so failed cases leave the passed
        // ad untouched.
        if ("loaded".equals(outcome[0])) {
            customEvent.buildNativeAd(nativeAd);
        }
        return outcome[0];
    }
}
