/*
 * Opens the text file named by the HOST_LOG environment variable and returns the "host: " lines
 * appended to it after construction, with that prefix removed.
 */
package ru.quaralix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Loads the Qt host stand-in and reads the calls it received since this object was made. */
public class HostLog {
    private final File file = new File(System.getenv("HOST_LOG"));
    private final long start;

    public HostLog() {
        System.loadLibrary("qthost");
        // The field is set before this line runs; its current length marks where this instance's
        // lines begin, and a file not created yet gives 0.
        start = file.length();
    }

    public List<String> lines() throws IOException {
        List<String> lines = new ArrayList<>();
        if (!file.exists()) {
            return lines;
        }
        byte[] all = Files.readAllBytes(file.toPath());
        String text = new String(all, (int) start, all.length - (int) start, StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            if (line.startsWith("host: ")) {
                lines.add(line.substring(6));
            }
        }
        return lines;
    }
}
