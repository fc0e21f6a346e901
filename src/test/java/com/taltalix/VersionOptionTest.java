/*
 * Runs iiiloader's main with -v in a child JVM and checks that it exits with 0 after printing a
 * line that starts with its $Id: tag.
 */
package com.taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class VersionOptionTest {
    @Test
    public void dashVPrintsVersionAndExits() throws Exception {
        Jvm r = Jvm.run(new File("."), Jvm.classPath(), "com.taltalix.iiiloader", "-v");
        assertEquals(0, r.exitCode);
        assertTrue(r.out, r.out.startsWith("$Id: iiiloader.java "));
    }
}
