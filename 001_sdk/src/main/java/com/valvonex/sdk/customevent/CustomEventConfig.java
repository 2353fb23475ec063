/*
 * Holds everything needed to create and load one custom event: the class name loaded by
 * reflection, an opaque data string passed to it, three tracking-URL lists, the engine, timeouts
 * and ad size. The constructor sets the class, data, lists, engine, load timeout and size. The
 * request token, expiration time and passback timeout start at null or zero and are filled in
 * later through setters. Equality compares class, data, token, timeouts, the mediated flag and
 * list contents. Hashing uses only class and data, so equal configs always hash alike.
 */
package com.valvonex.sdk.customevent;

import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CustomEventConfig {

    private String className = null;
    private String data = null;
    /**
     * These three lists belong to this object. The constructor copies into them, and the getters
     * return these same lists, so a caller who changes a list through a getter changes this config
     * and its equality.
     */
    private List<String> adRequestedTrackingUrlList = new ArrayList<>();
    private List<String> adReceivedTrackingUrlList = new ArrayList<>();
    private List<String> adUsedTrackingUrlList = new ArrayList<>();
    private boolean isMediatedAd = false;
    private String requestToken = null;
    /**
     * Stays zero until setExpirationTime is called; the constructor does not touch it.
     */
    private long expirationTime = 0;
    private long customJsPassbackTimeout = 0;
    private long loadCustomEventTimeout = 6000;
    private AdEngine adEngine = null;
    private double adWidth;
    private double adHeight;

    public CustomEventConfig(String className, String data,
                             List<String> adRequestedTrackingUrlList,
                             List<String> adReceivedTrackingUrlList,
                             List<String> adUsedTrackingUrlList,
                             AdEngine adEngine,
                             long loadCustomEventTimeout,
                             double adWidth,
                             double adHeight) {
        this.className = className;
        this.data = data;
        // addAll copies the caller's elements, so later changes to the caller's list do not reach
        // this config. A null list argument throws NullPointerException here.
        this.adRequestedTrackingUrlList.addAll(adRequestedTrackingUrlList);
        this.adReceivedTrackingUrlList.addAll(adReceivedTrackingUrlList);
        this.adUsedTrackingUrlList.addAll(adUsedTrackingUrlList);
        this.adEngine = adEngine;
        this.loadCustomEventTimeout = loadCustomEventTimeout;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<String> getAdRequestedTrackingUrlList() {
        return adRequestedTrackingUrlList;
    }

    public List<String> getAdReceivedTrackingUrlList() {
        return adReceivedTrackingUrlList;
    }

    public List<String> getAdUsedTrackingUrlList() {
        return adUsedTrackingUrlList;
    }

    public AdEngine getAdEngine() {
        return adEngine;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public long getCustomJsPassbackTimeout() {
        return customJsPassbackTimeout;
    }

    public void setCustomJsPassbackTimeout(long customJsPassbackTimeout) {
        this.customJsPassbackTimeout = customJsPassbackTimeout;
    }

    public long getLoadCustomEventTimeout() {
        return loadCustomEventTimeout;
    }

    public void setLoadCustomEventTimeout(long loadCustomEventTimeout) {
        this.loadCustomEventTimeout = loadCustomEventTimeout;
    }

    public double getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(double adWidth) {
        this.adWidth = adWidth;
    }

    public double getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(double adHeight) {
        this.adHeight = adHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CustomEventConfig that = (CustomEventConfig) o;

        // Width, height and the engine are not compared, so two configs that differ only in those
        // are equal.
        return isMediatedAd == that.isMediatedAd &&
                expirationTime == that.expirationTime &&
                customJsPassbackTimeout == that.customJsPassbackTimeout &&
                loadCustomEventTimeout == that.loadCustomEventTimeout &&
                Util.objectEquals(className, that.className) &&
                Util.objectEquals(data, that.data) &&
                Util.objectEquals(adRequestedTrackingUrlList, that.adRequestedTrackingUrlList) &&
                Util.objectEquals(adReceivedTrackingUrlList, that.adReceivedTrackingUrlList) &&
                Util.objectEquals(adUsedTrackingUrlList, that.adUsedTrackingUrlList) &&
                Util.objectEquals(requestToken, that.requestToken);
    }

    @Override
    public int hashCode() {
        // Hashes only className and data, and equals compares both, so equal objects get equal
        // hashes. With both null: 31*7 = 217, then 31*217 = 6727.
        int hash = 7;
        hash = 31 * hash + (className == null ? 0 : className.hashCode());
        hash = 31 * hash + (data == null ? 0 : data.hashCode());
        return hash;
    }
}
