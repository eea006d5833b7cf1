/*
 * Drives the video-on-demand screens from MainActivity under Robolectric against the test server.
 * It covers the VOD grid and its filter panel, the episode search, and SeriesActivity with its
 * seasons, episode and trailer lists, the play intent and the rating popup. Static helpers open
 * the VOD page, find fragments by exact class, read adapter titles, lay out a RecyclerView so its
 * rows exist, and start the SeriesActivity that a tap asked for. Each test chains these steps:
 * open, wait, lay out, click, then take the next started intent from the shadow and build that
 * activity by hand.
 */
package com.talmetia.peacetv;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talmetia.peacetv.exoplayer.PlayerFragment;
import com.talmetia.peacetv.fragment.FragmentEpisodes;
import com.talmetia.peacetv.fragment.FragmentEpisodesTrailers;
import com.talmetia.peacetv.fragment.FragmentItemList;
import com.talmetia.peacetv.fragment.FragmentMainTwoPane;
import com.talmetia.peacetv.fragment.FragmentSeriesDetails;
import com.talmetia.peacetv.fragment.FragmentVODFilter;
import com.talmetia.peacetv.fragment.FragmentVod;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.MyInternet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.skynetsoftware.snet.Request;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 (VOD grid and filter), 8 (episode search) and 9 (series screen), from MainActivity. */
public class VodJobsTest extends AppTestSupport {

