/*
 * Plays one Item's stream in an ExoPlayer view, and adds Cast, fullscreen, screenshots, a
 * skippable pre-roll, an auto-pause timer and a program guide or episode list. onActivityCreated
 * restores saved state and calls getStreamUrl, whose loader result reaches onDataLoaded; that
 * stores the StreamUrl, sets the pre-roll flag and resume position, and rebuilds the player
 * through releasePlayer and initializePlayer. releasePlayer saves the autoplay flag, window and
 * position in fields, and the next initializePlayer or onTimelineChanged seeks back to them, so
 * playback survives pause, resume and source changes. onPlayerStateChanged moves from the pre-roll
 * to the main stream when the pre-roll ends, and from an ended episode to the next listed one when
 * autoplay is on. Tablets get a description and guide panel, phones an episode list with a header,
 * and EventBus events and the lifecycle callbacks release or rebuild the player.
 */
package com.talmetia.peacetv.exoplayer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;
import com.talmetia.peacetv.App;
import com.talmetia.peacetv.MainActivity;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.adapter.PlayerAdditionalEpisodesAdapter;
import com.talmetia.peacetv.bus.ChangePage;
import com.talmetia.peacetv.bus.PermissionGrantedEvent;
import com.talmetia.peacetv.bus.StopVideo;
import com.talmetia.peacetv.epg.EPGActivity;
import com.talmetia.peacetv.epg.EPGClickListenerImpl;
import com.talmetia.peacetv.epg.EPGDataImpl;
import com.talmetia.peacetv.epg.EPGView;
import com.talmetia.peacetv.fragment.FragmentMainTwoPane;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.ItemWrapper;
import com.talmetia.peacetv.model.StreamUrl;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;
import com.talmetia.peacetv.network.NetworkDataProvider;
import com.talmetia.peacetv.utils.SettingsManager;
import com.talmetia.peacetv.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.AndroidUtils;
import org.skynetsoftware.jutils.RVArrayAdapter;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;

