// Stand-in for ExoPlayer 2.x's SimpleExoPlayer: decodes and renders nothing. It keeps playWhenReady, the window
// and a position that runs with SystemClock.elapsedRealtime() while READY and playing; it tells its listeners the
// source's timeline and READY once the source has one, the source's load error, and ENDED when the position
// reaches a static window's duration (a main-looper Handler tick). Video surfaces are accepted and left blank.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    /**
     * Listeners are always told on the main thread, unlike ExoPlayer, which uses the looper of the
     * thread that built the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Timeline.Window window = new Timeline.Window();
    private MediaSource source;
    private Timeline timeline;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private int windowIndex;
    // The position in ms at positionTime (elapsedRealtime); it runs on from there while playing.
    private long position;
    private long positionTime;

    private final Runnable endCheck = () -> {
        if (getCurrentPosition() >= getDuration()) {
            setState(STATE_ENDED);
        } else {
            scheduleEnd();
        }
    };

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    // Nothing is decoded, so these are never told anything.
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setMetadataOutput(MetadataRenderer.Output output) {
    }

    public void setVideoTextureView(TextureView textureView) {
    }

    public void clearVideoSurface() {
    }

    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            windowIndex = 0;
            position = 0;
            positionTime = SystemClock.elapsedRealtime();
        }
        if (resetState) {
            timeline = null;
        }
        source = mediaSource;
        setState(STATE_BUFFERING);
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        mediaSource.prepareSource(new MediaSource.Listener() {
            @Override
            public void onSourceInfoRefreshed(Timeline newTimeline, Object manifest) {
                handler.post(() -> {
                    if (source == mediaSource) {
                        timeline = newTimeline;
                        for (EventListener listener : listeners) {
                            listener.onLoadingChanged(false);
                            listener.onTimelineChanged(newTimeline, manifest);
                        }
                        setState(STATE_READY);
                    }
                });
            }

            @Override
            public void onSourceError(IOException error) {
                handler.post(() -> {
                    if (source == mediaSource) {
                        ExoPlaybackException e = new ExoPlaybackException(error);
                        for (EventListener listener : listeners) {
                            listener.onLoadingChanged(false);
                            listener.onPlayerError(e);
                        }
                        setState(STATE_IDLE);
                    }
                });
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        sync();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, 0);
    }

    /** C.TIME_UNSET seeks to the window's default position (its start). */
    public void seekTo(int windowIndex, long positionMs) {
        // There is no bounds check here, unlike ExoPlayer, which throws
        // IllegalSeekPositionException for a window index outside a non-empty timeline.
        this.windowIndex = windowIndex;
        // In a live window ExoPlayer's default position lies near the live edge, not at 0.
        position = positionMs == C.TIME_UNSET ? 0 : positionMs;
        positionTime = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    /** The window's duration in ms, C.TIME_UNSET while unknown. */
    public long getDuration() {
        return timeline == null ? C.TIME_UNSET : timeline.getWindow(windowIndex, window).getDurationMs();
    }

    /** Runs with the clock while READY and playing; held at the duration of a static window. */
    public long getCurrentPosition() {
        long current = position + (isRunning() ? SystemClock.elapsedRealtime() - positionTime : 0);
        long end = end();
        return end == C.TIME_UNSET ? current : Math.min(current, end);
    }

    public void release() {
        sync();
        source = null;
        state = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
    }

    private boolean isRunning() {
        return playWhenReady && state == STATE_READY;
    }

    private void sync() {
        position = getCurrentPosition();
        positionTime = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        sync();
        state = newState;
        // Scheduled before telling the listeners, who may release the player.
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        long end = end();
        if (isRunning() && end != C.TIME_UNSET) {
            handler.postDelayed(endCheck, end - getCurrentPosition());
        }
    }

    /** The duration of a static window; C.TIME_UNSET for a live one or an unknown duration (they never end). */
    private long end() {
        long duration = getDuration();
        return duration == C.TIME_UNSET || timeline.getWindow(windowIndex, window).isDynamic ? C.TIME_UNSET : duration;
    }
}
