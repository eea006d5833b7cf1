package com.talmetia.peacetv;

import com.talmetia.peacetv.aes.KeyStore;
import com.talmetia.peacetv.model.User;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** KeyStore keeps the credentials encrypted in the app's files and reads them back; a tampered file is refused. */
public class StoredCredentialsJobTest extends AppTestSupport {

    @Test
    public void keepsCredentialsEncryptedAndRefusesATamperedFile() throws Exception {
        User.updateCredentials("demo", "demo123");
        // Clears KeyStore's in-memory copy, so the password must be read back from the file.
        forgetCached();
        assertEquals("demo123", User.get().getPassword());
        assertEquals("demo", KeyStore.getInstance().getCredentials().getUsername());

        File file = new File(App.get().getFilesDir(), "cache.dat");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the search runs over the raw bytes.
        assertFalse(new String(bytes, "ISO-8859-1").contains("demo"));
        bytes[bytes.length - 1] ^= 1; // the last MAC byte
        Files.write(file.toPath(), bytes);
        forgetCached();
        // A file whose MAC no longer matches yields no password at all.
        assertNull(User.get().getPassword());
    }

    /** As a new process would start: KeyStore's one instance keeps what it read. */
    private static void forgetCached() throws Exception {
        // Reaches the private field by name; renaming it breaks this helper.
        Field credentials = KeyStore.class.getDeclaredField("credentials");
        credentials.setAccessible(true);
        credentials.set(KeyStore.getInstance(), null);
    }
}
