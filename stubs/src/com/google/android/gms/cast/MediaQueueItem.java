// Stand-in for Google Cast's MediaQueueItem: the media loaded on the stand-in receiver.
package com.google.android.gms.cast;

public class MediaQueueItem {

    private final MediaInfo media;

    public MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }
}
