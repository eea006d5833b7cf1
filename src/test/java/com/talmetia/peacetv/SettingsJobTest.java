/*
 * Walks the Settings page through its UI against the server, on a phone and on an sw600dp tablet.
 * It covers the About and Settings rows, the autoplay, episode-order and bitrate options, the
 * language switch that recreates screens, sign-in, picture choice, profile editing, and password
 * changes with their field checks. The helpers act on whatever screen host holds and find the
 * shown settings fragment through shown, so each test sets both before calling them. The phone
 * test also sets main, which open and channel read. Both tests end with the password set back to
 * "demo123".
 */
package com.talmetia.peacetv;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetia.peacetv.adapter.SelectableItemsRVArrayAdapter;
import com.talmetia.peacetv.fragment.FragmentChangePassword;
import com.talmetia.peacetv.fragment.FragmentMenuAbout;
import com.talmetia.peacetv.fragment.FragmentMenuSettings;
import com.talmetia.peacetv.fragment.FragmentSettingsTwoPane;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.skynetsoftware.snet.SNet;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings page: SettingsMenuActivity hosts its screens on phones, the details pane on tablets. */
public class SettingsJobTest extends AppTestSupport {

    /**
     * The phone's MainActivity; open() taps its rows and channel() reads its Live list.
     */
    private ActivityController<MainActivity> main;
    /** The screen that shows the settings (recreated screens included). */
    private ActivityController<? extends AbsActivity> host;
    /** The shown settings screen. */
    private Callable<Fragment> shown;

