/*
 * Handles EPG taps: channel and reset taps do nothing here, and EPGActivity extends them in an
 * anonymous subclass. An event tap opens a dialog whose options depend on whether the event has
 * ended, is on air or is still ahead. Each option's listener dismisses the shared dialog and then
 * either plays the channel or starts a recording. For the recording it looks up the event's child
 * item with the recorded id and passes the child list along.
 */
package com.talmetia.peacetv.epg;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.MainActivity;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.exoplayer.PlayerActivity;
import com.talmetia.peacetv.model.Item;

import java.util.ArrayList;
import java.util.List;

import org.skynetsoftware.jutils.AndroidUtils;

public class EPGClickListenerImpl implements EPGClickListener {

    private EPGView epgView;
    private AlertDialog dialog;
    private Item playingItem;

    public EPGClickListenerImpl(EPGView epgView, Item item) {
        this.epgView = epgView;
        playingItem = item;
    }

    @Override
    public void onChannelClicked(int channelIndex, Item channel) {

    }

    @Override
    public void onEventClicked(int channelIndex, int eventIndex, Item event) {
        // show creates and inflates the dialog, which is why the findViewById lookups below come
        // after it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(epgView.getContext());
        builder.setView(R.layout.layout_epg_dialog);
        builder.setNegativeButton(R.string.cancel, null);
        dialog = builder.show();

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvPlayNow = (TextView) dialog.findViewById(R.id.tvPlayNow);
        TextView tvWatchFromBeginning = (TextView) dialog.findViewById(R.id.tvWatchFromBeginning);
        TextView tvReminder = (TextView) dialog.findViewById(R.id.tvReminder);

        // For example, with now at 10:00 an event from 9:00 to 9:30 is finished, 9:30 to 10:30 is
        // playing, and 11:00 to 12:00 is upcoming. An event whose end equals now matches neither
        // of the first two tests and takes the not-started branch.
        long currentTime = System.currentTimeMillis();
        if (event.getTimeEnd() < currentTime) {
            tvTitle.setText(R.string.this_program_is_already_finished);
            tvPlayNow.setVisibility(View.GONE);
            tvReminder.setVisibility(View.GONE);
            // Watch from beginning stays only when the event has a positive recorded item id.
            if (event.getRecordedItemId() <= 0) {
                tvWatchFromBeginning.setVisibility(View.GONE);
            }
        } else if (event.getTimeStart() <= currentTime && event.getTimeEnd() > currentTime) {
            tvTitle.setText(R.string.this_program_is_playing_now);
            tvReminder.setVisibility(View.GONE);
            // Play now is offered only when no item is already playing.
            if (playingItem != null) {
                tvPlayNow.setVisibility(View.GONE);
            }
            if (event.getRecordedItemId() <= 0) {
                tvWatchFromBeginning.setVisibility(View.GONE);
            }
        } else {
            tvTitle.setText(R.string.this_program_has_not_yet_started);
            tvPlayNow.setVisibility(View.GONE);
            tvWatchFromBeginning.setVisibility(View.GONE);
        }

        // All three views get listeners even when hidden; each holds the event and the channel at
        // channelIndex, read from the view when the event is tapped.
        tvPlayNow.setOnClickListener(new MyClickListener(event, epgView.getChannel(channelIndex)));
        tvWatchFromBeginning.setOnClickListener(new MyClickListener(event, epgView.getChannel(channelIndex)));
        tvReminder.setOnClickListener(new MyClickListener(event, epgView.getChannel(channelIndex)));
    }

    @Override
    public void onResetButtonClicked() {

    }

    /**
     * On phones the player gets the recording and the event's child list, which must be an
     * ArrayList or null or the cast throws. On tablets the item goes to MainActivity's live tab
     * and the list is dropped.
     */
    public void watchFromBeginning(Item item, List<Item> itemsPlayed) {
        if (!AndroidUtils.isTablet(App.get())) {
            PlayerActivity.start((Activity) epgView.getContext(), item, (ArrayList<Item>) itemsPlayed);
        } else {
            epgView.getContext().startActivity(new Intent(epgView.getContext(), MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("selected_tab_id", R.id.ivLive)
                    .putExtra("play_item", item));
        }
    }

    /**
     * Ignores the list and starts the player with the item alone; MyClickListener passes the
     * channel here, not the event.
     */
    public void playNow(Item item, List<Item> list) {
        PlayerActivity.start((Activity) epgView.getContext(), item);
    }

    /**
     * Inner, non-static class so onClick can dismiss the dialog the enclosing listener showed
     * last.
     */
    private class MyClickListener implements View.OnClickListener {

        private Item item;
        private Item channel;

        public MyClickListener(Item item, Item channel) {
            this.item = item;
            this.channel = channel;
        }

        @Override
        public void onClick(View view) {
            // Dismissed first, so the dialog closes whichever option was tapped.
            if (dialog != null) dialog.dismiss();
            int id = view.getId();
            switch (id) {
                case R.id.tvPlayNow:
                    playNow(channel, null);
                    break;
                case R.id.tvWatchFromBeginning:
                    Item recordedItem = null;
                    // Linear search of the event's children for the recorded id; null children or
                    // no match means nothing plays.
                    if (item.getItems() != null) {
                        for (Item i : item.getItems()) {
                            if (i.getId() == item.getRecordedItemId()) {
                                recordedItem = i;
                                // Sets the parent to the channel's own parent, or to the channel
                                // when it has none, mutating the child item held in the event's
                                // list.
                                recordedItem.setParent(channel.getParent() != null ? channel.getParent() : channel);
                                break;
                            }
                        }
                    }
                    if (recordedItem != null)
                        watchFromBeginning(recordedItem, item.getItems());
                    break;
                default:
                    break;
            }
        }
    }
}
