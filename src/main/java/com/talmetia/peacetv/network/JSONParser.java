/*
 * Turns the server's text responses into app model objects: item lists, series, seasons, stream
 * URLs, EPG timelines, genres, ratings and user data. Each constructor first trims any leading
 * text before the JSON, then parses it into one JSONObject and looks for a server error code. If
 * an error is found, or the inherited response is not OK, jsonObject is cleared, and the parse
 * methods that test it return without setting the inherited parseObject. The caller then calls the
 * parse method that matches its request. Some results also go into MemCache or the User singleton,
 * and the status getters report what init found.
 */
package com.talmetia.peacetv.network;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.talmetia.peacetv.epg.EPGActivity;
import com.talmetia.peacetv.model.Genre;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.StreamUrl;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.utils.BannerLoader;
import com.talmetia.peacetv.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.jutils.NumberUtils;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Internet;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.ResponseParser;

public class JSONParser extends ResponseParser {

    /**
     * Finds a quoted errorcode of up to three digits anywhere in the raw text, including inside
     * nested objects. An empty match such as "errorcode":"" captures an empty group, which
     * NumberUtils.parseInt turns into the fallback 0.
     */
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("\"errorcode\"\\s*:\\s*\"(\\d{0,3})\"");
    /**
     * Holds the parsed root object while the response is usable. It is null after a parse failure,
     * a detected error code or a response that is not OK, and every parse method except
     * parseBannerResponse tests this before reading.
     */
    private JSONObject jsonObject;
    /**
     * Set to -1 until init decides a status, and -1 makes getResponseStatus defer to the
     * superclass. checkErrors sets it to 0 or 2, and checkErrorsNoJson sets it to 2 only for a
     * positive numeric body.
     */
    private int responseStatusCode = -1;
    /**
     * The text for a detected error code from ErrorCode. While it stays null, getResponseMessage
     * falls back to the server's own message.
     */
    private String responseMessage;
    /**
     * The raw code found by checkErrors or checkErrorsNoJson. It is 0 for no error, and -1 when a
     * non-JSON body is not a number.
     */
    private int errorCode = 0;

    /**
     * Builds the parser from a raw string. init reads the inherited serverResponse, so it runs
     * only after the superclass constructor.
     */
    public JSONParser(String responseData) {
        super(responseData);
        init();
    }

    /**
     * Builds the parser from a network response, with the same init sequence as the string
     * constructor.
     */
    public JSONParser(Internet.Response response) {
        super(response);
        init();
    }

    /**
     * The order matters here. fixResponse must trim the body before the JSONObject constructor
     * sees it, and checkErrors needs the parsed object. The isResponseOk check runs last, so a
     * transport-level failure also blanks jsonObject even when the body parsed and had no error
     * code.
     */
    private void init() {
        try {
            // Any exception from trimming, parsing or error checking lands in the catch block.
            // This covers a body that is not a JSON object, such as one that starts with "[".
            fixResponse();
            jsonObject = new JSONObject(serverResponse.responseDataString);
            checkErrors();
            if (!serverResponse.isResponseOk()) {
                jsonObject = null;
            }
        } catch (Exception ex) {
            if (SettingsManager.DEBUG()) {
                Log.e("JSONParser:init", "JSONUtility " + ex.getMessage());
            }
            if (SettingsManager.DEBUG()) {
                Log.e("JSONParser:init", "JSONUtility :: Failed to parse json");
            }
            // log details
            Crashlytics.setString("response message", serverResponse.responseMessage);
            // Each response field goes into Crashlytics as a key before logException, so the
            // details are attached to the reported exception.
            Crashlytics.setString("response detailed message", serverResponse.responseDetailedMessage);
            Crashlytics.setString("response data", serverResponse.responseDataString);
            Crashlytics.setInt("response code", serverResponse.code);
            Crashlytics.setString("request url", serverResponse.request);
            Crashlytics.logException(ex);
            // This fallback treats the whole body as a bare number. For example, a body of "17"
            // gives error code 17 and status 2.
            checkErrorsNoJson();
        }
    }