    @Test
    public void phoneSettingsFromTheFooter() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), R.id.ivSettings);
        // The About row starts a SettingsMenuActivity titled "About" that shows the version.
        SettingsMenuActivity about = open(R.id.llAbout).get();
        assertEquals("About", about.getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

        // From here host is the Settings screen, and its shown fragment sits in flContainer.
        host = open(R.id.llSettings);
        shown = () -> s().getSupportFragmentManager().findFragmentById(R.id.flContainer);
        assertEquals("Settings", s().getTitle().toString());
        // Each click flips one option; the asserts below expect autoplay and ascending order both
        // off afterwards.
        click(s(), R.id.cbAutoplay);
        click(s(), R.id.cbEpisodesAscending);
        Spinner spBitrate = (Spinner) s().findViewById(R.id.spBitrate);
        // The spinner's entries follow the BITRATE enum order, so LOW's ordinal indexes "Low".
        assertEquals("Low", spBitrate.getAdapter().getItem(Item.BITRATE.LOW.ordinal()));
        spBitrate.setSelection(Item.BITRATE.LOW.ordinal());
        // Idling lets the spinner's selection listener store the choice before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsManager.isAutoplay());
        assertFalse(SettingsManager.isEpisodeSortingAscending());
        // A channel's stream request then carries bitrate "1" for the LOW choice.
        assertEquals("1", channel().getStreamRequest(s()).getParam("bitrate"));

        // Language: both screens are recreated and the titles follow; English again at the end.
        MainActivity mainBefore = main.get();
        AbsActivity settingsBefore = s();
        // Choosing Arabic destroys both screens. s() and main.get() are used afterwards to reach
        // the recreated ones.
        click(s(), R.id.rbArabic);
        assertTrue(mainBefore.isDestroyed() && settingsBefore.isDestroyed());
        assertTrue(((RadioButton) s().findViewById(R.id.rbArabic)).isChecked());
        // Channel titles come from the reloaded list, now in Arabic.
        assertEquals("أخبار السلام", channel().getTitle());
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.rvLive);
        // Measuring and laying out by hand makes the list create its row views; 4000 pixels of
        // height leaves room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals("أخبار السلام", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        click(s(), R.id.rbEnglish);
        assertEquals("Peace News", channel().getTitle());

        signIn();
        assertEquals("demo123", User.get().getPassword());
        pickPicture(1);
        // Position 1 in the grid shows feeling_image2, matching the avatar value position + 1 that
        // pickPicture checks.
        assertEquals(R.drawable.feeling_image2, shadowOf(((ImageView) s().findViewById(R.id.ivPhoto)).getDrawable()).getCreatedFromResId());
        click(s(), R.id.tvEditProfile);
        // Edit profile loads the signed-in user's data from the server, whose first name is Sam.
        idleUntil(() -> "Sam".equals(((TextView) s().findViewById(R.id.etFirstName)).getText().toString()));
        assertEquals("feeling_image2", SettingsManager.getProfileIcon());  // the server's, loaded with the profile
        assertEquals("Edit personal information", s().getTitle().toString());
        type(R.id.etFirstName, "Samir");
        click(s(), R.id.btnSave);
        idleUntil(() -> "Profile information saved".equals(ShadowToast.getTextOfLatestToast()));
        // Back leaves the profile form and returns to the settings fragment for the next steps.
        s().onBackPressed();

        // Empty fields set an error on the current-password field; a mismatch sets it on the
        // confirm field. Neither needs the server.
        changePassword("", "", "");
        assertEquals("Enter your current password", ((EditText) s().findViewById(R.id.etCurrentPassword)).getError().toString());
        changePassword("demo123", "new1", "new2");
        assertEquals("The passwords do not match", ((EditText) s().findViewById(R.id.etConfirmPassword)).getError().toString());
        // A wrong current password passes the local checks and gets the server's "Invalid
        // password" toast.
        changePassword("bad", "new1", "new1");
        idleUntil(() -> "Invalid password".equals(ShadowToast.getTextOfLatestToast()));
        // Logging is on only around the successful change, so the logs hold its request.
        SNet.LOGGING = true;
        changePasswordAndBack("demo123", "new1");
        SNet.LOGGING = false;
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        // the passwords go in the request's body, not in its URL (MyInternet logs the URLs)
        String urls = "";
        // All logged request URLs are joined so one contains check covers them.
        for (ShadowLog.LogItem request : ShadowLog.getLogsForTag("ts-http")) {
            urls += request.msg;
        }
        assertTrue(urls.contains("/changePassword") && !urls.contains("new1"));
        // Puts the old password back for later tests.
        changePasswordAndBack("new1", "demo123");
    }

    /** Tablet: the rows fill the details pane beside the menu, which holds the profile screens too. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletDetailsPane() throws Exception {
        // On a tablet, host is MainActivity itself; the Settings page is a FragmentSettingsTwoPane
        // whose child manager holds the details pane.
        host = Robolectric.buildActivity(MainActivity.class).setup();
        click(host.get(), R.id.ivSettings);
        FragmentManager panes = null;
        for (Fragment page : host.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof FragmentSettingsTwoPane) {
                panes = page.getChildFragmentManager();
            }
        }
        final FragmentManager details = panes;
        shown = () -> details.findFragmentById(R.id.flDetailsContainer);
        // The details pane starts on the About screen.
        assertTrue(shown.call() instanceof FragmentMenuAbout);
        click(host.get(), R.id.llSettings);
        // On a tablet the row starts no activity; it swaps the pane and marks itself activated.
        assertNull(shadowOf(host.get()).getNextStartedActivity());
        assertTrue(host.get().findViewById(R.id.llSettings).isActivated() && !host.get().findViewById(R.id.llAbout).isActivated());
        assertTrue(shown.call() instanceof FragmentMenuSettings);

        signIn();
        pickPicture(4);
        assertEquals(R.drawable.feeling_image5, shadowOf(((ImageView) s().findViewById(R.id.ivPhoto)).getDrawable()).getCreatedFromResId());
        changePasswordAndBack("demo123", "new1");
        changePasswordAndBack("new1", "demo123");
        // Closing the password screens stays within the pane and leaves MainActivity running.
        assertFalse(host.get().isFinishing());
    }

    /** Taps a row of the Settings page's menu and builds the screen it starts. */
    private ActivityController<SettingsMenuActivity> open(int row) {
        // The Settings page must already be shown on main, since the row is tapped there.
        click(main.get(), row);
        return Robolectric.buildActivity(SettingsMenuActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    private AbsActivity s() {
        return host.get();
    }

    /**
     * Idling after the click runs the work the click posted before the caller checks the result.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) s().findViewById(id)).setText(text);
    }

    /** A fresh item of the (recreated) Live page's list. */
    private Item channel() throws Exception {
        // main.get() is read on each poll because the activity may have been recreated by the
        // language switch.
        idleUntil(() -> ((RecyclerView) main.get().findViewById(R.id.rvLive)).getAdapter().getItemCount() == 4);
        return (Item) ((SelectableItemsRVArrayAdapter) ((RecyclerView) main.get().findViewById(R.id.rvLive)).getAdapter()).getItem(0);
    }

    /** A wrong password gets the server's message; the right one shows the profile rows. */
    private void signIn() throws Exception {
        // A wrong password first, which must leave the sign-in form visible, then the right one.
        type(R.id.etLoginUsername, "demo");
        type(R.id.etLoginPassword, "wrong");
        click(s(), R.id.btnSignIn);
        idleUntil(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, s().findViewById(R.id.llSignIn).getVisibility());
        type(R.id.etLoginPassword, "demo123");
        click(s(), R.id.btnSignIn);
        idleUntil(() -> s().findViewById(R.id.llProfile).getVisibility() == View.VISIBLE);
    }

    /** A tap stores the picture on the device and the server, and goes back to the settings, which show it. */
    private void pickPicture(int position) throws Exception {
        // Item clicks at index position; the server's avatar should then read position + 1, so
        // index 4 gives "5".
        click(s(), R.id.llChangePicture);
        ((GridView) s().findViewById(R.id.gvPictures)).performItemClick(null, position, position);
        // Idling lets the picture choice return to the settings fragment before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.call() instanceof FragmentMenuSettings);
        // Polls the user's getUserData from the server until its avatar field holds the chosen
        // number.
        idleUntil(() -> server("getUserData?extsessionid=" + User.get().getSessionId()).contains("\"avatar\":\"" + (position + 1) + "\""));
    }

    private void changePassword(String current, String newPassword, String confirm) throws Exception {
        // The form is opened only when not already shown, so repeat calls after field errors reuse
        // the open form.
        if (!(shown.call() instanceof FragmentChangePassword)) {
            click(s(), R.id.tvChangePassword);
        }
        type(R.id.etCurrentPassword, current);
        type(R.id.etNewPassword, newPassword);
        type(R.id.etConfirmPassword, confirm);
        click(s(), R.id.btnSave);
    }

    /** A right current password changes it (the server's state is shared: tests change it back). */
    private void changePasswordAndBack(String current, String newPassword) throws Exception {
        changePassword(current, newPassword, newPassword);
        // The settings fragment coming back means the change succeeded and the password form
        // closed.
        idleUntil(() -> shown.call() instanceof FragmentMenuSettings);
    }
}
