package com.talmetia.peacetv.exoplayer;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.cast.framework.CastContext;
import com.talmetia.peacetv.App;
import com.talmetia.peacetv.AppTestSupport;
import com.talmetia.peacetv.MainActivity;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the player tests: the Live list's tap, the player stand-in behind PlayerFragment, the clock. */
public abstract class PlayerTestSupport extends AppTestSupport {

    MainActivity main;

    /** The shared CastContext (and its session listeners) lives per process, as the other statics. */
    @After
    public void resetCast() throws Exception {
        // The field name must match the Cast library's private field, or this throws
        // NoSuchFieldException.
        Field f = CastContext.class.getDeclaredField("sharedInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Opens the app, taps the Live list's row and returns the list (rows laid out). */
    RecyclerView tapLive(int row) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvLive);
        // The list has no rows until the server answers; layout before that would leave getChildAt
        // null.
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        layout(list);
        list.getChildAt(row).performClick();
        return list;
    }

    /** Phone: the PlayerActivity that the tap on the Live row started. */
    ActivityController<PlayerActivity> watchLive(int row) throws Exception {
        tapLive(row);
        // getNextStartedActivity takes the intent off the queue, so each tap serves one call.
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Phone: an episode opened with no list (PlayerFragment loads its season's episodes). */
    static ActivityController<PlayerActivity> watchEpisode(long id) {
        Item item = new Item();
        item.setItemId(id);
        // Ids follow the stub data: 20211 gives series 202 and season 2021.
        item.setSeriesId(id / 100);
        item.setSeasonId(id / 10);
        item.setFree(true);
        return Robolectric.buildActivity(PlayerActivity.class,
                new Intent(App.get(), PlayerActivity.class).putExtra("item", item)).setup();
    }

    static PlayerFragment fragment(PlayerActivity activity) {
        return (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    static SimpleExoPlayer player(PlayerFragment f) throws Exception {
        // Reads the private field; it stays null until a stream has come.
        Field field = PlayerFragment.class.getDeclaredField("player");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(f);
    }

    /** Waits until the fragment has a player (other than the given one) that prepared its source and is ready. */
    static SimpleExoPlayer ready(PlayerFragment f, SimpleExoPlayer old) throws Exception {
        // Comparing with the old player makes the wait last through the switch from pre-roll to
        // episode.
        idleUntil(() -> player(f) != null && player(f) != old && player(f).getPlaybackState() == ExoPlayer.STATE_READY);
        return player(f);
    }

    static SimpleExoPlayer ready(PlayerFragment f) throws Exception {
        return ready(f, null);
    }

    static Item item(PlayerFragment f) {
        return f.getArguments().getParcelable(PlayerFragment.ITEM_EXTRA);
    }

    static void advance(long ms) {
        // Moves Robolectric's clock by ms and runs every task due in that span.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void layout(View v) {
        // Width exactly 1080; a height spec of 0 is UNSPECIFIED, and the 4000 tall layout lets all
        // rows fit.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        v.layout(0, 0, 1080, 4000);
    }

    static void click(PlayerFragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    /** Signs in with the login request as MyInternet.relogin builds it. */
    static void signIn() {
        MyRequest r = new MyRequest(new MyRequestHandler(null), Request.Method.POST, false);
        r.addUrlPart("login");
        r.setCommonParams();
        r.setDigest("demo");
        r.addParam("portalid", "273");
        r.addParam("username", "demo");
        r.addParam("password", "demo123");
        RequestManager.getInstance().executeSync(r, MyRequestHandler.REQUEST_CODE_LOGIN);
    }
}
