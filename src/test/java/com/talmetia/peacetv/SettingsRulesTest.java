/*
 * Checks three rules under Robolectric. The change-password form in SettingsMenuActivity checks
 * its fields one at a time and sends nothing while one is refused. JSONParser.parseLoginResponse
 * stores the session, hash and credentials only when the answer's errorcode is 0. LocaleManager
 * maps language codes to locales, and an Item's title falls back to English when its Arabic title
 * is empty. The tests share App, User and SettingsManager state, so the locale test sets the
 * language back to English at its end.
 */
package com.talmetia.peacetv;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.JSONParser;
import com.talmetia.peacetv.utils.LocaleManager;
import com.talmetia.peacetv.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The rules the Settings and sign-in rest on. */
public class SettingsRulesTest extends AppTestSupport {

    /** Each empty field is refused in field order, and a refused form sends nothing. */
    @Test
    public void changePasswordRefusesMissingFields() {
        // Built through setup(), so the activity has been created, started and resumed and its
        // views exist before the form is opened.
        SettingsMenuActivity activity = Robolectric.buildActivity(SettingsMenuActivity.class,
                new Intent(App.get(), SettingsMenuActivity.class)).setup().get();
        activity.changePassword();
        // Idling the main looper runs anything changePassword posted, so the password fields can
        // be found below.
        shadowOf(Looper.getMainLooper()).idle();
        EditText current = (EditText) activity.findViewById(R.id.etCurrentPassword);
        EditText newPassword = (EditText) activity.findViewById(R.id.etNewPassword);
        EditText confirm = (EditText) activity.findViewById(R.id.etConfirmPassword);
        // Current and confirm are filled but the new password is left empty, so the click must
        // stop at the second field; confirm having no error shows the check stops at the first
        // refused field.
        current.setText("demo123");
        confirm.setText("new1");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("New password is missing", newPassword.getError().toString());
        assertNull(confirm.getError());
        // Now only confirm is empty, so the error moves to the third field.
        newPassword.setText("new1");
        confirm.setText("");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Confirm the new password", confirm.getError().toString());
        assertNull(ShadowDialog.getLatestDialog()); // no request's progress dialog
    }

    /** Only a login answer with errorcode 0 stores the session, hash and credentials. */
    @Test
    public void onlyASuccessfulLoginIsStored() {
        // Errorcode 203 is not 0, so nothing is stored: User gets no session and no cache.dat is
        // written, the file StoredCredentialsJobTest reads as KeyStore's encrypted store.
        new JSONParser("{\"login\":[{\"errorcode\":\"203\",\"session\":\"S\"}]}").parseLoginResponse("demo", "bad");
        assertNull(User.get().getSessionId());
        assertFalse(new File(App.get().getFilesDir(), "cache.dat").exists());

        JSONParser parser = new JSONParser("{\"login\":[{\"errorcode\":\"0\",\"session\":\"S\",\"hash\":\"H\"}]}");
        parser.parseLoginResponse("demo", "demo123");
        // A successful login makes getParseObject return Boolean.TRUE, and User keeps the username
        // and password passed to parseLoginResponse, not anything from the answer.
        assertEquals(Boolean.TRUE, parser.getParseObject());
        assertEquals("S", User.get().getSessionId());
        assertEquals("H", SettingsManager.getHash());
        assertEquals("demo", User.get().getUsername());
        assertEquals("demo123", User.get().getPassword());
    }

    /** Unknown codes give the default locale; an Arabic title missing falls back to the English one. */
    @Test
    public void languageChoice() {
        LocaleManager locales = LocaleManager.getInstance();
        // An unknown code and null both give the very same DEFAULT_LOCALE instance, which is why
        // assertSame is used.
        assertSame(locales.DEFAULT_LOCALE, locales.getLocale("fr"));
        assertSame(locales.DEFAULT_LOCALE, locales.getLocale(null));
        assertSame(locales.ARABIC, locales.getLocale("ar"));
        Item item = new Item();
        item.setTitleEn("News");
        // An empty Arabic title, not a null one, is enough for getTitle to return the English
        // title.
        item.setTitleAr("");
        SettingsManager.setLanguage("ar");
        assertSame(locales.ARABIC, locales.getCurrentLocale());
        assertEquals("News", item.getTitle());
        // Restores English so the shared language setting does not carry into later tests.
        SettingsManager.setLanguage("en");
    }
}
