/*
 * Turns a JSON description of a piece of content into a PlayerConfig.Builder, and writes a
 * PlayerConfig back out as JSON. buildFromJSONConfig reads the top-level keys one at a time and
 * passes the sideloadedTracks array to JSONtoSideloadedTracks. It then calls checkDrmConfigs last;
 * that method picks between two licence-service layouts and a custom per-system layout, with help
 * from stringToDrm, environmentToUrl and getCustomDrmConfiguration. The class holds no state, and
 * its private constructor blocks instances. A missing required key or a wrongly typed value
 * surfaces as JSONException, while an unrecognised type or system name surfaces as
 * IllegalArgumentException.
 */
package com.branovex.sdk.configuration;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.SecurityLevel;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.utils.DataUtils;
import com.branovex.logutils.Log;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonConfig {

    /**
     * Only a log tag, so the mismatch with the class name has no effect on behaviour.
     */
    private static final String TAG = "PlayerConfig";

    /**
     * The string constants are the exact, case-sensitive values expected in the JSON; "dash" or
     * "Dash" would not match any of them.
     */
    private static final String CONTENT_TYPE_AUTO = "AUTO";
    private static final String CONTENT_TYPE_DASH = "DASH";
    private static final String CONTENT_TYPE_SMOOTH = "SMOOTH";
    private static final String CONTENT_TYPE_HLS = "HLS";
    private static final String CONTENT_TYPE_FILE = "FILE";

    private static final String SIDELOADED_TRACK_TYPE_THUMBNAIL = "THUMBNAIL";
    private static final String SIDELOADED_TRACK_TYPE_SUBTITLE = "SUBTITLE";

    private static final String DRM_TYPE_NONE = "NONE";
    private static final String DRM_TYPE_DRMTODAY = "DRMTODAY";
    private static final String DRM_TYPE_DRMTODAY_ONBOARD = "DRMTODAY_ONBOARD";
    private static final String DRM_TYPE_CUSTOM = "CUSTOM";

    private static final String DRM_SYSTEM_AUTO = "AUTO";
    private static final String DRM_SYSTEM_WIDEVINE = "WIDEVINE";
    private static final String DRM_SYSTEM_OMA = "OMA";
    private static final String DRM_SYSTEM_PLAYREADY = "PLAYREADY";
    private static final String DRM_SYSTEM_FAIRPLAY = "FAIRPLAY";
    private static final String DRM_SYSTEM_CLEAR_KEY = "CLEAR_KEY";
    private static final String DRM_SYSTEM_WISE_PLAY = "WISE_PLAY";
    private static final String DRM_SYSTEM_BRANOVEX = "BRANOVEX";

    private CommonConfig() {

    }

    /**
     * Generates a {@link com.branovex.android.player.PlayerConfig.Builder} from
     * the given Json.
     *
     * @param jsonConfig the Json.
     * @return A {@link com.branovex.android.player.PlayerConfig.Builder}. No call to 'get()' has been done.
     * @throws JSONException in case of errors.
     */
    public static PlayerConfig.Builder buildFromJSONConfig(
        @NonNull
        String jsonConfig)
        throws JSONException {
        final JSONObject json = new JSONObject(jsonConfig);
        // contentUrl is the only top-level key that must be present; getString throws
        // JSONException when it is missing.
        final PlayerConfig.Builder builder = new PlayerConfig.Builder(json.getString("contentUrl"));
        // The version is only logged and does not change how any key is parsed.
        Log.d(TAG, "JSON version: " + (json.has("version") ? json.getString("version") : "Unknown"));

        // optString yields an empty string when id is absent, so the builder always receives a
        // non-null id from here.
        builder.id(json.optString("id"));

        if (json.has("contentType")) {
            final String cType = json.getString("contentType");
            // -1 auto, 0 DASH, 1 HLS, 2 Smooth Streaming, 3 file
            int contentType = -1;
            switch (cType) {
                case CONTENT_TYPE_AUTO: break;
                case CONTENT_TYPE_DASH: contentType = 0; break;
                case CONTENT_TYPE_HLS: contentType = 1; break;
                case CONTENT_TYPE_SMOOTH: contentType = 2; break;
                case CONTENT_TYPE_FILE: contentType = 3; break;
                // An unknown name throws IllegalArgumentException rather than JSONException, so a
                // caller that only catches JSONException will not catch this failure.
                default: throw new IllegalArgumentException("Unexpected content type: " + cType);
            }
            builder.contentType(contentType);
        }
        if (json.has("startTimeMs")) {
            // The JSON holds milliseconds and the builder takes microseconds, so 1500 becomes
            // 1,500,000.
            builder.positionUs(json.getLong("startTimeMs") * 1000);
        }
        if (json.has("autoPlay")) {
            builder.autoPlay(json.getBoolean("autoPlay"));
        }
        if (json.has("live")) {
            builder.live(json.getBoolean("live"));
        }
        if (json.has("threesixty")) {
            builder.threesixty(json.getBoolean("threesixty"));
        }
        if (json.has("preferredTextLanguage")) {
            builder.preferredTextLanguage(json.getString("preferredTextLanguage"));
        }
        if (json.has("preferredAudioLanguage")) {
            builder.preferredAudioLanguage(json.getString("preferredAudioLanguage"));
        }
        if (json.has("metaData")) {
            // These five map-like keys must hold JSON objects; getJSONObject throws JSONException
            // if the value is, for example, a string or an array.
            builder.metaData(DataUtils.JSONtoBundle(json.getJSONObject("metaData")));
        }
        if (json.has("contentParameters")) {
            builder.contentParameters(DataUtils.JSONtoBundle(json.getJSONObject("contentParameters")));
        }
        if (json.has("contentQueryParameters")) {
            builder.contentQueryParameters(DataUtils.JSONtoBundle(json.getJSONObject("contentQueryParameters")));
        }
        if (json.has("segmentParameters")) {
            builder.segmentParameters(DataUtils.JSONtoBundle(json.getJSONObject("segmentParameters")));
        }
        if (json.has("segmentQueryParameters")) {
            builder.segmentQueryParameters(DataUtils.JSONtoBundle(json.getJSONObject("segmentQueryParameters")));
        }
        if (json.has("configurationUrl")) {
            builder.configurationUrl(json.getString("configurationUrl"));
        }
        if (json.has("userId")) {
            builder.userID(json.getString("userId"));
        }
        if (json.has("forceInStreamDrmInitData")) {
            builder.forceInStreamDrmInitData(json.getBoolean("forceInStreamDrmInitData"));
        }
        if (json.has("sideloadedTracks")) {
            builder.sideloadedTracks(JSONtoSideloadedTracks(json.getJSONArray("sideloadedTracks")));
        }

        // DRM is handled after every other key, so a DRM failure abandons a builder that is
        // otherwise filled.
        checkDrmConfigs(json, builder);

        return builder;
    }

    /**
     * Writes keys under the same names that buildFromJSONConfig reads, so the fields written here
     * can be parsed back by it.
     */
    @NonNull
    public static JSONObject configToJSON(
        @NonNull
        PlayerConfig config)
        throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("version", "1");
        json.put("id", config.id);
        json.put("contentUrl", config.contentUrl);
        // Any contentType outside 0 to 3, including -1, is written as AUTO.
        String sType = CONTENT_TYPE_AUTO;
        switch (config.contentType) {
            case 0: sType = CONTENT_TYPE_DASH; break;
            case 1: sType = CONTENT_TYPE_HLS; break;
            case 2: sType = CONTENT_TYPE_SMOOTH; break;
            case 3: sType = CONTENT_TYPE_FILE; break;
        }
        json.putOpt("contentType", sType);
        // Integer division truncates, so positionUs 1,500,999 is written as 1500 ms and reads back
        // as 1,500,000 µs.
        json.putOpt("startTimeMs", config.positionUs / 1000);
        json.putOpt("autoPlay", config.autoPlay);
        json.putOpt("live", config.live);
        json.putOpt("threesixty", config.threesixty);
        // putOpt skips a null value, so an unset language leaves its key out instead of writing
        // null.
        json.putOpt("preferredTextLanguage", config.preferredTextLanguage);
        json.putOpt("preferredAudioLanguage", config.preferredAudioLanguage);
        if (config.sideloadedTracks.size() > 0) {
            final JSONArray tracks = new JSONArray();
            for (SideloadedTrack sideloadedTrack : config.sideloadedTracks) {
                final JSONObject track = new JSONObject();
                // A track type that matches neither case is written as an empty string.
                String trackType = "";
                switch (sideloadedTrack.trackType) {
                    case SUBTITLE: trackType = SIDELOADED_TRACK_TYPE_SUBTITLE; break;
                    case THUMBNAIL: trackType = SIDELOADED_TRACK_TYPE_THUMBNAIL; break;
                }
                track.put("trackType", trackType);

                track.put("url", sideloadedTrack.url);
                track.putOpt("mimeType", sideloadedTrack.mimeType);
                track.putOpt("intervalMs", sideloadedTrack.intervalMs);
                track.putOpt("gridWidth", sideloadedTrack.gridWidth);
                track.putOpt("gridHeight", sideloadedTrack.gridHeight);
                track.putOpt("language", sideloadedTrack.language);
                track.putOpt("label", sideloadedTrack.label);
                track.putOpt("kind", sideloadedTrack.kind);
                tracks.put(track);
            }
            json.put("sideloadedTracks", tracks);
        }
        // metaData is only written when it holds entries, so an empty bundle leaves the key out
        // entirely.
        if (config.metaData != null && !config.metaData.isEmpty()) {
            json.put("metaData", DataUtils.bundleToJSON(config.metaData));
        }
        json.putOpt("contentParameters", DataUtils.bundleToJSON(config.contentParameters));
        json.putOpt("contentQueryParameters", DataUtils.bundleToJSON(config.contentQueryParameters));
        json.putOpt("segmentParameters", DataUtils.bundleToJSON(config.segmentParameters));
        json.putOpt("segmentQueryParameters", DataUtils.bundleToJSON(config.segmentQueryParameters));
        json.putOpt("configurationUrl", config.configurationUrl);

        return json;
    }

    /**
     * Reads drmType, drmSystem and drmConfiguration from the top-level JSON, and sets at most one
     * DrmConfiguration on the builder.
     */
    private static void checkDrmConfigs(JSONObject json, PlayerConfig.Builder builder) throws JSONException {
        // An absent drmType counts as NONE, and in that case drmConfiguration is not required at
        // all.
        String drmType = json.optString("drmType", DRM_TYPE_NONE);
        if (drmType.equals(DRM_TYPE_NONE)) {
            return;
        }

        // Required for every drmType except NONE, including values that match no case below; when
        // it is missing, getJSONObject throws JSONException.
        final JSONObject drmConfiguration = json.getJSONObject("drmConfiguration");
        String drmSystem = json.optString("drmSystem", DRM_SYSTEM_AUTO);
        // This is parsed before the type switch, so OMA, FAIRPLAY or an unknown drmSystem throws
        // IllegalArgumentException for every DRM type. That includes CUSTOM, where the value is
        // only used for the BRANOVEX entry.
        final Drm drm = stringToDrm(drmSystem);
        // A drmType that matches no case ends the method quietly, with no DRM set and no error.
        switch (drmType) {
            case DRM_TYPE_DRMTODAY: {
                // environment, userId, sessionId and merchant are all required here; getString
                // throws JSONException for any that is missing.
                final String environment = drmConfiguration.getString("environment");
                final String url = environmentToUrl(environment);
                final String userId = drmConfiguration.getString("userId");
                final String sessionId = drmConfiguration.getString("sessionId");
                final String merchant = drmConfiguration.getString("merchant");
                // optString returns an empty string when offlineId is absent, and the check before
                // offlineId is set treats that empty string as not given.
                final String offlineId = drmConfiguration.optString("offlineId");

                DrmTodayConfiguration.Builder drmBuilder = new DrmTodayConfiguration.Builder(url, userId, sessionId, merchant);
                if (drmConfiguration.has("assetId")) {
                    drmBuilder.assetId(drmConfiguration.getString("assetId"));
                }
                if (drmConfiguration.has("variantId")) {
                    drmBuilder.variantId(drmConfiguration.getString("variantId"));
                }
                if (drmConfiguration.has("authToken")) {
                    // authToken is only read for DRMTODAY; DRMTODAY_ONBOARD ignores it.
                    drmBuilder.authToken(drmConfiguration.getString("authToken"));
                }
                drmBuilder.drm(drm);
                if (!offlineId.isEmpty()) {
                    drmBuilder.offlineId(offlineId);
                }
                builder.drmConfiguration(drmBuilder.get());
                return;
            }

            case DRM_TYPE_DRMTODAY_ONBOARD: {
                // This type takes the licence URL directly from baseUrl rather than from an
                // environment name, and only baseUrl is required.
                String url = drmConfiguration.getString("baseUrl");
                // Missing credentials become empty strings rather than causing a failure.
                final String userId = drmConfiguration.optString("userId", "");
                final String sessionId = drmConfiguration.optString("sessionId", "");
                final String merchant = drmConfiguration.optString("merchant", "");

                DrmTodayConfiguration.Builder drmBuilder = new DrmTodayConfiguration.Builder(url, userId, sessionId, merchant);
                if (drmConfiguration.has("assetId")) {
                    drmBuilder.assetId(drmConfiguration.getString("assetId"));
                }
                if (drmConfiguration.has("variantId")) {
                    drmBuilder.variantId(drmConfiguration.getString("variantId"));
                }

                drmBuilder.drm(drm);
                builder.drmConfiguration(drmBuilder.get());
                return;
            }

            case DRM_TYPE_CUSTOM: {
                JSONObject widevine = null;
                if (drmConfiguration.has(DRM_SYSTEM_WIDEVINE)) {
                    widevine = drmConfiguration.getJSONObject(DRM_SYSTEM_WIDEVINE);
                }
                JSONObject playready = null;
                if (drmConfiguration.has(DRM_SYSTEM_PLAYREADY)) {
                    playready = drmConfiguration.getJSONObject(DRM_SYSTEM_PLAYREADY);
                }
                JSONObject fairplay = null;
                if (drmConfiguration.has(DRM_SYSTEM_FAIRPLAY)) {
                    fairplay = drmConfiguration.getJSONObject(DRM_SYSTEM_FAIRPLAY);
                }
                JSONObject branovex = null;
                if (drmConfiguration.has(DRM_SYSTEM_BRANOVEX)) {
                    branovex = drmConfiguration.getJSONObject(DRM_SYSTEM_BRANOVEX);
                }

                // The order of preference is as follows. The WIDEVINE entry wins when the device's
                // best DRM is Widevine, and the PLAYREADY entry wins when it is PlayReady.
                // Otherwise the BRANOVEX entry is used, then WIDEVINE, then PLAYREADY. It throws
                // only when none of these three entries is present.
                Drm bestDrm = DrmUtils.selectBestDrm(Drm.BestAvailable);
                // Example: if the device's best DRM is PlayReady and only the WIDEVINE entry is
                // present, the PlayReady branch is skipped, BRANOVEX is null, and the WIDEVINE
                // entry is used with Drm.Widevine.
                if (bestDrm == Drm.Widevine && widevine != null) {
                    builder.drmConfiguration(getCustomDrmConfiguration(widevine, Drm.Widevine));
                    return;
                } else if (bestDrm == Drm.Playready && playready != null) {
                    builder.drmConfiguration(getCustomDrmConfiguration(playready, Drm.Playready));
                    return;
                } else if (branovex != null) {
                    // Only this entry takes its Drm from drmSystem, where AUTO and BRANOVEX both
                    // resolve to BestAvailable.
                    builder.drmConfiguration(getCustomDrmConfiguration(branovex, drm));
                 } else if (widevine != null) {
                    // The fallback branches set the configuration without returning, and they then
                    // leave the switch, which ends the method.
                    builder.drmConfiguration(getCustomDrmConfiguration(widevine, Drm.Widevine));
                } else if (playready != null) {
                    builder.drmConfiguration(getCustomDrmConfiguration(playready, Drm.Playready));
                } else {
                    throw new IllegalArgumentException("Unexpected DRM system");
                }

            }
        }
    }

    /**
     * Builds the configuration for one per-system entry of a CUSTOM DRM setup; licensingUrl is the
     * only key it requires.
     */
    private static DrmConfiguration getCustomDrmConfiguration(JSONObject json, Drm drm) throws JSONException {
        String url = json.getString("licensingUrl");
        // Stays null when offlineId is absent, unlike the DRMTODAY branch, which uses an empty
        // string.
        String offlineId = null;
        if (json.has("offlineId")) {
            offlineId = json.getString("offlineId");
        }
        Drm audioDrm = null;
        if (json.has("audioDrmSystem")) {
            // Goes through the same name mapping as drmSystem, so an audioDrmSystem of OMA or
            // FAIRPLAY throws IllegalArgumentException.
            audioDrm = stringToDrm(json.getString("audioDrmSystem"));
        }
        // If absent, key rotation is off and Widevine L3 is not forced, while clear samples are
        // played without keys by default.
        boolean keyRotation = json.optBoolean("keyRotation", false);
        boolean forceWidevineL3 = json.optBoolean("forceWidevineL3", false);
        boolean playClearSamplesWithoutKeys = json.optBoolean("playClearSamplesWithoutKeys", true);
        // Default is the "time unset" marker
        long renewalThreshold = json.optLong("renewalThreshold", Long.MIN_VALUE + 1);

        // Starts as an empty Bundle, so requestParameters is never null even when
        // licensingParameters is absent.
        Bundle requestParameters = new Bundle();
        if (json.has("licensingParameters")) {
            requestParameters = DataUtils.JSONtoBundle(json.getJSONObject("licensingParameters"));
        }


        return new DrmConfiguration.Builder()
            .url(url)
            .playClearSamplesWithoutKeys(playClearSamplesWithoutKeys)
            .drm(drm)
            .audioDrm(audioDrm)
            .offlineId(offlineId)
            .requestParameters(requestParameters)
            .keyRotation(keyRotation)
            .forceWidevineL3(forceWidevineL3)
            .renewalThresholdMs(renewalThreshold)
            .get();
    }

    /**
     * Keeps the array order and throws on the first track whose trackType is unknown or missing.
     */
    @NonNull
    private static ArrayList<SideloadedTrack> JSONtoSideloadedTracks(JSONArray tracksArray)
        throws JSONException {
        // Presizes the list to the array length, because exactly one track is added per element.
        final ArrayList<SideloadedTrack> sideloadedTracks = new ArrayList<>(tracksArray.length());
        for (int trackIdx = 0; trackIdx < tracksArray.length(); trackIdx++) {
            final JSONObject track = tracksArray.getJSONObject(trackIdx);
            SideloadedTrack.Builder builder;
            // trackType is required, and getString throws JSONException when it is missing.
            String trackType = track.getString("trackType");
            switch (trackType) {
                case SIDELOADED_TRACK_TYPE_THUMBNAIL: {
                    SideloadedTrack.ThumbnailBuilder thumbnailBuilder = new SideloadedTrack.ThumbnailBuilder();
                    if (track.has("gridWidth")) {
                        thumbnailBuilder.gridWidth(track.getInt("gridWidth"));
                    }
                    if (track.has("gridHeight")) {
                        thumbnailBuilder.gridHeight(track.getInt("gridHeight"));
                    }
                    if (track.has("intervalMs")) {
                        thumbnailBuilder.intervalMs(track.getLong("intervalMs"));
                    }
                    builder = thumbnailBuilder;
                    break;
                }
                case SIDELOADED_TRACK_TYPE_SUBTITLE: {
                    SideloadedTrack.SubtitleBuilder subtitleBuilder = new SideloadedTrack.SubtitleBuilder();
                    if (track.has("language")) {
                        subtitleBuilder.language(track.getString("language"));
                    }
                    if (track.has("label")) {
                        subtitleBuilder.label(track.getString("label"));
                    }
                    if (track.has("kind")) {
                        subtitleBuilder.kind(track.getString("kind"));
                    }
                    builder = subtitleBuilder;
                    break;
                }
                default: throw new IllegalArgumentException("Unexpected SideloadedTrack type: " + trackType);
            }
            // mimeType and url apply to both track kinds, so they are set after the switch on
            // whichever builder was chosen.
            if (track.has("mimeType")) {
                builder.mimeType(track.getString("mimeType"));
            }
            // url is optional here; any rule that a track needs a URL is left to the builder's
            // get().
            if (track.has("url")) {
                builder.url(track.getString("url"));
            }
            sideloadedTracks.add(builder.get());
        }
        return sideloadedTracks;
    }

    /**
     * Ranks DRM systems by the security level the device reports for each. A system with no level
     * sorts lowest; SECURE_MEDIA_PATH outranks ROOT_OF_TRUST, and ROOT_OF_TRUST outranks the rest.
     */
    private final static class DrmComparator implements Comparator<Drm> {
        @Override
        public int compare(Drm drm1, Drm drm2) {
            if (drm1.equals(drm2)) {
                return 0;
            } else {
                final SecurityLevel sc1 = DrmUtils.getDeviceSecurityLevel(drm1);
                final SecurityLevel sc2 = DrmUtils.getDeviceSecurityLevel(drm2);
                // Example: if drm1 has no level and drm2 has any level, the result is -1, so drm1
                // sorts first.
                if (sc1 == null) {
                    if (sc2 == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
                if (sc2 == null) {
                    return 1;
                }
                // Returns 1 whenever the first level is SECURE_MEDIA_PATH, before the second level
                // is looked at.
                if (sc1.equals(SecurityLevel.SECURE_MEDIA_PATH)) {
                    return 1;
                } else if  (sc2.equals(SecurityLevel.SECURE_MEDIA_PATH)) {
                    return -1;
                }
                if (sc1.equals(SecurityLevel.ROOT_OF_TRUST)) {
                    return 1;
                } else if  (sc2.equals(SecurityLevel.ROOT_OF_TRUST)) {
                    return -1;
                }
                // Reached when both levels are non-null and neither is SECURE_MEDIA_PATH nor
                // ROOT_OF_TRUST.
                throw new IllegalArgumentException("Unexpected drm comparison: " + drm1 + " and " + drm2);
            }
        }
    }

    @NonNull
    private static Drm stringToDrm(
        @NonNull
        String strDrm)
        throws IllegalArgumentException {
        // Names are case-sensitive. AUTO and BRANOVEX both map to BestAvailable. OMA and FAIRPLAY
        // are known names but still throw, the same as an unknown value.
        switch (strDrm) {
            case DRM_SYSTEM_AUTO:
            case DRM_SYSTEM_BRANOVEX:
                return Drm.BestAvailable;
            case DRM_SYSTEM_WIDEVINE:
                return Drm.Widevine;
            case DRM_SYSTEM_PLAYREADY:
                return Drm.Playready;
            case DRM_SYSTEM_CLEAR_KEY:
                return Drm.Clearkey;
            case DRM_SYSTEM_WISE_PLAY:
                return Drm.Wiseplay;
            case DRM_SYSTEM_OMA:
            case DRM_SYSTEM_FAIRPLAY:
            default:
                throw new IllegalArgumentException("Unexpected DRM system: " + strDrm);
        }
    }

    /**
     * Maps the three environment names TESTING, STAGING and PRODUCTION to the licence server base
     * URL that DRMTODAY uses. Matching is case-sensitive, and any other name throws
     * IllegalArgumentException.
     */
    private static String environmentToUrl(String environment) throws IllegalArgumentException {
        switch (environment) {
            case "TESTING":
                return "https://lic.test.drmtoday.com";
            case "STAGING":
                return "https://lic.staging.drmtoday.com";
            case "PRODUCTION":
                return "https://lic.drmtoday.com";
            default:
                throw new IllegalArgumentException("Unexpected environment: " + environment);
        }
    }
}
