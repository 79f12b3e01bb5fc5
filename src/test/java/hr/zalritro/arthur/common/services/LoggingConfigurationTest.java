/*
 * Checks LoggingConfiguration, whose actions are sent through adb. send() runs one intent through
 * create and handleIntent at once, so each effect can be checked on the next line. The test goes
 * through the actions in turn: the logcat level, native logging settings passed to the engine, a
 * snapshot zipped into the external files dir, and erasing log files by kind.
 */
package hr.zalritro.arthur.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.EngineTrace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The adb logging actions (am startservice -a zalritroLog.…). */
@RunWith(RobolectricTestRunner.class)
public class LoggingConfigurationTest {
    private static void send(Intent intent) {
        Robolectric.buildIntentService(LoggingConfiguration.class, intent).create().handleIntent();
    }

    @Test
    public void eachActionReachesTheLogsOrTheEngine() throws Exception {
        // The engine is started first so that the NATIVE action has an engine to configure.
        AppClass.getInstance().start();
        EngineTrace.clear();
        send(new Intent("zalritroLog.LOGCAT").putExtra("level", 3));
        assertEquals(3, DiagnosticLog.getLogLevel());
        // Sets the level back to 1, so the 3 set above does not carry over into the rest of the
        // run.
        send(new Intent("zalritroLog.LOGCAT").putExtra("level", 1));

        send(new Intent("zalritroLog.NATIVE").putExtra("syslog", 2).putExtra("file", 3).putExtra("tmc", 4).putExtra("gps_prefix", "gps"));
        // The asserted string fixes both the engine's argument order and the values used for
        // extras that were not sent; changing either one breaks this check.
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("configure_logging(3, 2, 0, 4, 0, 1, 1, gps)"));

        File dir = new File(AppClass.getInstance().getAppDir());
        // These names follow the patterns the erase step tells apart: the trace file, a tmc
        // response, and a file starting with the gps prefix.
        File trace = new File(dir, "nav_trace.txt"), tmc = new File(dir, "tmc_response_1.bin"), gps = new File(dir, "gps_1.log");
        for (File f : new File[]{trace, tmc, gps}) assertTrue(f.createNewFile());
        send(new Intent("zalritroLog.SNAPSHOT"));
        // Exactly one snapshot_ zip must appear in the external files dir, and the trace must
        // still exist, so a snapshot copies the logs and does not move them.
        File[] zips = AppClass.getInstance().getExternalFilesDir(null).listFiles((d, name) -> name.startsWith("snapshot_"));
        assertEquals(1, zips.length);
        assertTrue(trace.exists());

        // With tmc false the tmc file stays. gps_1.log starts with the given prefix, so it is
        // erased, and the trace file is erased as well.
        send(new Intent("zalritroLog.ERASE_LOGS").putExtra("tmc", false).putExtra("gps_prefix", "gps"));
        assertFalse(trace.exists());
        assertTrue(tmc.exists());
        assertFalse(gps.exists());
    }
}
