package com.talmetia.peacetv;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.talmetia.peacetv.fragment.FragmentVod;
import com.talmetia.peacetv.model.Item;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.SNet;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FragmentItemList paging: the VOD grid asks 1000 items a page by "range"; a full page opens the next one; Live asks all. */
public class ListPagingTest extends AppTestSupport {

    @Test
    public void vodPagesByRangeAndLiveDoesNot() throws Exception {
        // MyInternet logs request URLs under "ts-http" only while this is on; urls() reads them.
        SNet.LOGGING = true;
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            FragmentVod vod = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // If several FragmentVod instances are present, the last one wins.
                vod = f instanceof FragmentVod ? (FragmentVod) f : vod;
            }
            final FragmentVod grid = vod;
            // Live's getItemList is a single request without a range.
            idleUntil(() -> grid.getAdapter().getItemCount() == 3 && urls("getItemList").size() == 1);
            assertFalse(urls("getItemList").get(0).contains("range"));
            assertTrue(urls("getSeries").get(0).contains("range=1-1000"));

            // a failed first page leaves paging open; a full page then adds the loader row
            String serverUrl = new Request(Request.Method.GET).getRequestUrl();
            // Nothing listens on port 1, so the refresh fails.
            Request.setBaseUrl("http://localhost:1/");
            grid.onRefresh();
            final SwipeRefreshLayout refresh = (SwipeRefreshLayout) grid.getView().findViewById(R.id.swipeRefreshLayout);
            idleUntil(() -> !refresh.isRefreshing());
            Request.setBaseUrl(serverUrl);
            List<Item> page = new ArrayList<>();
            for (int i = 0; i < 1000; i++) {
                page.add(new Item());
            }
            // A page of exactly 1000 counts as full: the loader row is appended at index 1000.
            grid.onDataLoaded(new DataLoader.Result<>(1001, page));
            assertEquals(1001, grid.getAdapter().getItemCount());
            assertTrue(grid.getAdapter().getItem(1000).isLoader());

            // the next page asks 1001-2000; it is short, so the loader row goes and paging ends
            grid.loadNextPage();
            idleUntil(() -> grid.getAdapter().getItemCount() == 1000);
            List<String> series = urls("getSeries");
            assertTrue(series.get(series.size() - 1).contains("range=1001-2000"));
            grid.loadNextPage();
            // One idle pass is enough; after a short page, loadNextPage sends no request, so the
            // count stays the same.
            idleUntil(() -> true);
            assertEquals(series.size(), urls("getSeries").size());
        } finally {
            SNet.LOGGING = false;
        }
    }

    /** URLs of the requests MyInternet made (it logs each when SNet.LOGGING is on). */
    private static List<String> urls(String call) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ts-http")) {
            // Matching "/call?" keeps a call from also matching longer names that start the same.
            if (item.msg.contains("/" + call + "?")) {
                out.add(item.msg);
            }
        }
        return out;
    }
}
