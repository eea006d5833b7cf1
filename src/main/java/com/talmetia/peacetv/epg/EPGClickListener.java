/*
 * Callbacks for taps on a channel, a program event or the reset control, giving indexes into the
 * EPG data.
 */
package com.talmetia.peacetv.epg;

import com.talmetia.peacetv.model.Item;

public interface EPGClickListener {
    public void onChannelClicked(int channelIndex, Item channel);
    public void onEventClicked(int channelIndex, int eventIndex, Item event);

    public void onResetButtonClicked();
}
