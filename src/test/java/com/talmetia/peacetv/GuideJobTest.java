/*
 * Opens EPGActivity as a user would: it taps the guide icon in MainActivity's footer and builds
 * the activity that starts. It then checks the server's four channels against the guide: each has
 * a programme on air, the date label matches, and next and previous shift the range by an hour. It
 * also checks what a channel tap or "play now" starts on a phone and on an sw600dp tablet.
 * openGuide must run first in each test, since it fills the main, epg and view fields the helpers
 * use. The phone test pins the default zone to GMT for expectedDate and restores it afterwards.
 */
package com.talmetia.peacetv;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmetia.peacetv.adapter.SelectableItemsRVArrayAdapter;
import com.talmetia.peacetv.epg.EPGActivity;
import com.talmetia.peacetv.epg.EPGView;
import com.talmetia.peacetv.exoplayer.PlayerActivity;
import com.talmetia.peacetv.model.Item;

import org.junit.Test;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.MemCache;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Guide screen from the footer: every channel's programmes, date, next/previous, channel tap, tabs. */
public class GuideJobTest extends AppTestSupport {

    private static final long HOUR = 3600000L;
    /**
     * Kept as a controller so MainActivity can be stopped, restarted and given the intents the
     * guide sends back.
     */
    private ActivityController<MainActivity> main;
    private EPGActivity epg;
    private EPGView view;

    /**
     * Clears the cached guide, opens the guide from MainActivity's footer, and waits until the
     * view is laid out and row 0 holds a channel.
     */
    private void openGuide() throws Exception {
        Cache.getInstance(MemCache.class).addToCache("epg", null);  // the guide comes from the server
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.ivEpg).performClick();
        // Pauses and stops MainActivity as Android would when the guide covers it. The later
        // restart() calls need it stopped.
        main.pause().stop();
        epg = Robolectric.buildActivity(EPGActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        view = (EPGView) epg.findViewById(R.id.epg);
        idleUntil(() -> view.getWidth() > 0 && view.getChannelPosition(view.getChannelTop(0) + 1) == 0);
    }

    /** Taps the channel column of the given row, as a finger does. */
    private void tapChannel(int row) {
        // Scans downward until y - 5 falls in the wanted row, so the touch lands 5 pixels inside
        // the row's first line. The row must exist for the loop to end.
        int y = 0;
        while (view.getChannelPosition(y - 5) != row) y++;
        // A down at time 0 and an up 50 ms later at x = 5 form a real tap in the channel column,
        // handled by the view's touch code rather than by performClickAt.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, y, 0));
    }

    /** Date label as EPGActivity writes it: the local date of the middle of the visible two hours (device zone GMT here). */
    private String expectedDate() {
        // With a two-hour window, the right edge minus one hour is the midpoint; a right edge of
        // 14:00 gives 13:00.
        return EPGActivity.DATE_FORMAT.format(view.getTimeFrom(view.getWidth()) - HOUR);
    }

    @Test
    public void guideShowsChannelsDateScrollsPlaysAndSwitchesTabs() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        try {
            openGuide();
            long now = System.currentTimeMillis();
            for (int i = 0; i < 4; i++) {
                // The server's channels arrive in order with ids 101 to 104, each with a programme
                // covering now.
                assertEquals(101 + i, view.getChannel(i).getId());
                assertTrue(view.getProgramPosition(i, now) >= 0);
            }
            assertEquals("Peace Kids", view.getChannel(1).getTitle());
            TextView tvDate = (TextView) epg.findViewById(R.id.tvDate);
            assertEquals(expectedDate(), tvDate.getText().toString());

            // Children 2 and 0 of the date label's parent act as the next and previous buttons,
            // each moving the right edge by one hour, within a minute.
            ViewGroup bar = (ViewGroup) tvDate.getParent();
            long end = view.getTimeFrom(view.getWidth());
            bar.getChildAt(2).performClick();
            assertEquals(end + HOUR, view.getTimeFrom(view.getWidth()), 60000);
            assertEquals(expectedDate(), tvDate.getText().toString());
            bar.getChildAt(0).performClick();
            assertEquals(end, view.getTimeFrom(view.getWidth()), 60000);

            // On a phone, tapping row 1 starts PlayerActivity with that channel's item, id 102.
            tapChannel(1);
            Intent play = shadowOf(epg).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(102, ((Item) play.getParcelableExtra("item")).getId());

            epg.findViewById(R.id.ivVod).performClick();
            // The stopped MainActivity is restarted and handed the guide's intent, which should
            // show page 1 of its pager.
            main.restart().newIntent(shadowOf(epg).getNextStartedActivity()).resume();
            assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewPager)).getCurrentItem());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletChannelTapSelectsItOnLive() throws Exception {
        openGuide();
        tapChannel(1);
        Intent back = shadowOf(epg).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP sends the intent to the existing MainActivity instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        main.restart().newIntent(back).resume();
        // Waits until the player fragment in the first page's details container holds item 102.
        idleUntil(() -> {
            android.support.v4.app.Fragment player = main.get().getSupportFragmentManager().getFragments().get(0)
                    .getChildFragmentManager().findFragmentById(R.id.flDetailsContainer);
            return player != null && ((Item) player.getArguments().getParcelable("item")).getId() == 102;
        });
        // MainActivity's selected item id stays -1, while the Live list marks row 1 as activated.
        assertEquals(-1, main.get().getSelectedItemId());
        SelectableItemsRVArrayAdapter live = (SelectableItemsRVArrayAdapter) ((RecyclerView) main.get().findViewById(R.id.rvLive)).getAdapter();
        assertTrue(((Item) live.getItem(1)).isActivated() && !((Item) live.getItem(0)).isActivated());  // its row is highlighted
    }

    /** Tablet: "play now" on the programme on air opens the player screen, whose list selects that channel. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletPlayNowSelectsTheChannelInTheList() throws Exception {
        openGuide();
        // A click at now, 10 pixels into row 1, opens the dialog for the programme on air there.
        view.performClickAt(view.getXFrom(System.currentTimeMillis()), view.getChannelTop(1) + 10);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPlayNow).performClick();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(epg).getNextStartedActivity()).setup().get();
        SelectableItemsRVArrayAdapter live = (SelectableItemsRVArrayAdapter) ((RecyclerView) player.findViewById(R.id.rvLive)).getAdapter();
        // Waits for the four channels to load and for row 1 to be activated in the player screen's
        // list.
        idleUntil(() -> live.getItemCount() == 4 && ((Item) live.getItem(1)).isActivated());
        assertFalse(((Item) live.getItem(0)).isActivated());
    }
}
