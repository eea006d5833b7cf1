// Stand-in for ExoPlayer 2.x's Timeline (as its SinglePeriodTimeline): one window of a duration (C.TIME_UNSET if
// unknown), seekable or not, dynamic (live) or static.
package com.google.android.exoplayer2;

public class Timeline {

    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
        public long durationUs;

        public long getDurationMs() {
            return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
        }
    }

    private final long durationUs;
    private final boolean isSeekable;
    private final boolean isDynamic;

    public Timeline(long durationUs, boolean isSeekable, boolean isDynamic) {
        this.durationUs = durationUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
    }

    public int getWindowCount() {
        return 1;
    }

    /**
     * windowIndex is ignored; ExoPlayer's Timeline fills the window at that index.
     */
    public Window getWindow(int windowIndex, Window window) {
        window.durationUs = durationUs;
        window.isSeekable = isSeekable;
        window.isDynamic = isDynamic;
        return window;
    }
}
