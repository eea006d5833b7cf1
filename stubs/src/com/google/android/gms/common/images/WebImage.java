// Stand-in for Google Play services' WebImage: an image URL (the stand-in receiver shows no images).
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    public WebImage(Uri url) {
    }
}
