/*
 * Backs EPGData with the given channel list, held rather than copied, where each channel's events
 * are its child items.
 */
package com.talmetia.peacetv.epg;

import com.talmetia.peacetv.model.Item;

import java.util.ArrayList;
import java.util.List;

public class EPGDataImpl implements EPGData{

    /**
     * The empty initial list is replaced by the constructor argument, which may be null.
     */
    private List<Item>channels = new ArrayList<>();

    public EPGDataImpl(List<Item> channels) {
        this.channels = channels;
    }

    @Override
    public Item getChannel(int channelIndex) {
        return channels.get(channelIndex);
    }

    @Override
    public List<Item> getEvents(int channelIndex) {
        return channels.get(channelIndex).getItems();
    }

    @Override
    public Item getEvent(int channelIndex, int eventIndex) {
        // Throws IndexOutOfBoundsException for bad indexes, and NullPointerException if the
        // channel's getItems returns null.
        return channels.get(channelIndex).getItems().get(eventIndex);
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public boolean hasData() {
        // The only null-safe method here; the others throw when the list is null.
        return channels != null && !channels.isEmpty();
    }
}
