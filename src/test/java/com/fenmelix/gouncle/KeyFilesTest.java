package com.fenmelix.gouncle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyFilesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private final ContentResolver resolver = app.getContentResolver();

    private void put(String path, String text) throws Exception {
        File f = new File(files, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private String read(String path) throws Exception {
        try (InputStream in = resolver.openInputStream(KeyFiles.uri(path))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test public void servesKeyKeptAndSharedFilesFromHome() throws Exception {
        put("CURRENT", "ab_12");
        put("persona/ab_12/key/enc_private.toml", "enc");
        put("persona/ab_12/backups/ab_cd/public.toml", "kept");
        put("key/enc_private.toml", "root key");
        put("share/easyso-diag-ab.zip", "zip");
        assertEquals("enc", read("key/enc_private.toml"));
        assertEquals("kept", read("kept/ab_cd/public.toml"));
        assertEquals("zip", read("share/easyso-diag-ab.zip"));
        try (Cursor c = resolver.query(KeyFiles.uri("kept/ab_cd/public.toml"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("public.toml", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/zip", resolver.getType(KeyFiles.uri("share/easyso-diag-ab.zip")));
        assertEquals("image/png", resolver.getType(KeyFiles.uri("share/easyso-qr-x.png")));
        assertEquals("text/plain", resolver.getType(KeyFiles.uri("key/public.toml")));
    }

    @Test public void refusesWhatItDoesNotServe() throws Exception {
        put("key/public.toml", "pub");
        put("key/other.toml", "other");
        put("backups/xy_12/public.toml", "kept");
        put("share/other.txt", "other");
        for (String path : new String[] {"key/other.toml", "kept/xy_12/public.toml", "share/other.txt",
                "key/enc_private.toml", "public.toml"}) {
            assertThrows(path, FileNotFoundException.class, () -> read(path));
            assertNull(path, resolver.query(KeyFiles.uri(path), null, null, null, null));
        }
        Uri uri = KeyFiles.uri("key/public.toml");
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "w"));
        assertThrows(SecurityException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(SecurityException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(SecurityException.class, () -> resolver.delete(uri, null, null));
    }

    @Test public void homeIsTheCurrentPersonaOnlyWhenItsKeyIsThere() throws Exception {
        put("CURRENT", "ab_12");
        File persona = new File(files, "persona/ab_12");
        persona.mkdirs();
        assertEquals(files, Home.of(app));
        put("persona/ab_12/key/private.toml", "key");
        assertEquals(persona, Home.of(app));
        put("CURRENT", "../ab_12");
        put("ab_12/key/private.toml", "key");
        assertEquals(files, Home.of(app));
    }
}
