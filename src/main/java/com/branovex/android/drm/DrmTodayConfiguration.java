/*
 * Adds viewer identity fields to the base DRM settings. Its Builder takes the URL, user, session
 * and merchant in its constructor, while asset, variant and auth token stay null unless their
 * setters are called. The constructor runs super(builder) to copy the inherited fields before its
 * own, and get() is overridden so that it builds this subclass.
 */
package com.branovex.android.drm;

/**
 * DRM settings for a licence server that identifies the viewer by user, session and merchant.
 */
public class DrmTodayConfiguration extends DrmConfiguration {

    public final String userId;
    public final String sessionId;
    public final String merchant;
    public final String assetId;
    public final String variantId;
    public final String authToken;

    /**
     * Private, so only Builder.get() can create an instance.
     */
    private DrmTodayConfiguration(Builder builder) {
        super(builder);
        userId = builder.userId;
        sessionId = builder.sessionId;
        merchant = builder.merchant;
        assetId = builder.assetId;
        variantId = builder.variantId;
        authToken = builder.authToken;
    }

    public static class Builder extends DrmConfiguration.Builder {
        private final String userId;
        private final String sessionId;
        private final String merchant;
        private String assetId;
        private String variantId;
        private String authToken;

        /**
         * @param url the licence server's URL, kept as given.
         */
        public Builder(String url, String userId, String sessionId, String merchant) {
            // Goes through the inherited setter because the parent builder's url field is private
            // and this class cannot assign it directly.
            url(url);
            this.userId = userId;
            this.sessionId = sessionId;
            this.merchant = merchant;
        }

        public Builder assetId(String assetId) {
            this.assetId = assetId;
            return this;
        }

        public Builder variantId(String variantId) {
            this.variantId = variantId;
            return this;
        }

        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        /**
         * The covariant return saves callers a cast. The inherited setters still return
         * DrmConfiguration.Builder, though, so a chain that calls one of them before assetId,
         * variantId or authToken can no longer reach those setters without a cast.
         */
        @Override
        public DrmTodayConfiguration get() {
            return new DrmTodayConfiguration(this);
        }
    }
}
