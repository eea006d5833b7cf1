/*
 * Immutable event pairing a permission request code with whether it was granted, so subscribers
 * can match it to their own request.
 */
package com.talmetia.peacetv.bus;

public class PermissionGrantedEvent {

    private final int requestCode;

    private final boolean isGranted;

    public PermissionGrantedEvent(int requestCode, boolean isGranted) {
        this.requestCode = requestCode;
        this.isGranted = isGranted;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isGranted() {
        return isGranted;
    }
}
