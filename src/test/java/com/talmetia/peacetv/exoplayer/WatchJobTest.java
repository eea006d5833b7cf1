/*
 * Plays a free Live channel as a phone user and as a tablet user (sw600dp). The phone test first
 * points requests at a socket that never answers, to show that a play tap before the stream
 * arrives creates no player, then opens the same intent against the normal server and checks live
 * playback, play and pause, fullscreen and the back button. The tablet test finds the
 * PlayerFragment inside the first fragment's child manager, beside the list pane.
 */
package com.talmetia.peacetv.exoplayer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.talmetia.peacetv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.skynetsoftware.snet.Request;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A free channel from the Live list plays (phone: PlayerActivity; tablet: beside the list). */
public class WatchJobTest extends PlayerTestSupport {

    @Test
    public void phonePlaysChannelWithPlayPauseFullscreenAndBack() throws Exception {
        // Play tapped before the stream has come (a server that takes the requests and never answers).
        tapLive(1);
        // The same intent opens both the silent-server activity and the later one.
        Intent open = shadowOf(main).getNextStartedActivity();
        // Port 0 binds any free port; nothing accepts on it, so requests stay pending, and
        // try-with-resources closes the socket.
        try (ServerSocket silent = new ServerSocket(0)) {
            Request.setBaseUrl("http://localhost:" + silent.getLocalPort() + "/");
            PlayerActivity early = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
            click(fragment(early), R.id.play);
            // The fragment still has no player because the stream address never came.
            assertNull(player(fragment(early)));
        } finally {
            // The base URL is restored in finally so the rest of this test and later tests reach
            // SERVER even if an assertion fails.
            Request.setBaseUrl(SERVER);
        }

        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        PlayerFragment f = fragment(activity);
        assertEquals("Peace Kids", item(f).getTitle());
        SimpleExoPlayer player = ready(f);
        assertTrue(player.getPlayWhenReady());
        // A dynamic first window marks the timeline as a live stream.
        assertTrue(player.getCurrentTimeline().getWindow(0, new Timeline.Window()).isDynamic);

        // Each play click flips playWhenReady on the same player.
        click(f, R.id.play);
        assertFalse(player.getPlayWhenReady());
        click(f, R.id.play);
        assertTrue(player.getPlayWhenReady());

        click(f, R.id.fullscreen);
        // advance(0) runs the work that was posted without moving the clock.
        advance(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, f.getView().findViewById(R.id.rvAdditionalItems).getVisibility());
        // The first back only leaves fullscreen; the list shows again and the activity stays.
        click(f, R.id.back);
        advance(0);
        assertFalse(f.isFullscreen());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.rvAdditionalItems).getVisibility());
        assertFalse(activity.isFinishing());
        // The second back, out of fullscreen, finishes the activity.
        click(f, R.id.back);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletPlaysBesideTheList() throws Exception {
        tapLive(1);
        // The first fragment is the pane that holds both the list container and the details
        // container.
        Fragment pane = main.getSupportFragmentManager().getFragments().get(0);
        // Waits until the details container holds a PlayerFragment for item 102, the channel on
        // the tapped row.
        idleUntil(() -> pane.getChildFragmentManager().findFragmentById(R.id.flDetailsContainer) != null
                && item((PlayerFragment) pane.getChildFragmentManager().findFragmentById(R.id.flDetailsContainer)).getId() == 102);
        PlayerFragment f = (PlayerFragment) pane.getChildFragmentManager().findFragmentById(R.id.flDetailsContainer);
        SimpleExoPlayer player = ready(f);
        assertTrue(player.getPlayWhenReady());
        // The back button is hidden on tablets, where back goes through the activity.
        assertEquals(View.GONE, f.getView().findViewById(R.id.back).getVisibility());

        View listPane = pane.getView().findViewById(R.id.flListContainer);
        // Fullscreen toggles the list pane: hidden on the first click, shown on the second.
        click(f, R.id.fullscreen);
        assertEquals(View.GONE, listPane.getVisibility());
        click(f, R.id.fullscreen);
        assertEquals(View.VISIBLE, listPane.getVisibility());
        click(f, R.id.fullscreen);
        // Back on the activity leaves fullscreen first instead of finishing it.
        main.onBackPressed();  // leaves fullscreen, as on phones
        assertEquals(View.VISIBLE, listPane.getVisibility());
        assertFalse(main.isFinishing());
    }

}
