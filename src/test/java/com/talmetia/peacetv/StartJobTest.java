/*
 * Starts MainActivity and waits for the Live list to hold the four channels from the test server.
 * It then lays the list out by hand so that getChildAt returns row views, and checks the third
 * row's number, name and lock icon. Finally it calls the nested Live fragment's onRefresh and
 * checks that the list empties at once and then refills with the same channels.
 */
package com.talmetia.peacetv;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talmetia.peacetv.fragment.FragmentLive;
import com.talmetia.peacetv.model.Item;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The app opens on the Live page with the server's channels; pull to refresh reloads. */
public class StartJobTest extends AppTestSupport {

    @Test
    public void opensOnLiveWithChannelsAndRefreshes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvLive);
        // The channels arrive asynchronously, so the test waits on the adapter count instead of
        // asserting straight after setup.
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        // Index 2 is the third row, channel number 3, which shows the lock; row 0 does not.
        View row = list.getChildAt(2);
        assertEquals("3", ((TextView) row.findViewById(R.id.tvChannelNumber)).getText().toString());
        assertEquals("Peace Sport", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivLock).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ivLock).getVisibility());

        // The Live fragment is nested: it sits in flListContainer of the first top-level
        // fragment's child manager.
        FragmentLive live = (FragmentLive) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.flListContainer);
        // onRefresh empties the adapter before the reload, which the next assertion relies on.
        live.onRefresh();
        assertEquals(0, list.getAdapter().getItemCount());
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Peace News", ((Item) ((com.talmetia.peacetv.adapter.SelectableItemsRVArrayAdapter) list.getAdapter()).getItem(0)).getTitle());
    }
}
