/*
 * Identifies a pending ad request by zone and an ID, and records its creation time so callers can
 * test its age with hasExpired. Equality and hashing use zone and ID only, so tokens made at
 * different times still match.
 */
package com.valvonex.sdk.model;

import android.text.TextUtils;

import java.util.UUID;

/** Represents a token for a pending ad request */
public class RequestToken {
    private Integer zoneId;
    private String id;
    private long timestamp;

    public RequestToken(Integer zoneId) {
        this(zoneId, UUID.randomUUID().toString());
    }

    /**
     * A null zone becomes 0 and a null or empty ID becomes a random UUID, so equals and hashCode
     * never meet null fields.
     */
    public RequestToken(Integer zoneId, String id) {
        this.zoneId = zoneId == null ? 0 : zoneId;
        this.id = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
        this.timestamp = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    /**
     * Strictly greater: created at 1000 ms with max 5000, a check at 6000 gives false and one at
     * 6001 gives true.
     */
    public boolean hasExpired(long maxAgeMillis) {
        return (System.currentTimeMillis() - timestamp) > maxAgeMillis;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestToken that = (RequestToken) o;

        return zoneId.equals(that.zoneId) && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        int result = 7;
        // zoneId is auto-unboxed here, which is safe because the constructor never stores null.
        result = 31 * result + zoneId;
        result = 31 * result + id.hashCode();
        return result;
    }
}
