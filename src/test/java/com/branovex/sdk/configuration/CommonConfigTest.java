/*
 * Checks CommonConfig's conversions between JSON text and PlayerConfig under Robolectric, using
 * Android's org.json and Bundle. Most tests build a config from a JSON string through the build
 * helper and then assert on its fields. One test writes a config back out with configToJSON and
 * reads the result again, and another feeds in faulty input. The shadow MediaDrm makes Widevine
 * the only supported scheme for the single test that lists it, so the CUSTOM DRM choice can be
 * checked both with and without device support.
 */
package com.branovex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaDrm;
import android.os.Bundle;
import android.util.Log;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.models.SideloadedTrack;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

// Android's org.json takes single-quoted strings, which keeps the JSON here readable.
@RunWith(RobolectricTestRunner.class)
public class CommonConfigTest {

    /** A device whose only DRM system is Widevine. */
    @Implements(MediaDrm.class)
    public static class ShadowWidevineMediaDrm {
        @Implementation
        protected static boolean isCryptoSchemeSupported(UUID uuid) {
            return uuid.equals(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"));
        }
    }

    /**
     * Sets drmSystem to PLAYREADY and gives two entries. BRANOVEX has only a URL, while WIDEVINE
     * sets every option to a value that differs from the builder default, so the tests can tell
     * which entry was used from any single field.
     */
    private static final String CUSTOM = "{'contentUrl':'u','drmType':'CUSTOM','drmSystem':'PLAYREADY','drmConfiguration':{"
        + "'BRANOVEX':{'licensingUrl':'https://b'},"
        + "'WIDEVINE':{'licensingUrl':'https://w','offlineId':'o1','audioDrmSystem':'CLEAR_KEY','keyRotation':true,"
        + "'forceWidevineL3':true,'playClearSamplesWithoutKeys':false,'renewalThreshold':5000,"
        + "'licensingParameters':{'k':'v'}}}}";

    /**
     * Each call parses the string and returns a new PlayerConfig from get().
     */
    private static PlayerConfig build(String json) throws JSONException {
        return CommonConfig.buildFromJSONConfig(json).get();
    }

