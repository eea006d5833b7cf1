/*
 * Fetches the banners for a screen level and item, then rotates them in one ImageView. The
 * constructor builds a getBanners request and a data loader with a memory cache provider and a
 * network provider. load starts that loader once, and its listener stores the list and starts the
 * flipper. run, posted on a Handler, loads the current banner image with Glide; once the image is
 * shown, postNext advances the index and reposts run after that banner's play time. stop cancels
 * loading and flipping, while the close button hides the view and ends the rotation.
 */
package com.talmetia.peacetv.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;
import com.talmetia.peacetv.network.NetworkDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.DisplayUtils;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;

public final class BannerLoader implements Runnable, View.OnClickListener {

    /**
     * Level values sent as the level parameter and the digest, and used in the cache key.
     */
    public static final int LEVEL_PORTAL = 1;
    public static final int LEVEL_ITEMS = 2;
    public static final int LEVEL_ITEM_DETAILS = 3;

    private View bannerView;
    private ImageView ivBanner;

    private Handler mFlipperHandler;
    private DataLoader<List<Banner>> mDataLoader;
    private List<Banner> mBanners;
    private int currentBannerIndex;
    /**
     * True only between startFlipper and stopFlipper; run and postNext do nothing while it is
     * false, which stops a pending rotation.
     */
    private boolean mFlipperRunning;
    private LoadListener loadListener;
    /**
     * mLoaded is set once data arrives and is never cleared, so later load calls only restart the
     * flipper; mLoading prevents a second loadData while one is running.
     */
    private boolean mLoaded;
    private boolean mLoading;
    /**
     * Set by the close button; once true, any loaded bitmap hides the view instead of showing it,
     * and no next banner is scheduled.
     */
    private boolean closed;

    public void setLoadListener(LoadListener l) {
        this.loadListener = l;
    }

    public BannerLoader(View view, int level, Object id) {
        this.bannerView = view;
        this.ivBanner = (ImageView) view.findViewById(R.id.ivBanner);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivBannerClose);
        ivClose.setOnClickListener(this);

        this.mBanners = new ArrayList<>();
        this.mFlipperHandler = new Handler();

        // The handler gets no activity and has its dialog turned off, so no progress dialog is
        // shown for banner loading.
        MyRequest request = new MyRequest(new MyRequestHandler(null, false, (Object[]) null), Request.Method.GET, false);
        request.addUrlPart("getBanners");
        request.setCommonParams();
        request.setDigest(Integer.toString(level));
        request.addParam("id", id);
        request.addParam("level", level);

