package com.talmetia.peacetv;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;

import com.talmetia.peacetv.adapter.SelectableItemsRVArrayAdapter;
import com.talmetia.peacetv.model.Item;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar search on Live lists the matching channels; Home or an empty search brings all back. */
public class LiveSearchJobTest extends AppTestSupport {

    @Test
    public void searchListsMatchesAndHomeOrEmptySearchRestores() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        final SelectableItemsRVArrayAdapter<Item> adapter = (SelectableItemsRVArrayAdapter<Item>)
                ((RecyclerView) activity.findViewById(R.id.rvLive)).getAdapter();
        // Waits for the four channels.
        idleUntil(() -> adapter.getItemCount() == 4);

        // first tap shows the field, a tap while shown submits (text with a space and upper case)
        shadow.clickMenuItem(0);
        assertTrue(activity.isSearchShown());
        // Mixed case and a space: "Peace S" matches only "Peace Sport".
        activity.getSearchEditText().setText("Peace S");
        shadow.clickMenuItem(0);
        assertFalse(activity.isSearchShown());
        idleUntil(() -> adapter.getItemCount() == 1);
        assertEquals("Peace Sport", adapter.getItem(0).getTitle());

        // Home while shown cancels: the full list and an empty field
        shadow.clickMenuItem(0);
        // The first click shows the field again; Home then cancels the search.
        shadow.clickMenuItem(android.R.id.home);
        assertFalse(activity.isSearchShown());
        assertEquals("", activity.getSearchEditText().getText().toString());
        idleUntil(() -> adapter.getItemCount() == 4);

        // the keyboard's Done submits too
        shadow.clickMenuItem(0);
        // Lower case still finds "Peace News", so matching ignores case.
        activity.getSearchEditText().setText("news");
        activity.getSearchEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> adapter.getItemCount() == 1);
        assertEquals("Peace News", adapter.getItem(0).getTitle());

        // an empty search is the full list again
        shadow.clickMenuItem(0);
        activity.getSearchEditText().setText("");
        // Submitting empty text hides the field and restores all channels.
        shadow.clickMenuItem(0);
        idleUntil(() -> adapter.getItemCount() == 4);
        assertFalse(activity.isSearchShown());
    }
}
