/*
 * Carries whether the camera permission was granted; the value is fixed at construction and read
 * back unchanged.
 */
package com.syvovo.cbsyourday.events;

public class CameraPermissionEvent {
    private boolean mPermissionGranted;

    public CameraPermissionEvent(boolean permissionGranted) {
        mPermissionGranted = permissionGranted;
    }

    public boolean isPermissionGranted() {
        return mPermissionGranted;
    }
}
