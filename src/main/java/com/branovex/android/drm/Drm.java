package com.branovex.android.drm;

/**
 * A DRM system, or BestAvailable for the strongest one that the device supports.
 */
public enum Drm {
    BestAvailable,
    Widevine,
    Playready,
    Clearkey,
    Wiseplay
}
