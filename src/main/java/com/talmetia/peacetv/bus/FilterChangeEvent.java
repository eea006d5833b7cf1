/*
 * Carries no data; subscribers react to the event's type alone.
 */
package com.talmetia.peacetv.bus;

public class FilterChangeEvent {
    public FilterChangeEvent() {
    }
}
