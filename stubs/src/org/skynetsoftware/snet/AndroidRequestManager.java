// Working replacement of org.skynetsoftware.snet's AndroidRequestManager, written from its callers: async
// requests on a background thread with the pre/post steps and results on the main thread.
package org.skynetsoftware.snet;

import android.os.Handler;
import android.os.Looper;

public class AndroidRequestManager extends RequestManager {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void executeAsync(final Request request, final int requestCode) {
        handler.post(() -> {
            request.getRequestHandler().handlePreRequest(requestCode, false);
            new Thread(() -> {
                final ResponseParser parser = request.getRequestHandler().handleRequest(requestCode, request, false);
                handler.post(() -> onRequestDone(request, requestCode, parser));
            }).start();
        });
    }
}
