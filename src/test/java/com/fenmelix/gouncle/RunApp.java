package com.fenmelix.gouncle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/// The app's start, with Robolectric as its host: `mvn -q test -Dtest=RunApp`. It runs the node
/// stand-in from stubs/, prints the node notification and the node's line, then taps Stop.
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void run() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        new File(files, "LOG_ON").createNewFile();
        File log = new File(files, "node.log");
        Host.nodeIn(new File("stubs"));
        ServiceController<NodeService> service = Host.launch();
        Host.await(() -> log.length() > 0);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.print("Node: " + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        n.actions[0].actionIntent.send();
        service.withIntent(Host.nextService()).startCommand(0, 2);
        System.out.println("After Stop: service stopped itself: " + shadowOf(service.get()).isStoppedBySelf()
                + ", foreground notification removed: " + shadowOf(service.get()).isForegroundStopped());
        service.destroy();
    }
}
