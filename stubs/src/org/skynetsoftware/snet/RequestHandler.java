// Working replacement of org.skynetsoftware.snet's RequestHandler, written from its callers (MyRequestHandler).
package org.skynetsoftware.snet;

public interface RequestHandler {
    /** Runs the request (off the main thread when executed async) and returns its parser. */
    ResponseParser handleRequest(int requestCode, Request request, boolean cancelled);

    /** Main thread, before the request. */
    void handlePreRequest(int requestCode, boolean cancelled);

    /** Main thread, after the request. */
    void handlePostRequest(int requestCode, Request request, ResponseParser responseParser, boolean cancelled);

    void handleRequestCancelled(int requestCode, ResponseParser responseParser, boolean cancelled);
}
