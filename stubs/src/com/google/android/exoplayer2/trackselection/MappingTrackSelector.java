// Stand-in for ExoPlayer 2.x's MappingTrackSelector: the stand-in player has no renderers, so no tracks are ever
// mapped (getCurrentMappedTrackInfo() is null).
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {

    public static final class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;

        public int getTrackTypeRendererSupport(int trackType) {
            return RENDERER_SUPPORT_NO_TRACKS;
        }
    }

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }
}
