/*
 * Exercises the player's timing rules in Robolectric by opening PlayerActivity, reading the
 * fragment's player by reflection, and moving the main looper clock with advance(). ready(f, old)
 * waits for a prepared player that is not old, so passing the previous player is how a test waits
 * for the pre-roll to be swapped for the episode. Settings changed through SettingsManager steer
 * autoplay and the requested bitrate.
 */
package com.talmetia.peacetv.exoplayer;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The player's rules: pre-roll and its skip counter, saved and resumed position, autoplay, auto-pause, bitrate. */
public class PlayerRulesTest extends PlayerTestSupport {

    @Test
    public void preRollSkipsAfterFiveSecondsAndTheItemResumesWhereLeft() throws Exception {
        signIn();
        ActivityController<PlayerActivity> c = watchEpisode(20211);
        PlayerFragment f = fragment(c.get());
        // The first ready player is the pre-roll, 8000 ms long, against which the skip countdown
        // and the later advance(8000) are measured.
        SimpleExoPlayer preRoll = ready(f);
        assertEquals(8000, preRoll.getDuration());
        TextView skip = (TextView) f.getView().findViewById(R.id.tvSkip);
        // 5000 ms minus 4500 ms played leaves 500 ms, which the label shows as 1.
        advance(4500);
        assertEquals("Skip in 1", skip.getText().toString());  // whole seconds, rounded up
        // A click before five seconds have passed changes nothing, so the same player object is
        // still in the fragment.
        skip.performClick();
        assertSame(preRoll, player(f));
        // 4500 + 1000 = 5500 ms is past five seconds, so the label becomes "Skip" and the next
        // click moves on.
        advance(1000);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        // Passing preRoll as old keeps ready() from returning the pre-roll player, which is still
        // ready.
        SimpleExoPlayer episode = ready(f, preRoll);
        assertEquals(25 * 60000, episode.getDuration());
        // Nothing has been saved for this item yet, so the episode starts at 0.
        assertEquals(0, episode.getCurrentPosition() / 1000);
        advance(60000);
        c.pause().stop().destroy();
        // Leaving after 60000 ms of play should report the position in seconds, 60, on the
        // getUrlFree request for this item.
        idleUntil(() -> server("getUrlFree?itemId=20211").contains("\"lastPosition\":60"));

        c = watchEpisode(20211);
        f = fragment(c.get());
        preRoll = ready(f);
        // 3000 ms into the pre-roll is still before the skip is offered.
        advance(3000);
        c.pause().stop().restart().resume();  // Home, then back to the app: the pre-roll plays from its start
        preRoll = ready(f, preRoll);
        assertTrue(preRoll.getPlayWhenReady());
        assertEquals(0, preRoll.getCurrentPosition() / 1000);
        // The whole 8000 ms pre-roll runs out, so the episode follows without a click.
        advance(8000);
        episode = ready(f, preRoll);
        // The episode resumes at the 60 s saved by the first viewing.
        assertEquals(60, episode.getCurrentPosition() / 1000);
        advance(90000);
        c.pause().stop().restart().resume();  // the episode plays on from where it was left
        // 60 s resumed plus 90000 ms played gives 150 s.
        assertEquals(150, ready(f, episode).getCurrentPosition() / 1000);
        assertTrue(player(f).getPlayWhenReady());
    }

    @Test
    public void theNextEpisodePlaysAtTheEndOnlyWithAutoplay() throws Exception {
        ActivityController<PlayerActivity> c = watchEpisode(20111);
        PlayerFragment f = fragment(c.get());
        SimpleExoPlayer p = ready(f);
        RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.rvAdditionalItems);
        // The fragment loads the season's episodes itself; four rows are expected.
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        layout(list);
        assertEquals("Desert Stars 1.2", ((TextView) list.getChildAt(2).findViewById(R.id.tvTitle)).getText().toString());
        // Row 1 is selected, and the following row, at index 2, holds Desert Stars 1.2.
        assertTrue(list.getChildAt(1).isSelected());

        // Seeking to one second before the end and then advancing 1000 ms makes the episode end.
        p.seekTo(0, p.getDuration() - 1000);
        advance(1000);
        // With autoplay on, the activity now holds a new fragment for the next episode, id 20112.
        PlayerFragment next = fragment(c.get());
        assertEquals(20112, item(next).getId());

        SettingsManager.setAutoplay(false);
        // The new fragment's player must be ready before it can be seeked.
        p = ready(next);
        p.seekTo(0, p.getDuration() - 1000);
        advance(1000);
        // With autoplay off, the end of the episode leaves the same fragment in place.
        assertSame(next, fragment(c.get()));
    }

    @Test
    public void aLiveItemPausesAfterTimeoutMinutesWithoutInteraction() throws Exception {
        PlayerActivity a = watchLive(0).get();
        PlayerFragment f = fragment(a);
        SimpleExoPlayer preRoll = ready(f);
        // 9000 ms lets the live item's pre-roll run out.
        advance(9000);
        ready(f, preRoll);
        advance(41000);
        // The interaction at 50 s restarts the countdown: 41000 + 55000 ms after the live player
        // got ready it still plays, so the timeout counts from the last interaction.
        a.onUserInteraction();
        advance(55000);
        assertTrue(player(f).getPlayWhenReady());
        // 55 s after the interaction it still plays and 65 s after it is paused, so the pause
        // falls between these two points.
        advance(10000);
        assertFalse(player(f).getPlayWhenReady());
    }

    @Test
    public void theStreamRequestAsksForTheChosenBitrateIfOfferedElseTheBestOffered() {
        // With no bitrate chosen, the request carries "MB".
        assertEquals("MB", bitrate("1;4"));
        SettingsManager.setBitrate(Item.BITRATE.LOW);
        // LOW maps to the offered value 1.
        assertEquals("1", bitrate("1;4"));
        SettingsManager.setBitrate(Item.BITRATE.SD);
        assertEquals("4", bitrate("1;4"));
        assertEquals("4", bitrate("7;4"));  // a value the app doesn't know is passed over
        // An empty offer list falls back to "MB", as when nothing was chosen.
        assertEquals("MB", bitrate(""));
    }

    /**
     * Builds an Item with only its offered bitrates and reads the bitrate parameter of its stream
     * request.
     */
    private static String bitrate(String available) {
        Item item = new Item();
        item.setAvailableBitrates(available);
        return item.getStreamRequest(null).getParam("bitrate");
    }
}
