/*
 * Loads one data set for the data loader over the network. load checks connectivity, runs the
 * request through MyInternet, and picks a JSONParser parse method by request code. handleResponse
 * then either keeps the parsed object as the result or, on a non-zero status, posts an error toast
 * to the main thread. getResult returns whatever the last successful load stored. optParams carry
 * the extra arguments some parse methods need, so their types must match the request code.
 */
package com.talmetia.peacetv.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.utils.SettingsManager;

import org.skynetsoftware.dataloader.DataProvider;
import org.skynetsoftware.snet.Internet;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.SNet;
import org.skynetsoftware.snet.ToastUtility;

/**
 * implementation of DataProvider which makes actual network request with parsing
 */
public class NetworkDataProvider<T> implements DataProvider<T> {

    /**
     * Codes chosen when the provider is created; each one selects a parse method in load, and no
     * parse method is called for a code without a case.
     */
    public static final int REQUEST_CODE_ITEM_LIST = 402;
    public static final int REQUEST_CODE_GET_VIDEO_URL = 404;
    public static final int REQUEST_CODE_GET_SERIES = 405;
    public static final int REQUEST_CODE_GET_SEASONS = 406;
    public static final int REQUEST_CODE_GET_EPISODES = 407;
    public static final int REQUEST_CODE_BANNER = 408;
    public static final int REQUEST_CODE_EPG = 409;
    public static final int REQUEST_CODE_SEARCH = 410;
    public static final int REQUEST_CODE_ITEM_EPG = 411;
    public static final int REQUEST_CODE_GET_GENRES = 412;
    public static final int REQUEST_CODE_SEARCH_LIVE = 413;

    public static final int REQUEST_CODE_GET_USER_RATING_SERIES = 415;
    public static final int REQUEST_CODE_GET_USER = 416;
    public static final int REQUEST_CODE_GET_TRAILERS = 418;

    private Activity activity;
    private Handler handler;

    //Request used to get data from
    private Request request;
    //request code used to determine the type of request
    private int requestCode;
    //parameter given when creating data provider, used for parsing response
    private Object[] optParams;
    //data returned after parsing
    private T resultData;
    //whether loading is forced, this is used by caching strategy
    private boolean forceLoading = true;

    /**
     * Used without an activity, so the request runs with a null activity and loading is forced.
     */
    public NetworkDataProvider(Request request, int requestCode, Object... optParams) {
        this(request, requestCode, true, null, optParams);
    }

    public NetworkDataProvider(Request request, int requestCode, Activity activity, Object... optParams) {
        this(request, requestCode, true, activity, optParams);
    }

    /**
     * Rejects a null request and any code of zero or below: 402 passes, while 0 throws
     * IllegalArgumentException.
     */
    public NetworkDataProvider(Request request, int requestCode, boolean forceLoading, Activity activity, Object... optParams) {
        if (request == null) {
            throw new IllegalArgumentException("RequestBuilder cannot be null");
        }
        if (requestCode <= 0) {
            throw new IllegalArgumentException("invalid request code");
        }
        this.activity = activity;
        this.forceLoading = forceLoading;
        this.optParams = optParams;
        this.request = request;
        this.requestCode = requestCode;
        // The handler is bound to the main looper so that error toasts from handleResponse run on
        // the UI thread even when load is called from a background thread.
        this.handler = new Handler(Looper.getMainLooper());
    }


    /**
     * make actual request, and parse the result
     *
     * @return true if the data was loaded successfully
     */
    @Override
    public boolean load() {
        // With no network this returns false before any request is made, and resultData keeps its
        // previous value.
        if (!SNet.getInstance().getNetwork().isNetworkAvailable()) {
            return false;
        }
        if (SettingsManager.DEBUG()) {
            Log.d("hadif.tv", String.format("NetworkDataProvider::load()[requestCode=%s]", requestCode));
        }
        Internet.Response httpResponse = ((MyInternet) SNet.getInstance().getInternet()).executeHttpRequest(activity, request);
        final JSONParser jsonParser = new JSONParser(httpResponse);
        switch (requestCode) {
            case REQUEST_CODE_ITEM_LIST:
                jsonParser.parseItemListResponse();
                break;
            case REQUEST_CODE_GET_VIDEO_URL:
                jsonParser.parseGetUrlResponse(request);
                break;
            case REQUEST_CODE_GET_SERIES:
                jsonParser.parseGetSeriesResponse();
                break;
            case REQUEST_CODE_GET_SEASONS:
                jsonParser.parseGetSeasonsResponse(request);
                break;
            case REQUEST_CODE_GET_EPISODES:
                jsonParser.parseGetEpisodesResponse();
                break;
            case REQUEST_CODE_EPG:
                jsonParser.parseEpgResponse();
                break;
            case REQUEST_CODE_ITEM_EPG:
                // Item EPG expects optParams[0] to be a Long; a missing first argument or one of
                // another type throws here.
                jsonParser.parseItemEpgResponse((Long) optParams[0]);
                break;
            case REQUEST_CODE_BANNER:
                // Banner parsing expects two Floats, screen width and action bar height, as
                // BannerLoader passes them, for example 1080f and 168f.
                jsonParser.parseBannerResponse((Float) optParams[0], (Float) optParams[1]);
                break;
            case REQUEST_CODE_SEARCH:
                jsonParser.parseSearchResponse(request);
                break;
            case REQUEST_CODE_GET_GENRES:
                jsonParser.parseGenresResponse(request);
                break;
            case REQUEST_CODE_SEARCH_LIVE:
                jsonParser.parseChannelSearchResponse();
                break;

            case REQUEST_CODE_GET_USER_RATING_SERIES:
                jsonParser.parseGetUserRatingSeries(request);
                break;

            case REQUEST_CODE_GET_USER:
                jsonParser.parseGetUserResponse();
                break;

            case REQUEST_CODE_GET_TRAILERS:
                jsonParser.parseGetTrailersResponse();
                break;
        }


        return handleResponse(jsonParser);
    }

    /**
     * according to received response determine the type of result provided
     *
     * @param jsonParser - parser holding response data
     * @return true if request is ok, else return false
     */
    private boolean handleResponse(final JSONParser jsonParser) {
        // Status 0 means success. The parsed object is cast to T without a check, so a request
        // code that does not match the caller's type only fails later, where the result is used.
        if (jsonParser.getResponseStatus() == 0) {
            resultData = (T) jsonParser.getParseObject();
            return true;
        } else {
            // Errors are shown only when the request's message policy allows it; otherwise the
            // failure is silent and only the false return reports it.
            if (request.getResponseMessagePolicy().isShowErrorMessages()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A server message takes priority. The generic unknown-error text appears
                        // only when there is no message and the raw response was not OK, so a
                        // failed status with an OK response and no message shows nothing.
                        if (jsonParser.getResponseMessage() != null)
                            ToastUtility.showToast(App.get(), jsonParser.getResponseMessage());
                        else if (!jsonParser.getServerResponse().isResponseOk()) {
                            ToastUtility.showToast(App.get(), App.get().getString(R.string.unknown_error));
                        }
                    }
                });
            }
        }
        return false;
    }

    /**
     * return parsed response data
     *
     * @return processed data
     */
    @Override
    public T getResult() {
        return resultData;
    }

    /**
     * Returns the flag given to the constructor; both shorter constructors pass true.
     */
    @Override
    public boolean forceLoading() {
        return forceLoading;
    }

    @Override
    public Object getMetadata() {
        // This provider supplies no metadata.
        return null;
    }

}
