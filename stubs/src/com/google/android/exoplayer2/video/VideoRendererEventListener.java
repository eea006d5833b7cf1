// Stand-in for ExoPlayer 2.x's VideoRendererEventListener: the stand-in player decodes no video, so nothing is
// ever reported to it.
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}
