/*
 * Sends HTTP requests through HttpURLConnection as a subclass of AndroidInternet. Every
 * executeHttpRequest overload funnels into the four-argument one, which opens a connection for the
 * Request, copies its headers, writes a body for POST as a url-encoded form, a raw body or
 * multipart form-data, and returns an Internet.Response with the status code, the response stream
 * and, when asked, the body as a string. IOExceptions outside the non-retriable set are retried by
 * calling the same method again while the request's retriesLeft counter is positive.
 */
package com.talmetia.peacetv.network;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.utils.SettingsManager;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.skynetsoftware.snet.AndroidInternet;
import org.skynetsoftware.snet.Internet;
import org.skynetsoftware.snet.MyTimer;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.SNet;

public class MyInternet extends AndroidInternet {
    private static final String LINE_FEED = "\r\n";
    /**
     * Read timeout in milliseconds, 30 seconds; it is static and not final, so assigning it
     * changes the timeout for every later request from any instance.
     */
    public static int READ_TIMEOUT = 30000;
    public static final Message loginUILockMessage = Message.obtain();

    public MyInternet(Context context) {
        super(context);
    }

    @Override
    public Internet.Response executeHttpRequest(@NonNull Request r) {
        // The shorter overloads supply a null activity and, where it is not given,
        // readResponseBody true.
        return executeHttpRequest(null, r);
    }

    public Internet.Response executeHttpRequest(@Nullable Activity activity, @NonNull Request r) {
        return executeHttpRequest(activity, r, true);
    }

    @Override
    public Internet.Response executeHttpRequest(@NonNull Request r, boolean readResponseBody) {
        return executeHttpRequest(null, r, readResponseBody);
    }

