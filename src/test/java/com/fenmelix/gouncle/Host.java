package com.fenmelix.gouncle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/// The host's part under Robolectric: where the node binary lies, the app's launch, and the service
/// starts that the app asks for, handed to NodeService.
final class Host {
    private Host() {}

    /// Points nativeLibraryDir at dir, which holds libgouncle.so.
    static void nodeIn(File dir) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
    }

    /// Launches MainActivity and hands the service start that it asked for to NodeService.
    static ServiceController<NodeService> launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildService(NodeService.class, nextService()).create().startCommand(0, 1);
    }

    /// The next service start that the app asked for.
    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /// Waits up to 10 s for the condition.
    static boolean await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }
}
