/*
 * Robolectric test that drives a loaded banner's MRAID bridge, the MraidFacade registered as
 * ValvonexMraidJsBridge, against a local TestServer and an Events content provider. bridge() loads
 * a one-image banner and returns the facade. call() runs a blocking bridge method on a helper
 * thread while the Host steps, answering any new dialog. The single test checks that calendar
 * updates touch only the event the user saved, that storePicture fetches only after the user
 * agrees and refuses the app's own files, and that getLocation gives JSON numbers under a
 * decimal-comma locale.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valvonex.adserver.AdServer;
import com.valvonex.host.Host;
import com.valvonex.host.LoadedWebViews;
import com.valvonex.sdk.ad.mraid.MraidFacade;
import com.valvonex.sdk.util.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/** A banner creative's calls that reach the device through mraid.js's bridge. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class MraidBridgeTest {

    /** A calendar's events: rows with an _id each, and the updates they took. */
    public static class Events extends ContentProvider {
        /**
         * Starts with event 1 already present; the test later adds 2 to stand for the calendar app
         * saving a new event.
         */
        final List<Long> ids = new ArrayList<>(Arrays.asList(1L));
        final List<String> updates = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Returns every id whatever the uri or selection, so each query the bridge makes sees the
         * full list.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            for (Long id : ids) {
                cursor.addRow(new Object[] {id});
            }
            return cursor;
        }
        /**
         * Logs each update as selection, args and values, for example "_id=? [2] dtstart=100", and
         * reports one row changed.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updates.add(selection + " " + Arrays.toString(args) + " " + values);
            return 1;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * Runs a bridge call on its own thread, as the page's script does, and gives its result while the host
     * steps; a dialog that the call shows gets the user's answer: a tap on a button, or back.
     */
    static <T> T call(Host host, String answer, Callable<T> call) throws Exception {
        // The dialog that was latest before the call is remembered, so only a dialog the call
        // itself opens gets answered.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        Thread thread = new Thread(() -> {
            try {
                // An exception is queued as the result, so the caller receives it from take()
                // instead of a value.
                result.add(call.call());
            } catch (Exception e) {
                result.add(e);
            }
        });
        // A daemon thread, so a bridge call that never returns cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        // Stepping the host lets main-thread work run, such as showing a dialog the call waits on.
        // The loop ends on a result or after 5000 ms.
        for (long deadline = System.currentTimeMillis() + 5000; result.isEmpty() && System.currentTimeMillis() < deadline; ) {
            host.step();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (answer != null && dialog != before && dialog.isShowing()) {
                if (answer.equals("back")) {
                    dialog.onBackPressed();
                } else {
                    host.tap(answer);
                }
                // Cleared so that each call answers at most one dialog.
                answer = null;
            }
            Thread.sleep(20);
        }
        assertFalse("the bridge call did not return", result.isEmpty());
        @SuppressWarnings("unchecked") T value = (T) result.take();
        return value;
    }

    static MraidFacade bridge(TestServer server, Host host) throws Exception {
        // Zone 1 serves a creative that is only an image, which is enough to get a loaded banner
        // and its bridge.
        server.file("zone-1.json", ValvonexBannerTest.zone(server, "<img src='https://localhost/ad.png'>"));
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ValvonexBannerTest.banner(host, events).loadAd(1);
        assertEquals("loaded", host.awaitEvent(events, 10000));
        return (MraidFacade) host.bridge("ValvonexMraidJsBridge");
    }

    @Test
    public void calendarEventsAndPicturesChangeOnlyAsTheUserChoseAndNumbersStayJson() throws Exception {
        TestServer server = new TestServer().file("config.json", ValvonexBannerTest.CONFIG).file("picture.png", "png");
        Host host = new Host();
        MraidFacade mraid = bridge(server, host);
        Events events = Robolectric.setupContentProvider(Events.class, "test.calendar");
        String uri = "content://test.calendar/events";

        // createCalendarEvent: the calendar app opens, the user saves event 2 and comes back.
        Thread save = new Thread(() -> {
            try {
                // startActivity blocks until the helper activity returns, so it runs on its own
                // thread while this thread looks for that activity.
                String id = mraid.startActivity("android.intent.action.INSERT", uri, "{\"title\": {\"type\": \"String\", \"value\": \"Sale\"}}");
                events.updates.add("saved " + id);
            } catch (Exception e) {
                events.updates.add(e.toString());
            }
        });
        save.setDaemon(true);
        save.start();
        Activity helper = null;
        // Polls the host's activities until an MraidHelperActivity appears or five seconds pass.
        for (long deadline = System.currentTimeMillis() + 5000; helper == null && System.currentTimeMillis() < deadline; ) {
            host.step();
            for (Activity activity : host.activities()) {
                helper = activity instanceof MraidHelperActivity ? activity : helper;
            }
        }
        assertNotNull(helper);
        // Id 2 is added before the pause and resume to stand for the user saving the event; the
        // call must return that new id.
        events.ids.add(2L);
        new Instrumentation().callActivityOnPause(helper);
        new Instrumentation().callActivityOnResume(helper);
        save.join(5000);
        assertEquals("[saved 2]", events.updates.toString());

        String times = "{\"dtstart\": {\"type\": \"Long\", \"value\": 100}}";
        // Id 1 existed before the insert, and the other URI names a different table, so both
        // updates are refused; only the event saved through the bridge may change.
        assertFalse(mraid.updateContentResolver(uri, "_id=1", times));
        assertFalse(mraid.updateContentResolver("content://test.calendar/other", "_id=2", times));
        assertTrue(mraid.updateContentResolver(uri, "_id=2", times));
        // The id reaches the provider as a bound argument, "_id=? [2]", not spliced into the
        // selection text.
        assertEquals("[saved 2, _id=? [2] dtstart=100]", events.updates.toString());


        String picture = "https://localhost:" + server.server.getPort() + "/picture.png";
        // Called without asking the user first: nothing is fetched.
        assertFalse(call(host, null, () -> mraid.storePicture(picture)));

        // The user leaves the dialog with back: that is a no.
        assertFalse(call(host, "back", () -> mraid.requestUserPermission("Save picture", "Save this picture?")));
        assertFalse(call(host, null, () -> mraid.storePicture(picture)));
        // After the refusal, no request for the picture may have reached the server.
        for (AdServer.Request request : server.server.getRequests()) {
            assertFalse(request.path, request.path.equals("/picture.png"));
        }

        // The user says yes: the picture is fetched.
        assertTrue(call(host, "Yes", () -> mraid.requestUserPermission("Save picture", "Save this picture?")));
        call(host, null, () -> mraid.storePicture(picture));
        server.request("/picture.png");

        // The app's own files stay in the app, even when the user says yes.
        File secret = new File(helper.getFilesDir(), "secret.png");
        try (FileOutputStream out = new FileOutputStream(secret)) {
            // A real 4x4 PNG, so the refusal cannot come from the file failing to decode as an
            // image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(call(host, "Yes", () -> mraid.requestUserPermission("Save picture", "Save this picture?")));
        // Even with the user's permission, a file URI into the app's own files directory yields
        // false.
        assertFalse(call(host, null, () -> mraid.storePicture("file://" + secret.getPath())));

        // A device whose language writes 52,5 for 52.5.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // 52.5 and 13.25 are exact in binary floating point, so the parsed doubles match
            // within the small delta.
            LocationManager.setLocation(52.5f, 13.25f, 10f, 0f, 0f, 1000L);
            // With GERMANY as the default locale, a locale-formatted number would read 52,5, which
            // is not valid JSON; the parse and the lat and lon checks would catch that.
            JSONObject location = new JSONObject(mraid.getLocation());
            assertEquals(52.5, location.getDouble("lat"), 0.001);
            assertEquals(13.25, location.getDouble("lon"), 0.001);
        } finally {
            // Restored in finally so a failing assertion does not leave later tests running under
            // the German locale.
            Locale.setDefault(locale);
        }
    }
}
