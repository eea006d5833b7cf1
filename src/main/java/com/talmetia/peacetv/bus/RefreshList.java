package com.talmetia.peacetv.bus;

/**
 * Event bus event broadcast to notify item lists of data changed
 */
public class RefreshList {
    public RefreshList() {
    }
}
