// Stand-in for ExoPlayer 2.x's DefaultBandwidthMeter: measures nothing (no adaptive track choice in the stand-in).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