    /**
     * Taps the VOD icon on a fresh MainActivity and returns once FragmentVod's adapter has at
     * least one title; the other helpers and tests start from that state.
     */
    public static MainActivity openVod() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ivVod).performClick();
        final FragmentVod vod = find(activity.getSupportFragmentManager(), FragmentVod.class);
        idleUntil(() -> !titles(vod).isEmpty());
        return activity;
    }

    /** The fragment of exactly that class (FragmentEpisodesTrailers extends FragmentEpisodes). */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Matches on getClass() rather than instanceof, skips null entries in the manager's list,
        // and returns null when nothing matches.
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.getClass() == type) {
                return type.cast(f);
            }
        }
        return null;
    }

    public static List<String> titles(FragmentItemList list) {
        List<String> titles = new ArrayList<>();
        // The null check on the adapter runs on every pass, so a fragment that has not loaded yet
        // gives an empty list instead of throwing, which lets the waits poll it.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            titles.add(list.getAdapter().getItem(i).getTitle());
        }
        return titles;
    }

    /**
     * A RecyclerView has child rows only after a measure and layout; the 1080 by 4000 box gives
     * room for the rows the tests read by index.
     */
    public static RecyclerView laidOut(FragmentItemList list) {
        RecyclerView rv = (RecyclerView) list.getView().findViewById(R.id.rvLive);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    static SeriesActivity startedSeries(android.app.Activity from) {
        // Robolectric only records the intent given to startActivity, so this builds
        // SeriesActivity from that recorded intent and must follow the click that started it.
        return Robolectric.buildActivity(SeriesActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void vodGridReloadsWithTheSavedFilter() throws Exception {
        MainActivity activity = openVod();
        final FragmentVod vod = find(activity.getSupportFragmentManager(), FragmentVod.class);
        // The unfiltered grid lists three titles in server order, and row 1 of the laid-out grid
        // shows the second of them.
        assertEquals(Arrays.asList("Desert Stars", "Family Table", "Blue Planet Tales"), titles(vod));
        assertEquals("Family Table", ((TextView) laidOut(vod).getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        FragmentVODFilter filter = (FragmentVODFilter) activity.getSupportFragmentManager().findFragmentById(R.id.flFilter);
        final ExpandableListView list = (ExpandableListView) filter.getView();
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        // performItemClick counts flattened rows: with three collapsed groups, position 2 is the
        // third group, Type; once it expands its children follow it at 3, 4 and 5, so position 4
        // is Comedy.
        list.performItemClick(null, 2, 2); // the Type group opens: Drama, Comedy, Documentary
        list.performItemClick(null, 4, 0); // Comedy
        shadowOf(activity).clickMenuItem(R.id.menu_filter); // closing saves
        // Of the three titles, only Family Table passes the Comedy filter, and the grid reloads to
        // just that title.
        idleUntil(() -> titles(vod).equals(Arrays.asList("Family Table")));
    }

    /**
     * Opens VOD, submits the query 2.2, waits for the three matching episode titles, taps the
     * first and returns the SeriesActivity that tap started.
     */
    static SeriesActivity searchAndOpenEpisode() throws Exception {
        MainActivity activity = openVod();
        final FragmentVod vod = find(activity.getSupportFragmentManager(), FragmentVod.class);
        shadowOf(activity).clickMenuItem(0);
        activity.getSearchEditText().setText("2.2");
        // Sending IME_ACTION_DONE submits the query the way the keyboard's Done key would.
        activity.getSearchEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> titles(vod).equals(Arrays.asList("Desert Stars 2.2", "Family Table 2.2", "Blue Planet Tales 2.2")));
        laidOut(vod).getChildAt(0).performClick();
        return startedSeries(activity);
    }

    @Test
    public void episodeSearchOpensTheSeriesAtThatSeason() throws Exception {
        SeriesActivity series = searchAndOpenEpisode();
        FragmentSeriesDetails details = find(series.getSupportFragmentManager(), FragmentSeriesDetails.class);
        final FragmentEpisodes episodes = find(details.getChildFragmentManager(), FragmentEpisodes.class);
        // The series opens at the found episode's season: Desert Stars 2.2 leads to Season 2,
        // whose list starts at 2.1, and the play item is the id that tapping Desert Stars 2.2
        // plays in seriesSeasonsTabsPlayAndRating.
        idleUntil(() -> titles(episodes).size() == 3);
        assertEquals("Season 2", ((TextView) series.findViewById(R.id.tvSeasons)).getText().toString());
        assertEquals("Desert Stars 2.1", titles(episodes).get(0));
        assertEquals(20122, series.getSeries().getPlayItemId());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletSeriesOpensWithEpisodesAndPlaysTheFoundEpisode() throws Exception {
        SeriesActivity series = searchAndOpenEpisode();
        FragmentMainTwoPane pane = find(series.getSupportFragmentManager(), FragmentMainTwoPane.class);
        FragmentSeriesDetails details = find(pane.getChildFragmentManager(), FragmentSeriesDetails.class);
        final FragmentEpisodes episodes = find(details.getChildFragmentManager(), FragmentEpisodes.class);
        final FragmentEpisodesTrailers trailers = find(details.getChildFragmentManager(), FragmentEpisodesTrailers.class);
        idleUntil(() -> titles(episodes).size() == 3 && titles(trailers).size() == 1);
        assertEquals("Desert Stars 2.1", titles(episodes).get(0));
        // the trailers tab, loaded beside, leaves the found episode playing
        Fragment player = pane.getChildFragmentManager().findFragmentById(R.id.flDetailsContainer);
        // The player in the details pane carries the found episode as its ITEM_EXTRA argument.
        assertEquals(20122, ((Item) player.getArguments().getParcelable(PlayerFragment.ITEM_EXTRA)).getItemId());
    }

    /** The user leaves the series screen while its seasons load, and the load then fails. */
    @Test
    public void leavingTheSeriesWhileItsSeasonsLoad() throws Exception {
        MainActivity main = openVod();
        laidOut(find(main.getSupportFragmentManager(), FragmentVod.class)).getChildAt(0).performClick();
        // The socket is bound but nothing ever answers on it, so requests to it stay pending;
        // closing it below makes them end in failure after the activity is gone.
        ServerSocket silent = new ServerSocket(0);
        Request.setBaseUrl("http://localhost:" + silent.getLocalPort() + "/");
        try {
            // The series is created and then at once paused, stopped and destroyed, so its season
            // load is still running when the activity ends.
            Robolectric.buildActivity(SeriesActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
            silent.close();
            idleUntil(AppTestSupport::backgroundDone);
        } finally {
            // The base URL is restored in finally so that later tests reach the test server even
            // if this one fails.
            Request.setBaseUrl(SERVER);
        }
    }

    @Test
    public void seriesSeasonsTabsPlayAndRating() throws Exception {
        MainActivity main = openVod();
        laidOut(find(main.getSupportFragmentManager(), FragmentVod.class)).getChildAt(0).performClick();
        SeriesActivity series = startedSeries(main);
        FragmentSeriesDetails details = find(series.getSupportFragmentManager(), FragmentSeriesDetails.class);
        final FragmentEpisodes episodes = find(details.getChildFragmentManager(), FragmentEpisodes.class);
        final FragmentEpisodesTrailers trailers = find(details.getChildFragmentManager(), FragmentEpisodesTrailers.class);
        // The episodes and trailers tabs load separately, so the test waits for both before
        // reading either.
        idleUntil(() -> titles(episodes).size() == 3 && titles(trailers).size() == 1);
        final TextView tvSeasons = (TextView) series.findViewById(R.id.tvSeasons);
        assertEquals("Season 1", tvSeasons.getText().toString());
        assertEquals(Arrays.asList("Desert Stars 1.1", "Desert Stars 1.2", "Desert Stars 1.3"), titles(episodes));
        assertEquals("Desert Stars 1 trailer", titles(trailers).get(0));

        // season picker
        tvSeasons.performClick();
        // Tapping the season label starts SeriesPopupActivity for a result; the popup is built
        // from that intent, and its result is handed back by hand with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(series).getNextStartedActivityForResult();
        SeriesPopupActivity popup = Robolectric.buildActivity(SeriesPopupActivity.class, pick.intent).setup().get();
        ((ListView) popup.findViewById(R.id.lvSeasons)).performItemClick(null, 1, 1);
        // Picking row 1, the second season, finishes the popup with its result set.
        assertTrue(popup.isFinishing());
        shadowOf(series).receiveResult(pick.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // The season change reloads both lists, and waiting on a title from each keeps the test
        // from reading a half-updated state.
        idleUntil(() -> titles(episodes).contains("Desert Stars 2.2") && titles(trailers).contains("Desert Stars 2 trailer"));
        assertEquals("Season 2", tvSeasons.getText().toString());

        // an episode tap plays it with its list
        laidOut(episodes).getChildAt(1).performClick();
        // Tapping row 1 of Season 2 starts the player with that episode as item and the season's
        // three episodes as additional_item.
        Intent play = shadowOf(series).getNextStartedActivity();
        assertEquals(20122, ((Item) play.getParcelableExtra("item")).getItemId());
        assertEquals(3, play.getParcelableArrayListExtra("additional_item").size());

        // the "more" menu: the signed-in user's rating, sent and shown back
        User.updateCredentials("demo", "demo123");
        // relogin is static and not reachable from here, hence reflection with a null target; it
        // has to return true so the rating goes out for a signed-in user.
        Method relogin = MyInternet.class.getDeclaredMethod("relogin");
        relogin.setAccessible(true);
        assertEquals(true, relogin.invoke(null));
        shadowOf(series).clickMenuItem(R.id.menu_more);
        Intent menu = shadowOf(series).getNextStartedActivity();
        popup = Robolectric.buildActivity(SeriesPopupActivity.class, menu).setup().get();
        final TextView tvAverage = (TextView) popup.findViewById(R.id.tvAverage);
        assertEquals("Average: 4", tvAverage.getText().toString());
        RatingBar rbRating = (RatingBar) popup.findViewById(R.id.rbRating);
        // A DPAD_RIGHT key press changes the rating the way a remote control would; the new rating
        // is 1, as the second popup below shows.
        rbRating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The four ratings add up to 14, and 14 / 4 = 3.5 shows as 3.
        idleUntil(() -> "Average: 3".equals(tvAverage.getText().toString())); // (4 + 5 + 4 + 1) / 4
        // A second popup built from the same intent reads the saved rating back, so the user's own
        // rating of 1 appears there.
        final RatingBar again = (RatingBar) Robolectric.buildActivity(SeriesPopupActivity.class, menu).setup().get().findViewById(R.id.rbRating);
        idleUntil(() -> again.getRating() == 1f);
    }
}
