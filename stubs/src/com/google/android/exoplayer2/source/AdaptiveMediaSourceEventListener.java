// Stand-in for ExoPlayer 2.x's AdaptiveMediaSourceEventListener, cut to the stand-in's one load (the manifest or
// playlist), reported on the source's event handler.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

public interface AdaptiveMediaSourceEventListener {

    void onLoadCompleted(Uri uri, long loadDurationMs);

    void onLoadError(Uri uri, IOException error);
}
