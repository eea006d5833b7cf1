/*
 * Base screen that every subclass builds on. onCreate sets a shell layout holding a toolbar, a
 * search field and a content frame, and the overridden setContentView puts the subclass's layout
 * into that frame. Subclasses shape the shell through title(), showToolbar() and
 * getBackButtonIcon(), which this class reads while the screen is created. The search field is
 * driven by onOptionsItemSelected together with the searchJustClicked flag, which fragments read
 * and reset. Each instance is on the default EventBus between onCreate and onDestroy: it recreates
 * itself on a language change and turns a restored connection into one RefreshList post.
 */
package com.talmetia.peacetv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talmetia.peacetv.bus.NetworkConnectionStatusChangedEvent;
import com.talmetia.peacetv.bus.PermissionGrantedEvent;
import com.talmetia.peacetv.bus.RecreateActivityEvent;
import com.talmetia.peacetv.bus.RefreshList;
import com.talmetia.peacetv.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of every screen: owns the toolbar (with its search field) and puts the screen's layout into
 * the content frame under it.
 */
public abstract class AbsActivity extends AppCompatActivity {

    /** Set when the network went away, so only the first screen told of its return refreshes. */
    private static boolean sDisconnected;

    private Toolbar toolbar;
    private FrameLayout flContent;
    private EditText etSearch;
    /**
     * True after the tap that opened the search. This class never clears it; callers reset it
     * through setSearchJustClicked.
     */
    private boolean searchJustClicked;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before any view is inflated, so this screen's resources use the
        // language stored by LocaleManager.
        super.attachBaseContext(App.localize(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The super call is required here: this class's own setContentView would inflate into
        // flContent, which is still null at this point.
        super.setContentView(R.layout.activity_abs);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        flContent = (FrameLayout) findViewById(R.id.flContent);
        etSearch = (EditText) findViewById(R.id.etSearch);
        setSupportActionBar(toolbar);
        // Without a toolbar, the overlay setting removes the frame's top margin, so the content
        // starts at the top of the window.
        if (!showToolbar()) {
            toolbar.setVisibility(View.GONE);
            setToolbarOverlay(true);
        }
        // Paired with the unregister in onDestroy, so a destroyed screen gets no more events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The title is set here rather than in onCreate so that title() runs after the subclass's
        // onCreate, when the fields it reads (such as SeriesActivity's series) are set.
        setTitle(title());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        // With attachToRoot true, the layout is added inside flContent, so a subclass's content
        // sits below or under the toolbar and never replaces the shell.
        getLayoutInflater().inflate(layoutResID, flContent, true);
    }

    public CharSequence title() {
        return getString(R.string.app_name);
    }

    protected boolean showToolbar() {
        return true;
    }

    /**
     * An overlaying toolbar is transparent and lies over the top of the content.
     */
    public void setToolbarOverlay(boolean overlay) {
        ((ViewGroup.MarginLayoutParams) flContent.getLayoutParams()).topMargin = overlay ? 0 : Utils.getActionBarSize(this);
        // With overlay the margin is 0; otherwise it equals the action bar height (for example
        // 56dp), so the content starts just below the toolbar. requestLayout applies the changed
        // params.
        flContent.requestLayout();
        toolbar.setBackgroundColor(overlay ? Color.TRANSPARENT : Color.WHITE);
    }

    public void setToolbarTitleTextColorRes(@ColorRes int color) {
        toolbar.setTitleTextColor(ContextCompat.getColor(this, color));
    }

    /**
     * Home-as-up with {@link #getBackButtonIcon()}; Up finishes the screen.
     */
    public void showBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getBackButtonIcon() != 0) {
            getSupportActionBar().setHomeAsUpIndicator(getBackButtonIcon());
        }
    }

    /**
     * 0 keeps the theme's arrow.
     */
    protected int getBackButtonIcon() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewByIdC(int id) {
        return (T) findViewById(id);
    }

    /**
     * Search protocol: the first tap on item 0 shows the field and sets searchJustClicked; false
     * lets the fragments see every search tap (a tap while shown submits) and Home while the search
     * is shown (cancel).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0 && !isSearchShown()) {
            showSearch();
            searchJustClicked = true;
            return false;
        }
        // Opening the search also turns on home-as-up, so the arrow appears even on screens that
        // never called showBackButton.
        if (item.getItemId() == android.R.id.home && !isSearchShown()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public EditText getSearchEditText() {
        return etSearch;
    }

    private void showSearch() {
        etSearch.setVisibility(View.VISIBLE);
        etSearch.requestFocus();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(etSearch, 0);
    }

    public void hideSearch() {
        etSearch.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    public boolean isSearchShown() {
        // Visibility is the only search state kept; showSearch and hideSearch switch it.
        return etSearch.getVisibility() == View.VISIBLE;
    }

    public boolean isSearchJustClicked() {
        return searchJustClicked;
    }

    public void setSearchJustClicked(boolean searchJustClicked) {
        this.searchJustClicked = searchJustClicked;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and an empty array, as when the request is
        // interrupted, reports not granted. Every subscriber receives the event and has to match
        // on requestCode.
        EventBus.getDefault().post(new PermissionGrantedEvent(requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecreateActivity(RecreateActivityEvent event) {
        // Recreating runs attachBaseContext again, which applies the newly stored language.
        recreate();
    }

    /**
     * When the connection comes back the lists reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectionStatusChanged(NetworkConnectionStatusChangedEvent event) {
        // sDisconnected is static and shared by every open screen, and all of them receive this
        // event. The first to see the reconnect clears the flag, so the others skip it and
        // RefreshList is posted once. Connected events with no loss in between post nothing.
        if (!event.isNetworkConnected) {
            sDisconnected = true;
        } else if (sDisconnected) {
            sDisconnected = false;
            EventBus.getDefault().post(new RefreshList());
        }
    }
}
