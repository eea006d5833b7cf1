/*
 * Screen for one series passed as an Item extra. On phones it shows the series details alone under
 * a transparent toolbar with a white title and arrow; on tablets it shows a two-pane fragment with
 * the details in one pane.
 */
package com.talmetia.peacetv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.talmetia.peacetv.fragment.FragmentMainTwoPane;
import com.talmetia.peacetv.fragment.FragmentSeriesDetails;
import com.talmetia.peacetv.model.Item;

import org.skynetsoftware.jutils.AndroidUtils;
import org.skynetsoftware.jutils.StringUtils;

/**
 * A series' seasons and episodes: the details alone on phones, with the player beside them on
 * tablets.
 */
public class SeriesActivity extends AbsActivity {

    /**
     * Read from the intent in onCreate and exposed through getSeries.
     */
    private Item series;

    public static void start(Activity activity, Item series) {
        activity.startActivity(new Intent(activity, SeriesActivity.class).putExtra("series", series));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onPostCreate, where AbsActivity calls title(), which dereferences it.
        series = getIntent().getParcelableExtra("series");
        setContentView(R.layout.activity_container);
        boolean tablet = AndroidUtils.isTablet(this);
        // On phones the details header runs under the toolbar (FragmentSeriesDetails pads it).
        setToolbarOverlay(!tablet);
        showBackButton();
        if (!tablet) {
            // Light title and arrow on the details header's dark colour.
            setToolbarTitleTextColorRes(android.R.color.white);
            // mutate() gives this drawable its own state, so the white tint does not also change
            // the shared back arrow on other screens.
            Drawable up = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material).mutate());
            DrawableCompat.setTint(up, Color.WHITE);
            getSupportActionBar().setHomeAsUpIndicator(up);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, tablet
                ? FragmentMainTwoPane.newInstance(FragmentSeriesDetails.class.getName())
                : FragmentSeriesDetails.newInstance()).commit();
    }

    public Item getSeries() {
        return series;
    }

    @Override
    public CharSequence title() {
        // An empty series title falls back to the app name.
        return StringUtils.isEmpty(series.getTitle()) ? super.title() : series.getTitle();
    }
}
