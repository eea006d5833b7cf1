// Stand-in for ExoPlayer 2.x's AudioRendererEventListener: the stand-in player decodes no audio, so nothing is
// ever reported to it.
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
