/*
 * Holds DRM settings as final fields that can only be filled through the nested Builder, whose
 * get() copies every builder field into a new instance. The constructor is protected so that a
 * subclass builder can pass itself in and reuse the same copy before adding its own fields. A
 * field the caller never sets keeps the builder's default: null references and false flags, except
 * that clear samples play without keys and the renewal threshold starts at the "time unset"
 * marker.
 */
package com.branovex.android.drm;

import android.os.Bundle;

/**
 * The DRM settings of a player configuration: where to get licences and how to use them.
 */
public class DrmConfiguration {

    public final String url;
    public final Drm drm;
    public final Drm audioDrm;
    public final String offlineId;
    /**
     * The Bundle is stored by reference, so changes the caller makes to it after get() show
     * through this field.
     */
    public final Bundle requestParameters;
    public final boolean keyRotation;
    public final boolean forceWidevineL3;
    public final boolean playClearSamplesWithoutKeys;
    /**
     * Long.MIN_VALUE + 1 when the builder was never given a threshold; the tests expect a JSON
     * renewalThreshold of 5000 to arrive here as 5000.
     */
    public final long renewalThresholdMs;

    /**
     * Reads the builder's private fields directly, which Java allows because Builder is nested in
     * this class.
     */
    protected DrmConfiguration(Builder builder) {
        url = builder.url;
        drm = builder.drm;
        audioDrm = builder.audioDrm;
        offlineId = builder.offlineId;
        requestParameters = builder.requestParameters;
        keyRotation = builder.keyRotation;
        forceWidevineL3 = builder.forceWidevineL3;
        playClearSamplesWithoutKeys = builder.playClearSamplesWithoutKeys;
        renewalThresholdMs = builder.renewalThresholdMs;
    }

    public static class Builder {
        private String url;
        private Drm drm;
        private Drm audioDrm;
        private String offlineId;
        private Bundle requestParameters;
        private boolean keyRotation;
        private boolean forceWidevineL3;
        /**
         * Defaults to true, unlike the other flags, so a caller who never sets it gets clear
         * samples played without keys.
         */
        private boolean playClearSamplesWithoutKeys = true;
        // The "time unset" marker (Long.MIN_VALUE + 1).
        private long renewalThresholdMs = Long.MIN_VALUE + 1;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder drm(Drm drm) {
            this.drm = drm;
            return this;
        }

        public Builder audioDrm(Drm audioDrm) {
            this.audioDrm = audioDrm;
            return this;
        }

        public Builder offlineId(String offlineId) {
            this.offlineId = offlineId;
            return this;
        }

        public Builder requestParameters(Bundle requestParameters) {
            this.requestParameters = requestParameters;
            return this;
        }

        public Builder keyRotation(boolean keyRotation) {
            this.keyRotation = keyRotation;
            return this;
        }

        public Builder forceWidevineL3(boolean forceWidevineL3) {
            this.forceWidevineL3 = forceWidevineL3;
            return this;
        }

        public Builder playClearSamplesWithoutKeys(boolean playClearSamplesWithoutKeys) {
            this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
            return this;
        }

        public Builder renewalThresholdMs(long renewalThresholdMs) {
            this.renewalThresholdMs = renewalThresholdMs;
            return this;
        }

        /**
         * Each call builds a new instance from the builder's current values, so setter calls made
         * afterwards do not change configurations built earlier.
         */
        public DrmConfiguration get() {
            return new DrmConfiguration(this);
        }
    }
}
