package com.branovex.android.drm;

/**
 * How well a DRM system protects the content on this device, from strongest to weakest.
 */
public enum SecurityLevel {
    /** Decryption and decoding in a trusted environment (Widevine L1). */
    SECURE_MEDIA_PATH,
    /** Decryption in a trusted environment, decoding outside it (Widevine L2). */
    ROOT_OF_TRUST,
    /** Decryption and decoding in software only (Widevine L3). */
    SOFTWARE
}
