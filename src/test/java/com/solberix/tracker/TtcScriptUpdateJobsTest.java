/*
 * Publishes a copy of the bundled ttc assets on the test server, with info.json set to version 2
 * and a marker line added to the end of ttc.js. It then starts the app to home and waits until the
 * app's ttc folder holds the new info.json. The marker at the end of ttc.js shows the script
 * itself was replaced, and ttc.html must still be in the folder.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** The TTC scripts of the app's ttc folder, updated from the script host when it has a newer version. */
@RunWith(RobolectricTestRunner.class)
public class TtcScriptUpdateJobsTest extends PregnancyTtcJobsBase {

    @Test
    public void aNewerScriptOnTheScriptHostReplacesTheAppsCopyAtTheStart() throws Exception {
        Path published = Files.createTempDirectory("ttc_v2");
        for (File file : new File("src/main/assets/ttc").listFiles()) {
            Files.copy(file.toPath(), published.resolve(file.getName()));
        }
        Files.write(published.resolve("info.json"), "{\"version\": 2}".getBytes(StandardCharsets.UTF_8));
        // APPEND puts the marker after the bundled script, so endsWith below can detect the
        // replaced copy.
        Files.write(published.resolve("ttc.js"), "// version 2\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        phone.server.getStore().publishTtcScripts(published.toFile());

        AccountSteps.startToHome(phone);
        // The update happens after the start, so the test waits until the version 2 info.json is
        // read.
        phone.settleUntil(() -> read("info.json").equals("{\"version\": 2}"));
        assertEquals("{\"version\": 2}", read("info.json"));
        assertTrue(read("ttc.js").endsWith("// version 2\n"));
        assertTrue(new File(ttcFolder(), "ttc.html").exists());
    }

    /** A file of the app's ttc folder ("" while it is not there). */
    private static String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(ttcFolder(), name).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Any read failure, including a missing file, gives "", so settleUntil keeps polling
            // instead of throwing.
            return "";
        }
    }
}