    /**
     * Finds the error code and turns it into the status. For example, for
     * {"login":[{"errorcode":"105"}]} the top level has no errorcode, so optInt returns -1. The
     * regex then finds "105", which gives status 2, the message for 105 and a null jsonObject. The
     * same nested shape with "0" gives status 0, and jsonObject is kept.
     */
    private void checkErrors() {
        if (jsonObject == null) {
            return;
        }
        // A top-level errorcode is read directly, and -1 marks it as absent.
        int statusCode = jsonObject.optInt("errorcode", -1);
        if (statusCode == -1) {
            // fall back to searching the raw response for a quoted errorcode
            Matcher m = ERROR_CODE_PATTERN.matcher(serverResponse.responseDataString);
            if (m.find()) {
                statusCode = NumberUtils.parseInt(m.group(1), 0);
            } else {
                // With no errorcode anywhere in the text, the response counts as successful.
                statusCode = 0;
            }
        }
        // Any nonzero code, even an unknown one, maps to status 2.
        responseStatusCode = statusCode != 0 ? 2 : 0;
        if (responseStatusCode != 0) {
            responseMessage = ErrorCode.getErrorMessage(statusCode);
            // Clearing the object here stops every parse method that tests jsonObject from reading
            // an error payload as data.
            jsonObject = null;
        }
        // The code is stored on both paths, so getErrorCode returns 0 for a successful response.
        errorCode = statusCode;
    }

    /**
     * Runs only when the body could not be parsed as JSON. A non-numeric body gives -1 and leaves
     * responseStatusCode at -1, so the superclass status is used. A body of "0" sets errorCode to
     * 0 and changes nothing else.
     */
    private void checkErrorsNoJson() {
        int code = NumberUtils.parseInt(serverResponse.responseDataString, -1);
        if (code > 0) {
            responseStatusCode = 2;
            responseMessage = ErrorCode.getErrorMessage(code);
        }
        errorCode = code;
    }

    /**
     * Drops any text before the JSON so the JSONObject constructor can parse it. For example,
     * "OK\n{\"a\":1}" becomes "{\"a\":1}". Text after the JSON is not removed.
     */
    private void fixResponse() {
        if (serverResponse == null || serverResponse.responseData == null) {
            return;
        }
        // A body that already starts with "{" or "[" is left unchanged.
        if (!(serverResponse.responseDataString.startsWith("{") || serverResponse.responseDataString.startsWith("["))) {

            // The first "{" is searched for before "[". For "x[{...}]" the cut is made at the "{",
            // at index 2, and the leading "[" is dropped along with the "x".
            int index = serverResponse.responseDataString.indexOf("{");
            if (index == -1) {
                index = serverResponse.responseDataString.indexOf("[");
                if (index == -1) {
                    // Neither bracket is present, so the body stays as it is and the JSONObject
                    // constructor will throw into init's catch block.
                    return;
                }
                serverResponse.responseDataString = serverResponse.responseDataString.substring(index, serverResponse.responseDataString.length());
            } else {
                serverResponse.responseDataString = serverResponse.responseDataString.substring(index, serverResponse.responseDataString.length());
            }
        }
    }

    /**
     * Hands the root object to BannerLoader along with the size limits. The object may be null
     * after an error, and its result becomes parseObject without a local check.
     */
    public void parseBannerResponse(float maxWidth, float maxHeight) {
        parseObject = BannerLoader.parseJSON(maxWidth, maxHeight, jsonObject);
    }

    /**
     * Only the first element of the "login" array is read. An absent errorcode reads as 0 and
     * counts as success. Session, hash and credentials are stored before parseObject becomes true.
     * On any other path parseObject is left untouched, so callers can treat its absence as a
     * failed login.
     */
    public void parseLoginResponse(String username, String password) {
        if (jsonObject == null) {
            return;
        }
        JSONArray loginArray = jsonObject.optJSONArray("login");
        if (loginArray != null) {
            if (loginArray.length() > 0) {
                JSONObject loginObject = loginArray.optJSONObject(0);
                int errorcode = loginObject.optInt("errorcode");
                if (errorcode == 0) {
                    User.updateSessionId(loginObject.optString("session"));
                    User.updateHash(loginObject.optString("hash"));
                    User.updateCredentials(username, password);
                    parseObject = true;
                }
            }
        }
    }

    /**
     * Reads the default "getItemList" array.
     */
    public void parseItemListResponse() {
        parseItemListResponse("getItemList");
    }

