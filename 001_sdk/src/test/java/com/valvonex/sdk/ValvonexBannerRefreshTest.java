package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;

import com.valvonex.adserver.AdServer;
import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class ValvonexBannerRefreshTest {

    @Test
    public void onlyALoadedBannerOnScreenRefreshes() throws Exception {
        TestServer server = new TestServer().file("config.json", ValvonexBannerTest.CONFIG);
        server.file("zone-1.json", ValvonexBannerTest.zone(server, "<p>Ad</p>")
                .replace("\"adList\"", "\"banner_ad_refresh_milliseconds\": 15000, \"adList\""));
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexSdk.init(RuntimeEnvironment.getApplication(), 42, ValvonexSdkInitTest.listener(events));
        assertEquals("initialized", host.awaitEvent(events, 10000));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ValvonexBanner loaded = new ValvonexBanner(activity.get());
        activity.get().setContentView(loaded);
        loaded.setAdListener(ValvonexBannerTest.listener(events));
        loaded.loadAd(1);
        assertEquals("loaded", host.awaitEvent(events, 10000));

        // The loaded banner leaves the screen; another one shows that the app has not loaded yet, and the
        // Activity pauses and resumes.
        ViewGroup content = (ViewGroup) loaded.getParent();
        content.removeView(loaded);
        ValvonexBanner unloaded = new ValvonexBanner(activity.get());
        unloaded.setAdListener(ValvonexBannerTest.listener(events));
        content.addView(unloaded);
        activity.pause().resume();

        // Past the loaded banner's 15 s refresh and the default 30 s one: neither banner asks for an ad.
        assertNull(host.awaitEvent(events, 33000));
        int requests = 0;
        for (AdServer.Request request : server.server.getRequests()) {
            requests += request.path.equals("/vrts/request.vap") ? 1 : 0;
        }
        assertEquals(1, requests);
    }
}
