package com.fenmelix.gouncle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NodeServiceTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);
    private ServiceController<NodeService> service;

    @After public void end() throws Exception {
        if (service == null) return;
        service.destroy();
        Thread runner = runner();
        if (runner != null) runner.join(10_000);
    }

    private Process node() {
        return ReflectionHelpers.getField(service.get(), "proc");
    }

    private Thread runner() {
        return ReflectionHelpers.getField(service.get(), "runner");
    }

    /// Launches the app with the stand-in node and waits until it runs.
    private Process launch() throws Exception {
        Host.nodeIn(new File("stubs"));
        service = Host.launch();
        assertTrue(Host.await(() -> node() != null));
        return node();
    }

    private void send(String action) {
        service.withIntent(new Intent(app, NodeService.class).setAction(action)).startCommand(0, 2);
    }

    /// The system's part: the file is written, then CLOSE_WRITE reaches the service's observer.
    private void write(String name, String text) throws Exception {
        Files.write(new File(files, name).toPath(), text.getBytes("UTF-8"));
        FileObserver ring = ReflectionHelpers.getField(service.get(), "ring");
        ring.onEvent(FileObserver.CLOSE_WRITE, name);
    }

    private static String text(Notification n) {
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String nodeText() {
        return text(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test public void launchRunsTheNodeInFilesAfterItsHousekeeping() throws Exception {
        new File(files, "LOG_ON").createNewFile();
        new File(files, "bootstrappers.txt").createNewFile();
        Process node = launch();
        File log = new File(files, "node.log");
        assertTrue(Host.await(() -> log.length() > 0));
        String line = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(line, line.contains("args=-d 1 GOUNCLE_HOME=" + files.getAbsolutePath()));
        assertTrue(line, line.contains("GOUNCLE_LOG=1"));
        assertEquals(files.getCanonicalFile().toPath(),
                Files.readSymbolicLink(new File("/proc/" + node.pid() + "/cwd").toPath()));
        assertEquals("Your node is on", nodeText());
        assertFalse(new File(files, "bootstrappers.txt").exists());
        assertEquals(new String(Files.readAllBytes(new File("target/assets/SHA256SUMS").toPath())),
                new String(Files.readAllBytes(new File(files, "SHA256SUMS").toPath())));
    }

    @Test public void stopEndsTheNodeAndTheService() throws Exception {
        Process node = launch();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        service.withIntent(Host.nextService()).startCommand(0, 2);
        assertTrue(node.waitFor(10, TimeUnit.SECONDS));
        runner().join(10_000);
        assertFalse(runner().isAlive());
        assertNull(shadowOf(notes).getNotification(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void restartRelaunchesTheNode() throws Exception {
        Process first = launch();
        send(NodeService.RESTART);
        assertTrue(first.waitFor(10, TimeUnit.SECONDS));
        assertTrue(Host.await(() -> node() != null && node() != first));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void aDuplicateDidStopsTheNode() throws Exception {
        String dup = "Stopped: this DID runs elsewhere";
        new File(files, "dup.txt").createNewFile();
        Host.nodeIn(new File("stubs"));
        service = Host.launch();
        assertNull(runner());
        assertEquals(dup, text(shadowOf(notes).getNotification(1)));

        new File(files, "dup.txt").delete();
        File bin = tmp.newFile("libgouncle.so");
        Files.write(bin.toPath(), "#!/bin/sh\nexit 3\n".getBytes("UTF-8"));
        bin.setExecutable(true);
        Host.nodeIn(tmp.getRoot());
        send(null);
        runner().join(10_000);
        assertFalse(runner().isAlive());
        assertEquals(dup, text(shadowOf(notes).getNotification(1)));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void aRingShowsTheCallUntilItIsDeleted() throws Exception {
        launch();
        write("RING", "video x1");
        Notification call = shadowOf(notes).getNotification(2);
        assertEquals("Video call from x1: tap to answer", text(call));
        assertEquals(NodeService.CALLS, call.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(call.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        write("RING", "");
        assertEquals("Voice call from a friend: tap to answer", text(shadowOf(notes).getNotification(2)));
        new File(files, "RING").delete();
        assertTrue(Host.await(() -> shadowOf(notes).getNotification(2) == null));
    }

    @Test public void aLockedNodeAsksForThePassphrase() throws Exception {
        launch();
        write("LOCKED", "");
        assertEquals("EasySo restarted: open it and type your passphrase", nodeText());
        new File(files, "LOCKED").delete();
        assertTrue(Host.await(() -> "Your node is on".equals(nodeText())));
    }

    @Test public void theNodeLogFollowsLogOnAndRotates() throws Exception {
        launch();
        File log = new File(files, "node.log");
        assertFalse(log.exists());
        new File(files, "LOG_ON").createNewFile();
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            big.setLength(NodeService.LOG_MAX + 1);
        }
        send(NodeService.RESTART);
        assertTrue(Host.await(() -> log.length() > 0 && log.length() < NodeService.LOG_MAX));
        assertEquals(NodeService.LOG_MAX + 1, new File(files, "node.log.1").length());
        String line = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(line, line.contains("GOUNCLE_LOG=1"));
    }
}
