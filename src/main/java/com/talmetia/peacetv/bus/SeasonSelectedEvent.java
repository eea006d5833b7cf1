/*
 * Immutable event carrying two Item values, a series and a season; the constructor takes the
 * series first, opposite to the field order.
 */
package com.talmetia.peacetv.bus;

import com.talmetia.peacetv.model.Item;

public class SeasonSelectedEvent {
    private final Item season;
    private final Item series;

    public SeasonSelectedEvent(Item series, Item season) {
        this.season = season;
        this.series = series;
    }

    public Item getSeason() {
        return season;
    }

    public Item getSeries() {
        return series;
    }
}
