/*
 * Keeps one lazily built User, whose five profile strings are read from "user_" settings on the
 * first get(). Setters change only memory, and the values are written back only when save() runs.
 * Session id, hash and profile icon are not held in fields; their calls pass straight through to
 * SettingsManager. The password is read from KeyStore's credentials on every call.
 */
package com.talmetia.peacetv.model;

import com.talmetia.peacetv.aes.KeyStore;
import com.talmetia.peacetv.utils.SettingsManager;

/**
 * The signed-in user, one shared instance: session and hash live in SettingsManager, the
 * credentials in KeyStore, the profile in the default preferences (written by save()).
 */
public class User {

    private static final String PREFIX = "user_";
    /**
     * Stays null until the first get(); if it is set back to null, the next get() reloads the
     * profile from storage.
     */
    private static User instance;

    private String username, firstName, lastName, email, phoneNumber;

    private User() {
    }

    /**
     * The method is synchronized so concurrent callers cannot build two instances; a missing
     * setting loads as the empty string.
     */
    public static synchronized User get() {
        if (instance == null) {
            User user = new User();
            user.username = SettingsManager.getSetting(PREFIX + "username", "");
            user.firstName = SettingsManager.getSetting(PREFIX + "firstName", "");
            user.lastName = SettingsManager.getSetting(PREFIX + "lastName", "");
            user.email = SettingsManager.getSetting(PREFIX + "email", "");
            user.phoneNumber = SettingsManager.getSetting(PREFIX + "phoneNumber", "");
            instance = user;
        }
        return instance;
    }

    /**
     * This is static because it writes straight to storage and does not need the loaded profile.
     */
    public static void updateSessionId(String sessionId) {
        SettingsManager.setSessionId(sessionId);
    }

    public static void updateHash(String hash) {
        SettingsManager.setHash(hash);
    }

    /**
     * Keeps both encrypted in KeyStore; the username is also the profile's.
     */
    public static void updateCredentials(String username, String password) {
        // After the keystore write, the username is copied into the profile and save() writes all
        // five fields, including any unsaved edits to the others.
        KeyStore.getInstance().saveCredentials(username, password);
        get().setUsername(username);
        get().save();
    }

    public void save() {
        SettingsManager.setSetting(PREFIX + "username", username);
        SettingsManager.setSetting(PREFIX + "firstName", firstName);
        SettingsManager.setSetting(PREFIX + "lastName", lastName);
        SettingsManager.setSetting(PREFIX + "email", email);
        SettingsManager.setSetting(PREFIX + "phoneNumber", phoneNumber);
    }

    public String getSessionId() {
        return SettingsManager.getSessionId();
    }

    public String getPassword() {
        KeyStore.Credentials credentials = KeyStore.getInstance().getCredentials();
        // Returns null when KeyStore holds no credentials.
        return credentials == null ? null : credentials.getPassword();
    }

    /**
     * Stored at once as SettingsManager's profile icon (a drawable name such as "feeling_image6").
     */
    public void setProfileIcon(String profileIcon) {
        SettingsManager.setProfileIcon(profileIcon);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        // This changes memory only; save() stores it.
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
