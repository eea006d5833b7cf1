/*
 * Writes one Logcat line under a single tag for each player and media-source callback shown. One
 * instance can be registered with the player and with the sources, since it implements all of
 * their listener interfaces. Loading, state, timeline, track and load-completion events are logged
 * at debug level. Player and load errors go to error level with the exception attached. The track
 * selector passed in is consulted only to report whether tracks are currently mapped.
 */
package com.talmetia.peacetv.exoplayer;

import android.net.Uri;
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

/**
 * Logs the player's and the media sources' events.
 */
public class EventLogger implements ExoPlayer.EventListener, AudioRendererEventListener, VideoRendererEventListener,
        MetadataRenderer.Output, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {

    /**
     * Logcat tag for every line this class writes.
     */
    private static final String TAG = "EventLogger";

    /**
     * Read only in onTracksChanged.
     */
    private final MappingTrackSelector trackSelector;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        log("loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        log("state [" + playWhenReady + ", " + state + "]");
    }

    @Override
    public void onPositionDiscontinuity() {
        log("positionDiscontinuity");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Describes only the first window, read into a new Window object.
        Timeline.Window window = timeline.getWindow(0, new Timeline.Window());
        log("timeline [windows=" + timeline.getWindowCount() + ", durationMs=" + window.getDurationMs()
                + ", seekable=" + window.isSeekable + ", dynamic=" + window.isDynamic + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // The exception is passed so its stack trace is logged.
        Log.e(TAG, "playerFailed", e);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Reports only whether the selector has mapped tracks, not which.
        log("tracks [" + (trackSelector.getCurrentMappedTrackInfo() == null ? "none mapped" : "mapped") + "]");
    }

    @Override
    public void onLoadCompleted(Uri uri, long loadDurationMs) {
        log("loadCompleted [" + uri + ", " + loadDurationMs + " ms]");
    }

    @Override
    public void onLoadError(Uri uri, IOException error) {
        // Failed load from an extractor source, with the URI that failed.
        Log.e(TAG, "loadError [" + uri + "]", error);
    }

    @Override
    public void onLoadError(IOException error) {
        Log.e(TAG, "loadError", error);
    }

    private void log(String message) {
        // Debug level.
        Log.d(TAG, message);
    }
}
