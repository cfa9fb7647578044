package com.pos.sdk.printer;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the device maker's printer client com.pos.sdk.printer.PosPrinter (the terminal's
 * thermal printer, 384 dots a row), with the members the tree calls. It is a plain in-process
 * printer: it keeps what it is asked to print (text with its parameters, bitmap files, bitmaps,
 * raw dot rows, paper feeds) in the order printed, where a run reads it with {@link #getPrinted()};
 * it reports paper and state, and after print() calls its listener back from its own thread:
 * onInfo when the cache is printed (state 1), onError(2, 0) when there is no paper. A run takes
 * the paper out with {@link #setPaper(boolean)}.
 */
public class PosPrinter {
    /** what of onError: overheat / no paper */
    public static final int ERROR_OVER_HEAT = 1;
    public static final int ERROR_NO_PAPER = 2;
    /** what of onInfo: the job is printed */
    public static final int INFO_PRINT_FINISHED = 1;
    /** mState of PosPrintStateInfo */
    public static final int STATE_PRINTING = 0;
    public static final int STATE_FINISHED = 1;

    private static final int PIXEL_X = 384;
    private static volatile boolean havePaper = true;
    private static final List<PrintData> printed = new ArrayList<PrintData>();

    private final int id;
    private final List<PrintData> cache = new ArrayList<PrintData>();
    private Parameters parameters = new Parameters();
    private EventListener listener;
    private volatile int state = STATE_FINISHED;
    private volatile boolean released = false;

    public interface EventListener {
        void onError(PosPrinter printer, int what, int extra);

        void onInfo(PosPrinter printer, int what, int extra);

        void onCursorChanged(PosPrinter printer, int cursorX, int cursorY, int cursorWidth, int cursorHeight);
    }

    private PosPrinter(int id) {
        this.id = id;
    }

    // ---- the device, for a run ----

    /** Puts paper in (true) or takes it out (false). */
    public static void setPaper(boolean paper) {
        havePaper = paper;
    }

    /** Everything printed so far, oldest first. */
    public static List<PrintData> getPrinted() {
        synchronized (printed) {
            return new ArrayList<PrintData>(printed);
        }
    }

    public static void clearPrinted() {
        synchronized (printed) {
            printed.clear();
        }
    }

    // ---- the client API ----

    public static int getNumberOfPrinters() {
        return 1;
    }

    public static int getPrinterInfo(int id, PosPrinterInfo info) {
        if (info == null || id < 0 || id >= getNumberOfPrinters()) {
            return -1;
        }
        info.mPixelX = PIXEL_X;
        info.mType = 1;
        info.mName = "printer" + id;
        info.mAddress = "";
        info.mHavePaper = havePaper ? 1 : 0;
        return 0;
    }

    public static PosPrinter open(int id) {
        if (id < 0 || id >= getNumberOfPrinters()) {
            return null;
        }
        return new PosPrinter(id);
    }

    public void release() {
        released = true;
        synchronized (cache) {
            cache.clear();
        }
        listener = null;
    }

    public void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public Parameters getParameters() {
        return new Parameters(parameters);
    }

    public void setParameters(Parameters parameters) {
        if (parameters != null) {
            this.parameters = new Parameters(parameters);
        }
    }

    public int cleanCache() {
        synchronized (cache) {
            cache.clear();
        }
        return 0;
    }

    public int addTextToCurCache(String text) {
        return add(new PrintData(parameters, true, text));
    }

    /** Reads the bitmap file now; an unreadable file adds nothing and returns -1. */
    public int addBmpToCurCache(String path) {
        try {
            byte[] file = Files.readAllBytes(new File(path).toPath());
            PrintData data = new PrintData(parameters, PrintData.FILE);
            data.path = path;
            data.data = file;
            return add(data);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Rows of 384 dots, 48 bytes a row, MSB the leftmost dot, 1 black. */
    public int addRawDataToCache(byte[] raw) {
        if (raw == null) {
            return -1;
        }
        PrintData data = new PrintData(parameters, PrintData.RAW);
        data.data = raw.clone();
        return add(data);
    }

    public int addBatchDataToCache(List<PrintData> list) {
        if (list == null) {
            return -1;
        }
        synchronized (cache) {
            cache.addAll(list);
        }
        return 0;
    }

    private int add(PrintData data) {
        if (released) {
            return -1;
        }
        synchronized (cache) {
            cache.add(data);
        }
        return 0;
    }

    /** Prints the cache on the printer's own thread, then calls the listener back. */
    public int print() {
        if (released) {
            return -1;
        }
        final List<PrintData> job;
        synchronized (cache) {
            job = new ArrayList<PrintData>(cache);
            cache.clear();
        }
        state = STATE_PRINTING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (!havePaper) {
                    state = STATE_FINISHED;
                    if (l != null) {
                        l.onError(PosPrinter.this, ERROR_NO_PAPER, 0);
                    }
                    return;
                }
                synchronized (printed) {
                    printed.addAll(job);
                }
                state = STATE_FINISHED;
                if (l != null) {
                    l.onInfo(PosPrinter.this, INFO_PRINT_FINISHED, 0);
                }
            }
        }, "PosPrinter-" + id).start();
        return 0;
    }

    public int printText(String text) {
        addTextToCurCache(text);
        return print();
    }

    /** Feeds lines of paper (negative: back). */
    public int setPrintCtrlFeed(int lines) {
        return feed(lines, 0, 0);
    }

    /** Feeds to the next black mark, at most maxLine lines, then posTop more. */
    public int setPrintCtrlFeed(int maxLine, int posTop) {
        return feed(maxLine, posTop, 0);
    }

    public int setPrintCtrlFeed(int space, int maxLine, int posTop) {
        return feed(maxLine, posTop, space);
    }

    private int feed(int lines, int posTop, int space) {
        if (released || !havePaper) {
            return -1;
        }
        PrintData data = new PrintData(parameters, PrintData.FEED);
        data.feed = new int[] {lines, posTop, space};
        synchronized (printed) {
            printed.add(data);
        }
        return 0;
    }

    public int getPrintStateInfo(PosPrintStateInfo info) {
        if (info == null) {
            return -1;
        }
        info.mState = state;
        return 0;
    }

    /** Print settings, copied in and out as a whole. */
    public static class Parameters {
        private int fontSize = 24;
        private int fontEffet = 0;
        private int printAlign = 0;
        private int lineSpace = 0;
        private int printGray = 1500;
        private int printStepByKeyStroke = 1;
        private String fontName = null;

        public Parameters() {
        }

        Parameters(Parameters p) {
            fontSize = p.fontSize;
            fontEffet = p.fontEffet;
            printAlign = p.printAlign;
            lineSpace = p.lineSpace;
            printGray = p.printGray;
            printStepByKeyStroke = p.printStepByKeyStroke;
            fontName = p.fontName;
        }

        public int getFontSize() { return fontSize; }
        public void setFontSize(int fontSize) { this.fontSize = fontSize; }
        /** 0 normal, 1 bold, 2 italic, 3 bold italic */
        public int getFontEffet() { return fontEffet; }
        public void setFontEffet(int fontEffet) { this.fontEffet = fontEffet; }
        /** 0 left, 1 centre, 2 right */
        public int getPrintAlign() { return printAlign; }
        public void setPrintAlign(int printAlign) { this.printAlign = printAlign; }
        public int getLineSpace() { return lineSpace; }
        public void setLineSpace(int lineSpace) { this.lineSpace = lineSpace; }
        public void setPrintGray(int printGray) { this.printGray = printGray; }
        public void setPrintStepByKeyStroke(int enable) { this.printStepByKeyStroke = enable; }
        public void setFontName(String fontName) { this.fontName = fontName; }
    }

    /** One printed item and the parameters it was added with. */
    public class PrintData {
        public static final int TEXT = 0;
        public static final int BITMAP = 1;
        public static final int FILE = 2;
        public static final int RAW = 3;
        public static final int FEED = 4;

        private final Parameters params;
        private final int kind;
        private String text;
        private Bitmap bitmap;
        private String path;
        private byte[] data;
        private int[] feed;

        private PrintData(Parameters params, int kind) {
            this.params = new Parameters(params);
            this.kind = kind;
        }

        public PrintData(Parameters params, boolean isText, String text) {
            this(params, TEXT);
            this.text = text;
        }

        public PrintData(Parameters params, Bitmap bitmap) {
            this(params, BITMAP);
            this.bitmap = bitmap;
        }

        public int getKind() { return kind; }
        public Parameters getParameters() { return params; }
        public String getText() { return text; }
        public Bitmap getBitmap() { return bitmap; }
        /** the file a bitmap was read from */
        public String getPath() { return path; }
        /** the file's bytes, or the raw dot rows */
        public byte[] getData() { return data; }
        /** lines, posTop, space of a feed */
        public int[] getFeed() { return feed; }
    }
}
