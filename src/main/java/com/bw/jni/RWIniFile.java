package com.bw.jni;

import com.tormerix.log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 参数文件读写：每行一条记录
 * Reads and writes the parameter files, one record a line.
 */
public class RWIniFile {

    public static boolean FileIsExit(String path) {
        // False for a folder as well as for a missing file.
        return new File(path).isFile();
    }

    /**
     * 读取文件全部非空行
     * Every non-empty line of the file, in a list the caller may change; empty when unreadable.
     */
    public static List<String> getFileData(String path) {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming also drops the '\r' of CRLF files. Blank lines are skipped, so no
                // record is ever empty.
                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            LogUtil.se(RWIniFile.class, e);
        }
        return lines;
    }

    /**
     * 创建空文件（含上级目录）
     * Creates the empty file and its folders.
     */
    public static void createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            // The mkdirs result is not checked; if the folder is not made, createNewFile throws
            // and that is logged.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            LogUtil.se(RWIniFile.class, e);
        }
    }

    /**
     * 清空文件内容
     * Truncates the file.
     */
    public static void clearInfoForFile(String path) {
        // Opening without append cuts the file to zero length; the empty string adds nothing.
        write(path, "", false);
    }

    /**
     * 在文件末尾追加一行
     * Appends one line to the file.
     */
    public static void AddItemToFile(String line, String path) {
        // Each record ends with '\n', so a record containing a newline would read back as two
        // lines.
        write(path, line + "\n", true);
    }

    private static void write(String path, String text, boolean append) {
        File file = new File(path);
        // FileOutputStream makes a missing file but not missing folders, so they are made first.
        if (!file.exists()) {
            createFile(path);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            LogUtil.se(RWIniFile.class, e);
        }
    }
}
