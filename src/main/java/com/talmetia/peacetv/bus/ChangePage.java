package com.talmetia.peacetv.bus;

/**
 * Event bus event: the main pager shows the page at this position.
 */
public class ChangePage {
    /**
     * Position in the pager's page order; nothing here checks its range.
     */
    private final int position;

    public ChangePage(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