    /**
     * The activity takes no part in building or sending the request; it is only passed on to the
     * retry call.
     */
    public Internet.Response executeHttpRequest(@Nullable Activity activity, @NonNull Request r, boolean readResponseBody) {
        MyTimer t = new MyTimer();
        InputStream inputStream = null;
        // Created before the try so the finally block can record the request URL on it whether the
        // call succeeds or fails.
        Internet.Response response = new Internet.Response();
        try {
            URL url = new URL(r.getRequestUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(READ_TIMEOUT);
            // CONN_TIMEOUT is not declared in this class and comes from the superclass.
            connection.setConnectTimeout(CONN_TIMEOUT);
            connection.setRequestMethod(r.getMethod().toString());
            connection.setDoInput(true);

            // Caller headers are set first; setRequestProperty replaces a value with the same
            // name, so a Content-Type set below for DELETE, BODY or FORM_DATA overrides one
            // supplied by the caller.
            for (String name : r.getHeaders().keySet()) {
                connection.setRequestProperty(name, r.getHeaders().get(name));
            }

            switch (r.getMethod()) {
                case DELETE:
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    break;
                case POST:
                    // Must be enabled before getOutputStream is called, or the connection refuses
                    // to open an output stream.
                    connection.setDoOutput(true);
                    switch (r.getPostMethod()) {
                        case X_WWW_FORM_URL_ENCODED:
                            setXWwwFormUrlEncodedParams(connection, r);
                            break;
                        case BODY:
                            // IllegalArgumentException is not an IOException, so it escapes the
                            // catch below and is never retried; the finally block still runs.
                            if (r.getRequestBody() == null)
                                throw new IllegalArgumentException("body cannot be null if post method is BODY");

                            connection.setRequestProperty("Content-Type", r.getContentType());
                            // Content-Length counts the bytes of the body in the platform
                            // default encoding, the same bytes that are written.
                            connection.setRequestProperty("Content-Length",
                                    Integer.toString(r.getRequestBody().getBytes().length));
                            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                            out.write(r.getRequestBody().getBytes());
                            out.flush();
                            out.close();
                            break;
                        case FORM_DATA:
                            // The boundary is the current time in milliseconds wrapped in ===,
                            // e.g. ===12345===, and is used both in the header and before each
                            // part.
                            String boundary = "===" + System.currentTimeMillis() + "===";
                            String charset = "UTF-8";
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            OutputStream os = connection.getOutputStream();
                            // PrintWriter autoflush reacts only to println, printf and format, not
                            // to append, which is why the code calls flush itself.
                            PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, charset), true);
                            // Each parameter becomes one text part: a boundary line, a
                            // Content-Disposition with the name, a Content-Type, a blank line,
                            // then the value.
                            for (String name : r.getPOSTParams().keySet()) {
                                writer.append("--").append(boundary).append(LINE_FEED);
                                writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
                                writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
                                writer.append(LINE_FEED);
                                writer.append(r.getPOSTParams().get(name)).append(LINE_FEED);
                                writer.flush();
                            }

                            if (r.getFiles() != null) {
                                /**
                                 * Upload files
                                 */
                                for (int i = 0; i < r.getFiles().length; i++) {
                                    Request.UploadFile uploadFile = r.getFiles()[i];
                                    writer.append("--").append(boundary).append(LINE_FEED);
                                    writer.append("Content-Disposition: form-data; name=\"").append(r.getFileParamName())
                                            .append("\"; filename=\"").append(uploadFile.getFileName()).append("\"")
                                            .append(LINE_FEED);

                                    String mimeType;
                                    // An empty MIME type on the upload falls back to a guess based
                                    // on the file name.
                                    if (TextUtils.isEmpty(uploadFile.getMimeType())) {
                                        mimeType = URLConnection.guessContentTypeFromName(uploadFile.getFileName());
                                    } else {
                                        mimeType = uploadFile.getMimeType();
                                    }

                                    writer.append("Content-Type: ").append(mimeType).append(LINE_FEED);
                                    writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                                    writer.append(LINE_FEED);
                                    // The writer buffers text, so it must be flushed before raw
                                    // file bytes go straight to os; otherwise the part headers
                                    // would arrive after the content.
                                    writer.flush();


                                    InputStream in = createInputStreamFromUploadFile(uploadFile);
                                    // When no stream can be created, the part keeps its headers
                                    // but gets no content and no trailing CRLF.
                                    if (in != null) {
                                        byte[] buffer = new byte[4096];
                                        int bytesRead = -1;
                                        while ((bytesRead = in.read(buffer)) != -1) {
                                            os.write(buffer, 0, bytesRead);
                                        }
                                        os.flush();
                                        in.close();

                                        writer.append(LINE_FEED);
                                        writer.flush();
                                    }
                                }
                            }

                            writer.append(LINE_FEED).flush();
                            // The closing delimiter is the boundary with -- on both sides, e.g.
                            // --===12345===--, which ends the multipart body.
                            writer.append("--").append(boundary).append("--").append(LINE_FEED);
                            writer.close();
                            os.close();
                            break;
                    }
                    break;
            }

            connection.connect();
            response.code = connection.getResponseCode();
            // Codes below 400 are read from getInputStream; 4xx and 5xx use getErrorStream, which
            // can return null, for example when the server sent no body.
            if (response.code < 400) {
                inputStream = connection.getInputStream();

            } else {
                inputStream = connection.getErrorStream();
            }

            // When readResponseBody is false the finally block leaves this stream open, so the
            // caller owns it and must close it.
            response.responseData = inputStream;

            if (readResponseBody)
                response.responseDataString = readStreamToString(inputStream);

			/* might be null if response.code < 400 */
            if (response.code >= 400)
                response.responseMessage = connection.getResponseMessage();

            return response;
        } catch (IOException e) {
            // Retries by recursion and decrements retriesLeft on the same request, so the count
            // runs out across calls. The retry keeps readResponseBody.
            if (r.retriesLeft > 0 && !isNonRetriableException(e)) {
                if (SettingsManager.DEBUG()) {
                    Log.w("hadif.tv", "request failed with message: " + e.getMessage());
                    Log.w("hadif.tv", "retries left: " + r.retriesLeft);
                }

                // Worked example: with retriesLeft at 2, the first attempt fails and drops it to
                // 1, the second drops it to 0, and a third failure builds the network error
                // response, three attempts in all.
                r.retriesLeft--;
                return executeHttpRequest(activity, r, readResponseBody);
            }

            // Reached when retries are used up or the exception is non-retriable; the user-facing
            // text is the network_error string, and the exception message is kept separately as
            // detail.
            response.responseMessage = context.getString(R.string.network_error);
            response.responseDetailedMessage = e.getMessage();

            return response;
        } finally {
            // Runs once per recursion level, so each attempt logs its own timing; only the
            // innermost response object is returned to the caller.
            response.request = r.getRequestUrl();
            if (SNet.LOGGING)
                Log.d("ts-http", "executeHttpRequest[" + r.getRequestUrl() + "]: Took:'" + t.get() + "', " + response);

            // The stream is closed only when its body was read into responseDataString, and a
            // failure to close is ignored because the string is already complete.
            if (inputStream != null && readResponseBody) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /************************************************************************
     * HELPER METHODS
     ***********************************************************************/

    private static boolean relogin() {//login, returns boolean
        // Builds a login POST that is not marked as requiring authentication, adding the common
        // params, a digest of the username, a portal id and the stored credentials, then runs it
        // synchronously.
        MyRequest r = new MyRequest(new MyRequestHandler(null), Request.Method.POST, false);
        r.addUrlPart("login");
        r.setCommonParams();
        r.setDigest(User.get().getUsername());
        r.addParam("portalid", "273");
        r.addParam("username", User.get().getUsername());
        r.addParam("password", User.get().getPassword());

        JSONParser parser = (JSONParser) RequestManager.getInstance().executeSync(r, MyRequestHandler.REQUEST_CODE_LOGIN);
        // True only when the parser produced a result and that result reads as boolean true; a
        // null parse object gives false.
        return (parser.getParseObject() != null && parser.getParseObject(boolean.class).booleanValue());
    }

    /**
     * These exception types end the retry loop at once; any other IOException, such as a socket
     * timeout, is retried while retriesLeft is positive.
     */
    private static boolean isNonRetriableException(IOException e) {
        return e instanceof MalformedURLException
                || e instanceof ProtocolException
                || e instanceof UnsupportedEncodingException
                || e instanceof FileNotFoundException
                || e instanceof UnknownHostException;
    }
}
