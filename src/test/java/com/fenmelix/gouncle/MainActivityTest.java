package com.fenmelix.gouncle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity clickBackup() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).clearNextStartedActivities();
        ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
        return main;
    }

    @Test public void backupWritesBothKeyFilesAndSharesThem() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File key = new File(files, "persona/abc_123/key");
        key.mkdirs();
        Files.write(new File(files, "CURRENT").toPath(), "abc_123\n".getBytes("UTF-8"));
        Files.write(new File(key, "public.toml").toPath(), "pub = 1".getBytes("UTF-8"));
        Files.write(new File(key, "enc_private.toml").toPath(), "enc = 2\n".getBytes("UTF-8"));
        Activity main = clickBackup();
        assertTrue(new File(files, "share/easyso-did-backup-abc_123.txt").exists());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fenmelix.gouncle.keyfiles/share/easyso-did-backup-abc_123.txt", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            assertEquals("# EasySo DID backup, DID abc_123. Restore: EasySo, I already have a DID, "
                    + "paste all of this text (or pick this file).\n"
                    + "# --- public part ---\npub = 1\n"
                    + "# --- private part, locked by your passphrase ---\nenc = 2\n",
                    new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test public void backupWithoutAKeyOnlySaysSo() {
        Activity main = clickBackup();
        assertEquals("No DID key to back up yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(new File(main.getFilesDir(), "share").exists());
    }
}
