/*
 * Receives the start and end of the visible time range, in epoch milliseconds.
 */
package com.talmetia.peacetv.epg;

public interface EPGListener {
	public void onDateChanged(long start, long end);
}
