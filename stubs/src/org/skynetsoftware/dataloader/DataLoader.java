// Working replacement of org.skynetsoftware.dataloader's DataLoader, written from its callers: tries its
// providers in order until one loads and reports the Result (status 1001 on success).
package org.skynetsoftware.dataloader;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DataLoader<T> {
    public static final int STATUS_OK = 1001;
    public static final int STATUS_FAILED = 1002;

    protected final List<DataProvider<T>> providers = new ArrayList<>();
    protected volatile LoadListener<T> listener;
    /** Bumped by each load and by cancel(); a load reports only while it is still the current one. */
    protected volatile int generation;

    public void addProvider(DataProvider<T> provider) {
        providers.add(provider);
    }

    public void clearProviders() {
        providers.clear();
    }

    public void setProviders(List<? extends DataProvider<T>> list) {
        providers.clear();
        providers.addAll(list);
    }

    public void setListener(LoadListener<T> listener) {
        this.listener = listener;
    }

    /** Results of a running load are no longer reported. */
    public void cancel() {
        generation++;
    }

    public void loadData() {
        loadData(false);
    }

    /** sync: loads in the calling thread and returns the Result (listener not told); else loads in the background and returns null. */
    public abstract Result<T> loadData(boolean sync);

    protected Result<T> load(List<DataProvider<T>> list) {
        for (DataProvider<T> p : list) {
            try {
                if (p.load()) return new Result<>(STATUS_OK, p.getResult());
            } catch (RuntimeException e) {
                Log.w("DataLoader", "provider failed", e);
            }
        }
        return new Result<>(STATUS_FAILED, null);
    }

    public static class Result<T> {
        public final int status;
        public final T data;

        public Result(int status, T data) {
            this.status = status;
            this.data = data;
        }
    }

    /** Called on the main thread: onLoadStarted, then onDataLoaded and onLoadingFinished(status). */
    public interface LoadListener<T> {
        void onLoadStarted();

        void onDataLoaded(Result<T> result);

        void onLoadingFinished(int status);
    }

    public interface DataProvider<T> {
        /** Loads (off the main thread); true when getResult() holds the data. */
        boolean load();

        T getResult();

        boolean forceLoading();

        Object getMetadata();
    }
}
