/*
 * Static helpers that format timestamps as 24-hour HH:mm and English short weekday names in the
 * device zone. A third helper loads an image as a Bitmap scaled to w by h into a Glide target.
 */
package com.talmetia.peacetv.epg;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class EPGUtil {
	private static final String TAG = "EPGUtil";
	/**
	 * With no time zone set, these shared formatters use the device default zone, and
	 * SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat dtfShortTime = new SimpleDateFormat("HH:mm", Locale.US);
	private static final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE", Locale.US);

	public static String getShortTime(long timeStamp) {
		return dtfShortTime.format(timeStamp);
	}
	
	public static String getWeekdayName(long date) {
		return dayOfWeekFormat.format(date);
	}
	
	public static void loadImageInto(Context context, String imageSrc, int w, int h, SimpleTarget<Bitmap> into) {
		// A null source skips the load entirely, so the target receives no callback.
		if (imageSrc != null) {
			Glide.with(context).load(imageSrc).asBitmap().dontTransform().override(w, h).into(into);
		}
	}
}
