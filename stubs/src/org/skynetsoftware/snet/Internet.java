// Working replacement of org.skynetsoftware.snet's Internet, written from its callers: the HTTP transport and its response.
package org.skynetsoftware.snet;

public interface Internet {
    /** Connect timeout in milliseconds. */
    int CONN_TIMEOUT = 15000;

    Response executeHttpRequest(Request request);

    Response executeHttpRequest(Request request, boolean readResponseBody);

    class Response {
        /** The body: an open InputStream, or text. */
        public Object responseData;
        public String responseDataString;
        /** HTTP status code, 0 when no answer came. */
        public int code;
        public String responseMessage;
        public String responseDetailedMessage;
        /** URL of the request. */
        public String request;

        /** The HTTP answer is fine: a 2xx status. */
        public boolean isResponseOk() {
            return code >= 200 && code < 300;
        }

        @Override
        public String toString() {
            return "Response{code=" + code + ", message=" + responseMessage + ", detail=" + responseDetailedMessage
                    + ", data=" + responseDataString + "}";
        }
    }
}