    @Test
    public void readsPlainOptions() throws JSONException {
        // Expects contentType HLS to become 1, a startTimeMs of 1500 to become 1,500,000 µs, the
        // userId key to fill the userID field, and a JSON without drmType to leave
        // drmConfiguration null.
        PlayerConfig config = build("{'contentUrl':'https://c/m.m3u8','id':'a1','contentType':'HLS','startTimeMs':1500,"
            + "'autoPlay':true,'live':true,'threesixty':true,'preferredTextLanguage':'de','preferredAudioLanguage':'fr',"
            + "'configurationUrl':'https://c/cfg','userId':'u1','forceInStreamDrmInitData':true,'metaData':{'title':'A'},"
            + "'contentParameters':{'a':'1'},'contentQueryParameters':{'b':'2'},'segmentParameters':{'c':'3'},"
            + "'segmentQueryParameters':{'d':4}}");
        assertEquals("https://c/m.m3u8", config.contentUrl);
        assertEquals("a1", config.id);
        assertEquals(1, config.contentType);
        assertEquals(1_500_000L, config.positionUs);
        assertTrue(config.autoPlay && config.live && config.threesixty && config.forceInStreamDrmInitData);
        assertEquals("de", config.preferredTextLanguage);
        assertEquals("fr", config.preferredAudioLanguage);
        assertEquals("https://c/cfg", config.configurationUrl);
        assertEquals("u1", config.userID);
        assertEquals("A", config.metaData.getString("title"));
        assertEquals("1", config.contentParameters.getString("a"));
        assertEquals("2", config.contentQueryParameters.getString("b"));
        assertEquals("3", config.segmentParameters.getString("c"));
        // 'd' is a JSON number rather than a string, so it is read back with getInt.
        assertEquals(4, config.segmentQueryParameters.getInt("d"));
        assertNull(config.drmConfiguration);

        // The names are listed in the order that makes index i map to i - 1: AUTO -1, DASH 0, HLS
        // 1, SMOOTH 2, FILE 3. The name also serves as the assertion message, so a failure shows
        // which case broke.
        String[] names = {"AUTO", "DASH", "HLS", "SMOOTH", "FILE"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], i - 1, build("{'contentUrl':'u','contentType':'" + names[i] + "'}").contentType);
        }
    }

    @Test
    public void readsSideloadedTracksInOrder() throws JSONException {
        // Gives each track only its own kind's fields and expects the two tracks to come out in
        // input order with every field copied.
        PlayerConfig config = build("{'contentUrl':'u','sideloadedTracks':["
            + "{'trackType':'SUBTITLE','url':'https://c/de.vtt','mimeType':'text/vtt','language':'de','label':'Deutsch','kind':'captions'},"
            + "{'trackType':'THUMBNAIL','url':'https://c/t.jpg','mimeType':'image/jpeg','gridWidth':5,'gridHeight':4,'intervalMs':2000}]}");
        assertEquals(2, config.sideloadedTracks.size());
        SideloadedTrack subtitle = config.sideloadedTracks.get(0);
        assertEquals(SideloadedTrack.TrackType.SUBTITLE, subtitle.trackType);
        assertEquals("https://c/de.vtt", subtitle.url);
        assertEquals("text/vtt", subtitle.mimeType);
        assertEquals("de", subtitle.language);
        assertEquals("Deutsch", subtitle.label);
        assertEquals("captions", subtitle.kind);
        SideloadedTrack thumbnails = config.sideloadedTracks.get(1);
        assertEquals(SideloadedTrack.TrackType.THUMBNAIL, thumbnails.trackType);
        assertEquals("https://c/t.jpg", thumbnails.url);
        assertEquals("image/jpeg", thumbnails.mimeType);
        assertEquals(5, thumbnails.gridWidth);
        assertEquals(4, thumbnails.gridHeight);
        assertEquals(2000L, thumbnails.intervalMs);
    }

    @Test
    public void readsDrmTodayConfigurations() throws JSONException {
        // Each environment name must map to its own fixed licence URL. The loop checks all three
        // names with otherwise identical JSON.
        String[][] environments = {{"TESTING", "https://lic.test.drmtoday.com"},
            {"STAGING", "https://lic.staging.drmtoday.com"}, {"PRODUCTION", "https://lic.drmtoday.com"}};
        for (String[] environment : environments) {
            // The cast throws ClassCastException if DRMTODAY ever produces the base class, so the
            // test also checks which type is built.
            DrmTodayConfiguration drm = (DrmTodayConfiguration) build("{'contentUrl':'u','drmType':'DRMTODAY',"
                + "'drmSystem':'WIDEVINE','drmConfiguration':{'environment':'" + environment[0] + "','userId':'u1',"
                + "'sessionId':'s1','merchant':'m1','assetId':'a1','variantId':'v1','authToken':'t1','offlineId':'o1'}}")
                .drmConfiguration;
            assertEquals(environment[1], drm.url);
            assertEquals(Drm.Widevine, drm.drm);
            assertEquals("u1", drm.userId);
            assertEquals("s1", drm.sessionId);
            assertEquals("m1", drm.merchant);
            assertEquals("a1", drm.assetId);
            assertEquals("v1", drm.variantId);
            assertEquals("t1", drm.authToken);
            assertEquals("o1", drm.offlineId);
        }

        // Expects DRMTODAY_ONBOARD to take baseUrl as the URL unchanged and, since drmSystem is
        // absent, to default to BestAvailable.
        DrmTodayConfiguration onboard = (DrmTodayConfiguration) build("{'contentUrl':'u','drmType':'DRMTODAY_ONBOARD',"
            + "'drmConfiguration':{'baseUrl':'https://lic.example/own','merchant':'m2','assetId':'a2'}}").drmConfiguration;
        assertEquals("https://lic.example/own", onboard.url);
        assertEquals(Drm.BestAvailable, onboard.drm);
        assertEquals("m2", onboard.merchant);
        assertEquals("", onboard.userId);
        assertEquals("a2", onboard.assetId);
    }

    @Test
    @Config(shadows = ShadowWidevineMediaDrm.class)
    public void customTakesWidevineEntryOnWidevineDevice() throws JSONException {
        // On a device with only Widevine, the WIDEVINE entry must win even though drmSystem says
        // PLAYREADY. All its options must be copied, including licensingParameters into
        // requestParameters and renewalThreshold into renewalThresholdMs.
        DrmConfiguration drm = build(CUSTOM).drmConfiguration;
        assertEquals("https://w", drm.url);
        assertEquals(Drm.Widevine, drm.drm);
        assertEquals(Drm.Clearkey, drm.audioDrm);
        assertEquals("o1", drm.offlineId);
        assertTrue(drm.keyRotation && drm.forceWidevineL3);
        assertFalse(drm.playClearSamplesWithoutKeys);
        assertEquals(5000L, drm.renewalThresholdMs);
        assertEquals("v", drm.requestParameters.getString("k"));
    }

    @Test
    public void customFallsBackWithoutDeviceDrm() throws JSONException {
        // With no shadow the test expects no supported DRM, so the BRANOVEX entry and drmSystem
        // PLAYREADY are used. Every other field keeps the builder default, including the
        // Long.MIN_VALUE + 1 marker, and requestParameters is empty rather than null.
        DrmConfiguration drm = build(CUSTOM).drmConfiguration;
        assertEquals("https://b", drm.url);
        assertEquals(Drm.Playready, drm.drm);
        assertNull(drm.audioDrm);
        assertNull(drm.offlineId);
        assertFalse(drm.keyRotation || drm.forceWidevineL3);
        assertTrue(drm.playClearSamplesWithoutKeys);
        assertEquals(Long.MIN_VALUE + 1, drm.renewalThresholdMs);
        assertTrue(drm.requestParameters.isEmpty());

        // With no drmSystem and no BRANOVEX entry, the test expects the WIDEVINE entry to be
        // chosen over PLAYREADY. When PLAYREADY is the only entry, it expects PLAYREADY to be
        // used.
        drm = build("{'contentUrl':'u','drmType':'CUSTOM','drmConfiguration':{"
            + "'PLAYREADY':{'licensingUrl':'https://p'},'WIDEVINE':{'licensingUrl':'https://w'}}}").drmConfiguration;
        assertEquals("https://w", drm.url);
        assertEquals(Drm.Widevine, drm.drm);
        drm = build("{'contentUrl':'u','drmType':'CUSTOM','drmConfiguration':{'PLAYREADY':{'licensingUrl':'https://p'}}}")
            .drmConfiguration;
        assertEquals("https://p", drm.url);
        assertEquals(Drm.Playready, drm.drm);
    }

    @Test
    public void writesConfigurationBack() throws JSONException {
        // metaData covers one value of each kind: string, int, double, a nested object, and
        // 10000000000, which is too big for an int, so org.json reads it as a Long.
        JSONObject in = new JSONObject("{'id':'a1','contentUrl':'https://c/m.mpd','contentType':'DASH','startTimeMs':2000,"
            + "'autoPlay':true,'live':false,'threesixty':true,'preferredTextLanguage':'de','preferredAudioLanguage':'fr',"
            + "'sideloadedTracks':[{'trackType':'SUBTITLE','url':'https://c/de.vtt','mimeType':'text/vtt','language':'de',"
            + "'label':'Deutsch','kind':'captions'},{'trackType':'THUMBNAIL','url':'https://c/t.jpg','mimeType':'image/jpeg',"
            + "'gridWidth':5,'gridHeight':4,'intervalMs':2000}],"
            + "'metaData':{'title':'A','season':2,'rating':4.5,'views':10000000000,'extra':{'hd':true}},"
            + "'contentParameters':{'token':'t1'},'contentQueryParameters':{'q':'1'},'segmentParameters':{'s':'2'},"
            + "'segmentQueryParameters':{'sq':'3'},'configurationUrl':'https://c/cfg'}");
        // Expects the output to carry version "1" and every input key with an equal value; extra
        // keys in the output are allowed.
        JSONObject out = CommonConfig.configToJSON(build(in.toString()));
        assertEquals("1", out.getString("version"));
        assertContains(in, out);

        // Clears the log so that index 0 is the first PlayerConfig entry logged by this build,
        // which must be a debug message naming the version.
        ShadowLog.clear();
        build(out.toString());
        assertEquals("JSON version: 1", ShadowLog.getLogsForTag("PlayerConfig").get(0).msg);
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("PlayerConfig").get(0).type);

        // Built without JSON. The test expects 1,500,999 µs to be written as 1500 ms, contentType
        // -1 as AUTO, and the empty track list, the empty metaData and the unset parameter Bundles
        // to be left out.
        out = CommonConfig.configToJSON(new PlayerConfig.Builder("u").positionUs(1_500_999)
            .metaData(new Bundle()).get());
        assertEquals("AUTO", out.getString("contentType"));
        assertEquals(1500L, out.getLong("startTimeMs"));
        assertFalse(out.has("sideloadedTracks") || out.has("metaData") || out.has("contentParameters"));
    }

    /** Every value of expected stands in actual under the same key, nested objects and arrays alike. */
    private static void assertContains(Object expected, Object actual) throws JSONException {
        // Recurses through objects by key and through arrays index by index. Keys that appear only
        // in actual are ignored, but arrays must have the same length.
        if (expected instanceof JSONObject) {
            JSONObject object = (JSONObject) expected;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                assertTrue(key, ((JSONObject) actual).has(key));
                assertContains(object.get(key), ((JSONObject) actual).get(key));
            }
        } else if (expected instanceof JSONArray) {
            assertEquals(((JSONArray) expected).length(), ((JSONArray) actual).length());
            for (int i = 0; i < ((JSONArray) expected).length(); i++) {
                assertContains(((JSONArray) expected).get(i), ((JSONArray) actual).get(i));
            }
        } else {
            // Both values must be Double or neither is; then their string forms are compared. So
            // Integer 2 matches Long 2, but 4.5 cannot match the string "4.5".
            assertEquals(expected.getClass() == Double.class, actual.getClass() == Double.class);
            assertEquals(String.valueOf(expected), String.valueOf(actual));
        }
    }

    @Test
    public void rejectsFaultyConfigurations() {
        // A missing contentUrl, or CUSTOM without drmConfiguration, must raise JSONException.
        String[] missing = {"{'id':'a1'}", "{'contentUrl':'u','drmType':'CUSTOM'}"};
        for (String json : missing) {
            assertThrows(json, JSONException.class, () -> build(json));
        }
        String today = "{'contentUrl':'u','drmType':'DRMTODAY','drmConfiguration':{'userId':'u1','sessionId':'s1','merchant':'m1',";
        String custom = "{'contentUrl':'u','drmType':'CUSTOM','drmConfiguration':{'BRANOVEX':{'licensingUrl':'b'}},'drmSystem':";
        // Each case uses a name the parser must reject with IllegalArgumentException: lower-case
        // "dash" (names are case-sensitive), track type AUDIO, environment DEVELOPMENT, drmSystem
        // OMA, FAIRPLAY or NAGRA, and a CUSTOM configuration whose only entry is FAIRPLAY.
        String[] unknown = {"{'contentUrl':'u','contentType':'dash'}",
            "{'contentUrl':'u','sideloadedTracks':[{'trackType':'AUDIO','url':'a'}]}",
            today + "'environment':'DEVELOPMENT'}}", custom + "'OMA'}", custom + "'FAIRPLAY'}", custom + "'NAGRA'}",
            "{'contentUrl':'u','drmType':'CUSTOM','drmConfiguration':{'FAIRPLAY':{'licensingUrl':'f'}}}"};
        for (String json : unknown) {
            assertThrows(json, IllegalArgumentException.class, () -> build(json));
        }
    }
}
