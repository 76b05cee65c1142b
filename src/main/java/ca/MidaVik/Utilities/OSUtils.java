/*
 * Reports the JVM's own process ID and the first three whitespace-separated fields of
 * /proc/loadavg, returning "NA" when that read fails.
 */
package ca.MidaVik.Utilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class OSUtils {

    public static long getPIDOfJavaExecutable() {
        return ProcessHandle.current().pid();
    }

    /** The 1, 5 and 15 minute load averages of this machine, or "NA" where they cannot be read. */
    public static String loadavg() {
        try {
            String[] parts = Files.readString(Path.of("/proc/loadavg")).trim().split("\\s+");
            return parts[0] + " " + parts[1] + " " + parts[2];
        } catch (IOException | RuntimeException e) {
            return "NA";
        }
    }
}
