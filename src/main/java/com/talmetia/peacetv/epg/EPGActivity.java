/*
 * Fetches a channel timeline for a time window around now and shows it in an EPGView. onCreate
 * wires the tap and scroll listeners and then calls loadData. loadData builds a POST request whose
 * start date, start time and duration in minutes come from getStartTime and getEndTime. It then
 * hands a memory cache and the network source, in that order, to a DataLoader. Scrolling reports
 * the visible range, which the date label turns into a local day.
 */
package com.talmetia.peacetv.epg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talmetia.peacetv.AbsActivity;
import com.talmetia.peacetv.MainActivity;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.exoplayer.PlayerActivity;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;
import com.talmetia.peacetv.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.AndroidUtils;
import org.skynetsoftware.snet.Request;

/**
 * Acts as its own load listener: onLoadStarted shows the progress bar and onDataLoaded hides it
 * whatever the outcome.
 */
public class EPGActivity extends AbsActivity implements DataLoader.LoadListener<List<Item>> {

    /**
     * Both formats use GMT, so request parameters are UTC regardless of device zone;
     * SimpleDateFormat is not thread-safe, so these shared instances suit main-thread use.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    EPGView epgView;
    DataLoader<List<Item>> mDataLoader;
    ProgressBar pbLoading;
    /**
     * Local midnight of the day last shown in tvDate, in epoch milliseconds; it starts at 0, so
     * the first reported range sets the label.
     */
    private long currentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);

        setToolbarOverlay(false);
        setToolbarTitleTextColorRes(R.color.colorPrimaryDark);
        showBackButton();

        // Highlights the ivLive footer tab while this screen is showing.
        findViewById(R.id.ivLive).setSelected(true);

        final TextView tvDate = findViewByIdC(R.id.tvDate);
        epgView = (EPGView) findViewById(R.id.epg);
        // A null playing item means the event dialog keeps Play now visible for programs airing
        // now.
        epgView.setEPGClickListener(new EPGClickListenerImpl(epgView, null) {
            @Override
            public void onResetButtonClicked() {
                super.onResetButtonClicked();
                // The base handler is empty, so this redraw with true is the whole reset.
                epgView.recalculateAndRedraw(true);
            }

            @Override
            public void onChannelClicked(int channelIndex, Item channel) {
                super.onChannelClicked(channelIndex, channel);
                // Tablets return to MainActivity's live tab with this channel's id selected, and
                // the CLEAR_TOP and SINGLE_TOP flags reuse an existing instance. Phones open the
                // player directly with a shallow copy of the channel.
                if (AndroidUtils.isTablet(EPGActivity.this)) {
                    startActivity(new Intent(EPGActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("selected_tab_id", R.id.ivLive)
                            .putExtra("selected_item_id", channel.getId()));
                } else {
                    PlayerActivity.start((Activity) epgView.getContext(), channel.shallowCopy());
                }
            }
        });
        epgView.setEPGListener(new EPGListenerImpl() {
            public void onDateChanged(long start, long end) {
                // Middle of the visible range
                long middle = start + (end - start) / 2;
                // The early return skips recomputing the date when scrolling did not move the
                // middle.
                if (currentDate == middle) return;
                // Truncated and shown in the device zone: the local day.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(middle);
                c.set(Calendar.MILLISECOND, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.HOUR_OF_DAY, 0);
                // Second guard: a new middle that falls on the same local day leaves the label
                // alone.
                if (c.getTimeInMillis() == currentDate) return;
                currentDate = c.getTimeInMillis();
                // Builds a new formatter in the device zone, unlike the GMT DATE_FORMAT used for
                // requests; for example, a middle at 23:30 UTC on a UTC+2 device shows the next
                // day's date.
                tvDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(currentDate));
            }
        });
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Releases the images cached by the view before the activity is destroyed.
        if (epgView != null) epgView.clearEPGImageCache();
        super.onDestroy();
    }

    public void loadData() {
        // Creates a new loader on each call and replaces the field, so any earlier loader is only
        // dropped from it.
        mDataLoader = new AndroidDataLoader<>();
        CacheDataProvider<List<Item>> cacheDataProvider = new CacheDataProvider<>("epg", MemCache.class);

        MyRequest request = new MyRequest(null, Request.Method.POST, false);
        request.addUrlPart("getPortalTimeline");
        request.setCommonParams();

        // The same value serves as both the request digest and the portalid parameter.
        String digest = "273";
        request.setDigest(digest);
        request.addParam("portalid", digest);
        // Needs epgView set, since the window spans come from it. getStartTime runs twice and
        // getEndTime once, each reading the clock, so the values can differ by milliseconds. The
        // duration is truncated to whole minutes, for example an 8-hour window gives 28,800,000 /
        // 60 / 1000 = 480.
        request.addParam("startdate", DATE_FORMAT.format(getStartTime()));
        request.addParam("starttime", TIME_FORMAT.format(getStartTime()));
        request.addParam("duration", String.valueOf((getEndTime() - getStartTime()) / 60 / 1000));
        NetworkDataProvider<List<Item>> dataProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_EPG);
        List<DataLoader.DataProvider<List<Item>>> providers = new ArrayList<>();
        providers.add(cacheDataProvider);
        providers.add(dataProvider);

        mDataLoader.setProviders(providers);
        mDataLoader.setListener(this);
        mDataLoader.loadData();
    }

    @Override
    public void onDataLoaded(DataLoader.Result<List<Item>> result) {
        pbLoading.setVisibility(View.GONE);
        // Other statuses or null data leave the view unchanged.
        if (result.status == 1001 && result.data != null) {
            epgView.setEPGData(new EPGDataImpl(result.data));
            epgView.recalculateAndRedraw(false);
        }
    }

    @Override
    public void onLoadStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFinished(int status) {

    }

    /**
     * In RTL layouts the back and forward spans swap, so with a 2-hour back span and 6-hour
     * forward span the window runs from now minus 6 hours to now plus 2 hours.
     */
    protected long getStartTime() {
        return new Date().getTime() - (Utils.isRTL() ? epgView.getTimeForwardMillis() : epgView.getTimeBackMillis());
    }

    protected long getEndTime() {
        return new Date().getTime() + (Utils.isRTL() ? epgView.getTimeBackMillis() : epgView.getTimeForwardMillis());
    }

    @Override
    public CharSequence title() {
        return getString(R.string.epg);
    }

    public void next(View view) {
        epgView.scrollRight();
    }

    public void previous(View view) {
        epgView.scrollLeft();
    }

    /**
     * Returns to MainActivity with the tapped view's id as the tab to select, reusing an existing
     * instance.
     */
    public void onFooterTabClicked(View view) {
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("selected_tab_id", view.getId())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    protected int getBackButtonIcon() {
        return R.drawable.arrow_back_purple;
    }

}
