// Stand-in for Google Cast's RemoteMediaClient: the stand-in receiver records the loaded MediaInfo and its
// play/pause state, and tells its listeners each status change.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final List<Listener> listeners = new ArrayList<>();
    private MediaQueueItem currentItem;
    private boolean playing;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * playPosition is ignored; Cast starts playback there and returns a PendingResult.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        currentItem = new MediaQueueItem(mediaInfo);
        playing = autoplay;
        statusUpdated();
    }

    public MediaQueueItem getCurrentItem() {
        return currentItem;
    }

    public MediaInfo getMediaInfo() {
        return currentItem == null ? null : currentItem.getMedia();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
        statusUpdated();
    }

    public void pause() {
        playing = false;
        statusUpdated();
    }

    /**
     * Listeners hear synchronously here; Cast reports after the receiver's status reply.
     */
    private void statusUpdated() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStatusUpdated();
        }
    }
}
