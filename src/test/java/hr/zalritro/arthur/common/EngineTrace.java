package hr.zalritro.arthur.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The calls that reached the engine stand-in: one line a call, in the file that the system
 * property arthur.engine.trace names.
 */
public final class EngineTrace {
    private static Path file() {
        return Paths.get(System.getProperty("arthur.engine.trace"));
    }

    public static void clear() throws IOException {
        Files.write(file(), new byte[0]);
    }

    public static String text() throws IOException {
        return Files.exists(file()) ? new String(Files.readAllBytes(file()), StandardCharsets.UTF_8) : "";
    }
}
