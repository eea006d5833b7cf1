/*
 * Checks three guide rules. JSONParser turns each event's wall-clock start date, start time and
 * duration into instants using its channel's epgTZ, whatever the device zone. EPGView maps points
 * to the time bar, channel rows, programmes and the reset button, and sends taps to its
 * EPGClickListener. EPGActivity labels the visible range with the local date of its midpoint. The
 * default TimeZone and the "epg" MemCache entry are shared with other tests, so the tests that
 * touch them restore or clear them in finally blocks.
 */
package com.talmetia.peacetv;

import android.widget.TextView;

import com.talmetia.peacetv.epg.EPGActivity;
import com.talmetia.peacetv.epg.EPGClickListener;
import com.talmetia.peacetv.epg.EPGDataImpl;
import com.talmetia.peacetv.epg.EPGListener;
import com.talmetia.peacetv.epg.EPGView;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.network.JSONParser;

import org.junit.Test;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.MemCache;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** Rules of the guide: event times by epgTZ, EPGView hit testing, the date EPGActivity shows. */
public class EpgRulesTest extends AppTestSupport {

    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    private static final long HOUR = 3600000L;

    /**
     * Expected instants are written as ISO-8601 UTC strings, so they hold whatever zone is the
     * default. For example, "2024-03-10T17:00:00Z" becomes that instant's epoch milliseconds.
     */
    private static long utc(String time) {
        return Instant.parse(time).toEpochMilli();
    }

    /**
     * Builds one event object from the three strings as given. Nothing is escaped, so the
     * arguments must not contain quotes.
     */
    private static String ev(String date, String time, String duration) {
        return "{\"startdate\":\"" + date + "\",\"starttime\":\"" + time + "\",\"duration\":\"" + duration + "\"}";
    }

