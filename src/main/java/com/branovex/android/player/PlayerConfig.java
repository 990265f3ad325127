/*
 * Describes one playback request as public final fields that are built only through Builder. The
 * Builder constructor takes the required content URL, each setter changes one field and returns
 * the builder for chaining, and get() copies every field into a new PlayerConfig. Defaults are
 * contentType -1, position 0, false flags, null references and an empty track list. The Bundles
 * and the track list are passed by reference from caller to builder to config, so later changes to
 * them show through in configs already built.
 */
package com.branovex.android.player;

import android.os.Bundle;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.models.SideloadedTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player plays and how: the content, playback options, sideloaded tracks and DRM.
 */
public class PlayerConfig {

    public final String id;
    public final String contentUrl;
    /** -1 auto, 0 DASH, 1 HLS, 2 Smooth Streaming, 3 file. */
    public final int contentType;
    /**
     * Microseconds. The tests expect a JSON startTimeMs of 1500 to become 1,500,000 here, and a
     * value of 1,500,999 to be written back as 1500 ms, so the part below a millisecond is
     * dropped.
     */
    public final long positionUs;
    public final boolean autoPlay;
    public final boolean live;
    public final boolean threesixty;
    public final String preferredTextLanguage;
    public final String preferredAudioLanguage;
    /**
     * Keeps the order the tracks were given in. It is null only if the caller passes null to the
     * setter, because the builder starts with an empty list.
     */
    public final List<SideloadedTrack> sideloadedTracks;
    public final Bundle metaData;
    /**
     * This field and the three Bundles after it are key-value sets kept as given; nothing here
     * checks their keys or value types.
     */
    public final Bundle contentParameters;
    public final Bundle contentQueryParameters;
    public final Bundle segmentParameters;
    public final Bundle segmentQueryParameters;
    public final String configurationUrl;
    public final String userID;
    public final boolean forceInStreamDrmInitData;
    /**
     * Null when no DRM was set. It may hold a DrmTodayConfiguration, which callers tell apart from
     * the base class with instanceof.
     */
    public final DrmConfiguration drmConfiguration;

    /**
     * Private, so Builder.get() is the only way to create a config.
     */
    private PlayerConfig(Builder builder) {
        id = builder.id;
        contentUrl = builder.contentUrl;
        contentType = builder.contentType;
        positionUs = builder.positionUs;
        autoPlay = builder.autoPlay;
        live = builder.live;
        threesixty = builder.threesixty;
        preferredTextLanguage = builder.preferredTextLanguage;
        preferredAudioLanguage = builder.preferredAudioLanguage;
        sideloadedTracks = builder.sideloadedTracks;
        metaData = builder.metaData;
        contentParameters = builder.contentParameters;
        contentQueryParameters = builder.contentQueryParameters;
        segmentParameters = builder.segmentParameters;
        segmentQueryParameters = builder.segmentQueryParameters;
        configurationUrl = builder.configurationUrl;
        userID = builder.userID;
        forceInStreamDrmInitData = builder.forceInStreamDrmInitData;
        drmConfiguration = builder.drmConfiguration;
    }

    public static class Builder {
        /**
         * Final, so it can only be set through the constructor; null is not rejected here.
         */
        private final String contentUrl;
        private String id;
        /**
         * Starts at -1, which the field's comment names auto.
         */
        private int contentType = -1;
        private long positionUs;
        private boolean autoPlay;
        private boolean live;
        private boolean threesixty;
        private String preferredTextLanguage;
        private String preferredAudioLanguage;
        /**
         * Each builder gets its own list, but every config built from the same builder shares that
         * one list object.
         */
        private List<SideloadedTrack> sideloadedTracks = new ArrayList<>();
        private Bundle metaData;
        private Bundle contentParameters;
        private Bundle contentQueryParameters;
        private Bundle segmentParameters;
        private Bundle segmentQueryParameters;
        private String configurationUrl;
        private String userID;
        private boolean forceInStreamDrmInitData;
        private DrmConfiguration drmConfiguration;

        public Builder(String contentUrl) {
            this.contentUrl = contentUrl;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Stores any int without a range check, including values outside -1 to 3.
         */
        public Builder contentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder positionUs(long positionUs) {
            this.positionUs = positionUs;
            return this;
        }

        public Builder autoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public Builder live(boolean live) {
            this.live = live;
            return this;
        }

        public Builder threesixty(boolean threesixty) {
            this.threesixty = threesixty;
            return this;
        }

        public Builder preferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
            return this;
        }

        public Builder preferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }

        /**
         * Replaces the list rather than adding to it, and accepts null.
         */
        public Builder sideloadedTracks(List<SideloadedTrack> sideloadedTracks) {
            this.sideloadedTracks = sideloadedTracks;
            return this;
        }

        public Builder metaData(Bundle metaData) {
            this.metaData = metaData;
            return this;
        }

        public Builder contentParameters(Bundle contentParameters) {
            this.contentParameters = contentParameters;
            return this;
        }

        public Builder contentQueryParameters(Bundle contentQueryParameters) {
            this.contentQueryParameters = contentQueryParameters;
            return this;
        }

        public Builder segmentParameters(Bundle segmentParameters) {
            this.segmentParameters = segmentParameters;
            return this;
        }

        public Builder segmentQueryParameters(Bundle segmentQueryParameters) {
            this.segmentQueryParameters = segmentQueryParameters;
            return this;
        }

        public Builder configurationUrl(String configurationUrl) {
            this.configurationUrl = configurationUrl;
            return this;
        }

        public Builder userID(String userID) {
            this.userID = userID;
            return this;
        }

        public Builder forceInStreamDrmInitData(boolean forceInStreamDrmInitData) {
            this.forceInStreamDrmInitData = forceInStreamDrmInitData;
            return this;
        }

        public Builder drmConfiguration(DrmConfiguration drmConfiguration) {
            this.drmConfiguration = drmConfiguration;
            return this;
        }

        /**
         * Copies references rather than contents, so the lists and Bundles are shared between the
         * builder and the config it returns.
         */
        public PlayerConfig get() {
            return new PlayerConfig(this);
        }
    }
}
