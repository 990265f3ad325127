/*
 * Runs under Robolectric only so that Android's Bundle and org.json work in a plain JVM. It parses
 * the file with CommonConfig.buildFromJSONConfig, prints the JSON that configToJSON writes back
 * with two-space indents, and then prints a few fields directly from the PlayerConfig.
 */
package com.branovex.sdk.configuration;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.PlayerConfig;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example caller: reads the JSON file named by -Dconfig (default example/player-config.json)
 * and prints what it turns into. Run it with: mvn test -Dtest=ConfigExample -Dconfig=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigExample {

    @Test
    public void printConfiguration() throws Exception {
        String file = System.getProperty("config", "example/player-config.json");
        // A relative path is resolved against the working directory, which is the project
        // directory when the test is run with mvn.
        PlayerConfig config = CommonConfig.buildFromJSONConfig(Files.readString(Paths.get(file))).get();
        System.out.println(CommonConfig.configToJSON(config).toString(2));

        System.out.println("userID: " + config.userID);
        System.out.println("forceInStreamDrmInitData: " + config.forceInStreamDrmInitData);
        DrmConfiguration drm = config.drmConfiguration;
        // With no DRM it stops here. Otherwise it prints the base DRM fields, plus the identity
        // fields when the configuration is a DrmTodayConfiguration.
        if (drm == null) {
            System.out.println("drmConfiguration: none");
            return;
        }
        System.out.println("drmConfiguration: " + drm.getClass().getSimpleName()
            + ", drm " + drm.drm + ", url " + drm.url + ", offlineId " + drm.offlineId);
        if (drm instanceof DrmTodayConfiguration) {
            DrmTodayConfiguration today = (DrmTodayConfiguration) drm;
            System.out.println("userId " + today.userId + ", sessionId " + today.sessionId + ", merchant " + today.merchant);
        }
    }
}
