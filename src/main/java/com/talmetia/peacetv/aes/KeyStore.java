/*
 * Keeps one login in a process-wide singleton and persists it as a serialized object in the app's
 * files directory. The username and password are each encrypted by AesCbcWithIntegrity under keys
 * derived from getEncKey. saveCredentials encrypts, writes the file and caches the object.
 * getCredentials returns the cache while it is usable and otherwise reads, deserializes and
 * decrypts the file. clearCredentials deletes only the file and leaves the cached object in place,
 * so later calls can still return it.
 */
package com.talmetia.peacetv.aes;

import android.text.TextUtils;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.utils.SettingsManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class KeyStore {

    /**
     * Only the two CipherTextIvMac values are written; getUsername and getPassword return null
     * until decrypt has run on this instance.
     */
    public static class Credentials implements Serializable {

        private AesCbcWithIntegrity.CipherTextIvMac username, password;
        /**
         * Transient, so a freshly deserialized object holds ciphertext only.
         */
        private transient String plainUsername, plainPassword;

        private Credentials() {
        }

        /**
         * Derives keys from getEncKey separately for each field and throws
         * GeneralSecurityException if either field cannot be decrypted; getCredentials then
         * discards the loaded object.
         */
        private void decrypt() throws GeneralSecurityException, UnsupportedEncodingException {
            plainPassword = AesCbcWithIntegrity.decryptString(password, AesCbcWithIntegrity.keys(AesCbcWithIntegrity.getEncKey()));
            plainUsername = AesCbcWithIntegrity.decryptString(username, AesCbcWithIntegrity.keys(AesCbcWithIntegrity.getEncKey()));
        }

        public String getUsername() {
            return plainUsername;
        }

        public String getPassword() {
            return plainPassword;
        }
    }

    private static final String PASSWORD_FILE_NAME = "cache.dat";
    private Credentials credentials;
    /**
     * Created eagerly, but the empty constructor touches nothing, so App.get() is first used only
     * when a method runs.
     */
    private static KeyStore instance = new KeyStore();

    public static KeyStore getInstance() {
        return instance;
    }

    private KeyStore() {
    }

    public Credentials getCredentials() {
        return getCredentials(false);
    }

    /**
     * force rereads the file even when the cache is usable. Read, class and crypto failures are
     * swallowed, with the stack trace printed only in debug mode, and the previous cache, possibly
     * null, is returned, so callers should check the result with areCredentialsValid.
     */
    public Credentials getCredentials(boolean force) {
        if (force || !areCredentialsValid(credentials)) {
            ObjectInput objectInput = null;
            FileInputStream fileInput = null;
            try {
                fileInput = new FileInputStream(new File(App.get().getFilesDir(), PASSWORD_FILE_NAME));
                objectInput = new ObjectInputStream(new BufferedInputStream(fileInput));
                // A ClassCastException from an unexpected object is not in the catch list; it
                // propagates after the finally block closes the streams.
                Credentials loaded = (Credentials) objectInput.readObject();
                loaded.decrypt();
                // Assigned only after decrypt succeeds, so a file that fails to decrypt never
                // replaces a working cache.
                credentials = loaded;
            } catch (IOException | ClassNotFoundException | GeneralSecurityException e) {
                if (SettingsManager.DEBUG()) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    // An empty or cut file fails in the object stream's constructor: the file
                    // stream is then closed alone.
                    if (objectInput != null) {
                        objectInput.close();
                    } else if (fileInput != null) {
                        fileInput.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return credentials;
    }

    /**
     * Returns false when the file is absent or cannot be deleted; the in-memory credentials are
     * kept either way.
     */
    public boolean clearCredentials() {
        return new File(App.get().getFilesDir(), PASSWORD_FILE_NAME).delete();
    }

    /**
     * Null-safe; accepts any object whose decrypted username and password are both non-empty.
     */
    public boolean areCredentialsValid(Credentials credentials) {
        return credentials != null && !TextUtils.isEmpty(credentials.getUsername()) && !TextUtils.isEmpty(credentials.getPassword());
    }

    public void saveCredentials(String username, String password) {
        ObjectOutput objectOutput = null;
        try {
            // Opening the FileOutputStream truncates the file before anything is encrypted, so if
            // encryption then fails the previous login is gone and only the stream header is left
            // on disk.
            objectOutput = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(App.get().getFilesDir(), PASSWORD_FILE_NAME))));
            AesCbcWithIntegrity.CipherTextIvMac encryptedPassword = AesCbcWithIntegrity.encrypt(password, AesCbcWithIntegrity.keys(AesCbcWithIntegrity.getEncKey()));
            AesCbcWithIntegrity.CipherTextIvMac encryptedUsername = AesCbcWithIntegrity.encrypt(username, AesCbcWithIntegrity.keys(AesCbcWithIntegrity.getEncKey()));

            Credentials credentials = new Credentials();
            credentials.username = encryptedUsername;
            credentials.password = encryptedPassword;
            objectOutput.writeObject(credentials);

            // Only ciphertext is set here, so areCredentialsValid rejects this object and the next
            // getCredentials call reads and decrypts the file just written.
            this.credentials = credentials;

        } catch (IOException | GeneralSecurityException e) {
            if (SettingsManager.DEBUG()) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (objectOutput != null) {
                    objectOutput.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
