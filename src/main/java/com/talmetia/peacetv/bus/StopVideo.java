package com.talmetia.peacetv.bus;

/**
 * Event bus event: stop (true) or start again (false) the live page's video.
 */
public class StopVideo {
    private final boolean stop;

    /**
     * The value is fixed at construction, so a posted event never changes afterwards.
     */
    public StopVideo(boolean stop) {
        this.stop = stop;
    }

    public boolean isStop() {
        return stop;
    }
}
