// Working replacement of org.skynetsoftware.snet's Request, written from its callers: method, URL parts
// joined to the base URL, parameters (query for non-POST, form body for POST). No caller sets headers, a body
// or files, so every post is form-encoded.
package org.skynetsoftware.snet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {
    public enum Method {GET, POST, DELETE}

    public enum PostMethod {X_WWW_FORM_URL_ENCODED, BODY, FORM_DATA}

    private static String baseUrl;

    private final Method method;
    private final List<String> urlParts = new ArrayList<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private RequestHandler requestHandler;
    private ResponseHandler.ResponseMessagePolicy responseMessagePolicy = new ResponseHandler.ResponseMessagePolicy();
    /** Retries left on transient I/O errors; the transport decrements it. */
    public int retriesLeft = 2;

    public Request(Method method) {
        this.method = method;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public Request addUrlPart(String part) {
        urlParts.add(part);
        return this;
    }

    public Request addParam(String name, Object value) {
        return addParam(name, value, true);
    }

    /** With replace false an existing value of that name is kept. */
    public Request addParam(String name, Object value, boolean replace) {
        if (replace || !params.containsKey(name)) params.put(name, String.valueOf(value));
        return this;
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public Map<String, String> getPOSTParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public Method getMethod() {
        return method;
    }

    public PostMethod getPostMethod() {
        return PostMethod.X_WWW_FORM_URL_ENCODED;
    }

    public String getRequestBody() {
        return null;
    }

    public String getContentType() {
        return null;
    }

    public UploadFile[] getFiles() {
        return null;
    }

    public String getFileParamName() {
        return null;
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public ResponseHandler.ResponseMessagePolicy getResponseMessagePolicy() {
        return responseMessagePolicy;
    }

    public void setResponseMessagePolicy(ResponseHandler.ResponseMessagePolicy policy) {
        this.responseMessagePolicy = policy;
    }

    /** Base URL, the url parts joined with "/", and for non-POST requests the encoded query. */
    public String getRequestUrl() {
        StringBuilder sb = new StringBuilder(baseUrl);
        for (String part : urlParts) {
            if (sb.charAt(sb.length() - 1) != '/') sb.append('/');
            sb.append(part);
        }
        if (method != Method.POST && !params.isEmpty()) sb.append('?').append(getEncodedParams());
        return sb.toString();
    }

    /** The parameters as name=value pairs, URL-encoded and joined with "&". */
    public String getEncodedParams() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /** A file of a multipart post (none is ever made: no caller sends files). */
    public interface UploadFile {
        /** A content:// or file:// uri of the data. */
        String getUri();

        String getFileName();

        /** null: guessed from the name. */
        String getMimeType();
    }
}
