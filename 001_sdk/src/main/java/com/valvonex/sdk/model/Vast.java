/*
 * Mutable holder for one parsed video ad: the video URI and its click-through URI, an end card URI
 * and its click-through URI, tracker events, and a sound flag.
 */
package com.valvonex.sdk.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Vast {
    private Uri videoUrl;
    /**
     * Starts as an empty list. The getter returns this live list, and the setter stores the
     * caller's list by reference, so changes made through either are shared.
     */
    private List<VastTrackerEvent> trackerEventList = new ArrayList<>();
    private Uri videoClickthroughUrl;
    private Uri endCardUrl;
    private Uri endCardClickthroughUrl;
    /**
     * Defaults to false, but the setter accepts null, so callers unboxing the getter's result must
     * handle null.
     */
    private Boolean isSoundOn = false;

    public Uri getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(Uri videoUrl) {
        this.videoUrl = videoUrl;
    }

    public List<VastTrackerEvent> getTrackerEventList() {
        return trackerEventList;
    }

    public void setTrackerEventList(List<VastTrackerEvent> trackerEventList) {
        this.trackerEventList = trackerEventList;
    }

    public Uri getVideoClickthroughUrl() {
        return videoClickthroughUrl;
    }

    public void setVideoClickthroughUrl(Uri videoClickthroughUrl) {
        this.videoClickthroughUrl = videoClickthroughUrl;
    }

    public Uri getEndCardUrl() {
        return endCardUrl;
    }

    public void setEndCardUrl(Uri endCardUrl) {
        this.endCardUrl = endCardUrl;
    }

    public Uri getEndCardClickthroughUrl() {
        return endCardClickthroughUrl;
    }

    public void setEndCardClickthroughUrl(Uri endCardClickthroughUrl) {
        this.endCardClickthroughUrl = endCardClickthroughUrl;
    }

    public Boolean getIsSoundOn() {
        return isSoundOn;
    }

    public void setIsSoundOn(Boolean isSoundOn) {
        this.isSoundOn = isSoundOn;
    }
}
