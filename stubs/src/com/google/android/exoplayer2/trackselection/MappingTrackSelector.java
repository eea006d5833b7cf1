// Stand-in for ExoPlayer 2.x's MappingTrackSelector: the stand-in player has no renderers, so no tracks are ever
// mapped (getCurrentMappedTrackInfo() is null).
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {

    public abstract static class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;

        public abstract int getTrackTypeRendererSupport(int trackType);
    }

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }
}
