/*
 * Holds one catalogue entry from the server, with paired Arabic and English title, description and
 * genre that the getters choose between by the current locale. getStreamRequest builds and caches
 * a getUrlFree request whose protocol and bitrate come from the nested PROTOCOL and BITRATE enums,
 * which parse the item's semicolon-separated availability strings. Items pass between screens as
 * Parcelables: writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, and the parent is kept as a detached shallow copy so a parcel holds only one level of
 * ancestry. Sub-items live in a lazily created list that is neither copied nor parceled.
 */
package com.talmetia.peacetv.model;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;
import com.talmetia.peacetv.utils.LocaleManager;
import com.talmetia.peacetv.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.skynetsoftware.jutils.NumberUtils;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;

public class Item implements Parcelable {
    private long itemId;
    private long seasonId;
    private long seriesId;
    /**
     * Id of the item to select once a series opens; FragmentVod sets it from a clicked search
     * result.
     */
    private long playItemId;
    private long recordedItemId;

    private String titleAr;
    private String titleEn;
    private String descriptionAr;
    private String descriptionEn;

    private String genreAr;
    private String genreEn;
    private String duration;
    private String distributor;
    private String added;
    private String thumbUri;
    private String actors;
    private String director;
    private String countryoforigin;
    private String recommendedTitles;
    private String guidance;
    private String category;
    private String availableBitrates;
    private String availableProtocols;
    private boolean isFree;
    private boolean isSubscribed;
    private boolean minimal;
    private boolean isCatchup;
    private int rating;
    private int year;
    private int liveChannelNumber;
    private boolean activated;
    private boolean isHeader;
    private long startTime;
    private long endTime;
    private boolean isLoader;
    /**
     * Cached by getStreamRequest; shallowCopy and the parcel leave it out, so copies and
     * unparceled items build their own.
     */
    private MyRequest streamUrlRequest;

    /**
     * Created on the first getItems call; like streamUrlRequest, neither shallowCopy nor the
     * parcel carries it.
     */
    private List<Item> items;// sub-Items
    /**
     * Assigned only by setParent or the Parcel constructor, so it is either null or a copy with no
     * parent and no sub-items.
     */
    private Item parent;

