package com.talmetia.peacetv.network;

import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;

/**
 * Request with a fixed handler and a flag saying whether the call needs a logged-in user.
 */
public class MyRequest extends Request {

    final boolean requiresAuthentication;

    public MyRequest(MyRequestHandler handler, Method method, boolean requiresAuthentication) {
        super(method);
        setRequestHandler(handler);
        this.requiresAuthentication = requiresAuthentication;
    }

    /**
     * Adds the version and clientId parameters expected on every call; returns this so calls can
     * be chained.
     */
    public Request setCommonParams() {
        addParam("version", "2");
        addParam("clientId", "29");
        return this;
    }

    public Request setDigest(Object value) {
        // The digest is the MD5 of a fixed prefix joined to the value as text.
        addParam("digest", StringUtils.md5("YOUR_DIGEST_SALT" + value), true);
        return this;
    }
}
