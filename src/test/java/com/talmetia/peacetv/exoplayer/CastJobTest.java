/*
 * Plays a live channel in PlayerActivity and clicks the cast button. It checks that the cast
 * session's RemoteMediaClient got the item's stream URL, title and description and is playing,
 * that the player's play button pauses and resumes the remote, and that a second click ends the
 * session. The finally step ends the session even if an assertion fails, so the shared CastContext
 * holds no session for the check after it. It then casts again and destroys the screen to check
 * that the local player is released.
 */
package com.talmetia.peacetv.exoplayer;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.talmetia.peacetv.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cast button starts a session that gets the item's MediaInfo; play/pause go to it. */
public class CastJobTest extends PlayerTestSupport {

    @Test
    public void castButtonSendsTheItemToTheSessionAndPlayPauseGoThere() throws Exception {
        // watchLive(1) opens the channel whose stream item102 and title Peace Kids are checked
        // below.
        ActivityController<PlayerActivity> screen = watchLive(1);
        PlayerActivity activity = screen.get();
        PlayerFragment f = fragment(activity);
        ready(f);
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();
        click(f, R.id.chromecast);
        try {
            RemoteMediaClient remote = sessions.getCurrentCastSession().getRemoteMediaClient();
            MediaInfo info = remote.getMediaInfo();
            // The content id is the item's stream URL on the test SERVER.
            assertEquals(SERVER + "media/item102.m3u8", info.getContentId());
            assertEquals("Peace Kids", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
            assertEquals("Cartoons and stories for children.", info.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
            assertTrue(remote.isPlaying());

            // While a session is open, the play button toggles the remote client's playback.
            click(f, R.id.play);
            assertFalse(remote.isPlaying());
            click(f, R.id.play);
            assertTrue(remote.isPlaying());
        } finally {
            click(f, R.id.chromecast);
        }
        assertNull(sessions.getCurrentCastSession());

        // leaving the screen while casting releases the local player
        click(f, R.id.chromecast);
        // Pause, stop and destroy run in the order a user leaving the screen would cause.
        screen.pause().stop().destroy();
        assertNull(player(f));
    }
}
