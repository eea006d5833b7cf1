// Stand-in for ExoPlayer 2.x's MediaCodecRenderer: only the exception type the app reads; the stand-in player
// has no decoders, so it is never thrown.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {
        public String mimeType;
        public boolean secureDecoderRequired;
        public String decoderName;
    }
}
