/*
 * Dialog-styled screen with two modes, chosen by whether the series extra is present: a rating
 * panel for that series or a list of season titles. Both modes place the window from a screen
 * point passed in the intent, anchored by its right edge for the menu and by its left edge for the
 * list. In rating mode the screen loads the user's stored rating through a DataLoader, sends any
 * rating the user picks as a request whose reply arrives in onResponse, and removes both listeners
 * in onDestroy. In season mode the tapped season goes back to the calling fragment as the activity
 * result.
 */
package com.talmetia.peacetv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;
import com.talmetia.peacetv.network.NetworkDataProvider;
import com.talmetia.peacetv.utils.Utils;

import java.util.ArrayList;

import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

/**
 * Small dialog placed at a point: a series' "more" menu (the user's rating of it) or a season
 * picker.
 */
public class SeriesPopupActivity extends AppCompatActivity implements ResponseHandler {

    private static final String EXTRA_SERIES = "series";
    private static final String EXTRA_SEASONS = "seasons";
    private static final String EXTRA_POINT = "point";

    private Item series;
    private TextView tvAverage;
    /**
     * Set only in rating mode; onDestroy treats it as the sign that rating-mode listeners were
     * registered.
     */
    private DataLoader<Float> dataLoader;

    /**
     * The menu's right edge is at the point (the menu item's centre).
     */
    public static void showMenu(Activity activity, Item series, Point point) {
        activity.startActivity(new Intent(activity, SeriesPopupActivity.class).putExtra(EXTRA_SERIES, series).putExtra(EXTRA_POINT, point));
    }

    /**
     * The list's top left corner is at the point; a tap returns RESULT_OK with the season under
     * "selected-season".
     */
    public static void pickSeason(Fragment fragment, ArrayList<Item> seasons, Point point, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), SeriesPopupActivity.class)
                .putParcelableArrayListExtra(EXTRA_SEASONS, seasons).putExtra(EXTRA_POINT, point), requestCode);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localize(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView so the window is built without a
        // title bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_popup);
        // A tap outside finishes the screen. In season mode no result has been set by then, so the
        // caller gets RESULT_CANCELED.
        setFinishOnTouchOutside(true);
        series = getIntent().getParcelableExtra(EXTRA_SERIES);

        Point point = getIntent().getParcelableExtra(EXTRA_POINT);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The mode decides the horizontal anchor; with gravity RIGHT, x is counted from the
        // screen's right edge.
        params.gravity = Gravity.TOP | (series != null ? Gravity.RIGHT : Gravity.LEFT);
        // Example: screen width 1080 and point.x 1000 give x 80, which puts the menu's right edge
        // at 1000. The season list uses point.x directly as its left offset.
        params.x = series != null ? getResources().getDisplayMetrics().widthPixels - point.x : point.x;
        // The status bar height is taken off the point's y, for example 300 - 72 = 228.
        params.y = point.y - Utils.getStatusBarHeight(this);
        getWindow().setAttributes(params);

        if (series != null) {
            showRating();
        } else {
            // Seasons are read only in this mode, because a menu launch carries none.
            showSeasons(getIntent().<Item>getParcelableArrayListExtra(EXTRA_SEASONS));
        }
    }

    private void showSeasons(final ArrayList<Item> seasons) {
        ArrayList<String> titles = new ArrayList<>();
        for (Item season : seasons) {
            titles.add(season.getTitle());
        }
        ListView lvSeasons = (ListView) findViewById(R.id.lvSeasons);
        lvSeasons.setVisibility(View.VISIBLE);
        lvSeasons.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        lvSeasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // titles was built in the same order as seasons, so the clicked position picks the
                // matching Item.
                setResult(RESULT_OK, new Intent().putExtra("selected-season", seasons.get(position)));
                finish();
            }
        });
    }

    /**
     * Loads the user's rating (code 415); a new rating is sent at once (code 1004) and the returned
     * average shown.
     */
    private void showRating() {
        findViewById(R.id.llRating).setVisibility(View.VISIBLE);
        tvAverage = (TextView) findViewById(R.id.tvAverage);
        tvAverage.setText(getString(R.string.average_rating, series.getRating()));
        final RatingBar rbRating = (RatingBar) findViewById(R.id.rbRating);
        rbRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser filters out the setRating call made when the stored rating loads, so
                // showing that rating sends no new one.
                if (fromUser) {
                    MyRequest request = new MyRequest(new MyRequestHandler(SeriesPopupActivity.this), Request.Method.GET, true);
                    request.addUrlPart("rateSeries");
                    request.setCommonParams();
                    request.setDigest(series.getId());
                    request.addParam("extsessionid", User.get().getSessionId());
                    request.addParam("seriesId", series.getId());
                    // The float is truncated: a 3.5 from a half-star bar is sent as 3.
                    request.addParam("rate", (int) rating);
                    RequestManager.getInstance().executeAsync(request, MyRequestHandler.REQUEST_CODE_RATE_SERIES);
                }
            }
        });
        // Registered so that onResponse receives the reply to the rate request; it is removed in
        // onDestroy.
        RequestManager.getInstance().addResponseHandler(this);

        MyRequest request = new MyRequest(null, Request.Method.GET, true);
        request.addUrlPart("getUserRatingSeries");
        request.setCommonParams();
        request.setDigest(series.getId());
        request.addParam("extsessionid", User.get().getSessionId());
        request.addParam("seriesId", series.getId());
        dataLoader = new AndroidDataLoader<>();
        dataLoader.addProvider(new NetworkDataProvider<Float>(request, NetworkDataProvider.REQUEST_CODE_GET_USER_RATING_SERIES, this));
        dataLoader.setListener(new DataLoader.LoadListener<Float>() {
            @Override
            public void onDataLoaded(DataLoader.Result<Float> result) {
                // Only status 1001 with data moves the bar; any other result leaves the bar as it
                // was.
                if (result.status == 1001 && result.data != null) {
                    rbRating.setRating(result.data);
                }
            }

            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadingFinished(int status) {
            }
        });
        dataLoader.loadData();
    }

    @Override
    public void onResponse(int requestCode, int responseStatus, ResponseParser responseParser) {
        // Only the rate request with status 0 and a parsed value updates the average; replies to
        // other requests are ignored.
        if (requestCode == MyRequestHandler.REQUEST_CODE_RATE_SERIES && responseStatus == 0 && responseParser.getParseObject() != null) {
            tvAverage.setText(getString(R.string.average_rating, responseParser.getParseObject()));
        }
    }

    @Override
    protected void onDestroy() {
        // In season mode showRating never ran, so neither a listener nor a response handler needs
        // removing.
        if (dataLoader != null) {
            dataLoader.setListener(null);
            RequestManager.getInstance().removeResponseHandler(this);
        }
        super.onDestroy();
    }
}
