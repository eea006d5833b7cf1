package com.talmetia.peacetv.epg;

import com.talmetia.peacetv.model.Item;

import java.util.List;

/**
 * Read-only access to guide data indexed by channel position and event position.
 */
public interface EPGData {

    public Item getChannel(int channelNumber);

    public List<Item> getEvents(int channelNumber);

    public Item getEvent(int channelNumber, int eventId);

    int getChannelCount();

    public boolean hasData();

}
