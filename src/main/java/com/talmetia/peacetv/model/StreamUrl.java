/*
 * Immutable holder for a playback source: a video URL, a pre-roll string, a timeout and a last
 * position, which can be passed between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the four fields in the same order, and CREATOR is what the
 * platform calls to rebuild instances and arrays from a Parcel.
 */
package com.talmetia.peacetv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamUrl implements Parcelable {

    private final String videoUrl;
    private final String preRoll;
    private final int timeout;
    private final int lastPosition;

    public StreamUrl(String videoUrl, String preRoll, int timeout, int lastPosition) {
        this.videoUrl = videoUrl;
        this.preRoll = preRoll;
        this.timeout = timeout;
        this.lastPosition = lastPosition;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPreRoll() {
        return preRoll;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is videoUrl, preRoll, timeout, lastPosition, and the Parcel constructor
        // reads in exactly this order; reordering either side shifts every value into the wrong
        // field.
        dest.writeString(this.videoUrl);
        dest.writeString(this.preRoll);
        dest.writeInt(this.timeout);
        dest.writeInt(this.lastPosition);
    }

    protected StreamUrl(Parcel in) {
        this.videoUrl = in.readString();
        this.preRoll = in.readString();
        this.timeout = in.readInt();
        this.lastPosition = in.readInt();
    }

    public static final Parcelable.Creator<StreamUrl> CREATOR = new Parcelable.Creator<StreamUrl>() {
        @Override
        public StreamUrl createFromParcel(Parcel source) {
            return new StreamUrl(source);
        }

        @Override
        public StreamUrl[] newArray(int size) {
            return new StreamUrl[size];
        }
    };
}
