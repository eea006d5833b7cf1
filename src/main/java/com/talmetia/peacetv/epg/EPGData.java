/*
 * Read-only access to a list of channels, each owning a list of program events, addressed by
 * channel and event index.
 */
package com.talmetia.peacetv.epg;

import com.talmetia.peacetv.model.Item;

import java.util.List;

public interface EPGData {

    public Item getChannel(int channelIndex);

    public List<Item> getEvents(int channelIndex);

    public Item getEvent(int channelIndex, int eventIndex);

    int getChannelCount();

    public boolean hasData();

}
