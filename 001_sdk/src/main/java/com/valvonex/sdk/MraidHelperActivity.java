/*
 * Launches an external activity described by string extras on its own launch intent (an action, a
 * data URI and a JSON object of typed extras), then finishes itself once the user comes back.
 * onCreate builds and starts the target intent. onResume finishes this activity on its second
 * call, which comes after the launched activity returns. Both the normal finish and a failure to
 * build or start the intent fire the helper-finished event through MraidEventManager, keyed by
 * requestId.
 */
package com.valvonex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.util.Vlog;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MraidHelperActivity extends Activity {

    private static final String LOG_TAG = "MraidHelperActivity";
    /**
     * False until the first onResume that follows onCreate; only a resume after that one, when the
     * launched activity has returned, finishes this activity.
     */
    private AtomicBoolean finishOnResume = new AtomicBoolean(false);
    private String requestId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Read before the try block because both the success path in onResume and the failure path
        // in the catch fire the finished event under this id.
        requestId = getIntent().getStringExtra("requestId");
        String action = getIntent().getStringExtra("action");
        String data = getIntent().getStringExtra("data");
        String extras = getIntent().getStringExtra("extras");
        Vlog.v(LOG_TAG, "Starting activity with intent action=" + action + ", data=" + data + ", and extras=" + extras);
        try {
            Intent intent = new Intent(action);
            intent.setData(Uri.parse(data));
            // Each entry maps a key to an object with type and value, e.g. {"n": {"type":
            // "Integer", "value": 3}} puts int 3 under n. Entries whose value is not an object are
            // ignored.
            JSONObject extrasJson = new JSONObject(extras);
            Iterator<String> keys = extrasJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = extrasJson.optJSONObject(key);
                if (value == null) {
                    // Entries that are not typed JSON objects are ignored
                } else if ("Boolean".equals(value.opt("type"))) {
                    intent.putExtra(key, value.optBoolean("value"));
                } else if ("Integer".equals(value.opt("type"))) {
                    intent.putExtra(key, value.optInt("value"));
                } else if ("Long".equals(value.opt("type"))) {
                    intent.putExtra(key, value.optLong("value"));
                } else if ("Float".equals(value.opt("type")) || "Double".equals(value.opt("type"))) {
                    // Float and Double both become a double extra, so 1.5 declared as Float
                    // arrives as the double 1.5.
                    intent.putExtra(key, value.optDouble("value"));
                } else if ("String".equals(value.opt("type"))) {
                    intent.putExtra(key, value.optString("value"));
                } else {
                    // Any other type name stores the value as a string, e.g. type "Char" with
                    // value "x" becomes the String "x"; a missing value stores null.
                    intent.putExtra(key, value.opt("value") != null ? value.opt("value").toString() : null);
                }
            }
            startActivity(intent);
        } catch (Exception e) {
            // Any exception from parsing the URI, parsing the JSON or starting the activity ends
            // up here, so the activity never stays open without a launched target.
            e.printStackTrace();
            // The ad waits for this activity to finish
            MraidEventManager.fireHelperActivityFinishedEvent(requestId);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first onResume only sets the flag; the next one finishes this activity.
        if (!finishOnResume.get()) {
            finishOnResume.set(true);
            return;
        }

        if (finishOnResume.get()) {
            MraidEventManager.fireHelperActivityFinishedEvent(requestId);
            this.finish();
        }
    }

}
