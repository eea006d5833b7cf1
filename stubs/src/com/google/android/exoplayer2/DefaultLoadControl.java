// Stand-in for ExoPlayer 2.x's DefaultLoadControl: the stand-in player buffers nothing, so it holds nothing.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
