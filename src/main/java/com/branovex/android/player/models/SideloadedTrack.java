/*
 * Describes one sideloaded subtitle or thumbnail track as immutable fields. The abstract Builder
 * holds every field and fixes the track type in its package-private constructor, so tracks can
 * only be built from SubtitleBuilder or ThumbnailBuilder. Each of those adds setters for its own
 * kind's fields, while url and mimeType use setters shared by both. Fields that belong to the
 * other kind keep their defaults: null strings and zero numbers.
 */
package com.branovex.android.player.models;

/**
 * A track that comes from its own URL beside the content: subtitles, or a grid of thumbnails.
 */
public class SideloadedTrack {

    public enum TrackType {
        SUBTITLE,
        THUMBNAIL
    }

    public final TrackType trackType;
    public final String url;
    public final String mimeType;
    public final String language;
    public final String label;
    public final String kind;
    /**
     * This field and the two grid sizes are used by thumbnails; each is 0 for subtitles and for
     * any thumbnail builder that never sets it. The tests use a 5 by 4 grid every 2000 ms.
     */
    public final long intervalMs;
    public final int gridWidth;
    public final int gridHeight;

    private SideloadedTrack(Builder builder) {
        trackType = builder.trackType;
        url = builder.url;
        mimeType = builder.mimeType;
        language = builder.language;
        label = builder.label;
        kind = builder.kind;
        intervalMs = builder.intervalMs;
        gridWidth = builder.gridWidth;
        gridHeight = builder.gridHeight;
    }

    public abstract static class Builder {
        private final TrackType trackType;
        private String url;
        private String mimeType;
        /**
         * Package-private so that the subclass builders in this file can assign these fields
         * directly, whereas url and mimeType are private and set through the shared setters.
         */
        String language;
        String label;
        String kind;
        long intervalMs;
        int gridWidth;
        int gridHeight;

        Builder(TrackType trackType) {
            this.trackType = trackType;
        }

        /**
         * Returns the base Builder type, so a chain that calls url() first can no longer reach the
         * subclass setters without a cast; call those setters first instead.
         */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Not overridden by either subclass; it builds from whatever values have been set, so a
         * track may have no URL.
         */
        public SideloadedTrack get() {
            return new SideloadedTrack(this);
        }
    }

    public static class ThumbnailBuilder extends Builder {
        public ThumbnailBuilder() {
            super(TrackType.THUMBNAIL);
        }

        public ThumbnailBuilder gridWidth(int gridWidth) {
            this.gridWidth = gridWidth;
            return this;
        }

        public ThumbnailBuilder gridHeight(int gridHeight) {
            this.gridHeight = gridHeight;
            return this;
        }

        public ThumbnailBuilder intervalMs(long intervalMs) {
            this.intervalMs = intervalMs;
            return this;
        }
    }

    public static class SubtitleBuilder extends Builder {
        public SubtitleBuilder() {
            super(TrackType.SUBTITLE);
        }

        public SubtitleBuilder language(String language) {
            this.language = language;
            return this;
        }

        public SubtitleBuilder label(String label) {
            this.label = label;
            return this;
        }

        public SubtitleBuilder kind(String kind) {
            this.kind = kind;
            return this;
        }
    }
}
