package com.talmetia.peacetv.exoplayer;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.Locale;

/**
 * Logs the player's and the media sources' events, each with the seconds since the logger was made.
 */
public class EventLogger implements ExoPlayer.EventListener, AudioRendererEventListener, VideoRendererEventListener,
        MetadataRenderer.Output, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {

    private static final String TAG = "EventLogger";

    private final MappingTrackSelector trackSelector;
    private final long startTimeMs = SystemClock.elapsedRealtime();

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        log("loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        log("state [" + playWhenReady + ", " + stateName(state) + "]");
    }

    @Override
    public void onPositionDiscontinuity() {
        log("positionDiscontinuity");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        Timeline.Window window = timeline.getWindow(0, new Timeline.Window());
        log("timeline [windows=" + timeline.getWindowCount() + ", durationMs=" + window.getDurationMs()
                + ", seekable=" + window.isSeekable + ", dynamic=" + window.isDynamic + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Log.e(TAG, "playerFailed [" + time() + "]", e);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        log("tracks [" + (trackSelector.getCurrentMappedTrackInfo() == null ? "none mapped" : "mapped") + "]");
    }

    @Override
    public void onLoadCompleted(Uri uri, long loadDurationMs) {
        log("loadCompleted [" + uri + ", " + loadDurationMs + " ms]");
    }

    @Override
    public void onLoadError(Uri uri, IOException error) {
        Log.e(TAG, "loadError [" + time() + ", " + uri + "]", error);
    }

    @Override
    public void onLoadError(IOException error) {
        Log.e(TAG, "loadError [" + time() + "]", error);
    }

    private void log(String message) {
        Log.d(TAG, message + " [" + time() + "]");
    }

    private String time() {
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - startTimeMs) / 1000f);
    }

    private static String stateName(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "BUFFERING";
            case ExoPlayer.STATE_READY:
                return "READY";
            case ExoPlayer.STATE_ENDED:
                return "ENDED";
            default:
                return "IDLE";
        }
    }
}
