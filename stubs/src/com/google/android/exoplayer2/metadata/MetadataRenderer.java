// Stand-in for ExoPlayer 2.x's MetadataRenderer: only its Output type; the stand-in player reads no metadata.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {

    public interface Output {
    }
}
