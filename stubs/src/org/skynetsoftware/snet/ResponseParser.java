// Working replacement of org.skynetsoftware.snet's ResponseParser, written from its callers (JSONParser):
// holds the server response and the parsed object.
package org.skynetsoftware.snet;

public class ResponseParser {
    protected Internet.Response serverResponse;
    protected Object parseObject;

    public ResponseParser(String responseData) {
        serverResponse = new Internet.Response();
        serverResponse.code = 200;
        serverResponse.responseData = responseData;
        serverResponse.responseDataString = responseData;
    }

    public ResponseParser(Internet.Response response) {
        serverResponse = response;
    }

    public Internet.Response getServerResponse() {
        return serverResponse;
    }

    public Object getParseObject() {
        return parseObject;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParseObject(Class<T> type) {
        return (T) parseObject;
    }

    /** 0 when the HTTP answer is fine, else 1. */
    public int getResponseStatus() {
        return serverResponse.isResponseOk() ? 0 : 1;
    }

    public String getResponseMessage() {
        return serverResponse.responseMessage;
    }
}
