/*
 * Checks how VOD filtering reaches the request and the screen: FilterManager switches become the
 * filter parameter of FragmentVod's request, the filter menu shows an expandable list of three
 * groups whose clicks change the loaded titles and persist across activities, and SeriesActivity
 * falls back to the first season and hands episodes on in ascending order. Screen helpers come
 * from VodJobsTest.
 */
package com.talmetia.peacetv.fragment;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.AppTestSupport;
import com.talmetia.peacetv.MainActivity;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.SeriesActivity;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.VODFilter;
import com.talmetia.peacetv.utils.FilterManager;
import com.talmetia.peacetv.utils.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static com.talmetia.peacetv.VodJobsTest.find;
import static com.talmetia.peacetv.VodJobsTest.laidOut;
import static com.talmetia.peacetv.VodJobsTest.openVod;
import static com.talmetia.peacetv.VodJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VOD rules: the filter parameter, the filter's choices, season fallback, episode order. */
public class VodRulesTest extends AppTestSupport {

    /**
     * Stores an on or off switch under the key that VODFilter builds from its type and id, the
     * same key the filter screen uses.
     */
    private static void option(String type, String id, boolean on) {
        VODFilter filter = new VODFilter(type);
        filter.setId(id);
        FilterManager.setFilter(filter.getPrefsKey(), on);
    }

    @Test
    public void filterParameterHoldsTheSwitchedOnSortingAndGenres() throws Exception {
        // With no switch set, the request carries no filter parameter.
        assertNull(new FragmentVod().createRequest().getParam("filter"));
        option("type", "12", true);
        option("type", "11", false);
        option("sorting", "1", true);
        option("channel", "101", true);
        FilterManager.setFilter("junk", true);
        JSONObject filter = new JSONObject(new FragmentVod().createRequest().getParam("filter")).getJSONObject("filter");
        // Only switched-on entries count: type 12 becomes the genre list, type 11 is off, and the
        // channel switch and the unknown junk key are left out; sorting is a single string, not a
        // list.
        assertEquals("{\"sorting\":\"1\",\"genre\":[\"12\"]}", filter.toString());
    }

    /**
     * Opening the filter menu shows the filter fragment, whose view is the list itself; its three
     * groups load before it is returned.
     */
    private static ExpandableListView openFilter(MainActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        final ExpandableListView list = (ExpandableListView) activity.getSupportFragmentManager().findFragmentById(R.id.flFilter).getView();
        // The groups arrive after loading, so clicks before this point would hit an empty list.
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        return list;
    }

    @Test
    public void sortingIsOneChoiceSavedGenresComeBackAndDefaultResets() throws Exception {
        MainActivity activity = openVod();
        final FragmentVod vod = find(activity.getSupportFragmentManager(), FragmentVod.class);
        ExpandableListView list = openFilter(activity);
        // Positions are flat row indexes that count group rows and the children of open groups, so
        // opening a group shifts every row below it.
        list.performItemClick(null, 1, 1); // Sort by opens: Name, Most recent, Top rated; Type at 5
        list.performItemClick(null, 3, 0); // Most recent
        list.performItemClick(null, 5, 2); // Type opens: Drama, Comedy, Documentary
        list.performItemClick(null, 6, 0); // Drama
        list.performItemClick(null, 8, 0); // Documentary
        // A second click on the menu closes the filter and reloads the list with the chosen
        // switches.
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        // Drama and Documentary leave two titles.
        idleUntil(() -> titles(vod).equals(Arrays.asList("Blue Planet Tales", "Desert Stars")));
        // The default argument is true, so false means a value was stored for sorting:2 switched
        // off, which keeps sorting to one choice.
        assertFalse(FilterManager.getFilter("sorting:2", true));

        // A new activity reads the saved switches, so the chosen genres come back.
        MainActivity again = openVod();
        final FragmentVod vod2 = find(again.getSupportFragmentManager(), FragmentVod.class);
        list = openFilter(again);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 2 is Type: child 0, Drama, is selected and child 1, Comedy, is not.
        assertTrue(((VODFilter) adapter.getChild(2, 0)).isSelected());
        assertFalse(((VODFilter) adapter.getChild(2, 1)).isSelected());
        // Row 0, Default, resets the switches, so all three titles return.
        list.performItemClick(null, 0, 0); // Default
        shadowOf(again).clickMenuItem(R.id.menu_filter);
        idleUntil(() -> titles(vod2).equals(Arrays.asList("Blue Planet Tales", "Desert Stars", "Family Table")));
    }

    @Test
    public void unknownSeasonFallsBackToTheFirstAndDescendingEpisodesAreHandedOnAscending() throws Exception {
        // Episodes are shown newest first from here on.
        SettingsManager.setEpisodeSortingAscending(false);
        Item series = new Item();
        series.setItemId(201);
        // Season 9999 is not one the series offers, so the screen falls back to Season 1.
        series.setSeasonId(9999);
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class,
                new Intent(App.get(), SeriesActivity.class).putExtra("series", series)).setup().get();
        FragmentSeriesDetails details = find(activity.getSupportFragmentManager(), FragmentSeriesDetails.class);
        final FragmentEpisodes episodes = find(details.getChildFragmentManager(), FragmentEpisodes.class);
        idleUntil(() -> titles(episodes).size() == 3);
        assertEquals("Season 1", ((TextView) activity.findViewById(R.id.tvSeasons)).getText().toString());
        assertEquals(Arrays.asList("Desert Stars 1.3", "Desert Stars 1.2", "Desert Stars 1.1"), titles(episodes));

        // The first row shown is 1.3 because of the descending order, so the intent carries 20113.
        laidOut(episodes).getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(20113, ((Item) play.getParcelableExtra("item")).getItemId());
        ArrayList<Item> handedOn = play.getParcelableArrayListExtra("additional_item");
        // The handed-on list is ascending whatever the display order: 20111 at index 0, 20113 at
        // index 2.
        assertEquals(20111, handedOn.get(0).getItemId());
        assertEquals(20113, handedOn.get(2).getItemId());
    }
}
