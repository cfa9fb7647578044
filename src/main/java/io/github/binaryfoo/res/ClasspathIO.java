/*
 * Loads classpath resources through this class's loader: open returns the raw stream, and
 * readLines reads it into lines and closes it.
 */
package io.github.binaryfoo.res;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ClasspathIO {

    public static List<String> readLines(String path) {
        try (InputStream input = open(path)) {
            return IOUtils.readLines(input);
        } catch (IOException ex) {
            // Checked read failures surface unchecked, with the path.
            throw new RuntimeException("Failed to read " + path, ex);
        }
    }

    public static InputStream open(String path) {
        return ClasspathIO.class.getClassLoader().getResourceAsStream(path);
    }
}
