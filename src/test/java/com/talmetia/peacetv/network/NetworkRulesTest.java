/*
 * Covers JSONParser's status, error code and message rules on well-formed, nested, prefixed and
 * non-JSON bodies, and a DataLoader built as the season screen builds it, with a memory-cache
 * provider ahead of a network provider. The parser is given a body directly, and a parse call
 * fills getParseObject only when the status is 0. The loader test clears its cache entry in
 * finally so other tests do not see the stored list.
 */
package com.talmetia.peacetv.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.AppTestSupport;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.Item;

import org.junit.Test;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.snet.Request;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JSONParser's status and message rules, and the cache-first loading the screens build. */
public class NetworkRulesTest extends AppTestSupport {

    @Test
    public void parserErrorCodesLeadingJunkAndNonJson() {
        // An errorcode of 0 gives status 0 and no message.
        JSONParser ok = new JSONParser("{\"errorcode\":\"0\",\"login\":[{\"session\":\"s\"}]}");
        assertEquals(0, ok.getResponseStatus());
        assertNull(ok.getResponseMessage());

        // a nonzero code nested deeper: status 2, its ErrorCode message, nothing parsed
        JSONParser nested = new JSONParser("{\"login\":[{\"errorcode\":\"203\"}]}");
        // The code is found inside the login array, not only at the top level.
        nested.parseLoginResponse("demo", "x");
        assertEquals(2, nested.getResponseStatus());
        assertEquals(203, nested.getErrorCode());
        assertEquals(App.get().getString(R.string.wrong_username_or_password), nested.getResponseMessage());
        // With a nonzero code nothing is parsed, so the parse object stays null.
        assertNull(nested.getParseObject());

        // text before the JSON is dropped and the rest parsed
        JSONParser junk = new JSONParser("<b>Notice</b> [x] {\"getItemList\":[{\"itemid\":\"101\",\"contentTitle\":\"Peace News\",\"subscription\":\"free\"}]}");
        junk.parseItemListResponse();
        assertEquals(0, junk.getResponseStatus());
        List<Item> items = junk.getParseObject(List.class);
        assertEquals("Peace News", items.get(0).getTitle());
        // A subscription of "free" marks the item free.
        assertTrue(items.get(0).isFree());
        // A newline before the JSON is dropped too, and code 105 maps to the session error text.
        JSONParser junkError = new JSONParser("\n{\"errorcode\":\"105\"}");
        assertEquals(App.get().getString(R.string.session_error), junkError.getResponseMessage());

        // a body that is not JSON: a bare code is an error, other text parses to nothing
        JSONParser bare = new JSONParser("124");
        assertEquals(2, bare.getResponseStatus());
        assertEquals(App.get().getString(R.string.invalid_password), bare.getResponseMessage());
        JSONParser html = new JSONParser("<html>Bad gateway</html>");
        html.parseItemListResponse();
        // Text that is neither JSON nor a number gives error code -1 and no parsed object.
        assertEquals(-1, html.getErrorCode());
        assertNull(html.getParseObject());
    }

    @Test
    public void loaderTriesCacheFirstThenNetwork() {
        // as FragmentSeriesDetails loads the seasons
        MyRequest request = new MyRequest(null, Request.Method.GET, false);
        request.addUrlPart("getSeason");
        request.setCommonParams();
        request.setDigest(201L);
        request.addParam("seriesId", 201L);
        request.addParam("channelId", 808L);
        DataLoader<List<Item>> loader = new AndroidDataLoader<>();
        // The cache provider is keyed by the full request URL and is added first, so it is asked
        // before the network.
        loader.addProvider(new CacheDataProvider<List<Item>>(request.getRequestUrl(), MemCache.class));
        loader.addProvider(new NetworkDataProvider<List<Item>>(request, NetworkDataProvider.REQUEST_CODE_GET_SEASONS));
        try {
            // The first load misses the cache and fetches two seasons with status 1001.
            DataLoader.Result<List<Item>> first = loader.loadData(true);
            assertEquals(1001, first.status);
            assertEquals(2, first.data.size());
            // The second load returns the same list object, so it came from the cache.
            assertSame(first.data, loader.loadData(true).data);

            // Storing null under the URL empties the cache entry, and with no active network
            // neither provider has data.
            Cache.getInstance(MemCache.class).addToCache(request.getRequestUrl(), null);
            shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            DataLoader.Result<List<Item>> none = loader.loadData(true);
            // The status is not 1001 and the data is null.
            assertNotEquals(1001, none.status);
            assertNull(none.data);
        } finally {
            Cache.getInstance(MemCache.class).addToCache(request.getRequestUrl(), null);
        }
    }
}
