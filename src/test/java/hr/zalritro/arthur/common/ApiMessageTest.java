/*
 * Each check sends a message with a new id, waits for the answer line carrying that id, then reads
 * the answer: a snapshot file name, or an error for an unknown method or an unknown provider.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/** Plugin messages from the engine (Callback.apiMessage to a service provider) and their answers. */
@RunWith(RobolectricTestRunner.class)
public class ApiMessageTest {
    private static String awaitAnswer(int id) throws Exception {
        // Polls up to 100 times, 50 ms of looper time each, for a line ending in ", id)", the id
        // being the last processRequest argument; on timeout it returns the trace anyway so the
        // failing assertion prints it.
        for (int i = 0; i < 100 && !EngineTrace.text().contains(", " + id + ")\n"); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return EngineTrace.text();
    }

    @Test
    public void theLoggingProviderMakesASnapshotForTheEngine() throws Exception {
        StartTest.start();
        // An Arthur.ini in the user dir gives the snapshot a file that must then show up in the
        // zip.
        Files.write(new File(AppClass.getInstance().getUserDir(), "Arthur.ini").toPath(), "[Main]\n".getBytes());
        EngineTrace.clear();
        Callback.instance().apiMessage(2, 55, "{\"method\":\"logging/makeSnapshot\",\"arguments\":[false]}");
        String trace = awaitAnswer(55);
        assertTrue(trace, trace.contains("makeScreenshots()"));
        Matcher m = Pattern.compile("processRequest\\(svc, \\{\"filename\":\"(.*?)\"\\}, 55\\)").matcher(trace);
        assertTrue(trace, m.find());
        // The answer's filename names a zip, which must hold an entry ending /Arthur.ini.
        try (ZipFile zip = new ZipFile(m.group(1))) {
            assertTrue(Collections.list(zip.entries()).stream().anyMatch(e -> e.getName().endsWith("/Arthur.ini")));
        }

        Callback.instance().apiMessage(2, 56, "{\"method\":\"logging/rotate\",\"arguments\":[]}");
        trace = awaitAnswer(56);
        assertTrue(trace, trace.contains("processRequest(svc, {\"error\":\"Unknown method rotate\"}, 56)"));
        Callback.instance().apiMessage(2, 57, "{\"method\":\"weather/now\"}");
        trace = awaitAnswer(57);
        // The slash in the error text is escaped as \/ in the JSON answer.
        assertTrue(trace, trace.contains("processRequest(svc, {\"error\":\"weather\\/now - does not exists!\"}, 57)"));
    }
}
