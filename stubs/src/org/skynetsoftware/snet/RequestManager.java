// Working replacement of org.skynetsoftware.snet's RequestManager, written from its callers: runs a request's
// RequestHandler and tells the registered ResponseHandlers.
package org.skynetsoftware.snet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RequestManager {
    private static RequestManager instance;
    private final List<ResponseHandler> responseHandlers = new CopyOnWriteArrayList<>();

    public static void initialize(RequestManager manager) {
        instance = manager;
    }

    public static RequestManager getInstance() {
        return instance;
    }

    public void addResponseHandler(ResponseHandler handler) {
        if (!responseHandlers.contains(handler)) responseHandlers.add(handler);
    }

    public void removeResponseHandler(ResponseHandler handler) {
        responseHandlers.remove(handler);
    }

    /** Runs every step in the calling thread and returns the parser. */
    public ResponseParser executeSync(Request request, int requestCode) {
        request.getRequestHandler().handlePreRequest(requestCode, false);
        ResponseParser parser = request.getRequestHandler().handleRequest(requestCode, request, false);
        onRequestDone(request, requestCode, parser);
        return parser;
    }

    /** Pre and post steps on the main thread, the request on a background thread. */
    public abstract void executeAsync(Request request, int requestCode);

    /** Post step, the policy's toast and the response handlers. */
    protected void onRequestDone(Request request, int requestCode, ResponseParser parser) {
        request.getRequestHandler().handlePostRequest(requestCode, request, parser, false);
        int status = parser.getResponseStatus();
        ResponseHandler.ResponseMessagePolicy policy = request.getResponseMessagePolicy();
        String message = parser.getResponseMessage();
        if (message != null && (status == 0 ? policy.isShowSuccessMessages() : policy.isShowErrorMessages())) {
            SNet.getInstance().getUI().showToast(message);
        }
        for (ResponseHandler handler : responseHandlers) {
            handler.onResponse(requestCode, status, parser);
        }
    }
}