    @Test
    public void portalTimelineTurnsWallClockInEachZoneIntoInstants() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));  // the device zone plays no part
        try {
            // Channel 7 (GMT+3) has a 90-minute event at 20:00, one at midnight of the next day,
            // one with zero duration and one with a dd.MM.yyyy date. Channel 8 (GMT-5) has one
            // event at 12:00, and channel 9 has none.
            JSONParser parser = new JSONParser("{\"getPortalTimeline\":[{\"items\":["
                    + "{\"itemid\":7,\"epgTZ\":\"GMT+03:00\",\"events\":[" + ev("2024-03-10", "20:00:00", "01:30:00") + ","
                    + ev("2024-03-11", "00:00:00", "00:30:00") + "," + ev("2024-03-10", "21:00:00", "00:00:00") + ","
                    + ev("10.03.2024", "21:00:00", "00:10:00") + "]},"
                    + "{\"itemid\":8,\"epgTZ\":\"GMT-05:00\",\"events\":[" + ev("2024-03-10", "12:00:00", "01:30:00") + "]},"
                    + "{\"itemid\":9,\"epgTZ\":\"GMT+01:00\",\"events\":[]}]}]}");
            parser.parseEpgResponse();
            List<Item> channels = parser.getParseObject(List.class);
            assertEquals(2, channels.size());  // a channel without events is left out
            List<Item> a = channels.get(0).getItems(), b = channels.get(1).getItems();
            assertEquals(2, a.size());  // zero duration and unreadable date dropped; midnight kept
            // 20:00 at GMT+3 is 17:00 UTC, and adding the 01:30:00 duration gives 18:30 UTC.
            assertEquals(utc("2024-03-10T17:00:00Z"), a.get(0).getTimeStart());
            assertEquals(utc("2024-03-10T18:30:00Z"), a.get(0).getTimeEnd());
            // 2024-03-11 00:00 at GMT+3 is 2024-03-10 21:00 UTC, so the event keeps its own date
            // rather than sliding a day.
            assertEquals(utc("2024-03-10T21:00:00Z"), a.get(1).getTimeStart());
            // Each parsed event carries the itemid of the channel it came from.
            assertEquals(7, a.get(1).getItemId());
            // 12:00 at GMT-5 is also 17:00 UTC, so events in different zones line up on the same
            // instants.
            assertEquals(a.get(0).getTimeStart(), b.get(0).getTimeStart());
            assertEquals(a.get(0).getTimeEnd(), b.get(0).getTimeEnd());
            assertEquals(true, channels.get(1).isLive());
        } finally {
            TimeZone.setDefault(zone);
            Cache.getInstance(MemCache.class).addToCache("epg", null);  // parsing cached this guide
        }
    }

    /**
     * Reads the arguments as start/end pairs; channel(a, b, c, d) gives events [a, b) and [c, d).
     * An odd count runs past the array's end.
     */
    private static Item channel(long... times) {
        Item c = new Item();
        List<Item> events = new ArrayList<>();
        for (int i = 0; i < times.length; i += 2) {
            Item e = new Item();
            e.setStartTime(times[i]);
            e.setEndTime(times[i + 1]);
            events.add(e);
        }
        c.setItems(events);
        return c;
    }

    @Test
    public void epgViewHitTesting() {
        final StringBuilder calls = new StringBuilder();
        // The view is built on its own, with no activity, so the test drives it through its
        // coordinate helpers.
        EPGView view = new EPGView(App.get());
        view.setEPGClickListener(new EPGClickListener() {
            public void onChannelClicked(int channelIndex, Item channel) { calls.append("channel").append(channelIndex); }
            public void onEventClicked(int channelIndex, int eventIndex, Item event) { calls.append("event").append(channelIndex).append(eventIndex); }
            public void onResetButtonClicked() { calls.append("reset"); }
        });
        // A 400x300 layout gives the rows and the time scale real pixel positions.
        view.layout(0, 0, 400, 300);
        long now = System.currentTimeMillis();
        // One pixel below a row's top is inside that row, not on its border.
        int row0 = view.getChannelTop(0) + 1, row1 = view.getChannelTop(1) + 1;
        view.performClickAt(1, row0);  // no data: nothing
        assertEquals(-1, view.getChannelPosition(row0));

        // Channel 0 has back-to-back events from now-1h to now+1h and from now+1h to now+2h.
        // Channel 1's only event ended an hour ago, so at now it has a gap.
        view.setEPGData(new EPGDataImpl(Arrays.asList(channel(now - HOUR, now + HOUR, now + HOUR, now + 2 * HOUR),
                channel(now - 2 * HOUR, now - HOUR))));
        // y = 1 lies in the time bar above the first row.
        assertEquals(-1, view.getChannelPosition(1));  // time bar
        assertEquals(0, view.getChannelPosition(row0));
        assertEquals(1, view.getChannelPosition(row1));
        // There are only two channels, so a point in row 2 maps to no channel.
        assertEquals(-1, view.getChannelPosition(view.getChannelTop(2) + 1));
        assertEquals(1, view.getProgramPosition(0, now + HOUR));  // start inclusive, end exclusive
        assertEquals(-1, view.getProgramPosition(1, now));
        // Converting now to x and back loses up to a pixel's worth of time, hence the one-minute
        // tolerance.
        assertEquals(now, view.getTimeFrom(view.getXFrom(now)), 60000);
        // The point (1, 1), where the time bar meets the channel column, is the reset button.
        assertEquals(true, view.isResetButton(1, 1));

        // These clicks should record "reset", then "channel1" (x = 1 is in the channel column),
        // then "event01": now+90 minutes falls in channel 0's second event.
        view.performClickAt(1, 1);
        view.performClickAt(1, row1);
        view.performClickAt(view.getXFrom(now + 90 * 60000), row0);
        view.performClickAt(view.getXFrom(now), row1);  // a gap: nothing
        view.performClickAt(view.getXFrom(now), 1);  // time bar: nothing
        // The three recorded calls concatenated; the gap and the time-bar clicks add nothing.
        assertEquals("resetchannel1event01", calls.toString());
    }

    @Test
    public void guideShowsTheLocalDateOfTheMiddleOfTheRange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));  // GMT-5
        try {
            // EPGView's listener field is private, so it is read by reflection to call
            // onDateChanged directly with chosen ranges.
            EPGActivity activity = Robolectric.buildActivity(EPGActivity.class).setup().get();
            Field field = EPGView.class.getDeclaredField("listener");
            field.setAccessible(true);
            EPGListener listener = (EPGListener) field.get(activity.findViewById(R.id.epg));
            TextView tvDate = (TextView) activity.findViewById(R.id.tvDate);
            // The midpoint is 22:00 UTC, which is 17:00 on the 10th in Bogota.
            listener.onDateChanged(utc("2024-03-10T21:00:00Z"), utc("2024-03-10T23:00:00Z"));
            assertEquals("2024-03-10", tvDate.getText().toString());
            // The midpoint is 05:00 UTC, which is exactly 00:00 on the 11th in Bogota, so midnight
            // already counts as the new day.
            listener.onDateChanged(utc("2024-03-11T04:00:00Z"), utc("2024-03-11T06:00:00Z"));  // local midnight
            assertEquals("2024-03-11", tvDate.getText().toString());
            // The midpoint is 21:00 UTC, 16:00 local, and the label moves back to the 10th.
            listener.onDateChanged(utc("2024-03-10T20:00:00Z"), utc("2024-03-10T22:00:00Z"));
            assertEquals("2024-03-10", tvDate.getText().toString());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));  // GMT+5:30
            // The same range as before now has its midpoint of 22:00 UTC at 03:30 on the 11th. The
            // zone is read on each call, not when the activity was built.
            listener.onDateChanged(utc("2024-03-10T21:00:00Z"), utc("2024-03-10T23:00:00Z"));
            assertEquals("2024-03-11", tvDate.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
