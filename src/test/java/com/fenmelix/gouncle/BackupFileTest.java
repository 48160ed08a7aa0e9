package com.fenmelix.gouncle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackupFileTest {
    @Test public void aDidOffThePatternIsLeftOutAndEachMarkStartsALine() {
        assertEquals("easyso-did-backup.txt", BackupFile.name("ab_12-2"));
        assertEquals("# EasySo DID backup. Restore: EasySo, I already have a DID, paste all of this text "
                + "(or pick this file).\n# --- public part ---\np\n# --- private part, locked by your passphrase ---\ne\n",
                BackupFile.join("files", KeyFiles.NAMES, new String[] {"p", "e\n"}));
    }
}
