package com.talmetia.peacetv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.talmetia.peacetv.exoplayer.PlayerActivity;
import com.talmetia.peacetv.utils.BannerLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.MemCache;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screen's banner, and BannerLoader's choice of banner set. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerJobTest extends AppTestSupport {

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Whether two pixels are of the same placeholder: an image shown again may come back from
     * Glide's disk cache, which keeps an opaque bitmap as JPEG, a unit or two off.
     */
    private static boolean same(int a, int b) {
        // Compares the blue, green and red bytes, allowing up to 8 units each; alpha is ignored.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    private static Bitmap shown(View bannerView) {
        // This assumes the banner image is a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) bannerView.findViewById(R.id.ivBanner)).getDrawable()).getBitmap();
    }

    /** The intent of the player screen, as a tap on the first Live channel opens it. */
    private static Intent playerIntent() throws Exception {
        Cache.getInstance(MemCache.class).addToCache("banner:3101", null);  // the banners come from the server
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rvLive);
        // The stub server serves four Live channels.
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        // A RecyclerView lays out no children until it is measured and laid out, and getChildAt(0)
        // needs one.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(0).performClick();
        // The intent is only recorded here, not started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void playerBannerPicksNearestSetCyclesAndCloses() throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, playerIntent()).setup().get();
        final View banner = player.findViewById(R.id.bannerView);
        idleUntil(() -> banner.getVisibility() == View.VISIBLE);

        // Screen 320 px / action bar 56 px = 5.7: the 6.4 set (320x50, three images, 5 s each).
        Bitmap first = shown(banner);
        assertEquals(320, first.getWidth());
        assertEquals(50, first.getHeight());
        // One entry for the first image and one for each of three flips.
        int[] colours = new int[4];
        colours[0] = first.getPixel(0, 0);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        BannerLoader loader = (BannerLoader) field(player, "mBannerLoader");
        Handler flipper = (Handler) field(loader, "mFlipperHandler");
        for (int i = 1; i < 4; i++) {
            // 4900 ms is still short of the 5 s play time, so no flip yet.
            looper.idleFor(Duration.ofMillis(4900));
            assertTrue(flipper.hasCallbacks(loader));  // the next flip waits for its play time
            assertTrue(same(colours[i - 1], shown(banner).getPixel(0, 0)));
            // The remaining 100 ms reaches the 5 s mark.
            looper.idleFor(Duration.ofMillis(100));
            // The flip loads its image (at once when Glide holds it), shows it, then posts the next.
            idleUntil(() -> flipper.hasCallbacks(loader));
            colours[i] = shown(banner).getPixel(0, 0);
            assertFalse(same(colours[i - 1], colours[i]));
        }
        // Three images cycle: the third differs from the first, and the fourth is the first again.
        assertFalse(same(colours[0], colours[2]));
        assertTrue(same(colours[0], colours[3]));

        player.findViewById(R.id.ivBannerClose).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // 11 s spans two play times, so any flip still pending would have run.
        looper.idleFor(Duration.ofSeconds(11));  // the pending flip shows nothing
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bannerStillComesWhenStoppedBeforeItLoaded() throws Exception {
        // Stopped (screen off, another app) while the banners are still on their way.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, playerIntent()).create().start().stop();
        player.restart().resume();
        final View banner = player.get().findViewById(R.id.bannerView);
        idleUntil(() -> banner.getVisibility() == View.VISIBLE);
    }

    /** A set of n sizes whose first entry has the given ratio (null: none). */
    private static JSONObject set(Double ratio, int n) throws Exception {
        JSONArray size = new JSONArray();
        for (int i = 0; i < n; i++) {
            // With a null ratio the first entry gets no aspectRatio key.
            size.put(i == 0 && ratio == null ? new JSONObject() : new JSONObject().put("aspectRatio", ratio));
        }
        return new JSONObject().put("size", size);
    }

    private static int chosen(float w, float h, JSONObject... sets) throws Exception {
        // Returns the chosen set's size count. Each set in these tests has a different count, so
        // the count tells which set was chosen.
        return BannerLoader.parseJSON(w, h, new JSONObject().put("banners", new JSONArray(java.util.Arrays.asList(sets)))).size();
    }

    @Test
    public void parseJsonPicksTheNearestRatio() throws Exception {
        // The set's size count tells which one was chosen.
        assertEquals(3, chosen(800, 100, set(4.0, 1), set(6.4, 2), set(8.09, 3)));
        // 640/100 = 6.4, exactly the second set.
        assertEquals(2, chosen(640, 100, set(4.0, 1), set(6.4, 2), set(8.09, 3)));
        // 500/100 = 5.0, which is 1.0 from both 4.0 and 6.0.
        assertEquals(1, chosen(500, 100, set(4.0, 1), set(6.0, 2)));  // tie: the first
        // The ratio is 1.0, and the set with a ratio wins even though 9.0 is far off.
        assertEquals(2, chosen(100, 100, set(null, 1), set(9.0, 2)));  // no ratio never wins
        // A set without sizes counts as ratio 0 and can win, leaving no banners.
        assertEquals(0, chosen(10, 100, set(9.0, 2), new JSONObject().put("size", new JSONArray()), set(0.5, 1)));
        // With no sets the result is empty, not null.
        assertEquals(0, chosen(300, 50));
        // A missing "banners" key or a null object gives null.
        assertNull(BannerLoader.parseJSON(300, 50, new JSONObject()));
        assertNull(BannerLoader.parseJSON(300, 50, null));
    }
}
