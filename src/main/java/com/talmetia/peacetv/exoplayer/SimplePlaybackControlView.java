/*
 * Inflates the control layout and starts hidden. show makes it visible, tells the listener,
 * refreshes and schedules a hide after HIDE_TIMEOUT_MS. update reads the player and reposts itself
 * every UPDATE_INTERVAL_MS, but only while visible and with a player set; hide and detaching
 * cancel both posted actions. While the user drags the seek bar, dragging keeps update from
 * overwriting the bar and the hide timer is cancelled. Releasing the bar seeks and calls show
 * again. Seek bar values are milliseconds.
 */
package com.talmetia.peacetv.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.talmetia.peacetv.R;

import java.util.Locale;

/**
 * Playback controls: play/pause (id play), position, and for seekable windows (or catchup items) a seek bar and
 * the duration. Shown on demand and hidden after a few seconds; while shown it follows the player by polling.
 */
public class SimplePlaybackControlView extends FrameLayout {

    /**
     * Called with VISIBLE or GONE, only when the visibility actually changes.
     */
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    private static final int HIDE_TIMEOUT_MS = 3000;
    private static final int UPDATE_INTERVAL_MS = 500;

    private final ImageButton playButton;
    private final TextView positionView;
    private final TextView durationView;
    private final SeekBar seekBar;
    /**
     * Reused on every poll so update doesn't allocate.
     */
    private final Timeline.Window window = new Timeline.Window();
    private SimpleExoPlayer player;
    private VisibilityListener visibilityListener;
    /**
     * Makes the seek bar available even when the current window isn't seekable.
     */
    private boolean isCatchup;
    /**
     * True between the start and the end of a seek-bar drag.
     */
    private boolean dragging;

    private final Runnable updateAction = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public SimplePlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.exo_playback_control_view, this);
        playButton = findViewById(R.id.play);
        positionView = findViewById(R.id.exo_position);
        durationView = findViewById(R.id.exo_duration);
        seekBar = findViewById(R.id.exo_progress);
        // PlayerFragment listens to playButton (cast or local play/pause).
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // User drags update the position label live; programmatic progress is labelled in
                // update.
                if (fromUser) {
                    positionView.setText(format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // The controls stay up for the whole drag.
                removeCallbacks(hideAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (player != null) {
                    // Progress is a position in milliseconds within the current window, because
                    // update sets the bar's max to the duration.
                    player.seekTo(player.getCurrentWindowIndex(), bar.getProgress());
                }
                // Restarts polling and the hide timer after the drag.
                show();
            }
        });
        // Hidden until show is called.
        setVisibility(GONE);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        // Has no visible effect while hidden, since update returns at once.
        update();
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setIsCatchup(boolean isCatchup) {
        this.isCatchup = isCatchup;
        update();
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
        }
        // Removing the pending hide first means repeated calls push the hide back rather than
        // stacking timers.
        update();
        removeCallbacks(hideAction);
        postDelayed(hideAction, HIDE_TIMEOUT_MS);
    }

    public void hide() {
        removeCallbacks(hideAction);
        // Also stops polling.
        removeCallbacks(updateAction);
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels posted actions so nothing runs on a detached view.
        removeCallbacks(hideAction);
        removeCallbacks(updateAction);
    }

    private void update() {
        // Removed first so at most one poll is pending.
        removeCallbacks(updateAction);
        // Polling stops here while hidden or without a player; show starts it again.
        if (!isVisible() || player == null) {
            return;
        }
        // An ended stream shows the play icon even if playWhenReady is still true.
        boolean playing = player.getPlayWhenReady() && player.getPlaybackState() != ExoPlayer.STATE_ENDED;
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        Timeline timeline = player.getCurrentTimeline();
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        // Live windows can't be sought; a catchup item's recording can, even while it still grows.
        boolean seekable = timeline != null && duration != C.TIME_UNSET
                && (isCatchup || timeline.getWindow(player.getCurrentWindowIndex(), window).isSeekable);
        // INVISIBLE keeps the layout space, so the row doesn't shift when seekability changes.
        seekBar.setVisibility(seekable ? VISIBLE : INVISIBLE);
        durationView.setVisibility(seekable ? VISIBLE : INVISIBLE);
        durationView.setText(format(duration));
        // During a drag the bar and label follow the finger, not the player.
        if (!dragging) {
            positionView.setText(format(position));
            // The bar's units are milliseconds.
            seekBar.setMax((int) duration);
            seekBar.setProgress((int) position);
        }
        // Schedules the next poll.
        postDelayed(updateAction, UPDATE_INTERVAL_MS);
    }

    /** mm:ss, or h:mm:ss from an hour on. */
    private static String format(long ms) {
        // Negative values show as zero; e.g. 3,725,000 ms gives s = 3725, so "1:02:05", and 65,000
        // ms gives "01:05".
        long s = Math.max(ms, 0) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
