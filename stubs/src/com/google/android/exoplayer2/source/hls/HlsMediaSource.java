// Stand-in for ExoPlayer 2.x's HlsMediaSource: reads the media playlist over the DataSource on a background
// thread and loads no segments. The sum of its #EXTINF is the window's duration; #EXT-X-ENDLIST makes the window
// static and seekable, its absence dynamic (live).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class HlsMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final AdaptiveMediaSourceEventListener eventListener;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        this.uri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(final Listener listener) {
        new Thread(() -> {
            long start = SystemClock.elapsedRealtime();
            double seconds = 0;
            boolean ended = false;
            // A master playlist is read like a media playlist, so with no #EXTINF it gives zero
            // duration and a dynamic window; ExoPlayer follows its variants.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    dataSourceFactory.createDataSource().open(uri), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.startsWith("#EXTINF:")) {
                        seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                    } else if (line.startsWith("#EXT-X-ENDLIST")) {
                        ended = true;
                    }
                }
            } catch (IOException e) {
                listener.onSourceError(e);
                // Here eventHandler and eventListener must be non-null, while ExoPlayer allows
                // both to be null.
                eventHandler.post(() -> eventListener.onLoadError(uri, e));
                return;
            }
            listener.onSourceInfoRefreshed(new Timeline((long) (seconds * 1000000), ended, !ended), null);
            eventHandler.post(() -> eventListener.onLoadCompleted(uri, SystemClock.elapsedRealtime() - start));
        }).start();
    }
}
