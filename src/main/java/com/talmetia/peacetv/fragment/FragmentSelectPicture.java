/*
 * Shows a grid of PICTURE_COUNT profile pictures, each looked up by drawable name. Tapping a
 * picture stores its name through User and posts RefreshProfilePhotoEvent so that registered
 * FragmentMenuDetails screens redraw the photo. It then sends an editUserDetails request and pops
 * back. The adapter and the click handler both take names from pictureName, which keeps grid
 * positions and stored names in step.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.bus.RefreshProfilePhotoEvent;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;
import com.talmetia.peacetv.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;

/**
 * Grid of the profile pictures feeling_image1..PICTURE_COUNT; a tap stores the picture and goes
 * back.
 */
public class FragmentSelectPicture extends FragmentMenuDetails implements AdapterView.OnItemClickListener {

    private static final int PICTURE_COUNT = 9;

    public static FragmentSelectPicture newInstance() {
        return new FragmentSelectPicture();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        GridView gvPictures = (GridView) inflater.inflate(R.layout.fragment_select_picture, container, false);
        // Converts 80 dp to pixels; for example, a density of 2.0 gives 160 px square cells.
        final int size = (int) (80 * getResources().getDisplayMetrics().density);
        gvPictures.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return PICTURE_COUNT;
            }

            @Override
            public Object getItem(int position) {
                return pictureName(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view can be cast because this adapter only ever returns ImageViews.
                ImageView ivPicture = convertView == null ? new ImageView(parent.getContext()) : (ImageView) convertView;
                // GridView children need AbsListView.LayoutParams; the size is reset on every
                // bind, recycled views included.
                ivPicture.setLayoutParams(new AbsListView.LayoutParams(size, size));
                ivPicture.setImageDrawable(Utils.getDrawableByName(pictureName(position)));
                return ivPicture;
            }
        });
        gvPictures.setOnItemClickListener(this);
        return gvPictures;
    }

    private static String pictureName(int position) {
        // Turns the zero-based position into a one-based name, for example position 0 becomes
        // "feeling_image1" and position 8 becomes "feeling_image9".
        return "feeling_image" + (position + 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = pictureName(position);
        User.get().setProfileIcon(name);
        // The local picture and every registered screen are updated before the request is sent, so
        // they do not wait for the server's reply.
        EventBus.getDefault().post(new RefreshProfilePhotoEvent());

        // The server keeps the picture as its number, as Edit profile's Save sends it.
        MyRequest request = new MyRequest(new MyRequestHandler(getActivity()), Request.Method.GET, true);
        request.addUrlPart("editUserDetails");
        request.setCommonParams();
        request.setDigest(User.get().getSessionId());
        request.addParam("extsessionid", User.get().getSessionId());
        // The request carries the number taken from the picture's name, not the drawable name
        // itself.
        request.addParam("avatar", Utils.getLastNumberFromString(name));
        RequestManager.getInstance().executeAsync(request, MyRequestHandler.REQUEST_CODE_SAVE_USER);
        // The screen goes back right away, without waiting for the asynchronous save to finish.
        getFragmentManager().popBackStack();
    }

    @Override
    public CharSequence title() {
        return getString(R.string.menu_change_picture);
    }
}
