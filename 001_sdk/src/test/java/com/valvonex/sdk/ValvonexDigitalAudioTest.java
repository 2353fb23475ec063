package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class ValvonexDigitalAudioTest {

    @Test
    public void daastPlayerPageLoadsStartsAndCompletesAndItsBranchesFail() throws Exception {
        TestServer server = new TestServer().file("config.json", ValvonexBannerTest.CONFIG);
        server.file("zone-8.json", ValvonexVideoBannerTest.zone(server, "daast"));
        Host host = new Host();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexSdk.init(RuntimeEnvironment.getApplication(), 42, ValvonexSdkInitTest.listener(events));
        assertEquals("initialized", host.awaitEvent(events, 10000));
        Activity activity = host.start(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class));

        audio(activity, events).startAd();
        assertEquals("failedToStart INVALID_STATE", host.awaitEvent(events, 5000));

        ValvonexDigitalAudio audio = audio(activity, events);
        activity.setContentView(audio);
        audio.loadAd(8);
        final WebViewVastAdRenderer player = ValvonexVideoBannerTest.player(host, 0, false);
        host.script(player::onVastAdLoaded);
        assertEquals("loaded", host.awaitEvent(events, 5000));
        audio.startAd();
        ValvonexVideoBannerTest.player(host, 0, true);
        host.script(player::onVastAdStarted);
        String[] started = {host.awaitEvent(events, 5000), host.awaitEvent(events, 5000)};
        Arrays.sort(started);
        assertEquals("[audioStarted, started]", Arrays.toString(started));
        host.script(player::didFinishVideo);
        assertEquals("audioCompleted", host.awaitEvent(events, 5000));
        assertEquals("digital_audio", server.request("/vrts/request.vap").params.get("device_placement"));
        server.request("/t/requested");
        server.request("/t/received");
        server.request("/t/used");

        // No zone file: the server answers an empty adList.
        audio(activity, events).loadAd(9);
        assertEquals("failedToLoad NO_FILL", host.awaitEvent(events, 10000));
    }

    private static ValvonexDigitalAudio audio(Activity activity, final BlockingQueue<String> events) {
        return new ValvonexDigitalAudio(activity).setAdListener(new ValvonexDigitalAudioListener() {
            @Override public void onAdLoaded(ValvonexDigitalAudio ad) { events.add("loaded"); }
            @Override public void onAdFailedToLoad(ValvonexDigitalAudio ad, Reason reason) { events.add("failedToLoad " + reason); }
            @Override public void onAdStarted(ValvonexDigitalAudio ad) { events.add("started"); }
            @Override public void onAdFailedToStart(ValvonexDigitalAudio ad, Reason reason) { events.add("failedToStart " + reason); }
            @Override public void onAdAudioStarted(ValvonexDigitalAudio ad) { events.add("audioStarted"); }
            @Override public void onAdAudioCompleted(ValvonexDigitalAudio ad) { events.add("audioCompleted"); }
        });
    }
}
