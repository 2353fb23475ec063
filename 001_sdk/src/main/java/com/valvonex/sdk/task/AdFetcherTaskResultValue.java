package com.valvonex.sdk.task;

import com.valvonex.sdk.customevent.CustomEventConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The value class used by the ad fetcher task.  It holds the list of CustomEventConfigs parsed
 * from the ad server response and the optional banner refresh interval.
 */
public class AdFetcherTaskResultValue {

    private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
    private Long bannerRefreshInterval = null;

    /**
     * The list is stored as passed in, not copied. A null interval means no refresh value was read
     * from the response.
     */
    public AdFetcherTaskResultValue(List<CustomEventConfig> customEventConfigList, Long bannerRefreshInterval) {
        this.customEventConfigList = customEventConfigList;
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public List<CustomEventConfig> getCustomEventConfigList() {
        return customEventConfigList;
    }

    public Long getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }
}