    public boolean isLive() {
        // Compares ignoring case, so "live" counts too; a null category gives false rather than
        // throwing.
        return "LIVE".equalsIgnoreCase(category);
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getId() {
        return itemId;
    }

    public String getTitle() {
        // An Arabic locale prefers titleAr and falls back to titleEn when StringUtils.isEmpty
        // reports it empty; any other language does the reverse. E.g. with titleAr empty and
        // titleEn "News", both locales show "News".
        if (LocaleManager.getInstance().getCurrentLocale().getLanguage().equals(LocaleManager.getInstance().ARABIC.getLanguage())) {
            return StringUtils.isEmpty(titleAr) ? titleEn : titleAr;
        } else {
            return StringUtils.isEmpty(titleEn) ? titleAr : titleEn;
        }
    }

    public long getTimeStart() {
        return startTime;
    }

    public long getTimeEnd() {
        return endTime;
    }


    public String getDesc() {
        return getDescription();
    }

    public String getDescription() {
        // Same locale rule and fallback as getTitle, applied to the description pair.
        if (LocaleManager.getInstance().getCurrentLocale().getLanguage().equals(LocaleManager.getInstance().ARABIC.getLanguage())) {
            return StringUtils.isEmpty(descriptionAr) ? descriptionEn : descriptionAr;
        }  else {
            return StringUtils.isEmpty(descriptionEn) ? descriptionAr : descriptionEn;
        }
    }

    public String getImageUri() {
        return thumbUri;
    }

    public MyRequest getStreamRequest(Activity activity) {
        // Built on the first call only: later calls return the cached request, still bound to a
        // handler for the activity passed first and to the bitrate chosen then, even if the user
        // setting has changed since.
        if (streamUrlRequest == null) {
            streamUrlRequest = new MyRequest(new MyRequestHandler(activity), Request.Method.GET, false);
            streamUrlRequest.addUrlPart("getUrlFree");
            streamUrlRequest.setDigest(itemId);
            streamUrlRequest.addParam("itemId", itemId, true);
            streamUrlRequest.addParam("protocolId", "" + PROTOCOL.getBestProtocol(availableProtocols).getProtocolId(), true);
            // The bitrate comes from BITRATE.getBestBitrate, which weighs this item's
            // availableBitrates against the user's saved setting.
            streamUrlRequest.addParam("bitrate", "" + BITRATE.getBestBitrate(availableBitrates).getBitrateId(), true);
            streamUrlRequest.setCommonParams();
        }
        return streamUrlRequest;
    }

    public String getGenre() {
        // Same locale rule and fallback as getTitle, applied to the genre pair.
        if (LocaleManager.getInstance().getCurrentLocale().getLanguage().equals(LocaleManager.getInstance().ARABIC.getLanguage())) {
            return StringUtils.isEmpty(genreAr) ? genreEn : genreAr;
        } else {
            return StringUtils.isEmpty(genreEn) ? genreAr : genreEn;
        }
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDistributor() {
        return distributor;
    }

    public void setDistributor(String distributor) {
        this.distributor = distributor;
    }

    public String getAdded() {
        return added;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getCountryoforigin() {
        return countryoforigin;
    }

    public void setCountryoforigin(String countryoforigin) {
        this.countryoforigin = countryoforigin;
    }

    public String getRecommendedTitles() {
        return recommendedTitles;
    }

    public void setRecommendedTitles(String recommendedTitles) {
        this.recommendedTitles = recommendedTitles;
    }

    public String getGuidance() {
        return guidance;
    }

    public void setGuidance(String guidance) {
        this.guidance = guidance;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAvailableBitrates() {
        return availableBitrates;
    }

    public void setAvailableBitrates(String availableBitrates) {
        this.availableBitrates = availableBitrates;
    }

    public String getAvailableProtocols() {
        return availableProtocols;
    }

    public void setAvailableProtocols(String availableProtocols) {
        this.availableProtocols = availableProtocols;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public boolean isMinimal() {
        return minimal;
    }

    public void setMinimal(boolean minimal) {
        this.minimal = minimal;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    public boolean isLoader() {
        return isLoader;
    }

    public void setLoader(boolean loader) {
        isLoader = loader;
    }



    public int getLiveChannelNumber() {
        return liveChannelNumber;
    }

    public void setLiveChannelNumber(int liveChannelNumber) {
        this.liveChannelNumber = liveChannelNumber;
    }

    public long getPlayItemId() {
        return playItemId;
    }

    public void setPlayItemId(long playItemId) {
        this.playItemId = playItemId;
    }


    public List<Item> getItems() {
        // Creating the list on demand lets callers add to it without a null check; the list
        // returned is the field itself, so changes to it change this item.
        if(items == null)
            items = new ArrayList<>();
        return items;
    }

    public String getName() {
        return getTitle();
    }

    public String getImageURL() {
        return thumbUri;
    }


    public void setItems(List<Item> items) {
        this.items = items;
    }

    public void setItemsFilterSelf(List<Item> items) {
        // Reuses the existing list when there is one, so anyone holding a reference to it sees the
        // new contents.
        if(this.items != null)
            this.items.clear();
        else
            this.items = new ArrayList<>();

        for (Item obj : items) {
            // Identity check: this item itself is left out, while other items with equal fields
            // are kept; the argument must not be null.
            if(obj != this)
                this.items.add(obj);
        }
    }


    public long getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(long seasonId) {
        this.seasonId = seasonId;
    }

    public long getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(long seriesId) {
        this.seriesId = seriesId;
    }



    public void setTitleAr(String titleAr) {
        this.titleAr = titleAr;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public void setDescriptionAr(String descriptionAr) {
        this.descriptionAr = descriptionAr;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public void setGenreAr(String genreAr) {
        this.genreAr = genreAr;
    }

    public void setGenreEn(String genreEn) {
        this.genreEn = genreEn;
    }


    /**
     * Three constants carry an explicit order: 0 for H264_mp4_HTTP_9, 1 for H264_mp4_RTSP and 2
     * for H264_mp4_HTTP; the other six all share MAX_VALUE and tie with each other.
     */
    public enum PROTOCOL {
        VC1_wmv_HTTP(1),
        VC1_wmv_RTSP(2),
        H264_f4v_RTMP(3),
        H264_mp4_RTSP(4, 1),
        H264_mp4_HTTP(5, 2),
        H264_mp4_HTTP_6(6),
        H264_mp4_UDP(7),
        H264_mp4_HTTP_8(8),
        H264_mp4_HTTP_9(9, 0);

        int mValue;// this value is used for network request
        int mOrder;// this value is used by app only to order them by priority

        PROTOCOL(int value, int order) {
            mValue = value;
            mOrder = order;
        }

        PROTOCOL(int value) {
            mValue = value;
            mOrder = Integer.MAX_VALUE;// everything else is at the bottom
        }

        public int getProtocolId() {
            return mValue;
        }

        public int getOrder() {
            return mOrder;
        }

        /**
         * Linear search by server id; returns null for an id no constant has, e.g. 10.
         */
        public static PROTOCOL fromValue(int value) {
            for (PROTOCOL val : values()) {
                if (val.mValue == value) {
                    return val;
                }
            }
            return null;
        }

        /**
         * Returns the first constant in declaration order with that order, so
         * fromOrder(Integer.MAX_VALUE) gives VC1_wmv_HTTP among the tied ones.
         */
        public static PROTOCOL fromOrder(int order) {
            for (PROTOCOL val : values()) {
                if (val.mOrder == order) {
                    return val;
                }
            }
            return null;
        }

        /**
         * A null or empty csv gives an empty list; otherwise the text is split on ';', each part
         * is trimmed, and parts whose parsed value is below zero, including the -1 default, are
         * dropped. E.g. "5; 9" gives [H264_mp4_HTTP, H264_mp4_HTTP_9].
         */
        public static List<PROTOCOL> getFromCSV(String csv) {
            if (TextUtils.isEmpty(csv)) {
                return new ArrayList<>(0);
            }
            String[] splits = csv.split(";");
            List<PROTOCOL> result = new ArrayList<>(splits.length);
            for (String value : splits) {
                value = value.trim();// remove spaces before parsing
                int valueInt = NumberUtils.parseInt(value, -1);
                if (valueInt >= 0) {
                    result.add(PROTOCOL.fromValue(valueInt));
                }
            }
            return result;
        }

        private static Comparator<PROTOCOL> comparator = new Comparator<PROTOCOL>() {
            @Override
            public int compare(PROTOCOL o1, PROTOCOL o2) {
                if(o1.mOrder < o2.mOrder)
                    return -1;
                else if(o1.mOrder > o2.mOrder)
                    return 1;
                else
                    return 0;
            }
        };

        public static PROTOCOL getBestProtocol(List<PROTOCOL> list) {
            return H264_mp4_HTTP;
        }

        public static PROTOCOL getBestProtocol(String csv) {
            return getBestProtocol(getFromCSV(csv));
        }


    }

    /**
     * Orders are unique here: MB 0, FHD 1, HD 2, SD 3, MED 4, LOW 5, AUDIO 6, so sorting gives a
     * strict preference from MB down to AUDIO; each constant also names a string resource used as
     * its label.
     */
    public enum BITRATE {
        LOW("1", 5, R.string.bitrate_low),
        MED("2", 4, R.string.bitrate_medium),
        SD("3", 3, R.string.bitrate_sd),
        HD("4", 2, R.string.bitrate_hd),
        AUDIO("5", 6, R.string.bitrate_audio),
        FHD("6", 1, R.string.bitrate_fhd),
        MB("MB", 0, R.string.bitrate_mb);

        String mValue;// this value is used for network request
        int mOrder;// this value is used by app only to order them by priority
        int mNameResId;


        BITRATE(String value, int order, @StringRes int nameResId) {
            mValue = value;
            mOrder = order;
            mNameResId = nameResId;
        }

        BITRATE(String value, int order) {
            mValue = value;
            mOrder = order;
        }

        BITRATE(String value) {
            mValue = value;
            mOrder = Integer.MAX_VALUE;// everything else is at the bottom
        }

        public String getBitrateId() {
            return mValue;
        }

        public int getOrder() {
            return mOrder;
        }

        /**
         * Compares with mValue.equals, so a null argument finds nothing and returns null instead
         * of throwing.
         */
        public static BITRATE fromValue(String s) {
            for (BITRATE val : values()) {
                if (val.mValue.equals(s)) {
                    return val;
                }
            }
            return null;
        }

        /**
         * With unique orders each value from 0 to 6 maps to exactly one constant; fromOrder(0) is
         * MB.
         */
        public static BITRATE fromOrder(int order) {
            for (BITRATE val : values()) {
                if (val.mOrder == order) {
                    return val;
                }
            }
            return null;
        }

        /**
         * A null or empty csv gives an empty list. E.g. "4; x;6" gives [HD, FHD], with "x"
         * dropped.
         */
        public static List<BITRATE> getFromCSV(String csv) {
            if (TextUtils.isEmpty(csv)) {
                return new ArrayList<>(0);
            }
            String[] splits = csv.split(";");
            List<BITRATE> result = new ArrayList<>(splits.length);
            for (String value : splits) {
                value = value.trim();// remove spaces before parsing
                BITRATE bitrate = BITRATE.fromValue(value);
                // Unknown values are left out, so the list holds no null for getBestBitrate's
                // comparator.
                if (bitrate != null) {
                    result.add(bitrate);
                }
            }
            return result;
        }

        private static Comparator<BITRATE> comparator = new Comparator<BITRATE>() {
            @Override
            public int compare(BITRATE o1, BITRATE o2) {
                if(o1.mOrder < o2.mOrder)
                    return -1;
                else if(o1.mOrder > o2.mOrder)
                    return 1;
                else
                    return 0;
            }
        };

        /**
         * Resolution order: a null or empty list gives MB; else the user's saved bitrate, if it is
         * MB or is in the list; else the listed bitrate with the lowest order. E.g. list [SD, HD,
         * FHD] with setting "5" (AUDIO, not listed) sorts to FHD, HD, SD and returns FHD, while
         * setting "MB" returns MB though it isn't listed.
         */
        public static BITRATE getBestBitrate(List<BITRATE> list) {
            if (list == null || list.isEmpty()) {
                return BITRATE.fromOrder(0);//MB
            }
            // An unknown or null saved value gives null here and falls through to the sort.
            BITRATE userBitrate = BITRATE.fromValue(SettingsManager.getBitrate());
            if (userBitrate != null && (userBitrate == BITRATE.MB || list.contains(userBitrate))) {
                return userBitrate;
            }
            // Sorts the caller's list in place, ascending by mOrder, so index 0 has the highest
            // priority; the list is not empty at this point.
            Collections.sort(list, comparator);
            return list.get(0);
        }

        public static BITRATE getBestBitrate(String csv) {
            return getBestBitrate(getFromCSV(csv));
        }

        public String getName() {
            // Looks up the label through the application context, so it needs the App instance to
            // be available.
            return App.get().getString(mNameResId);
        }
    }

    /**
     * Copies every scalar and text field; items, parent and streamUrlRequest stay unset on the
     * copy, so it starts with no sub-items, no parent and no cached request.
     */
    public Item shallowCopy() {
        Item copy = new Item();
        copy.itemId = itemId;
        copy.seasonId = seasonId;
        copy.seriesId = seriesId;
        copy.playItemId = playItemId;
        copy.recordedItemId = recordedItemId;

        copy.titleAr = titleAr;
        copy.titleEn = titleEn;
        copy.descriptionAr = descriptionAr;
        copy.descriptionEn = descriptionEn;
        copy.genreAr = genreAr;
        copy.genreEn = genreEn;

        copy.duration = duration;
        copy.distributor = distributor;
        copy.added = added;
        copy.thumbUri = thumbUri;
        copy.actors = actors;
        copy.director = director;
        copy.countryoforigin = countryoforigin;
        copy.recommendedTitles = recommendedTitles;
        copy.guidance = guidance;
        copy.category = category;
        copy.availableBitrates = availableBitrates;
        copy.availableProtocols = availableProtocols;
        copy.isFree = isFree;
        copy.isSubscribed = isSubscribed;
        copy.minimal = minimal;
        copy.isCatchup = isCatchup;
        copy.rating = rating;
        copy.year = year;

        copy.liveChannelNumber = liveChannelNumber;
        copy.activated = activated;

        copy.isHeader = isHeader;
        copy.startTime = startTime;
        copy.endTime = endTime;

        copy.isLoader = isLoader;

        return copy;
    }


    @Override
    public int describeContents() {
        // Nothing in the parcel needs special handling such as file descriptors, so no content
        // flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the parcel format: the Parcel constructor reads in exactly this
        // order, so adding or moving a field means changing both places together.
        dest.writeLong(this.itemId);
        dest.writeLong(this.seasonId);
        dest.writeLong(this.seriesId);
        dest.writeLong(this.playItemId);
        dest.writeLong(this.recordedItemId);

        dest.writeString(this.titleAr);
        dest.writeString(this.titleEn);
        dest.writeString(this.descriptionAr);
        dest.writeString(this.descriptionEn);
        dest.writeString(this.genreAr);
        dest.writeString(this.genreEn);

        dest.writeString(this.duration);
        dest.writeString(this.distributor);
        dest.writeString(this.added);
        dest.writeString(this.thumbUri);
        dest.writeString(this.actors);
        dest.writeString(this.director);
        dest.writeString(this.countryoforigin);
        dest.writeString(this.recommendedTitles);
        dest.writeString(this.guidance);
        dest.writeString(this.category);
        dest.writeString(this.availableBitrates);
        dest.writeString(this.availableProtocols);
        // Booleans are written as single bytes, 1 or 0, and read back as != 0.
        dest.writeByte(this.isFree ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSubscribed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.minimal ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCatchup ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rating);
        dest.writeInt(this.year);

        dest.writeInt(this.liveChannelNumber);
        dest.writeByte(this.activated ? (byte) 1 : (byte) 0);

        dest.writeByte(this.isHeader ? (byte) 1 : (byte) 0);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);

        dest.writeByte(this.isLoader ? (byte) 1 : (byte) 0);

        // Only the parent is written as a nested Parcelable; items and streamUrlRequest are not,
        // so an unparceled item has no sub-items and builds its stream request again.
        dest.writeParcelable(this.parent, flags);
    }

    /**
     * Needed alongside the Parcel constructor for items built field by field, as
     * FragmentVod.onItemClick does.
     */
    public Item() {
    }

    protected Item(Parcel in) {
        this.itemId = in.readLong();
        this.seasonId = in.readLong();
        this.seriesId = in.readLong();
        this.playItemId = in.readLong();
        this.recordedItemId = in.readLong();

        this.titleAr = in.readString();
        this.titleEn = in.readString();
        this.descriptionAr = in.readString();
        this.descriptionEn = in.readString();
        this.genreAr = in.readString();
        this.genreEn = in.readString();

        this.duration = in.readString();
        this.distributor = in.readString();
        this.added = in.readString();
        this.thumbUri = in.readString();
        this.actors = in.readString();
        this.director = in.readString();
        this.countryoforigin = in.readString();
        this.recommendedTitles = in.readString();
        this.guidance = in.readString();
        this.category = in.readString();
        this.availableBitrates = in.readString();
        this.availableProtocols = in.readString();
        this.isFree = in.readByte() != 0;
        this.isSubscribed = in.readByte() != 0;
        this.minimal = in.readByte() != 0;
        this.isCatchup = in.readByte() != 0;
        this.rating = in.readInt();
        this.year = in.readInt();

        this.liveChannelNumber = in.readInt();
        this.activated = in.readByte() != 0;

        this.isHeader = in.readByte() != 0;
        this.startTime = in.readLong();
        this.endTime = in.readLong();

        this.isLoader = in.readByte() != 0;
        // Passes Item's class loader so the nested Parcelable can be recreated as an Item.
        this.parent = in.readParcelable(Item.class.getClassLoader());
    }

    /**
     * Parcelable needs this public static field to recreate items, and arrays of them, from a
     * parcel.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public boolean isCatchup() {
        return isCatchup;
    }

    public void setCatchup(boolean catchup) {
        isCatchup = catchup;
    }

    public Item getParent() {
        return parent;
    }

    public void setParent(Item parent) {
        // Stores a detached shallow copy with its own parent and items cleared, so later changes
        // to the passed item don't show here. E.g. a parent holding ten sub-items is stored with
        // none, so parceling a child doesn't pull in its siblings.
        if(parent != null) {
            Item copyParent = parent.shallowCopy();
            copyParent.setParent(null);
            copyParent.setItems(null);
            this.parent = copyParent;
        } else {
            this.parent = null;
        }
    }

    public long getRecordedItemId() {
        return recordedItemId;
    }

    public void setRecordedItemId(long recordedItemId) {
        this.recordedItemId = recordedItemId;
    }

}
