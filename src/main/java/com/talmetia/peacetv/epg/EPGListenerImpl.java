/*
 * Abstract no-op base, so subclasses override onDateChanged only as needed.
 */
package com.talmetia.peacetv.epg;

public abstract class EPGListenerImpl implements EPGListener {
	@Override
	public void onDateChanged(long start, long end) {
		
	}
}
