/*
 * Stacks a TextureView for the video under a SimplePlaybackControlView, both filling the frame.
 * setPlayer connects the player to both views, and the controls show at once only if enabled. Each
 * touch-down toggles the controls, unless they are disabled. Catch-up mode and the visibility
 * listener pass straight through to the controls.
 */
package com.talmetia.peacetv.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The player's view: a TextureView the player renders into, with the playback controls over it; a touch shows or
 * hides the controls.
 */
public class SimpleExoPlayerView extends FrameLayout {

    /**
     * Despite the name, a TextureView; the player renders into it once setPlayer runs.
     */
    private final TextureView surfaceView;
    private final SimplePlaybackControlView controller;
    /**
     * Controls are enabled by default.
     */
    private boolean useController = true;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black shows until the first frame arrives.
        setBackgroundColor(Color.BLACK);
        surfaceView = new TextureView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new SimplePlaybackControlView(context, null);
        // Added after the video, so the controls draw above it.
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(SimpleExoPlayer player) {
        player.setVideoTextureView(surfaceView);
        controller.setPlayer(player);
        if (useController) {
            controller.show();
        }
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        // Disabling hides the controls; enabling does not show them until the next touch or
        // setPlayer.
        if (!useController) {
            controller.hide();
        }
    }

    public void setControllerVisibilityListener(SimplePlaybackControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    /** The player reports no video size, so the surface always fills the view whatever the mode. */
    public void setResizeMode(int resizeMode) {
    }

    public void setIsCatchup(boolean isCatchup) {
        controller.setIsCatchup(isCatchup);
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One toggle per touch: only the down event counts, and nothing is handled when the
        // controls are disabled.
        if (!useController || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controller.isVisible()) {
            controller.hide();
        } else {
            controller.show();
        }
        return true;
    }
}
