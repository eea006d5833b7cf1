// Stand-in for ExoPlayer 2.x's ExoPlaybackException: the stand-in player raises only source errors (a failed
// playlist load); renderer errors never happen as nothing is decoded.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    public final int type = TYPE_SOURCE;

    ExoPlaybackException(IOException cause) {
        super(cause);
    }

    /**
     * This returns the cause whatever the type, unlike ExoPlayer, which throws unless type is
     * TYPE_RENDERER.
     */
    public Exception getRendererException() {
        return (Exception) getCause();
    }
}