        mDataLoader = new AndroidDataLoader<>();
        List dataProviders = new ArrayList<>();
        // The cache key joins level and id with no separator: level 2 and id 15 give "banner:215".
        CacheDataProvider<List<Banner>> cacheProvider = new CacheDataProvider<>(String.format("banner:%d%s", level, id), MemCache.class);
        // Screen width and action bar height are passed as Floats because the banner case in
        // NetworkDataProvider casts optParams to Float.
        NetworkDataProvider<List<Banner>> networkProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_BANNER, (float) new DisplayUtils(App.get())
                .screenWidth, (float) Utils.getActionBarSize((Activity) view.getContext()));
        // Providers are listed cache first, then network.
        dataProviders.add(cacheProvider);
        dataProviders.add(networkProvider);
        mDataLoader.setProviders(dataProviders);
        mDataLoader.setListener(new DataLoader.LoadListener<List<Banner>>() {
            @Override
            public void onDataLoaded(DataLoader.Result<List<Banner>> result) {
                mLoading = false;
                // Only status 1001 with non-null data is accepted; any other outcome just clears
                // mLoading, so a later load call retries.
                if (result.status == 1001 && result.data != null) {
                    mBanners = result.data;
                    mLoaded = true;
                    startFlipper();
                }
            }

            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onLoadingFinished(int status) {

            }
        });
    }

    /**
     * synchronized so that two callers cannot both see mLoading as false and start two loads.
     */
    public final synchronized void load() {
        if (mLoaded) {
            startFlipper();
        } else if (!mLoading) {
            mLoading = true;
            mDataLoader.loadData();
        }
    }

    public final void start() {
        load();
    }

    public final void stop() {
        mDataLoader.cancel();
        // A cancelled load never reports, so the next start() has to load again.
        mLoading = false;
        stopFlipper();
    }

    private void startFlipper() {
        // Prevents rotation from starting before data has arrived or while a reload is running.
        if (mLoading || !mLoaded) {
            return;
        }
        mFlipperRunning = true;
        if (mFlipperHandler != null) {
            // Pending runs on the old handler are removed before it is replaced, so a restart does
            // not leave two rotation chains posting.
            mFlipperHandler.removeCallbacks(this);
        }
        mFlipperHandler = new Handler();
        mFlipperHandler.post(this);
    }

    private void stopFlipper() {
        mFlipperRunning = false;
        mFlipperHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!mFlipperRunning) {
            return;
        }

        // With an empty list nothing is loaded and no next run is posted, so the rotation stops.
        if (mBanners != null && mBanners.size() > 0) {
            final Banner banner = mBanners.get(currentBannerIndex);
            Glide.with(bannerView.getContext())
                    .load(StringUtils.sanitizeUrl(banner.banner))
                    .asBitmap()
                    .dontTransform()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // A null bitmap or a closed banner hides the view and skips postNext,
                            // which ends the rotation chain.
                            if (resource != null && !closed) {
                                ivBanner.setImageBitmap(resource);
                                bannerView.setVisibility(View.VISIBLE);
                                if (loadListener != null) {
                                    loadListener.onBannerLoaded();
                                }
                                // The next banner is scheduled only after this one has loaded, so
                                // its play time counts from when it is displayed.
                                postNext(banner.playTimeMillis);
                            } else {
                                bannerView.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    private void postNext(long millis) {
        if (!mFlipperRunning) {
            return;
        }
        // Wraps around: with 3 banners, index 2 advances to 3, which is past the last index 2, so
        // it resets to 0.
        currentBannerIndex++;
        if (currentBannerIndex > mBanners.size() - 1) {
            currentBannerIndex = 0;
        }
        // millis is the banner's playTimeMillis, which is 0 when the JSON lacked playtimeInsec; in
        // that case run is reposted at once.
        mFlipperHandler.postDelayed(this, millis);
    }

    @Override
    public void onClick(View view) {
        closed = true;
        bannerView.setVisibility(View.GONE);
    }

    public static interface LoadListener {
        void onBannerLoaded();
    }

    /**
     * Returns null when json or its "banners" array is missing, and an empty list when no set is
     * chosen or the chosen set has no "size" array.
     */
    public static List<Banner> parseJSON(float screenWidth, float actionBarHeight, JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONArray bannerArr = json.optJSONArray("banners");
        if (bannerArr == null) {
            return null;
        }

        // pick the banner set whose aspect ratio is closest to the available space
        final float requiredRatio = screenWidth / actionBarHeight;
        // Each set's ratio comes from its first size entry. Width 1080 and bar height 168 give
        // about 6.43, so between sets of 6.4 and 8.0 the first wins, with a difference of 0.03
        // against 1.57. An exact match stops the search early.
        float minimumDiff = Float.MAX_VALUE;
        int suitableIndex = -1;
        for (int i = 0; i < bannerArr.length(); i++) {
            JSONObject bannerArrayObject = bannerArr.optJSONObject(i);
            float bannerRatio = getAspectRatio(bannerArrayObject);
            if (requiredRatio == bannerRatio) {
                suitableIndex = i;
                break;
            }
            float diff = Math.abs(requiredRatio - bannerRatio);
            if (diff < minimumDiff) {
                minimumDiff = diff;
                suitableIndex = i;
            }
        }

        List<Banner> resultList = new ArrayList<>();
        if (suitableIndex >= 0) {
            JSONArray sizeArray = bannerArr.optJSONObject(suitableIndex).optJSONArray("size");
            if (sizeArray != null) {
                for (int i = 0; i < sizeArray.length(); i++) {
                    JSONObject sizeObject = sizeArray.optJSONObject(i);
                    Banner banner = new Banner();
                    banner.level = sizeObject.optInt("level");
                    // Play time arrives in seconds, so 5 becomes 5000 ms.
                    banner.playTimeMillis = sizeObject.optInt("playtimeInsec") * 1000;
                    banner.banner = sizeObject.optString("banner");
                    banner.link = sizeObject.optString("link");
                    resultList.add(banner);
                }
            }
        }

        return resultList;
    }

    private static float getAspectRatio(JSONObject bannerSizeArrWrapperObject) {
        JSONArray bannerSizeArr = bannerSizeArrWrapperObject.optJSONArray("size");
        if (bannerSizeArr != null && bannerSizeArr.length() > 0) {
            JSONObject firstBannerSize = bannerSizeArr.optJSONObject(0);
            return (float) firstBannerSize.optDouble("aspectRatio");
        }
        // A set with no size entries gets ratio 0, so it is chosen only when no other set is
        // closer.
        return 0f;
    }

    private static final class Banner {
        private int level;
        private long playTimeMillis;
        private String banner;
        private String link;
    }
}