/**
 * The fragment is its own listener for clicks, player events, controller visibility, the stream
 * URL loader and episode list clicks, so each of those callbacks lands in a method of this class.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener, ExoPlayer.EventListener, SimplePlaybackControlView.VisibilityListener, DataLoader.LoadListener<StreamUrl>, RVArrayAdapter.OnItemClickListener {

    /**
     * onAttach picks up a parent fragment and an activity that implement this, and enterFullscreen
     * and exitFullscreen call both with the new state before the layout is updated.
     */
    public interface OnFullscreenStateChangedListener {
        void onFullscreenStateChanged(boolean isFullscreen);
    }

    /**
     * Argument key for the Parcelable Item. onCreateView reads it with no fallback, so the
     * fragment has to be built through newInstance or given this argument some other way.
     */
    public final static String ITEM_EXTRA = "item";
    /**
     * These three keys are written in onSaveInstanceState and read in onActivityCreated. A
     * restored videoUrl makes getStreamUrl skip the network request.
     */
    public final static String STATE_KEY_SAVED_VIDEO_POSITION = "saved_video_position";
    public final static String STATE_KEY_VIDEO_URL = "video_url";
    public final static String STATE_KEY_IS_FULLSCREEN = "is_fullscreen";

    /**
     * The largest share of the root view's height the player may take outside fullscreen, applied
     * in updateLayout.
     */
    private static final float VIDEO_HEIGHT_PERCENT = 0.8F;

    /**
     * One meter shared by adaptive track selection and by the data source factory built with
     * useBandwidthMeter true.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * onCreate installs this as the process-wide CookieHandler. ACCEPT_ORIGINAL_SERVER keeps only
     * cookies set by the host that served them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Null until the stream request succeeds or state is restored. initializePlayer does nothing
     * and castVideo shows a toast while it is null.
     */
    protected StreamUrl videoUrl;
    private SimpleExoPlayerView simpleExoPlayerView;
    private LinearLayout llContentContainer;
    private RecyclerView rvAdditionalItems;
    private PlayerAdditionalEpisodesAdapter mAdditionalItemsAdapter;
    private View rootView;
    private EPGView epgView;
    private ProgressBar pbAddLoading, pbEpgLoading;

    /**
     * Read by updateLayout and saved across recreation. It changes only in enterFullscreen and
     * exitFullscreen, apart from the restore.
     */
    private boolean isFullscreen;
    private OnFullscreenStateChangedListener fragmentOnFullscreenStateChangedListener;
    private OnFullscreenStateChangedListener activityOnFullscreenStateChangedListener;
    TextView tvDescription;
    private TextView tvNext;
    FrameLayout flEpg;
    private TextView tvSkip;
    private Item item;

    public static PlayerFragment newInstance(Item item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ITEM_EXTRA, item);

        PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private SimpleExoPlayer player;
    private DataSource.Factory mediaDataSourceFactory;
    private MappingTrackSelector trackSelector;
    /**
     * Starts true in onCreate. releasePlayer copies the player's playWhenReady here, so a rebuilt
     * player stays paused or playing as before.
     */
    private boolean shouldAutoPlay;
    /**
     * Set on every timeline change. It decides whether a new player seeks to the saved position,
     * and whether prepare resets position and state.
     */
    private boolean isTimelineStatic;
    /**
     * The resume point saved by releasePlayer or taken from the stream's last position, in
     * milliseconds. C.TIME_UNSET means the window's default position.
     */
    private int playerWindow;
    private long playerPosition;
    /**
     * True while the pre-roll URL is the prepared source. It blocks resume seeks and position
     * saving, and it hides the playback controls.
     */
    private boolean preRollPlaying;
    /**
     * Becomes true after the first seek to the saved position, so later timeline changes don't
     * seek back to it.
     */
    private boolean resumePositionSet = false;

    /**
     * Loads the StreamUrl, with this fragment as its listener. onDestroy detaches the listeners of
     * all four loaders.
     */
    protected DataLoader<StreamUrl> dataLoader;
    private DataLoader<List<Item>> mAddItemsDataLoader;
    private DataLoader<List<Item>> mEpgDataLoader;
    private DataLoader<List<Item>> epgLoader;
    private CastContext mCastContext;
    private CastSession mCastSession;
    private SessionManagerListener<CastSession> mSessionManagerListener;

    private EventLogger eventLogger;

    /**
     * Created in onCreate. It carries media source events, the skip countdown and the auto-pause
     * timer.
     */
    private Handler mainHandler;

    /**
     * One Window reused by releasePlayer and onTimelineChanged for window lookups, to avoid
     * allocating on each call.
     */
    private Timeline.Window window;

    /**
     * True when the current player has no prepared source: after it is built, and after a playback
     * error. initializePlayer prepares and clears it.
     */
    private boolean playerNeedsSource;

    public PlayerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Either listener may stay null. enterFullscreen and exitFullscreen check both before
        // calling.
        if (getParentFragment() instanceof PlayerFragment.OnFullscreenStateChangedListener) {
            fragmentOnFullscreenStateChangedListener = (PlayerFragment.OnFullscreenStateChangedListener) getParentFragment();
        }

        if (getActivity() instanceof PlayerFragment.OnFullscreenStateChangedListener) {
            activityOnFullscreenStateChangedListener = (PlayerFragment.OnFullscreenStateChangedListener) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives ChangePage, StopVideo and PermissionGrantedEvent. onDestroy unregisters.
        EventBus.getDefault().register(this);
        shouldAutoPlay = true;
        // This factory uses the bandwidth meter and loads HLS and progressive media and DASH and
        // SmoothStreaming chunks. Manifests use a factory without the meter.
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        window = new Timeline.Window();
        // The default is set only when it differs, so repeated fragments keep one handler.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The item is read again on every view creation, so a recreated view shows the same
        // argument item.
        item = getArguments().getParcelable(ITEM_EXTRA);

        rootView = inflater.inflate(R.layout.player_fragment, container, false);
        rootView.setOnClickListener(this);

        pbAddLoading = (ProgressBar) rootView.findViewById(R.id.pbAddLoading);

        simpleExoPlayerView = (SimpleExoPlayerView) rootView.findViewById(R.id.player_view);
        simpleExoPlayerView.setControllerVisibilityListener(this);
        simpleExoPlayerView.requestFocus();
        simpleExoPlayerView.setResizeMode(1);

        // Catchup playback is marked on the view before any player is attached.
        if (item.isCatchup()) {
            simpleExoPlayerView.setIsCatchup(true);
        }

        llContentContainer = (LinearLayout) rootView.findViewById(R.id.llContentContainer);
        MediaRouteButton mediaRouteButton = (MediaRouteButton) rootView.findViewById(R.id.chromecast);
        mediaRouteButton.setRemoteIndicatorDrawable(getResources().getDrawable(R.drawable.ic_chrom__cast));
        rootView.findViewById(R.id.fullscreen).setOnClickListener(this);
        rootView.findViewById(R.id.screenshot).setOnClickListener(this);
        rootView.findViewById(R.id.play).setOnClickListener(this);
        tvSkip = (TextView) rootView.findViewById(R.id.tvSkip);
        tvSkip.setOnClickListener(this);
        rootView.findViewById(R.id.live_indicator).setOnClickListener(this);
        View back = rootView.findViewById(R.id.back);
        back.setOnClickListener(this);
        // The back button is hidden on tablets, where the fragment is one pane of a larger screen.
        if (AndroidUtils.isTablet(App.get())) {
            back.setVisibility(View.GONE);
        }

        // Cast is set up only with Play Services present. Otherwise the route button is hidden and
        // mCastContext stays null, which onResume and onPause check.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            CastButtonFactory.setUpMediaRouteButton(getActivity(), mediaRouteButton);
            setupCastListener();
            mCastContext = CastContext.getSharedInstance(getActivity());
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        } else {
            mediaRouteButton.setVisibility(View.GONE);
        }

        // Tablet branch. The guide is shown for a live item, or for a catchup item with a parent
        // channel, and hidden otherwise.
        if (AndroidUtils.isTablet(App.get())) {
            ((TextView) rootView.findViewById(R.id.tvDescription)).setText(item.getDescription());
            if (!item.isLive() && (!item.isCatchup() || item.getParent() == null)) {
                rootView.findViewById(R.id.flEpg).setVisibility(View.GONE);
            } else {
                epgView = (EPGView) rootView.findViewById(R.id.epg);
                // A guide entry's watchFromBeginning filters the entry's own children with
                // setItemsFilterSelf. On phones inside PlayerActivity it replaces the video, and
                // on tablets inside FragmentMainTwoPane it selects the entry.
                epgView.setEPGClickListener(new EPGClickListenerImpl(epgView, item) {

                    @Override
                    public void watchFromBeginning(Item item, List<Item> itemsPlayed) {
                        if (!AndroidUtils.isTablet(App.get()) && getActivity() instanceof PlayerActivity) {
                            item.setItemsFilterSelf(item.getItems());
                            ((PlayerActivity) getActivity()).playNewVideo(item);
                        } else if (AndroidUtils.isTablet(App.get()) && getParentFragment() instanceof FragmentMainTwoPane) {
                            item.setItemsFilterSelf(item.getItems());
                            ((FragmentMainTwoPane) getParentFragment()).onItemSelected(item, 0, null);
                        }
                    }
                });
                pbEpgLoading = (ProgressBar) rootView.findViewById(R.id.pbEpgLoading);
                rootView.findViewById(R.id.flEpg).setVisibility(View.VISIBLE);
                // Fetches the guide for the channel through mEpgListener. On tablets no episode
                // list is filled from it.
                loadEpgData();
            }
        } else {
            // Phone branch. A live item passes null, so the list starts with the header alone, and
            // buildNextEpisodesList may fetch the season's episodes.
            rvAdditionalItems = (RecyclerView) rootView.findViewById(R.id.rvAdditionalItems);
            mAdditionalItemsAdapter = new PlayerAdditionalEpisodesAdapter(getActivity(), buildNextEpisodesList(item.isLive() ? null : item.getItems()));
            rvAdditionalItems.setAdapter(mAdditionalItemsAdapter);
            rvAdditionalItems.setLayoutManager(new LinearLayoutManager(getActivity()));
            mAdditionalItemsAdapter.setOnItemClickListener(this);

            tvDescription = (TextView) rootView.findViewById(R.id.tvDescription);
            flEpg = (FrameLayout) rootView.findViewById(R.id.flEpg);
            epgView = (EPGView) rootView.findViewById(R.id.epg);
            // When the guide is shown, populateHeader replaces this listener with one that handles
            // only the phone case.
            epgView.setEPGClickListener(new EPGClickListenerImpl(epgView, item) {

                @Override
                public void watchFromBeginning(Item item, List<Item> itemsPlayed) {
                    if (!AndroidUtils.isTablet(App.get()) && getActivity() instanceof PlayerActivity) {
                        item.setItemsFilterSelf(item.getItems());
                        ((PlayerActivity) getActivity()).playNewVideo(item);
                    } else if (AndroidUtils.isTablet(App.get()) && getParentFragment() instanceof FragmentMainTwoPane) {
                        item.setItemsFilterSelf(item.getItems());
                        ((FragmentMainTwoPane) getParentFragment()).onItemSelected(item, 0, null);
                    }
                }
            });
            pbEpgLoading = (ProgressBar) rootView.findViewById(R.id.pbEpgLoading);
            tvNext = (TextView) rootView.findViewById(R.id.tvNext);
            // Needs the description, guide frame, guide view, progress bar, next label and adapter
            // found above, because populateHeader uses all of them.
            populateHeader();
        }

        // Runs before the player view is measured. updateLayout posts its work, so the size is
        // applied after layout.
        updateLayout();

        return rootView;
    }

    /**
     * Phone-only header setup: sets the description and then shows or hides the guide. When the
     * guide is shown it loads the timeline and also fills the episode list from the guide's first
     * entry.
     */
    private void populateHeader() {
        tvDescription.setText(item.getDescription());
        if (!item.isLive() && (!item.isCatchup() || item.getParent() == null)) {
            flEpg.setVisibility(View.GONE);
        } else {
            flEpg.setVisibility(View.VISIBLE);
            epgView.setEPGClickListener(new EPGClickListenerImpl(epgView, item) {

                @Override
                public void watchFromBeginning(Item item, List<Item> itemsPlayed) {
                    if (!AndroidUtils.isTablet(App.get()) && getActivity() instanceof PlayerActivity) {
                        item.setItemsFilterSelf(item.getItems());
                        ((PlayerActivity) getActivity()).playNewVideo(item);
                    }
                }
            });

            epgLoader = new AndroidDataLoader<>();

            // The cache key is the channel's id, which is the parent's id for catchup. loadEpgData
            // builds the same key, so both share one memory cache entry.
            CacheDataProvider cacheProvider = new CacheDataProvider<List<Item>>("epg_" + (item.isCatchup() ? item.getParent() : item).getId(), org.skynetsoftware.dataloader.MemCache.class);

            MyRequest request = new MyRequest(null, org.skynetsoftware.snet.Request.Method.POST, false);
            request.addUrlPart("getTimeline");
            request.setCommonParams();
            request.setDigest((item.isCatchup() ? item.getParent() : item).getId());
            request.addParam("itemid", (item.isCatchup() ? item.getParent() : item).getId());

            // The window runs from time-back before now to time-forward after it. For example,
            // 7,200,000 ms back and 14,400,000 ms forward give a duration of 21,600,000 / 1000 /
            // 60 = 360 minutes.
            long now = System.currentTimeMillis();
            long timelineStart = now - epgView.getTimeBackMillis();
            long timelineEnd = now + epgView.getTimeForwardMillis();
            request.addParam("startdate", EPGActivity.DATE_FORMAT.format(timelineStart));
            request.addParam("starttime", EPGActivity.TIME_FORMAT.format(timelineStart));

            request.addParam("duration", String.valueOf((timelineEnd - timelineStart) / 1000 / 60));

            request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showErrorMessages(false).showSuccessMessages(false));
            NetworkDataProvider networkProvider = new NetworkDataProvider<List<Item>>(request, NetworkDataProvider.REQUEST_CODE_ITEM_EPG, getActivity(), item.getId());

            // The providers are listed cache first, then network.
            List providers = new ArrayList();
            providers.add(cacheProvider);
            providers.add(networkProvider);
            epgLoader.setProviders(providers);
            epgLoader.setListener(new DataLoader.LoadListener<List<Item>>() {
                @Override
                public void onDataLoaded(DataLoader.Result<List<Item>> result) {
                    pbEpgLoading.setVisibility(View.GONE);
                    // Only a result with status 1001 and non-null data is applied. Any other
                    // result just hides the progress bar.
                    if ((result.status == 1001) && result.data != null) {
                        // The item's children are replaced by the guide entries, and the guide is
                        // drawn from this single item.
                        item.setItems(result.data);
                        epgView.setEPGData(new EPGDataImpl(Collections.singletonList(item)));
                        epgView.recalculateAndRedraw(false);

                        // Episodes
                        List<ItemWrapper> list = new ArrayList<>();
                        // The loop condition keeps the copy from running unless the adapter holds
                        // only the header. With a header and three episodes the count is 4, the
                        // loop runs zero times, and addAll gets an empty list.
                        if (item.getItems() != null && item.getItems().size() > 0) {

                            // A list that came with the item (a recording picked in it) is kept.
                            for (int i = 0; mAdditionalItemsAdapter.getItemCount() == 1 && i < item.getItems().get(0).getItems().size(); i++) {
                                list.add(new ItemWrapper(ItemWrapper.VIEW_TYPE_ITEM, item.getItems().get(0).getItems().get(i)));
                            }
                            mAdditionalItemsAdapter.addAll(list, true);
                            // The next label appears only when there is at least one entry besides
                            // the header.
                            if (mAdditionalItemsAdapter.getItemCount() > 1) {
                                // The visibility change is posted to the main looper instead of
                                // made directly in the callback.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvNext.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onLoadingFinished(int status) {
                    pbEpgLoading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadStarted() {
                    pbEpgLoading.setVisibility(View.VISIBLE);
                }
            });

            epgLoader.loadData();
        }
    }

    /**
     * Positions 1 and 2 call onPause and every other position calls onResume. This drives the same
     * release and rebuild as the real lifecycle callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePage(ChangePage event) {
        if (event.getPosition() != 1 && event.getPosition() != 2) {
            onResume();
        } else {
            onPause();
        }
    }

    /**
     * Lets other components stop playback, which releases the player and saves its position, or
     * rebuild it from the saved state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopVideo(StopVideo stopVideo) {
        if (stopVideo.isStop()) {
            releasePlayer();
        } else {
            initializePlayer();
        }
    }

    /**
     * Always returns a list that starts with the item's header. Given items are wrapped and the
     * one whose itemId matches the current item is marked selected. With no items, a season fetch
     * can add episodes to the adapter later.
     */
    private List<ItemWrapper> buildNextEpisodesList(List<Item> items) {
        List<ItemWrapper> list = new ArrayList<>();
        list.add(new ItemWrapper(ItemWrapper.VIEW_TYPE_HEADER, item));
        if (items == null || items.isEmpty()) {
            // The season request runs only when both season and series ids are positive. Otherwise
            // the progress bar is hidden right away.
            if (item.getSeasonId() > 0 && item.getSeriesId() > 0) {
                mAddItemsDataLoader = new AndroidDataLoader<>();

                MyRequest request = new MyRequest(null, org.skynetsoftware.snet.Request.Method.GET, false);
                request.addUrlPart("getSeasonItems");
                request.setCommonParams();
                request.setDigest(item.getSeasonId());
                request.addParam("channelId", 808L);
                request.addParam("seriesId", item.getSeriesId());
                request.addParam("seasonId", item.getSeasonId());
                NetworkDataProvider<List<Item>> provider = new NetworkDataProvider<List<Item>>(request, NetworkDataProvider.REQUEST_CODE_GET_EPISODES);
                mAddItemsDataLoader.setListener(new DataLoader.LoadListener<List<Item>>() {

                    @Override
                    public void onLoadingFinished(int status) {
                        pbAddLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadStarted() {

                    }

                    @Override
                    public void onDataLoaded(DataLoader.Result<List<Item>> result) {
                        // Each fetched episode is added to the adapter, which exists by the time
                        // the callback runs because onCreateView assigns it from this method's
                        // return value. The status is not checked, only non-null data.
                        if (result.data != null) {
                            long currentItemId = item.getItemId();
                            for (Item episode : result.data) {
                                ItemWrapper itemWrapper = new ItemWrapper(ItemWrapper.VIEW_TYPE_ITEM, episode);
                                mAdditionalItemsAdapter.add(itemWrapper);
                                itemWrapper.setSelected(currentItemId == episode.getItemId());
                            }
                        }
                    }
                });
                mAddItemsDataLoader.addProvider(provider);
                mAddItemsDataLoader.loadData();
            } else {
                pbAddLoading.setVisibility(View.GONE);
            }
        } else {
            pbAddLoading.setVisibility(View.GONE);
            long currentItemId = item.getItemId();
            for (Item episode : items) {
                ItemWrapper itemWrapper = new ItemWrapper(ItemWrapper.VIEW_TYPE_ITEM, episode);
                list.add(itemWrapper);
                itemWrapper.setSelected(currentItemId == episode.getItemId());
            }
        }

        return list;
    }

    /**
     * The saved position is the value from the last releasePlayer or stream load, not a fresh read
     * of the player.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_KEY_SAVED_VIDEO_POSITION, playerPosition);
        outState.putParcelable(STATE_KEY_VIDEO_URL, videoUrl);
        outState.putBoolean(STATE_KEY_IS_FULLSCREEN, isFullscreen);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            playerPosition = savedInstanceState.getLong(STATE_KEY_SAVED_VIDEO_POSITION);
            videoUrl = savedInstanceState.getParcelable(STATE_KEY_VIDEO_URL);
            isFullscreen = savedInstanceState.getBoolean(STATE_KEY_IS_FULLSCREEN);
        }
        // Requests the stream only when restoring left videoUrl null. A restored URL is played
        // once onResume builds the player.
        getStreamUrl();
    }

    /**
     * Tablet guide loader. It uses the parent channel for catchup items, asks for the same time
     * window as populateHeader, and reports to mEpgListener.
     */
    public void loadEpgData() {
        Item epgItem;
        if (item.isCatchup()) {
            epgItem = item.getParent();
        } else {
            epgItem = item;
        }

        mEpgDataLoader = new AndroidDataLoader<>();

        CacheDataProvider cacheProvider = new CacheDataProvider<List<Item>>("epg_" + epgItem.getId(), org.skynetsoftware.dataloader.MemCache.class);

        MyRequest request = new MyRequest(null, org.skynetsoftware.snet.Request.Method.POST, false);
        request.addUrlPart("getTimeline");
        request.setCommonParams();
        request.setDigest(epgItem.getId());
        request.addParam("itemid", epgItem.getId());

        long now = System.currentTimeMillis();
        long timelineStart = now - epgView.getTimeBackMillis();
        long timelineEnd = now + epgView.getTimeForwardMillis();
        request.addParam("startdate", EPGActivity.DATE_FORMAT.format(timelineStart));
        request.addParam("starttime", EPGActivity.TIME_FORMAT.format(timelineStart));

        request.addParam("duration", String.valueOf((timelineEnd - timelineStart) / 1000 / 60));

        request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showErrorMessages(false).showSuccessMessages(false));
        NetworkDataProvider networkProvider = new NetworkDataProvider<List<Item>>(request, NetworkDataProvider.REQUEST_CODE_ITEM_EPG, getActivity(), epgItem.getId());

        List providers = new ArrayList();
        providers.add(cacheProvider);
        providers.add(networkProvider);
        mEpgDataLoader.setProviders(providers);
        mEpgDataLoader.setListener(mEpgListener);
        mEpgDataLoader.loadData();
    }

    /**
     * Replaces the item's children with the guide entries and redraws the guide, but only for
     * status 1001 with data. Every callback hides or shows the guide progress bar.
     */
    private DataLoader.LoadListener<List<Item>> mEpgListener = new DataLoader.LoadListener<List<Item>>() {

        @Override
        public void onLoadingFinished(int status) {
            pbEpgLoading.setVisibility(View.GONE);
        }

        @Override
        public void onDataLoaded(DataLoader.Result<List<Item>> result) {
            pbEpgLoading.setVisibility(View.GONE);
            if ((result.status == 1001) && result.data != null) {
                item.setItems(result.data);
                epgView.setEPGData(new EPGDataImpl(Collections.singletonList(item)));
                epgView.recalculateAndRedraw(false);
            }
        }

        @Override
        public void onLoadStarted() {
            pbEpgLoading.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows a toast when no stream is loaded, and returns quietly without a session or remote
     * client. Media is loaded at position 0 only when the receiver has no current item.
     */
    private void castVideo() {
        if (videoUrl == null) {
            Alert.showToast(getActivity(), R.string.cast_video_not_loaded);
        } else {
            if (mCastSession == null) {
                return;
            }
            final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                return;
            }
            // This listener removes itself on the first status update, so each cast call adds at
            // most one lasting listener.
            remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                @Override
                public void onStatusUpdated() {
                    remoteMediaClient.removeListener(this);
                }

                @Override
                public void onMetadataUpdated() {
                }

                @Override
                public void onQueueStatusUpdated() {
                }

                @Override
                public void onPreloadStatusUpdated() {
                }

                @Override
                public void onSendingRemoteMediaRequest() {
                }

                @Override
                public void onAdBreakStatusUpdated() {
                }
            });

            // The receiver gets videoUrl's main URL, never the pre-roll.
            MediaInfo mediaInfo = createMediaInfoFromItem();
            MediaInfo remoteMediaInfo = null;
            if (remoteMediaClient.getCurrentItem() != null) {
                remoteMediaInfo = remoteMediaClient.getCurrentItem().getMedia();

                if (remoteMediaInfo != null) {
                    remoteMediaInfo.getContentId().equals(mediaInfo.getContentId());
                }
            }
            if (remoteMediaInfo == null) {
                remoteMediaClient.load(mediaInfo, true, 0);
            }
        }
    }

    /**
     * Builds the Cast metadata from the item's title, description and image. The content type is
     * always the HLS playlist type and the stream type buffered, whatever the item is.
     */
    private MediaInfo createMediaInfoFromItem() {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_TITLE, item.getTitle());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, item.getDescription());
        movieMetadata.addImage(new WebImage(Uri.parse(item.getImageUri())));

        return new MediaInfo.Builder(videoUrl.getVideoUrl()).setContentType("application/vnd.apple.mpegurl").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(movieMetadata).build();
    }

    /**
     * Started and resumed sessions store the session and cast the video. Ended, ending and
     * suspended sessions clear it and rebuild the local player. onResume registers this listener
     * and onPause removes it.
     */
    private void setupCastListener() {
        mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionEnded");
                }
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionResumed");
                }
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionResumeFailed");
                }
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionStarted");
                }
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionStartFailed");
                }
            }

            @Override
            public void onSessionStarting(CastSession session) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionStarting");
                }
            }

            @Override
            public void onSessionEnding(CastSession session) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionEnding");
                }
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionResuming");
                }
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                if (SettingsManager.DEBUG()) {
                    System.out.println("onSessionSuspended");
                }
                onApplicationDisconnected();
            }

            private void onApplicationDisconnected() {
                mCastSession = null;
                initializePlayer();
            }

            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                castVideo();
            }
        };
    }

    /**
     * Makes one network request for the item's stream and reports to this fragment's onDataLoaded
     * and onLoadingFinished. Nothing happens if a URL is already held.
     */
    private void getStreamUrl() {
        if (videoUrl == null) {
            dataLoader = new AndroidDataLoader<>();
            List providers = new ArrayList();
            providers.add(new NetworkDataProvider<StreamUrl>(item.getStreamRequest(getActivity()), NetworkDataProvider.REQUEST_CODE_GET_VIDEO_URL, this));
            dataLoader.setProviders(providers);
            dataLoader.setListener(this);
            dataLoader.loadData();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.screenshot) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1001 is matched again in onRequestPermissionsResult, which receives
                // the grant through EventBus.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            } else {
                saveScreenshot();
            }
        } else if (v.getId() == R.id.fullscreen) {
            toggleFullscreen();
        } else if (v.getId() == R.id.back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.play) {
            // While casting, play toggles the receiver. Locally it first tries to build the
            // player, then flips playWhenReady.
            if (mCastSession != null) {
                RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                if (remoteMediaClient.isPlaying()) {
                    remoteMediaClient.pause();
                } else {
                    remoteMediaClient.play();
                }
            } else {
                if (player == null) {
                    initializePlayer();
                }
                // initializePlayer returns early when videoUrl is null: no player until the stream
                // has come.
                if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
            }
        } else if (v.getId() == R.id.tvSkip) {
            // Skipping is allowed only after 5000 ms of pre-roll. releasePlayer runs while
            // preRollPlaying is still true, so it keeps the item's position, and clearing the flag
            // before initializePlayer makes it prepare the main URL.
            if (player != null && player.getCurrentPosition() > 5000) {
                releasePlayer();
                preRollPlaying = false;
                initializePlayer();
                tvSkip.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.live_indicator) {
            // Goes from a catchup recording back to its live parent channel, through
            // PlayerActivity on phones or FragmentMainTwoPane on tablets.
            if (item.isCatchup() && item.getParent() != null && item.getParent().isLive()) {
                if (!AndroidUtils.isTablet(App.get()) && getActivity() instanceof PlayerActivity) {
                    ((PlayerActivity) getActivity()).playNewVideo(item.getParent());
                } else if (AndroidUtils.isTablet(App.get()) && getParentFragment() instanceof FragmentMainTwoPane) {
                    ((FragmentMainTwoPane) getParentFragment()).onItemSelected(item.getParent(), 0, null);
                }
            }
        }
    }

    /**
     * The result arrives as an EventBus event instead of the fragment callback. Only request code
     * 1001 with a grant takes the screenshot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestPermissionsResult(PermissionGrantedEvent event) {
        if (event.getRequestCode() == 1001 && event.isGranted()) {
            saveScreenshot();
        }
    }

    /**
     * Grabs the current frame from the video surface, which must be a TextureView for the cast to
     * work. It writes a PNG named with the current milliseconds to the public Pictures folder and
     * asks the media scanner to index it.
     */
    private void saveScreenshot() {
        Bitmap bitmap = ((TextureView) simpleExoPlayerView.getVideoSurfaceView()).getBitmap();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshot-" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(file));
            getActivity().sendBroadcast(scanFileIntent);
            Alert.showToast(getActivity(), getString(R.string.screenshot_saved_to, file.getName()));
        } catch (IOException e) {
            if (SettingsManager.DEBUG()) {
                e.printStackTrace();
            }
            Alert.showToast(getActivity(), R.string.failed_to_save_screenshot);
        }
    }

    /**
     * Held in a field so the same instance is reposted for every countdown tick.
     */
    private Runnable skipUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateSkipButton();
        }
    };

    /**
     * Updates the skip label and reposts itself every 100 ms. The loop stops once the player is
     * released or the label is hidden.
     */
    private void updateSkipButton() {
        if (player == null || tvSkip == null || tvSkip.getVisibility() != View.VISIBLE) {
            return;
        }
        // Seconds left until skip is allowed, rounded up: at 3200 ms played, (5000 - 3200) / 1000 =
        // 1.8, shown as 2.
        float remained = (5000 - player.getCurrentPosition()) / 1000f;
        if (remained > 0) {
            tvSkip.setText(getString(R.string.skip_timer_, (int) Math.ceil(remained)));
        } else {
            tvSkip.setText(getString(R.string.skip_timer));
        }
        mainHandler.postDelayed(skipUpdateRunnable, 100);
    }

    /**
     * Switches to the other state. Both paths notify the listeners and then resize the player.
     */
    public void toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    /**
     * Phones go back to sensor portrait and tablets keep their orientation. Before Jelly Bean the
     * window flag is cleared, and later versions reset the system UI visibility.
     */
    public void exitFullscreen() {
        isFullscreen = false;

        if (!AndroidUtils.isTablet(App.get())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        if (fragmentOnFullscreenStateChangedListener != null) {
            fragmentOnFullscreenStateChangedListener.onFullscreenStateChanged(isFullscreen);
        }

        if (activityOnFullscreenStateChangedListener != null) {
            activityOnFullscreenStateChangedListener.onFullscreenStateChanged(isFullscreen);
        }

        updateLayout();
    }

    /**
     * Phones are forced to sensor landscape. The status bar is hidden with the window flag before
     * Jelly Bean and with system UI visibility after.
     */
    public void enterFullscreen() {
        isFullscreen = true;

        if (!AndroidUtils.isTablet(App.get())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        if (fragmentOnFullscreenStateChangedListener != null) {
            fragmentOnFullscreenStateChangedListener.onFullscreenStateChanged(isFullscreen);
        }

        if (activityOnFullscreenStateChangedListener != null) {
            activityOnFullscreenStateChangedListener.onFullscreenStateChanged(isFullscreen);
        }

        updateLayout();
    }

    /**
     * Posted so the view widths and heights are measured first. Fullscreen hides the side content
     * and fills the parent. Otherwise the player keeps 16:9 up to the height cap, so a 1080 px
     * width gives 607 px, cut to 560 px when the root is 700 px tall.
     */
    private void updateLayout() {
        simpleExoPlayerView.post(new Runnable() {
            @Override
            public void run() {
                if (isFullscreen) {
                    if (AndroidUtils.isTablet(App.get())) {
                        llContentContainer.setVisibility(View.GONE);
                    } else {
                        rvAdditionalItems.setVisibility(View.GONE);
                    }
                    ViewGroup.LayoutParams lp = simpleExoPlayerView.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    simpleExoPlayerView.setLayoutParams(lp);
                } else {
                    if (AndroidUtils.isTablet(App.get())) {
                        llContentContainer.setVisibility(View.VISIBLE);
                    } else {
                        rvAdditionalItems.setVisibility(View.VISIBLE);
                    }
                    ViewGroup.LayoutParams lp = simpleExoPlayerView.getLayoutParams();
                    lp.height = (int) (simpleExoPlayerView.getWidth() / (16F / 9F));

                    int maxHeight = (int) (rootView.getHeight() * VIDEO_HEIGHT_PERCENT);
                    if (lp.height > maxHeight) {
                        lp.height = maxHeight;
                    }
                    simpleExoPlayerView.setLayoutParams(lp);
                }
            }
        });
    }

    // Handle screen rotation to adjust layout
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation changes the available width and height, so the player height is computed again.
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }

    /**
     * The cast listener is registered before the player is rebuilt, so a session change while
     * paused is seen on return.
     */
    @Override
    public void onResume() {
        if (mCastContext != null) {
            mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        }
        super.onResume();
        // onPause released the player; MainActivity rebuilds its Live page's player itself, on
        // that page only.
        if (!(getActivity() instanceof MainActivity)) {
            initializePlayer();
        }
    }

    /**
     * The host activity passes key events here so Cast can handle volume keys. This needs
     * mCastContext, which is set only when Play Services are available.
     */
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        return mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event);
    }

    /**
     * While casting, the local player is kept. Otherwise it is released, which saves its position
     * for onResume.
     */
    @Override
    public void onPause() {
        if (mCastContext != null) {
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }
        super.onPause();
        if (mCastSession == null) {
            releasePlayer();
        }
    }

    /**
     * Detaching every loader listener stops late results from touching views or the adapter after
     * destruction.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (dataLoader != null) {
            dataLoader.setListener(null);
        }
        if (mEpgDataLoader != null) {
            mEpgDataLoader.setListener(null);
        }
        if (mAddItemsDataLoader != null) {
            mAddItemsDataLoader.setListener(null);
        }
        if (epgLoader != null) {
            epgLoader.setListener(null);
        }
        if (epgView != null) {
            epgView.clearEPGImageCache();
        }
        // onPause keeps the player while casting; it goes with the screen.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The live indicator's click handler is set again on each call. Without a stream URL nothing
     * is built. An existing player is prepared again only when playerNeedsSource is true.
     */
    private void initializePlayer() {
        rootView.findViewById(R.id.live_indicator).setOnClickListener(this);

        if (videoUrl == null) {
            return;
        }

        if (player == null) {
            AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            // The player is built with adaptive video track selection on the shared bandwidth
            // meter and a default load control.
            player = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, new DefaultLoadControl(), null, 0);
            player.addListener(this);

            // The logger gets player, audio, video and metadata events, and buildMediaSource gives
            // it media source events as well.
            eventLogger = new EventLogger(trackSelector);
            player.addListener(eventLogger);
            player.setAudioDebugListener(eventLogger);
            player.setVideoDebugListener(eventLogger);
            player.setMetadataOutput(eventLogger);

            simpleExoPlayerView.setPlayer(player);
            // Seeking here relies on isTimelineStatic from the previous player's timeline; on the
            // very first player it is still false and the seek happens in onTimelineChanged
            // instead. A rebuilt player goes on from the position releasePlayer kept; a pre-roll
            // starts from its beginning.
            if (isTimelineStatic && !preRollPlaying) {
                if (playerPosition == C.TIME_UNSET) {
                    player.seekToDefaultPosition(playerWindow);
                } else {
                    player.seekTo(playerWindow, playerPosition);
                    resumePositionSet = true;
                }
            }

            // A rebuilt player keeps the paused or playing state that releasePlayer recorded.
            player.setPlayWhenReady(shouldAutoPlay);
            playerNeedsSource = true;
        }
        if (playerNeedsSource) {
            // The pre-roll URL is used while preRollPlaying is set, and the main URL after.
            MediaSource mediaSource = buildMediaSource(Uri.parse(preRollPlaying ? videoUrl.getPreRoll() : videoUrl.getVideoUrl()));
            // For a static timeline, position and state are not reset, so the seek made above is
            // kept. A dynamic or unknown timeline starts fresh.
            player.prepare(mediaSource, !isTimelineStatic, !isTimelineStatic);
            playerNeedsSource = false;
            // Controls are hidden during the pre-roll, so only the skip label can end it early.
            simpleExoPlayerView.setUseController(!preRollPlaying);
        }
    }

    /**
     * The stream type comes from the last path segment's extension. DASH and SmoothStreaming load
     * manifests without the bandwidth meter, HLS and progressive media use the metered factory,
     * and any other type throws.
     */
    private MediaSource buildMediaSource(Uri uri) {
        int type = Util.inferContentType(uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
            case C.TYPE_SS:
                return new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
            case C.TYPE_HLS:
                return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, eventLogger);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(),
                        mainHandler, eventLogger);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * The position goes to the server before anything is read, because saveLastPosition needs the
     * live player. The resume position is recorded only for a seekable window, otherwise it is
     * C.TIME_UNSET.
     */
    private void releasePlayer() {
        if (player != null) {
            saveLastPosition();
            shouldAutoPlay = player.getPlayWhenReady();
            // The pre-roll's position is not the item's: the item's resume position is kept.
            long itemPosition = playerPosition;
            playerWindow = player.getCurrentWindowIndex();
            playerPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            if (timeline != null && timeline.getWindowCount() > 0 && playerWindow < timeline.getWindowCount()
                    && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }
            if (preRollPlaying) {
                playerPosition = itemPosition;
            }
            // The fields are cleared after release, so the player null checks elsewhere show that
            // no player exists.
            player.release();
            player.clearVideoSurface();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    /**
     * Sends the current position in whole seconds, for example 95,400 ms as 95. Live items, a
     * missing player, a position of 0 or less and the pre-roll send nothing.
     */
    private void saveLastPosition() {
        if (item == null || item.isLive()) {
            return;
        }
        if (player == null || player.getCurrentPosition() <= 0 || preRollPlaying) {
            return;
        }

        MyRequest request = new MyRequest(new MyRequestHandler(getActivity(), false, new Object[0]), org.skynetsoftware.snet.Request.Method.GET, true);
        request.addUrlPart("setLastPosition");
        request.addParam("extsessionid", User.get().getSessionId());
        request.addParam("pos", player.getCurrentPosition() / 1000);
        request.setDigest(player.getCurrentPosition() / 1000);

        request.addParam("itemId", item.getItemId());
        request.addParam("channelId", 808L);
        request.setCommonParams();
        request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showErrorMessages(false).showSuccessMessages(false));
        RequestManager.getInstance().executeAsync(request, MyRequestHandler.REQUEST_CODE_SAVE_LAST_POSITION);
    }

    /**
     * The meter is passed only when asked for. Otherwise the app factory gets null.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return App.get().buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    /**
     * On ready, a pre-roll shows the skip label and starts its countdown, and the layout is
     * refreshed. On ended, a pre-roll switches to the main stream, and an item may move to the
     * next listed episode.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_READY) {
            if (preRollPlaying) {
                tvSkip.setVisibility(View.VISIBLE);
                updateSkipButton();
            }
            updateLayout();
        } else if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls();
            if (preRollPlaying) {
                releasePlayer();
                preRollPlaying = false;
                initializePlayer();
                tvSkip.setVisibility(View.GONE);
            } else {
                ItemWrapper nextItem = null;
                // The episodes list only exists on phones
                for (int i = 0; mAdditionalItemsAdapter != null && i < mAdditionalItemsAdapter.getItemCount(); i++) {
                    ItemWrapper itemWrapper = mAdditionalItemsAdapter.getItem(i);
                    if ((itemWrapper.getViewType() == ItemWrapper.VIEW_TYPE_ITEM) && (itemWrapper.getItem().getId() == item.getId())) {
                        int next = i + 1;
                        if (next < mAdditionalItemsAdapter.getItemCount()) {
                            nextItem = mAdditionalItemsAdapter.getItem(next);
                            break;
                        }
                    }
                }
                // Moves on only when autoplay is enabled in the settings and the item is not live.
                if (nextItem != null && SettingsManager.isAutoplay() && !item.isLive()) {
                    playNewItem(nextItem);
                }
            }
        }
    }

    @Override
    public void onPositionDiscontinuity() {
        // Do nothing.
    }

    /**
     * The timeline counts as static when it has a window and its last window is not dynamic. A
     * live stream that is still growing therefore skips the resume seek.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        isTimelineStatic = timeline != null && timeline.getWindowCount() > 0
                && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
        // The saved resume position is applied once per fragment, on the item's first static
        // timeline (not the pre-roll's); resumePositionSet stops later timeline changes (e.g. after
        // a re-prepare) from jumping back to the old position.
        if (isTimelineStatic && !resumePositionSet && !preRollPlaying) {
            player.seekTo(playerWindow, playerPosition);
            resumePositionSet = true;
        }
    }

    /**
     * Only decoder initialization failures get a specific toast, chosen by whether a decoder name,
     * query failure or secure decoder requirement is known. Every error marks the player as
     * needing a source, so the next initializePlayer prepares it again.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        String errorString = null;
        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder,
                                decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder,
                                decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.decoderName);
                }
            }
        }
        if (errorString != null) {
            showToast(errorString);
        }
        playerNeedsSource = true;
        showControls();
    }

    /**
     * Warns once per track change when video or audio tracks exist but no renderer supports them.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            if (mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                showToast(R.string.error_unsupported_video);
            }
            if (mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                showToast(R.string.error_unsupported_audio);
            }
        }
    }


    // Internal methods

    private void showControls() {
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Uses the application context and the long duration.
     */
    private void showToast(String message) {
        Toast.makeText(App.get(), message, Toast.LENGTH_LONG).show();
    }

    // VisibilityListener implementation

    @Override
    public void onVisibilityChange(int visibility) {
    }

    // DataLoader.LoadListener

    @Override
    public void onLoadingFinished(int status) {
        // If loading ends with no URL, a standalone PlayerActivity closes, because there is
        // nothing to play.
        if (videoUrl == null) {
            if (getActivity() instanceof PlayerActivity) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onLoadStarted() {
    }

    /**
     * On success the URL is stored, a non-empty pre-roll turns on pre-roll mode, and a positive
     * last position is turned from seconds to milliseconds, so 95 becomes 95,000. A failure closes
     * a standalone PlayerActivity.
     */
    @Override
    public void onDataLoaded(DataLoader.Result<StreamUrl> result) {
        if ((result.status == 1001) && result.data != null) {
            videoUrl = result.data;
            if (!StringUtils.isEmpty(videoUrl.getPreRoll())) {
                preRollPlaying = true;
            }
            if (videoUrl.getLastPosition() > 0) {
                playerPosition = videoUrl.getLastPosition() * 1000;
            }
            // Any earlier player is released so that initializePlayer builds a new one for the new
            // URL.
            releasePlayer();
            initializePlayer();
            // Starts the live auto-pause countdown now that the timeout is known.
            onUserInteraction();
        } else {
            if (getActivity() instanceof PlayerActivity) {
                getActivity().finish();
            }
        }
    }

    /**
     * Only free or subscribed episodes play. Others show the subscription alert.
     */
    @Override
    public void onItemClick(View v, Object data, int position) {
        ItemWrapper itemWrapper = (ItemWrapper) data;
        if (itemWrapper.getItem().isFree() || itemWrapper.getItem().isSubscribed()) {
            playNewItem(itemWrapper);
        } else {
            Utils.showNotSubscribedAlert(getActivity());
        }
    }

    /**
     * Works only on phones inside PlayerActivity. The clicked item gets every listed episode as
     * its children, so the next player's list can be rebuilt from them without a fetch.
     */
    private void playNewItem(ItemWrapper itemWrapper) {
        if (!AndroidUtils.isTablet(App.get()) && getActivity() instanceof PlayerActivity) {
            List<Item> episodes = new ArrayList<>();
            for (int i = 0; i < mAdditionalItemsAdapter.getItemCount(); i++) {
                ItemWrapper w = mAdditionalItemsAdapter.getItem(i);
                if (w.getViewType() == ItemWrapper.VIEW_TYPE_ITEM) {
                    // Each episode gets a new empty child list before the list is passed to the
                    // new item, so the passed list is only one level deep; the old list may be the
                    // guide's cached one, which stays as it is.
                    w.getItem().setItems(new ArrayList<Item>());
                    episodes.add(w.getItem());
                }
            }
            itemWrapper.getItem().setItems(episodes);
            if (itemWrapper.getItem().isCatchup()) {
                // A catchup episode keeps the channel as parent (the current item, or its parent
                // when that is a recording too), which the EPG and live indicator rely on.
                itemWrapper.getItem().setParent(item.isCatchup() ? item.getParent() : item);
            }
            ((PlayerActivity) getActivity()).playNewVideo(itemWrapper.getItem());
        }
    }

    public void onUserInteraction() {
        startAutoPauseTimer();
    }

    private Runnable autoPauseRunnable;

    /**
     * Live items with a positive timeout only. The timeout is in minutes, so 30 gives 1,800,000
     * ms. The earlier runnable is removed first, so each user interaction restarts the countdown.
     */
    private void startAutoPauseTimer() {
        if (videoUrl == null || videoUrl.getTimeout() <= 0 || !item.isLive()) {
            return;
        }
        System.out.println("[autopause]start timer: " + videoUrl.getTimeout() * 60 * 1000);
        mainHandler.removeCallbacks(autoPauseRunnable);
        mainHandler.postDelayed(autoPauseRunnable = new Runnable() {
            @Override
            public void run() {
                System.out.println("[autopause]pause player");
                // The player may have been released while the timer ran, so it is paused only if
                // it still exists.
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
            }
        }, videoUrl.getTimeout() * 60 * 1000);
    }
}
