package com.branovex.android.drm;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

/**
 * Asks the device, through MediaDrm, which DRM systems it has and how secure each one is.
 */
public final class DrmUtils {

    private static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
    private static final UUID CLEARKEY_UUID = UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e");
    private static final UUID WISEPLAY_UUID = UUID.fromString("3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c");

    /** The order in which BestAvailable looks for a supported system. */
    private static final Drm[] PREFERENCE = {Drm.Widevine, Drm.Playready, Drm.Wiseplay, Drm.Clearkey};

    private DrmUtils() {

    }

    /**
     * @return for BestAvailable the first system of Widevine, PlayReady, WisePlay and ClearKey that
     * the device supports; for any other Drm that Drm when the device supports it; else null.
     */
    public static Drm selectBestDrm(Drm drm) {
        if (drm != Drm.BestAvailable) {
            return isSupported(drm) ? drm : null;
        }
        for (Drm candidate : PREFERENCE) {
            if (isSupported(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return the device's security level for that DRM system (BestAvailable: the one that
     * selectBestDrm picks), or null when the device lacks it or reports an unknown level.
     */
    public static SecurityLevel getDeviceSecurityLevel(Drm drm) {
        final Drm system = selectBestDrm(drm);
        if (system == null) {
            return null;
        }
        final String level;
        try (MediaDrm mediaDrm = new MediaDrm(toUuid(system))) {
            level = mediaDrm.getPropertyString("securityLevel");
        } catch (UnsupportedSchemeException e) {
            return null;
        }
        if (level == null) {
            return null;
        }
        switch (level) {
            case "L1": return SecurityLevel.SECURE_MEDIA_PATH;
            case "L2": return SecurityLevel.ROOT_OF_TRUST;
            case "L3": return SecurityLevel.SOFTWARE;
            default: return null;
        }
    }

    private static boolean isSupported(Drm drm) {
        return MediaDrm.isCryptoSchemeSupported(toUuid(drm));
    }

    private static UUID toUuid(Drm drm) {
        switch (drm) {
            case Widevine: return WIDEVINE_UUID;
            case Playready: return PLAYREADY_UUID;
            case Clearkey: return CLEARKEY_UUID;
            case Wiseplay: return WISEPLAY_UUID;
            default: throw new IllegalArgumentException("No DRM system for " + drm);
        }
    }
}
