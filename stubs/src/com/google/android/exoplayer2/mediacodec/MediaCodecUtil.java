// Stand-in for ExoPlayer 2.x's MediaCodecUtil: only the exception type the app reads (never thrown).
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {

    public static class DecoderQueryException extends Exception {
    }
}
