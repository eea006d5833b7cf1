// Working replacement of org.skynetsoftware.dataloader's AndroidDataLoader, written from its callers: loads on
// a background thread and reports on the main thread.
package org.skynetsoftware.dataloader;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AndroidDataLoader<T> extends DataLoader<T> {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    @Override
    public Result<T> loadData(boolean sync) {
        final List<DataProvider<T>> list = new ArrayList<>(providers);
        if (sync) return load(list);
        final int id = ++generation;
        HANDLER.post(() -> {
            LoadListener<T> l = listener;
            if (l != null && id == generation) l.onLoadStarted();
        });
        new Thread(() -> {
            final Result<T> result = load(list);
            HANDLER.post(() -> {
                LoadListener<T> l = listener;
                if (l == null || id != generation) return;
                l.onDataLoaded(result);
                l.onLoadingFinished(result.status);
            });
        }).start();
        return null;
    }
}
