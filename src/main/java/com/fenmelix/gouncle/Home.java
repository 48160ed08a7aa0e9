package com.fenmelix.gouncle;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

/// WHERE the DID files live: the persona named in CURRENT (persona/<did>) if its key is there,
/// otherwise the bare files directory. One function so that no screen invents its own rules.
final class Home {
    static File of(Context c) {
        File cfg = c.getFilesDir();
        try {
            String cur = new String(Files.readAllBytes(
                    new File(cfg, "CURRENT").toPath()), "UTF-8").trim();
            // Only hex, underscore and an optional -N suffix are accepted, so CURRENT can never
            // name a path outside persona/.
            if (cur.matches("[0-9a-f_]{1,140}(-[0-9]+)?")) {
                File p = new File(new File(cfg, "persona"), cur);
                // A persona with neither key file falls back to the root directory.
                if (new File(new File(p, "key"), "enc_private.toml").exists()
                        || new File(new File(p, "key"), "private.toml").exists()) {
                    return p;
                }
            }
        } catch (Exception e) {
            // sin CURRENT legible: el directorio raíz
        }
        return cfg;
    }
}
