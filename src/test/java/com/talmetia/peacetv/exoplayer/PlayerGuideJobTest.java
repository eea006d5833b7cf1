/*
 * Tests the programme guide in the player for Peace Kids (item 102) on phone and tablet. Tapping
 * an event opens a dialog whose title and actions depend on whether the event is playing now,
 * still to come or already over. Watch from beginning plays the event's recording as catch-up, and
 * the live indicator returns to the channel. The phone test first moves through the player's list
 * of related items; the tablet test finds the player in the two-pane details container. The shared
 * guide walk takes a Callable because each switch replaces the PlayerFragment, so the current one
 * has to be looked up again after every change.
 */
package com.talmetia.peacetv.exoplayer;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.epg.EPGView;
import com.talmetia.peacetv.model.Item;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The player's guide of the live channel, the event dialog by time, watch from beginning, back to live. */
public class PlayerGuideJobTest extends PlayerTestSupport {

    /**
     * One hour in milliseconds, the unit of System.currentTimeMillis and of the event times.
     */
    private static final long HOUR = 3600000;

    @Test
    public void phoneGuideOffersByTimeAndTheRecordingReturnsToLive() throws Exception {
        ActivityController<PlayerActivity> c = watchLive(1);
        // the first row of the list below shows the item's guide too
        RecyclerView rows = (RecyclerView) fragment(c.get()).getView().findViewById(R.id.rvAdditionalItems);
        layout(rows);
        EPGView rowGuide = (EPGView) rows.getChildAt(0).findViewById(R.id.epg);
        // A point 10 pixels below row 0's top maps back to channel 0 once the guide has its rows
        // laid out, so that serves as the wait condition.
        idleUntil(() -> rowGuide.getChannelPosition(rowGuide.getChannelTop(0) + 10) == 0);
        // a recording picked in that list keeps the list; from a second one, live is the channel
        idleUntil(() -> rows.getAdapter().getItemCount() == 4);
        layout(rows);
        // Row 1 is a recording, and picking it replaces the player fragment, which is fetched
        // again below.
        rows.getChildAt(1).performClick();
        advance(0);
        PlayerFragment recording = fragment(c.get());
        EPGView guide = (EPGView) recording.getView().findViewById(R.id.epg);
        idleUntil(() -> guide.getChannelPosition(guide.getChannelTop(0) + 10) == 0);
        RecyclerView list = (RecyclerView) recording.getView().findViewById(R.id.rvAdditionalItems);
        assertEquals(4, list.getAdapter().getItemCount());
        layout(list);
        // The later live tap must lead to item 102, the channel, rather than to the first
        // recording.
        list.getChildAt(2).performClick();
        advance(0);
        click(fragment(c.get()), R.id.live_indicator);
        advance(0);
        assertEquals(102, item(fragment(c.get())).getId());
        guide(() -> fragment(c.get()));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGuideOffersByTimeAndTheRecordingReturnsToLive() throws Exception {
        tapLive(1);
        Fragment pane = main.getSupportFragmentManager().getFragments().get(0);
        Callable<PlayerFragment> details = () -> (PlayerFragment) pane.getChildFragmentManager().findFragmentById(R.id.flDetailsContainer);
        // The details player is replaced asynchronously, so the wait checks both that it exists
        // and that it shows item 102.
        idleUntil(() -> details.call() != null && item(details.call()).getId() == 102);
        guide(details);
    }

    /** From the player of Peace Kids (102), shown by the given source. */
    private void guide(Callable<PlayerFragment> player) throws Exception {
        PlayerFragment f = player.call();
        // The guide's events come from the item's items list, so the test waits for that list to
        // fill.
        idleUntil(() -> !item(f).getItems().isEmpty());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.flEpg).getVisibility());
        // Times come from the real clock, so events are picked relative to now: the one at now is
        // playing, the one two hours ahead is still to come, and the one two hours back is over.
        long now = System.currentTimeMillis();

        Dialog dialog = tap(f, now);
        assertEquals(f.getString(R.string.this_program_is_playing_now), text(dialog, R.id.tvTitle));
        // No action is offered for the event playing now, so the visible labels join to an empty
        // string.
        assertEquals("", shown(dialog));
        EPGView epg = (EPGView) f.getView().findViewById(R.id.epg);
        // tap asserts that the point is on screen, so the guide has to scroll right before the
        // event two hours ahead can be tapped.
        epg.scrollRight();
        dialog = tap(f, now + 2 * HOUR);
        assertEquals(f.getString(R.string.this_program_has_not_yet_started), text(dialog, R.id.tvTitle));
        assertEquals(f.getString(R.string.lbl_remind_me), shown(dialog));
        // Three steps left bring the guide back past now so that the event two hours back is on
        // screen.
        epg.scrollLeft();
        epg.scrollLeft();
        epg.scrollLeft();
        dialog = tap(f, now - 2 * HOUR);
        assertEquals(f.getString(R.string.this_program_is_already_finished), text(dialog, R.id.tvTitle));
        assertEquals(f.getString(R.string.lbl_watch_from_beginning), shown(dialog));
        // The recording id is read before the click, because the click replaces the fragment f
        // reads from.
        long recording = event(f, now - 2 * HOUR).getRecordedItemId();

        dialog.findViewById(R.id.tvWatchFromBeginning).performClick();
        advance(0);
        PlayerFragment catchup = player.call();
        assertEquals(recording, item(catchup).getId());
        assertTrue(item(catchup).isCatchup());
        // A duration above 0 shows the catch-up stream was loaded into the player.
        assertTrue(ready(catchup).getDuration() > 0);
        assertEquals(View.VISIBLE, catchup.getView().findViewById(R.id.flEpg).getVisibility());

        click(catchup, R.id.live_indicator);
        advance(0);
        PlayerFragment live = player.call();
        assertEquals(102, item(live).getId());
        assertTrue(item(live).isLive());
        ready(live);
    }

    /**
     * Returns the event whose half-open range, start ≤ time < end, holds the time, so a boundary
     * belongs to the later event; the test fails if no event matches.
     */
    private static Item event(PlayerFragment f, long time) {
        for (Item event : item(f).getItems()) {
            if (event.getTimeStart() <= time && time < event.getTimeEnd()) {
                return event;
            }
        }
        throw new AssertionError("no event at " + time);
    }

    /** Taps the guide's row where it shows the time; returns the dialog it opened. */
    private static Dialog tap(PlayerFragment f, long time) {
        EPGView epg = (EPGView) f.getView().findViewById(R.id.epg);
        // getXFrom turns the time into an x inside the view, and the bounds check makes a missing
        // scroll fail here rather than as a tap on the wrong event.
        int x = epg.getXFrom(time);
        assertTrue("on screen", x > 0 && x < epg.getWidth());
        // Ten pixels below row 0's top lands inside the first channel row.
        epg.performClickAt(x, epg.getChannelTop(0) + 10);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The offered actions (play now, watch from beginning, reminder) that are shown. */
    private static String shown(Dialog dialog) {
        String shown = "";
        // The visible labels are joined in a fixed order, so an expected single label means
        // exactly that one action is shown.
        for (int id : new int[]{R.id.tvPlayNow, R.id.tvWatchFromBeginning, R.id.tvReminder}) {
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE) {
                shown += text(dialog, id);
            }
        }
        return shown;
    }
}
