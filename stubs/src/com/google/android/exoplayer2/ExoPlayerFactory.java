// Stand-in for ExoPlayer 2.x's ExoPlayerFactory: makes the stand-in SimpleExoPlayer (no renderers, no DRM).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context, MappingTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl, Object drmSessionManager,
                                                    int extensionRendererMode) {
        // All arguments are ignored, unlike ExoPlayer, which builds its renderers from them.
        return new SimpleExoPlayer();
    }
}
