package com.fenmelix.gouncle;

/// The backup file: one .txt with both key files in their TOML form. The private part stays locked
/// by the passphrase (enc_private.toml).
final class BackupFile {
    /// Section mark before each file.
    static final String MARK = "# --- %s ---\n";

    /// File name; includes the SHORT DID if it is valid.
    static String name(String did) {
        // The name must fit the share/ pattern in KeyFiles.file. validShort allows only hex and
        // underscore, so any other DID is left out of the name.
        return "easyso-did-backup" + (validShort(did) ? "-" + did : "") + ".txt";
    }

    /// Does it look like a SHORT DID (<did>_<pub>, hex)?
    static boolean validShort(String did) {
        return did != null && did.matches("[0-9a-f]{1,64}(_[0-9a-f]{1,64})?");
    }

    static String join(String did, String[] names, String[] texts) {
        StringBuilder out = new StringBuilder("# EasySo DID backup");
        if (validShort(did)) out.append(", DID ").append(did);
        out.append(". Restore: EasySo, I already have a DID, paste all of this text (or pick this file).\n");
        for (int i = 0; i < names.length; i++) {
            // names and texts pair by index, so texts needs at least names.length entries.
            out.append(String.format(MARK, names[i].startsWith("enc_") ? "private part, locked by your passphrase" : "public part"))
                    .append(texts[i]);
            // The newline makes the next section mark start on its own line.
            if (!texts[i].endsWith("\n")) out.append('\n');
        }
        return out.toString();
    }
}
