// Working replacement of org.skynetsoftware.snet's AndroidInternet, written from its callers (MyInternet):
// base of the transport with its helpers; the subclass performs the requests.
package org.skynetsoftware.snet;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public abstract class AndroidInternet implements Internet {
    protected final Context context;

    public AndroidInternet(Context context) {
        this.context = context;
    }

    /** Writes the request's parameters as an application/x-www-form-urlencoded body. */
    protected void setXWwwFormUrlEncodedParams(HttpURLConnection connection, Request r) throws IOException {
        byte[] body = r.getEncodedParams().getBytes("UTF-8");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream os = connection.getOutputStream();
        os.write(body);
        os.close();
    }

    /** Reads the whole stream as UTF-8 text; null for a null stream. */
    protected String readStreamToString(InputStream in) throws IOException {
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    protected InputStream createInputStreamFromUploadFile(Request.UploadFile file) throws IOException {
        return context.getContentResolver().openInputStream(Uri.parse(file.getUri()));
    }
}
