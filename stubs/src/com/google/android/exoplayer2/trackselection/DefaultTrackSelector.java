// Stand-in for ExoPlayer 2.x's DefaultTrackSelector: selects nothing (see MappingTrackSelector).
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends MappingTrackSelector {

    public DefaultTrackSelector(AdaptiveVideoTrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
