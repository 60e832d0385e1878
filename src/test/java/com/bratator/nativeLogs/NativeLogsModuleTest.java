/*
 * Runs NativeLogsModule through JsSide with only ModulesReactPackage loaded. saveLogsToFile writes
 * the current log into a file in the app's files directory and resolves with the file's path;
 * deleteLogFiles then removes the log files.
 */
package com.bratator.nativeLogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;


import java.io.File;
import java.nio.file.Files;

import jsside.JsSide;
import modules.ModulesReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLogsModuleTest {
    private static final String MODULE = "NativeLogsModule";
    private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();

    private static JsSide start() {
        return JsSide.start(new ModulesReactPackage());
    }

    @Test
    public void saveLogsToFileWritesTheLogAndDeleteLogFilesRemovesIt() throws Exception {
        JsSide js = start();
        // A line written just before saving, so that the check below can find it in the file.
        Log.i("NativeLogsModuleTest", "marker 4711");

        File file = new File((String) js.call(MODULE, "saveLogsToFile").await().value());

        // Both sides are made canonical, so that different path forms of the same directory still
        // compare equal.
        assertEquals(filesDir.getCanonicalFile(), file.getParentFile().getCanonicalFile());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("marker 4711"));
        assertTrue(js.call(MODULE, "deleteLogFiles").await().isResolved());
        assertFalse(file.exists());
    }

    @Test
    public void onlyLogFilesAreRemovedAndSavingReplacesOldOnes() throws Exception {
        JsSide js = start();
        // A file named like a saved log, which saving must replace, next to an unrelated file that
        // neither call may touch.
        File old = new File(filesDir, "bratator_logcat_2020-1-1_0-0-0.log");
        File other = new File(filesDir, "settings.json");
        assertTrue(old.createNewFile() && other.createNewFile());

        File saved = new File((String) js.call(MODULE, "saveLogsToFile").await().value());
        assertFalse(old.exists());
        assertTrue(saved.exists());

        js.call(MODULE, "deleteLogFiles").await();
        assertFalse(saved.exists());
        assertTrue(other.exists());
    }
}
