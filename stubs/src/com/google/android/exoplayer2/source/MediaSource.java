// Stand-in for ExoPlayer 2.x's MediaSource: a source tells its listener its timeline, or the error of its load,
// from any thread (the player takes both over to the main looper). Sources that read nothing (all but HLS) keep
// the default: one static window of unknown duration.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {

    interface Listener {
        void onSourceInfoRefreshed(Timeline timeline, Object manifest);

        void onSourceError(IOException error);
    }

    /**
     * Reports at once with nothing loaded; ExoPlayer's MediaSource has no default body.
     */
    default void prepareSource(Listener listener) {
        listener.onSourceInfoRefreshed(new Timeline(C.TIME_UNSET, false, false), null);
    }
}
