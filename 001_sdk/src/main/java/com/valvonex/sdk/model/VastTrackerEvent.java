/*
 * Tracker entry that pairs a playback offset with a list of URLs taken from a JSON array.
 */
package com.valvonex.sdk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class VastTrackerEvent {

    private float offsetPct;
    private List<String> urlList;

    /**
     * A null array yields an empty list; each entry is read with optString, and empty results are
     * dropped, so the list holds only non-empty strings.
     */
    public VastTrackerEvent(float offsetPct, JSONArray urlJsonArray) {
        this.offsetPct = offsetPct;
        this.urlList = new ArrayList<>();
        if (null != urlJsonArray) {
            for (int i = 0; i < urlJsonArray.length(); i++) {
                String url = urlJsonArray.optString(i, "");
                if (!TextUtils.isEmpty(url)) {
                    this.urlList.add(url);
                }
            }
        }
    }

    public float getOffsetPct() {
        return offsetPct;
    }

    public List<String> getUrlList() {
        return urlList;
    }
}
