/*
 * Draws a scrollable programme guide and maps between view pixels and guide coordinates (time,
 * channel, event). The time window is fixed by resetBoundaries, at construction and on each reset.
 * onSizeChanged sets millisPerPixel so the timeline area spans VIEWPORT, so pixel and scroll
 * values only mean the intended times after the first layout. Drawing and hit-testing share
 * scrollPosX/scrollPosY through getXFrom, getTimeFrom and getChannelTop. Drags, flings, taps, the
 * Scroller and the public scroll methods all end in scrollToPos, which clamps the offsets and
 * tells the listener the visible time range. Channel logos load lazily through Glide into a map,
 * and each finished load triggers a redraw.
 */
package com.talmetia.peacetv.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Scroller;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Programme guide grid: a column of channels (logo and name) on the left, each channel's events as
 * boxes on a time axis from now - {@link #getTimeBackMillis()} to now + {@link #getTimeForwardMillis()},
 * a time bar with labels on top and a line at the current time. Scrolls by touch (drag, fling) and by
 * {@link #scrollLeft()}/{@link #scrollRight()} (one hour); the box in the top-left corner is the reset
 * control. The axis is not mirrored in right-to-left layouts.
 */
public class EPGView extends View {

    /**
     * One hour in milliseconds (3,600,000).
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * Six hours in all; with a two-hour viewport the horizontal scroll range covers four hours:
     * 6h/millisPerPixel minus the timeline width equals twice that width.
     */
    private static final long TIME_BACK = 3 * HOUR, TIME_FORWARD = 3 * HOUR;
    /** Time span shown across the width of the timeline area. */
    private static final long VIEWPORT = 2 * HOUR;
    /**
     * Spacing of the time labels, and also how much of the past recalculateAndRedraw leaves
     * visible left of now.
     */
    private static final long LABEL_STEP = HOUR / 2;

    /**
     * ARGB colours; drawEvents picks PAST, CURRENT or FUTURE per event by comparing its times with
     * now, and ACCENT is used for the now line and the reset control.
     */
    private static final int BACKGROUND = 0xFF1C1C24, CHANNEL = 0xFF2C2C3A, TIME_BAR = 0xFF311B92,
            PAST = 0xFF4A4A55, CURRENT = 0xFF7B1FA2, FUTURE = 0xFF2E4A5A, ACCENT = 0xFFFFB300,
            TEXT = 0xFFFFFFFF, TEXT_DIM = 0xFFCFD8DC;

    /**
     * Pixel sizes from dp in the constructor; rows repeat every rowHeight + margin pixels below
     * the time bar.
     */
    private final int channelWidth, rowHeight, margin, timeBarHeight, padding;
    private final float titleSize, smallSize;
    private final String nowText;
    /**
     * One Paint is shared by every draw call, so any text alignment or size change must be put
     * back before the next drawText (see drawTimeBar).
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for logo and reset-control bounds so drawing allocates no rectangles.
     */
    private final RectF rect = new RectF();
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /** Channel logos by URL; null while loading. */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Pending Glide targets, kept so clearEPGImageCache can cancel them.
     */
    private final List<SimpleTarget<Bitmap>> imageTargets = new ArrayList<>();

    private EPGData data;
    private EPGClickListener clickListener;
    private EPGListener listener;
    /**
     * Absolute epoch-millisecond window; it only moves in resetBoundaries, and scroll offsets are
     * measured from timeLowerBoundary.
     */
    private long timeLowerBoundary, timeUpperBoundary;
    /**
     * Milliseconds per pixel of the timeline; it stays 1 until onSizeChanged computes it from the
     * width.
     */
    private float millisPerPixel = 1;
    /**
     * Pixel offsets of the content, kept within 0..getMaxScrollX()/getMaxScrollY() by scrollToPos.
     */
    private int scrollPosX, scrollPosY;

    public EPGView(Context context) {
        this(context, null);
    }

    public EPGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        channelWidth = dp(84);
        rowHeight = dp(56);
        margin = dp(2);
        timeBarHeight = dp(30);
        padding = dp(6);
        titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        smallSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics());
        nowText = getResources().getString(R.string.epg_now);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling or reset animation, and returning true lets
                // the detector receive the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // A horizontal drag belongs to the guide, not to a scrolling parent.
                if (Math.abs(dx) > Math.abs(dy) && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // dx is the previous minus the current position, so dragging the finger left gives
                // a positive dx and moves forward in time.
                scrollToPos(scrollPosX + Math.round(dx), scrollPosY + Math.round(dy));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocities are negated because the content moves against the finger; the
                // Scroller itself keeps the fling inside 0..max on both axes.
                scroller.fling(scrollPosX, scrollPosY, Math.round(-vx), Math.round(-vy), 0, getMaxScrollX(), 0, getMaxScrollY());
                // Starts the computeScroll loop that applies each fling frame.
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                playSoundEffect(SoundEffectConstants.CLICK);
                performClickAt(Math.round(e.getX()), Math.round(e.getY()));
                return true;
            }
        });
        // Sets the time window before the first layout, so getTimeFrom works even before a size is
        // known.
        resetBoundaries();
    }

    private int dp(int dp) {
        // Rounds dp to pixels, e.g. at density 2.0 dp(84) gives 168.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void setEPGData(EPGData data) {
        this.data = data;
        // Only redraws; the scroll offsets are checked against the new row count on the next
        // scrollToPos.
        invalidate();
    }

    public void setEPGClickListener(EPGClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setEPGListener(EPGListener listener) {
        this.listener = listener;
    }

    public Item getChannel(int position) {
        // Needs setEPGData to have been called with data.
        return data.getChannel(position);
    }

    public long getTimeBackMillis() {
        return TIME_BACK;
    }

    public long getTimeForwardMillis() {
        return TIME_FORWARD;
    }

    private boolean hasData() {
        return data != null && data.hasData();
    }

    private void resetBoundaries() {
        // Window centred on the current time: three hours back, three forward.
        long now = System.currentTimeMillis();
        timeLowerBoundary = now - TIME_BACK;
        timeUpperBoundary = now + TIME_FORWARD;
    }

    /**
     * Moves the time window to the current time, scrolls so that now is near the left of the
     * timeline (half an hour of the past shows) and redraws.
     */
    public void recalculateAndRedraw(boolean withAnimation) {
        // Moving the window changes which time each scroll offset shows, so the scroll target is
        // recomputed afterwards.
        resetBoundaries();
        scroller.forceFinished(true);
        // Pixels from the window start to half an hour before now. With a 1000 px timeline (7200
        // ms/px), 3h − 30min = 9,000,000 ms gives 1250 px, within the maximum of 3000 − 1000 =
        // 2000.
        int target = clamp(Math.round((System.currentTimeMillis() - LABEL_STEP - timeLowerBoundary) / millisPerPixel), getMaxScrollX());
        // Animate only once laid out; at width 0 the target and limits are not yet meaningful.
        if (withAnimation && getWidth() > 0) {
            // Horizontal only (dy 0), over 400 ms.
            scroller.startScroll(scrollPosX, scrollPosY, target - scrollPosX, 0, 400);
            postInvalidateOnAnimation();
        } else {
            scrollToPos(target, scrollPosY);
        }
        // Reported here because the window itself moved; scrollToPos only reports when the x
        // offset changes.
        notifyDateChanged();
        invalidate();
    }

    /** Scrolls one hour back. */
    public void scrollLeft() {
        scroller.forceFinished(true);
        // One hour in pixels, e.g. 500 px at 7200 ms/px; scrollToPos clamps at the start of the
        // window.
        scrollToPos(scrollPosX - Math.round(HOUR / millisPerPixel), scrollPosY);
    }

    /** Scrolls one hour forward. */
    public void scrollRight() {
        scroller.forceFinished(true);
        scrollToPos(scrollPosX + Math.round(HOUR / millisPerPixel), scrollPosY);
    }

    /** Stops the logo loads and drops the loaded logos. */
    public void clearEPGImageCache() {
        for (SimpleTarget<Bitmap> target : imageTargets) {
            // Cancels the load, so a late callback cannot put a logo back into the cleared map.
            Glide.clear(target);
        }
        imageTargets.clear();
        // With the map empty, the next draw requests every visible logo again.
        images.clear();
    }

    // ---- geometry and hit-testing (view coordinates) ----

    /** Time under the view's x (x left of the timeline area gives times before the visible start). */
    public long getTimeFrom(int x) {
        // Inverse of getXFrom: the timeline's left edge (x = channelWidth) maps to
        // timeLowerBoundary + scrollPosX·millisPerPixel.
        return timeLowerBoundary + (long) ((x - channelWidth + scrollPosX) * millisPerPixel);
    }

    /** The view's x of the given time. */
    public int getXFrom(long time) {
        // Rounded to whole pixels, so getTimeFrom(getXFrom(t)) can differ from t by up to about
        // half a pixel's worth of time.
        return channelWidth + Math.round((time - timeLowerBoundary) / millisPerPixel) - scrollPosX;
    }

    /** The view's y of the top of the given channel's row. */
    public int getChannelTop(int channelPosition) {
        // Row i starts i strides below the time bar, shifted up by the vertical scroll.
        return timeBarHeight + channelPosition * (rowHeight + margin) - scrollPosY;
    }

    /** The channel whose row is under y, or -1 (time bar, below the last row, no data). */
    public int getChannelPosition(int y) {
        if (!hasData() || y < timeBarHeight) return -1;
        // Integer division by the row stride, so a y in the margin gap below a row still maps to
        // that row; the result is never negative because y ≥ timeBarHeight and scrollPosY ≥ 0.
        int position = (y - timeBarHeight + scrollPosY) / (rowHeight + margin);
        return position < data.getChannelCount() ? position : -1;
    }

    /** The index of the channel's event running at the given time, or -1. */
    public int getProgramPosition(int channelPosition, long time) {
        // Linear scan that returns the first match; the end time is exclusive, so at a boundary
        // between two back-to-back events the later one wins.
        List<Item> events = data.getEvents(channelPosition);
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getTimeStart() <= time && time < events.get(i).getTimeEnd()) return i;
        }
        return -1;
    }

    /** True for the reset control, the box in the top-left corner. */
    public boolean isResetButton(int x, int y) {
        // The same top-left box drawTimeBar paints as the reset control.
        return x < channelWidth && y < timeBarHeight;
    }

    /** Handles a tap at the view's x, y: reset control, channel column or an event. */
    public void performClickAt(int x, int y) {
        // Without a click listener, every tap is ignored, the reset control included.
        if (clickListener == null) return;
        if (isResetButton(x, y)) {
            clickListener.onResetButtonClicked();
            return;
        }
        int channel = getChannelPosition(y);
        if (channel < 0) return;
        if (x < channelWidth) {
            clickListener.onChannelClicked(channel, data.getChannel(channel));
        } else {
            // The event is found by time, so a tap in the margin gap at an event's right edge
            // still hits that event; a tap on a time with no event fires nothing.
            int event = getProgramPosition(channel, getTimeFrom(x));
            if (event >= 0) clickListener.onEventClicked(channel, event, data.getEvent(channel, event));
        }
    }

    // ---- scrolling ----

    private static int clamp(int value, int max) {
        // Result lies in 0..max; the callers' max values are never negative.
        return Math.max(0, Math.min(value, max));
    }

    private int getMaxScrollX() {
        // Width of the whole window in pixels minus the visible timeline width, at least 0.
        return Math.max(0, Math.round((timeUpperBoundary - timeLowerBoundary) / millisPerPixel) - (getWidth() - channelWidth));
    }

    private int getMaxScrollY() {
        int rows = hasData() ? data.getChannelCount() : 0;
        // Height of the time bar plus all rows, minus the view height; 0 when everything fits.
        return Math.max(0, timeBarHeight + rows * (rowHeight + margin) - getHeight());
    }

    private void scrollToPos(int x, int y) {
        x = clamp(x, getMaxScrollX());
        y = clamp(y, getMaxScrollY());
        // Only horizontal movement changes the visible time range, so only it is reported.
        boolean moved = x != scrollPosX;
        scrollPosX = x;
        scrollPosY = y;
        if (moved) notifyDateChanged();
        invalidate();
    }

    private void notifyDateChanged() {
        if (listener != null && getWidth() > 0) {
            // Reports the times at the timeline's left edge and at the view's right edge; skipped
            // before layout.
            listener.onDateChanged(getTimeFrom(channelWidth), getTimeFrom(getWidth()));
        }
    }

    @Override
    public void computeScroll() {
        // True while a fling or reset animation runs; each frame applies the position and asks for
        // the next.
        if (scroller.computeScrollOffset()) {
            scrollToPos(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to the default View handling only if the detector doesn't take the event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Spreads VIEWPORT over the timeline width; Math.max avoids division by zero or a negative
        // width. E.g. 1080 px wide with a 168 px column: 7,200,000 / 912 ≈ 7895 ms/px.
        millisPerPixel = VIEWPORT / (float) Math.max(1, w - channelWidth);
        // A new scale changes what every scroll offset means, so the view jumps back to now.
        recalculateAndRedraw(false);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Read once so the event colours and the now line agree within a frame.
        long now = System.currentTimeMillis();
        canvas.drawColor(BACKGROUND);
        if (hasData()) {
            canvas.save();
            // Rows scrolled up under the time bar are clipped, so they can't paint over it.
            canvas.clipRect(0, timeBarHeight, w, h);
            for (int i = 0; i < data.getChannelCount(); i++) {
                int top = getChannelTop(i);
                // Skips rows entirely above or below the visible area.
                if (top + rowHeight < timeBarHeight || top > h) continue;
                drawEvents(canvas, i, top, w, now);
                // The channel cell is drawn after the row's events, on the same row.
                drawChannel(canvas, data.getChannel(i), top);
            }
            canvas.restore();
        }
        // Drawn after the rows so it stays on top.
        drawTimeBar(canvas, w);
        int x = getXFrom(now);
        // The now line shows only within the timeline area; it starts in the tick strip of the
        // time bar and runs to the bottom.
        if (x >= channelWidth && x <= w) {
            paint.setColor(ACCENT);
            canvas.drawRect(x - margin / 2f, timeBarHeight - padding, x + margin / 2f, h, paint);
        }
    }

    private void drawEvents(Canvas canvas, int channel, int top, int w, long now) {
        List<Item> events = data.getEvents(channel);
        for (Item event : events) {
            // Subtracting margin leaves a gap between back-to-back boxes.
            int left = getXFrom(event.getTimeStart()), right = getXFrom(event.getTimeEnd()) - margin;
            // Skips boxes off either side and events shorter than the margin in pixels.
            if (right < channelWidth || left > w || right <= left) continue;
            canvas.save();
            // The clip keeps the box and its text out of the channel column and inside the row.
            canvas.clipRect(Math.max(left, channelWidth), top, right, top + rowHeight);
            // Ended events get PAST, started ones CURRENT, and the rest FUTURE.
            paint.setColor(event.getTimeEnd() <= now ? PAST : event.getTimeStart() <= now ? CURRENT : FUTURE);
            canvas.drawRect(left, top, right, top + rowHeight, paint);
            // Text starts at the visible part of the box, so a running event's title stays readable.
            float textX = Math.max(left, channelWidth) + padding;
            drawText(canvas, event.getTitle(), textX, top + padding, titleSize, TEXT);
            drawText(canvas, EPGUtil.getShortTime(event.getTimeStart()) + " - " + EPGUtil.getShortTime(event.getTimeEnd()),
                    textX, top + rowHeight - padding - smallSize, smallSize, TEXT_DIM);
            canvas.restore();
        }
    }

    private void drawChannel(Canvas canvas, Item channel, int top) {
        paint.setColor(CHANNEL);
        canvas.drawRect(0, top, channelWidth, top + rowHeight, paint);
        canvas.save();
        canvas.clipRect(0, top, channelWidth, top + rowHeight);
        // Leaves room for padding above the logo, between the logo and the name, and below the
        // name line.
        int logoHeight = rowHeight - 3 * padding - Math.round(smallSize);
        Bitmap logo = getLogo(channel.getImageURL(), channelWidth - 2 * padding, logoHeight);
        if (logo != null) {
            // Fit the logo into its box, centred.
            float scale = Math.min((channelWidth - 2f * padding) / logo.getWidth(), (float) logoHeight / logo.getHeight());
            float lw = logo.getWidth() * scale, lh = logo.getHeight() * scale;
            rect.set((channelWidth - lw) / 2, top + padding, (channelWidth + lw) / 2, top + padding + lh);
            canvas.drawBitmap(logo, null, rect, paint);
        }
        drawText(canvas, channel.getName(), padding, top + rowHeight - padding - smallSize, smallSize, TEXT);
        canvas.restore();
    }

    private void drawTimeBar(Canvas canvas, int w) {
        paint.setColor(TIME_BAR);
        canvas.drawRect(0, 0, w, timeBarHeight, paint);
        canvas.save();
        canvas.clipRect(channelWidth, 0, w, timeBarHeight);
        long start = getTimeFrom(channelWidth);
        // Starts at the last multiple of LABEL_STEP (in epoch milliseconds) at or before the
        // visible start, so a partly clipped label can show at the left edge; stops once a label
        // would start past the right edge.
        for (long t = (start / LABEL_STEP) * LABEL_STEP; getXFrom(t) < w; t += LABEL_STEP) {
            int x = getXFrom(t);
            paint.setColor(TEXT_DIM);
            // A one-pixel tick at the bottom of the bar.
            canvas.drawRect(x, timeBarHeight - padding, x + 1, timeBarHeight, paint);
            drawText(canvas, EPGUtil.getShortTime(t), x + padding / 2f, (timeBarHeight - smallSize) / 2f - margin, smallSize, TEXT);
        }
        canvas.restore();
        // Reset control: back to now.
        paint.setColor(ACCENT);
        // Fills the same top-left box that isResetButton tests, inset by padding and margin.
        rect.set(padding, margin * 2, channelWidth - padding, timeBarHeight - margin * 2);
        canvas.drawRoundRect(rect, margin * 2, margin * 2, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        drawText(canvas, nowText, channelWidth / 2f, (timeBarHeight - titleSize) / 2f - margin, titleSize, Color.BLACK);
        // Restored because every other drawText call expects left alignment.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Draws one line of text whose top is at y. */
    private void drawText(Canvas canvas, String text, float x, float y, float size, int color) {
        if (text == null) return;
        paint.setTextSize(size);
        paint.setColor(color);
        // ascent() is negative, so subtracting it moves the baseline down until the text's top
        // sits at y.
        canvas.drawText(text, x, y - paint.ascent(), paint);
    }

    private Bitmap getLogo(final String url, int w, int h) {
        // Rows without a logo URL draw only the name.
        if (url == null || url.isEmpty()) return null;
        if (!images.containsKey(url)) {
            // A null entry marks a request in flight, so later draws don't start it again;
            // containsKey tells "loading" apart from "never requested".
            images.put(url, null);
            SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                    images.put(url, bitmap);
                    // Redraws the frame to show the new logo.
                    invalidate();
                }
            };
            imageTargets.add(target);
            // Requested at the size of the logo box.
            EPGUtil.loadImageInto(getContext(), url, w, h, target);
        }
        // Null until the load finishes.
        return images.get(url);
    }
}