    /**
     * The tag selects which top-level array holds the items, so other list endpoints with the same
     * item shape can reuse this. Entries with no itemid, or with an itemid of 0 or less, are
     * skipped, since optLong defaults to -1. A present but empty array still yields an empty list
     * rather than leaving parseObject unset.
     */
    public void parseItemListResponse(String tag) {
        if (jsonObject == null) {
            return;
        }
        JSONArray itemsArray = jsonObject.optJSONArray(tag);
        if (itemsArray != null) {
            List<Item> items = new ArrayList<>(itemsArray.length());
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject it = itemsArray.optJSONObject(i);
                long id = it.optLong("itemid", -1l);
                if (id > 0) {
                    Item item = new Item();
                    item.setItemId(id);
                    item.setTitleAr(it.optString("titleOL"));
                    item.setTitleEn(it.optString("contentTitle"));
                    item.setDescriptionAr(it.optString("longsynopsisOL"));
                    item.setDescriptionEn(it.optString("synopsis"));
                    item.setGenreAr(it.optString("genreOL"));
                    item.setGenreEn(it.optString("genre"));
                    item.setDistributor(it.optString("distributor"));
                    item.setYear(it.optInt("year"));
                    item.setActors(it.optString("actors"));
                    item.setDirector(it.optString("director"));
                    item.setCountryoforigin(it.optString("countryoforigin"));
                    item.setRecommendedTitles(it.optString("recommendedTitles"));
                    item.setGuidance(it.optString("guidance"));
                    item.setCategory(it.optString("category"));
                    item.setAdded(it.optString("added"));
                    // An item is free only when subscription equals "Free" in any letter case. A
                    // missing field gives "" and counts as not free.
                    item.setFree("Free".equalsIgnoreCase(it.optString("subscription")));
                    item.setAvailableBitrates(it.optString("availableBitrates"));
                    item.setAvailableProtocols(it.optString("availableProtocols"));
                    item.setDuration(it.optString("duration"));
                    // The thumbnail is chosen by getItemThumbUrl's priority order and may be null.
                    item.setThumbUri(getItemThumbUrl(it));
                    item.setRating(it.optInt("rating"));
                    item.setLiveChannelNumber(it.optInt("liveChannelNumber"));
                    items.add(item);
                }
            }
            parseObject = items;
        }
    }

    /**
     * Flattens the nested searchItems groups into one list in response order, using the same
     * per-item mapping and id filter as parseItemListResponse. A group without an "items" array is
     * skipped.
     */
    public void parseChannelSearchResponse() {
        if (jsonObject == null) {
            return;
        }
        JSONArray searchItems = jsonObject.optJSONArray("searchItems");
        if (searchItems != null) {
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < searchItems.length(); i++) {
                JSONObject searchItem = searchItems.optJSONObject(i);
                JSONArray itemsArr = searchItem.optJSONArray("items");
                if (itemsArr != null) {
                    for (int j = 0; j < itemsArr.length(); j++) {
                        JSONObject it = itemsArr.optJSONObject(j);
                        long id = it.optLong("itemid", -1l);
                        if (id > 0) {
                            Item item = new Item();
                            item.setItemId(id);
                            item.setTitleAr(it.optString("titleOL"));
                            item.setTitleEn(it.optString("contentTitle"));
                            item.setDescriptionAr(it.optString("longsynopsisOL"));
                            item.setDescriptionEn(it.optString("synopsis"));
                            item.setGenreAr(it.optString("genreOL"));
                            item.setGenreEn(it.optString("genre"));
                            item.setDistributor(it.optString("distributor"));
                            item.setYear(it.optInt("year"));
                            item.setActors(it.optString("actors"));
                            item.setDirector(it.optString("director"));
                            item.setCountryoforigin(it.optString("countryoforigin"));
                            item.setRecommendedTitles(it.optString("recommendedTitles"));
                            item.setGuidance(it.optString("guidance"));
                            item.setCategory(it.optString("category"));
                            item.setAdded(it.optString("added"));
                            item.setFree("Free".equalsIgnoreCase(it.optString("subscription")));
                            item.setAvailableBitrates(it.optString("availableBitrates"));
                            item.setAvailableProtocols(it.optString("availableProtocols"));
                            item.setDuration(it.optString("duration"));
                            item.setThumbUri(getItemThumbUrl(it));
                            item.setRating(it.optInt("rating"));
                            item.setLiveChannelNumber(it.optInt("liveChannelNumber"));
                            items.add(item);
                        }
                    }
                }
            }
            parseObject = items;
        }
    }

    /**
     * Reads "items" inside the "getSeasonItems" object. This endpoint uses the camel-case key
     * itemId, and liveChannelNumber is not mapped. A missing object or array leaves parseObject
     * unset. An empty array gives an empty list.
     */
    public void parseGetEpisodesResponse() {
        if (jsonObject == null) {
            return;
        }
        JSONObject searchItem = jsonObject.optJSONObject("getSeasonItems");
        if (searchItem == null) {
            return;
        }
        JSONArray itemsArr = searchItem.optJSONArray("items");
        if (itemsArr == null) {
            return;
        }
        List<Item> items = new ArrayList<>(itemsArr.length());
        for (int j = 0; j < itemsArr.length(); j++) {
            JSONObject it = itemsArr.optJSONObject(j);
            long id = it.optLong("itemId", -1l);
            if (id > 0) {
                Item item = new Item();
                item.setItemId(id);
                item.setTitleAr(it.optString("titleOL"));
                item.setTitleEn(it.optString("contentTitle"));
                item.setDescriptionAr(it.optString("longsynopsisOL"));
                item.setDescriptionEn(it.optString("synopsis"));
                item.setGenreAr(it.optString("genreOL"));
                item.setGenreEn(it.optString("genre"));
                item.setDistributor(it.optString("distributor"));
                item.setYear(it.optInt("year"));
                item.setActors(it.optString("actors"));
                item.setDirector(it.optString("director"));
                item.setCountryoforigin(it.optString("countryoforigin"));
                item.setRecommendedTitles(it.optString("recommendedTitles"));
                item.setGuidance(it.optString("guidance"));
                item.setCategory(it.optString("category"));
                item.setAdded(it.optString("added"));
                item.setFree("Free".equalsIgnoreCase(it.optString("subscription")));
                item.setAvailableBitrates(it.optString("availableBitrates"));
                item.setAvailableProtocols(it.optString("availableProtocols"));
                item.setDuration(it.optString("duration"));
                item.setThumbUri(getItemThumbUrl(it));
                item.setRating(it.optInt("rating"));
                items.add(item);
            }
        }
        // The items are kept in server order when the setting is ascending and reversed otherwise.
        // For example, server order 1,2,3 becomes 3,2,1.
        if (!SettingsManager.isEpisodeSortingAscending()) {
            Collections.reverse(items);
        }
        parseObject = items;
    }

    /**
     * Same mapping and setting-driven ordering as parseGetEpisodesResponse, but the array sits
     * directly at the top-level key "getSeasonTrailer".
     */
    public void parseGetTrailersResponse() {
        if (jsonObject == null) {
            return;
        }
        JSONArray itemsArr = jsonObject.optJSONArray("getSeasonTrailer");
        if (itemsArr == null) {
            return;
        }
        List<Item> items = new ArrayList<>(itemsArr.length());
        for (int j = 0; j < itemsArr.length(); j++) {
            JSONObject it = itemsArr.optJSONObject(j);
            long id = it.optLong("itemId", -1l);
            if (id > 0) {
                Item item = new Item();
                item.setItemId(id);
                item.setTitleAr(it.optString("titleOL"));
                item.setTitleEn(it.optString("contentTitle"));
                item.setDescriptionAr(it.optString("longsynopsisOL"));
                item.setDescriptionEn(it.optString("synopsis"));
                item.setGenreAr(it.optString("genreOL"));
                item.setGenreEn(it.optString("genre"));
                item.setDistributor(it.optString("distributor"));
                item.setYear(it.optInt("year"));
                item.setActors(it.optString("actors"));
                item.setDirector(it.optString("director"));
                item.setCountryoforigin(it.optString("countryoforigin"));
                item.setRecommendedTitles(it.optString("recommendedTitles"));
                item.setGuidance(it.optString("guidance"));
                item.setCategory(it.optString("category"));
                item.setAdded(it.optString("added"));
                item.setFree("Free".equalsIgnoreCase(it.optString("subscription")));
                item.setAvailableBitrates(it.optString("availableBitrates"));
                item.setAvailableProtocols(it.optString("availableProtocols"));
                item.setDuration(it.optString("duration"));
                item.setThumbUri(getItemThumbUrl(it));
                item.setRating(it.optInt("rating"));
                items.add(item);
            }
        }
        if (!SettingsManager.isEpisodeSortingAscending()) {
            Collections.reverse(items);
        }
        parseObject = items;
    }

    /**
     * Series reuse Item, with seriesId as the item id. The English title comes from "title", and
     * the rating comes from "average" truncated by optInt.
     */
    public void parseGetSeriesResponse() {
        if (jsonObject == null) {
            return;
        }
        JSONArray seriesArray = jsonObject.optJSONArray("getSeries");
        if (seriesArray != null) {
            List<Item> series = new ArrayList<>(seriesArray.length());
            for (int i = 0; i < seriesArray.length(); i++) {
                JSONObject it = seriesArray.optJSONObject(i);
                long id = it.optLong("seriesId", -1l);
                if (id > 0) {
                    Item item = new Item();
                    item.setItemId(id);
                    item.setTitleAr(it.optString("titleOL"));
                    item.setTitleEn(it.optString("title"));
                    item.setDescriptionAr(it.optString("synopsisOL"));
                    item.setDescriptionEn(it.optString("synopsis"));
                    item.setGenreAr(it.optString("genreOL"));
                    item.setGenreEn(it.optString("genre"));
                    item.setThumbUri(getItemThumbUrl(it));
                    item.setRating(it.optInt("average"));
                    series.add(item);
                }
            }
            parseObject = series;
        }
    }

    /**
     * Seasons reuse Item, with seasonId as the item id. Only a present "getSeason" array is
     * cached, keyed by the request URL, so an error or missing array caches nothing.
     */
    public void parseGetSeasonsResponse(Request request) {
        if (jsonObject == null) {
            return;
        }
        JSONArray seasonArray = jsonObject.optJSONArray("getSeason");
        if (seasonArray != null) {
            List<Item> seasons = new ArrayList<>(seasonArray.length());
            for (int i = 0; i < seasonArray.length(); i++) {
                JSONObject it = seasonArray.optJSONObject(i);
                long id = it.optLong("seasonId", -1l);
                if (id > 0) {
                    Item item = new Item();
                    item.setItemId(id);
                    item.setTitleAr(it.optString("titleOL"));
                    item.setTitleEn(it.optString("title"));
                    item.setDescriptionAr(it.optString("synopsisOL"));
                    item.setDescriptionEn(it.optString("synopsis"));
                    item.setThumbUri(getItemThumbUrl(it));
                    seasons.add(item);
                }
            }
            parseObject = seasons;
            // The cached value is the same list object assigned to parseObject.
            Cache.getInstance(MemCache.class).addToCache(request.getRequestUrl(), parseObject);
        }
    }

    /**
     * Picks the first thumbnail field that StringUtils.isStringValid accepts, in the order HD, SD,
     * SDh, SDq, thumbnail, thumnail. optString gives "" for an absent key, and null is returned
     * when none of the six is accepted.
     */
    private String getItemThumbUrl(JSONObject it) {
        String thumbHD = it.optString("thumbHD");
        String thumbSD = it.optString("thumbSD");
        String thumbSDh = it.optString("thumbSDh");
        String thumbSDq = it.optString("thumbSDq");
        String thumbnail = it.optString("thumbnail");
        String thumnail = it.optString("thumnail");
        if (StringUtils.isStringValid(thumbHD, true)) {
            return thumbHD;
        } else if (StringUtils.isStringValid(thumbSD, true)) {
            return thumbSD;
        } else if (StringUtils.isStringValid(thumbSDh, true)) {
            return thumbSDh;
        } else if (StringUtils.isStringValid(thumbSDq, true)) {
            return thumbSDq;
        } else if (StringUtils.isStringValid(thumbnail, true)) {
            return thumbnail;
        } else if (StringUtils.isStringValid(thumnail, true)) {
            return thumnail;
        }
        return null;
    }

    /**
     * Builds a StreamUrl only when "url" is non-empty. preRoll defaults to "", and timeout and
     * lastPosition default to 0. The result is cached under the request URL.
     */
    public void parseGetUrlResponse(Request request) {
        if (jsonObject == null) {
            return;
        }
        // parse url
        String streamUrl = jsonObject.optString("url");
        String preRoll = jsonObject.optString("preRoll");
        int timeout = jsonObject.optInt("timeout");
        int lastPosition = jsonObject.optInt("lastPosition");
        if (!StringUtils.isEmpty(streamUrl)) {
            parseObject = new StreamUrl(streamUrl, preRoll, timeout, lastPosition);
            Cache.getInstance(MemCache.class).addToCache(request.getRequestUrl(), this.parseObject);
        }
    }

    /**
     * Parses only the first entry of "getTimeline". Every event gets channelId as its item id and
     * shares one list of recorded catch-up items. The event list is cached under "epg_" plus the
     * channel id. With no events, the recorded items are parsed but nothing is cached or returned.
     */
    public void parseItemEpgResponse(long channelId) {
        if (jsonObject == null) {
            return;
        }
        // parse epg items
        JSONArray timeline = jsonObject.optJSONArray("getTimeline");
        if (timeline != null && timeline.length() > 0) {
            JSONObject possibleTimeline = timeline.optJSONObject(0);
            List<Item> recordedItems = new ArrayList<>();
            JSONArray jRecordedItems = possibleTimeline.optJSONArray("recordedItems");
            if (jRecordedItems != null) {
                for (int i = 0; i < jRecordedItems.length(); i++) {
                    JSONObject it = jRecordedItems.optJSONObject(i);
                    Item item = new Item();
                    item.setItemId(it.optLong("itemId"));
                    item.setTitleAr(it.optString("titleOL"));
                    item.setTitleEn(it.optString("title"));
                    item.setDescriptionAr(it.optString("synopsisOL"));
                    item.setDescriptionEn(it.optString("synopsis"));
                    item.setThumbUri(getItemThumbUrl(it));
                    // Recorded items are always marked as catch-up and free, whatever the server
                    // sends.
                    item.setCatchup(true);
                    item.setFree(true);
                    recordedItems.add(item);
                }
            }
            // parse events
            String epgTZ = possibleTimeline.optString("epgTZ");
            JSONArray events = possibleTimeline.optJSONArray("events");
            if (events != null && events.length() > 0) {
                List<Item> epgItems = new ArrayList<>();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    long day = DateUtils.parseDateString(EPGActivity.DATE_FORMAT, event.optString("startdate"));
                    long start = DateUtils.parseDateString(EPGActivity.TIME_FORMAT, event.optString("starttime"));
                    long duration = DateUtils.parseDateString(EPGActivity.TIME_FORMAT, event.optString("duration"));
                    // An event is skipped when duration or day parse to 0 or less, or start parses
                    // below 0. A start of exactly 0 is allowed.
                    if (duration <= 0 || day <= 0 || start < 0) {
                        continue;
                    }
                    // The day and time-of-day values are added to give a start instant. convertTo
                    // then shifts it by the server zone offset, and the end time is the shifted
                    // start plus the duration.
                    long startTime = day + start;
                    startTime = convertTo(startTime, epgTZ);
                    long endTime = startTime + duration;

                    Item item = new Item();
                    item.setItemId(channelId);
                    item.setRecordedItemId(event.optLong("recordedItemId", -1l));
                    item.setTitleAr(event.optString("titleOL"));
                    item.setTitleEn(event.optString("title"));
                    item.setDescriptionAr(event.optString("synopsisOL"));
                    item.setDescriptionEn(event.optString("synopsis"));
                    item.setStartTime(startTime);
                    item.setEndTime(endTime);
                    item.setMinimal(true);
                    // All events of this channel hold the same recordedItems list instance, so a
                    // change made through one event is seen by all of them.
                    item.setItems(recordedItems);
                    epgItems.add(item);
                }
                // The cache is written before parseObject is set. A later call for the same
                // channel replaces the cached list.
                Cache.getInstance(MemCache.class).addToCache("epg_" + channelId, epgItems);
                parseObject = epgItems;
            }
        }
    }

    /**
     * Caches the genre list under the request URL only when "getGenre" is present and non-empty.
     * An empty array leaves parseObject unset. Missing genreId values become 0.
     */
    public void parseGenresResponse(Request request) {
        if (jsonObject == null) {
            return;
        }
        // parse genres
        JSONArray jGenres = jsonObject.optJSONArray("getGenre");
        if (jGenres != null && jGenres.length() > 0) {
            List<Genre> genres = new ArrayList<>();
            for (int i = 0; i < jGenres.length(); i++) {
                JSONObject it = jGenres.optJSONObject(i);
                Genre genre = new Genre();
                genre.setId(it.optLong("genreId"));
                genre.setTitleEn(it.optString("genre"));
                genre.setTitleAr(it.optString("genreOL"));
                genres.add(genre);
            }
            Cache.getInstance(MemCache.class).addToCache(request.getRequestUrl(), genres);
            parseObject = genres;
        }
    }

    /**
     * A missing userRating becomes 0.0f. The boxed Float is cached under the request URL even when
     * it is that default.
     */
    public void parseGetUserRatingSeries(Request request) {
        if (jsonObject == null) {
            return;
        }
        // parse rating
        parseObject = (float) jsonObject.optDouble("userRating", 0);
        Cache.getInstance(MemCache.class).addToCache(request.getRequestUrl(), parseObject);
    }

    /**
     * Writes the profile into the User singleton and saves it, and never sets parseObject. The
     * profile icon name is "feeling_image" followed by avatar, so avatar "3" gives
     * "feeling_image3", and a missing avatar gives just "feeling_image".
     */
    public void parseGetUserResponse() {
        if (jsonObject == null) {
            return;
        }
        User.get().setUsername(jsonObject.optString("username"));
        User.get().setFirstName(jsonObject.optString("firstName"));
        User.get().setLastName(jsonObject.optString("lastName"));
        User.get().setEmail(jsonObject.optString("email"));
        User.get().setProfileIcon("feeling_image" + jsonObject.optString("avatar"));
        User.get().setPhoneNumber(jsonObject.optString("phone"));
        User.get().save();
    }

    /**
     * Walks three levels: groups in "getPortalTimeline", then channel timelines in each group's
     * "items", then each channel's events. The result is one flat list of channel items, each
     * holding its parsed events as children.
     */
    public void parseEpgResponse() {
        if (jsonObject == null) {
            return;
        }
        // parse epg items
        JSONArray channelEpg = jsonObject.optJSONArray("getPortalTimeline");
        if (channelEpg != null && channelEpg.length() > 0) {
            List<Item> epgItems = new ArrayList<>();
            for (int i = 0; i < channelEpg.length(); i++) {
                JSONObject it = channelEpg.optJSONObject(i);
                JSONArray timeline = it.optJSONArray("items");
                if (timeline == null || timeline.length() == 0) {
                    continue;
                }
                for (int t = 0; t < timeline.length(); t++) {
                    JSONObject possibleTimeline = timeline.optJSONObject(t);
                    // A new recorded-items list is built for each channel timeline, so events
                    // share catch-up items only within their own channel.
                    List<Item> recordedItems = new ArrayList<>();
                    JSONArray jRecordedItems = possibleTimeline.optJSONArray("recordedItems");
                    if (jRecordedItems != null) {
                        for (int j = 0; j < jRecordedItems.length(); j++) {
                            JSONObject rec = jRecordedItems.optJSONObject(j);
                            Item recItem = new Item();
                            recItem.setItemId(rec.optLong("itemId"));
                            recItem.setTitleAr(rec.optString("titleOL"));
                            recItem.setTitleEn(rec.optString("title"));
                            recItem.setDescriptionAr(rec.optString("synopsisOL"));
                            recItem.setDescriptionEn(rec.optString("synopsis"));
                            recItem.setThumbUri(getItemThumbUrl(rec));
                            recItem.setCatchup(true);
                            recItem.setFree(true);
                            recordedItems.add(recItem);
                        }
                    }
                    // parse events
                    JSONArray events = possibleTimeline.optJSONArray("events");
                    // A channel with no events is skipped entirely, so it does not appear in the
                    // result even if it has recorded items.
                    if (events == null || events.length() == 0) {
                        continue;
                    }
                    List<Item> eventItems = new ArrayList<>();
                    for (int j = 0; j < events.length(); j++) {
                        JSONObject ev = events.optJSONObject(j);
                        long day = DateUtils.parseDateString(EPGActivity.DATE_FORMAT, ev.optString("startdate"));
                        long start = DateUtils.parseDateString(EPGActivity.TIME_FORMAT, ev.optString("starttime"));
                        long duration = DateUtils.parseDateString(EPGActivity.TIME_FORMAT, ev.optString("duration"));
                        if (duration <= 0 || day <= 0 || start < 0) {
                            continue;
                        }
                        long startTime = day + start;
                        startTime = convertTo(startTime, possibleTimeline.optString("epgTZ"));
                        long endTime = startTime + duration;

                        Item item = new Item();
                        // Each event takes its channel's "itemid" as its item id, matching
                        // parseItemEpgResponse's use of the channel id.
                        item.setItemId(possibleTimeline.optLong("itemid"));
                        item.setRecordedItemId(ev.optLong("recordedItemId", -1l));
                        item.setTitleAr(ev.optString("titleOL"));
                        item.setTitleEn(ev.optString("title"));
                        item.setDescriptionAr(ev.optString("synopsisOL"));
                        item.setDescriptionEn(ev.optString("synopsis"));
                        item.setStartTime(startTime);
                        item.setEndTime(endTime);
                        item.setMinimal(true);
                        item.setItems(recordedItems);
                        eventItems.add(item);
                    }
                    // A channel whose events were all skipped by the date checks is still added,
                    // with an empty child list.
                    Item channelItem = new Item();
                    channelItem.setItemId(possibleTimeline.optLong("itemid"));
                    channelItem.setTitleAr(possibleTimeline.optString("channelnameOL"));
                    channelItem.setTitleEn(possibleTimeline.optString("channelname"));
                    // The keys "synopisOL", "synopis" and "availableBitrate" are read exactly as
                    // written here, and differ from the item keys used elsewhere.
                    channelItem.setDescriptionAr(possibleTimeline.optString("synopisOL"));
                    channelItem.setDescriptionEn(possibleTimeline.optString("synopis"));
                    channelItem.setAvailableBitrates(possibleTimeline.optString("availableBitrate"));
                    channelItem.setThumbUri(possibleTimeline.optString("channelThumbnail"));
                    channelItem.setCategory("LIVE");
                    channelItem.setItems(eventItems);
                    epgItems.add(channelItem);
                }
            }
            // Caches under the fixed key "epg" whenever the top-level array is non-empty, even if
            // the resulting list is empty.
            Cache.getInstance(MemCache.class).addToCache("epg", epgItems);
            parseObject = epgItems;
        }
    }

    /**
     * Subtracts the server zone's UTC offset at that instant, so daylight saving is taken into
     * account. For example, a zone at +4h gives date minus 14,400,000 ms. An empty or unknown zone
     * ID resolves to GMT, whose offset is 0, so the value is unchanged.
     */
    private long convertTo(long date, String serverZone) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);

        // get TimeZone and remove timezone offset difference
        long offset = TimeZone.getTimeZone(serverZone).getOffset(cal.getTimeInMillis());
        return cal.getTimeInMillis() - offset;
    }

    public void parseRateSeriesResponse() {
        if (jsonObject == null) {
            return;
        }
        JSONObject rateSeries = jsonObject.optJSONObject("rateSeries");
        if (rateSeries != null) {
            // The cast truncates, so an average of 3.7 becomes 3. A missing "average" gives NaN,
            // which casts to 0.
            parseObject = (int)rateSeries.optDouble("average");
        }
    }

    /**
     * Keeps only entries whose itemid, seriesId and seasonId are all positive, so each result can
     * be traced back to its series and season. The Arabic title comes from "contentTitleOL" here
     * rather than "titleOL". The flattened list is cached under the request URL.
     */
    public void parseSearchResponse(Request request) {
        if (jsonObject == null) {
            return;
        }

        JSONArray searchItems = jsonObject.optJSONArray("searchItems");
        if (searchItems != null) {
            List<Item> items = new ArrayList<Item>(searchItems.length());
            for (int i = 0; i < searchItems.length(); i++) {
                JSONObject searchItem = searchItems.optJSONObject(i);

                JSONArray jItems = searchItem.optJSONArray("items");
                if (jItems != null) {
                    for (int j = 0; j < jItems.length(); j++) {
                        JSONObject it = jItems.optJSONObject(j);
                        long id = it.optLong("itemid", -1);
                        long seriesId = it.optLong("seriesId", -1);
                        long seasonId = it.optLong("seasonId", -1);
                        if (id > 0 && seasonId > 0 && seriesId > 0) {
                            Item item = new Item();
                            item.setItemId(id);
                            item.setTitleAr(it.optString("contentTitleOL"));
                            item.setTitleEn(it.optString("contentTitle"));
                            item.setDescriptionAr(it.optString("synopsisOL"));
                            item.setDescriptionEn(it.optString("synopsis"));
                            item.setGenreAr(it.optString("genreOL"));
                            item.setGenreEn(it.optString("genre"));
                            item.setDistributor(it.optString("distributor"));
                            item.setYear(it.optInt("year"));
                            item.setActors(it.optString("actors"));
                            item.setDirector(it.optString("director"));
                            item.setCountryoforigin(it.optString("countryoforigin"));
                            item.setRecommendedTitles(it.optString("recommendedTitles"));
                            item.setGuidance(it.optString("guidance"));
                            item.setCategory(it.optString("category"));
                            item.setAdded(it.optString("added"));
                            item.setFree("Free".equalsIgnoreCase(it.optString("subscription")));
                            item.setAvailableBitrates(it.optString("availableBitrates"));
                            item.setAvailableProtocols(it.optString("availableProtocols"));
                            item.setDuration(it.optString("duration"));
                            item.setThumbUri(getItemThumbUrl(it));
                            item.setRating(it.optInt("rating"));
                            item.setSeriesId(seriesId);
                            item.setSeasonId(seasonId);
                            items.add(item);
                        }
                    }
                }
            }
            parseObject = items;
            MemCache.getInstance(MemCache.class).addToCache(request.getRequestUrl(), parseObject);
        }
    }

    /**
     * Returns the status found during init. It falls back to the superclass only while no decision
     * was made, which happens after a non-numeric, unparseable body.
     */
    @Override
    public int getResponseStatus() {
        if (responseStatusCode == -1) {
            return super.getResponseStatus();
        }
        return responseStatusCode;
    }

    /**
     * Prefers the ErrorCode message for a detected error, and otherwise uses the server's own
     * response message.
     */
    @Override
    public String getResponseMessage() {
        if (responseMessage == null) {
            return serverResponse.responseMessage;
        }
        return responseMessage;
    }

    /**
     * The last code seen by either error check. It is 0 when a parsed response had no error, and
     * -1 for an unparseable body that is not a number.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
