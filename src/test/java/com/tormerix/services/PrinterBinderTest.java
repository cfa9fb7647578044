/*
 * Exercises PrinterBinder, taken from ServiceManager, under its three typesetting types. Types 0
 * and 2 hand PrintData items to PosPrinter, which records them. Type 1 sends numbered packets of
 * 48-byte dot rows that Terminal.rawCommands records. Jobs are either lines queued and ended by
 * beginPrint or JSON templates given to print. Events collects the start, finish and error
 * callbacks while idling the main looper. Helpers unpack packets, scan raster rows and read
 * little-endian BMP header fields, so the tests can check sizes and dot positions.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinter.PrintData;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.utils.SaveBitmap;
import com.tormerix.zxing.utils.QRUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.Terminal;

/**
 * The print jobs through PrinterBinder as ServiceManager builds it, on each typesetting type:
 * 0 PrintLib and 2 PrintLayout end in the PosPrinter stand-in, 1 streams dot rows to the
 * terminal's system processor.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterBinderTest {
	/**
	 * One text, one barcode, one QR code and one jpg item; the jpg item takes its image from the
	 * Bitmap array given to print.
	 */
	private static final String RECEIPT = "{\"spos\":["
			+ "{\"content-type\":\"txt\",\"content\":\"Receipt\",\"size\":2,\"bold\":1,\"position\":\"center\"},"
			+ "{\"content-type\":\"one-dimension\",\"content\":\"12345678\",\"size\":1,\"height\":1,\"position\":\"center\"},"
			+ "{\"content-type\":\"two-dimension\",\"content\":\"https://example.com/r/1\",\"size\":1,\"position\":\"right\"},"
			+ "{\"content-type\":\"jpg\",\"content\":\"logo\",\"position\":\"left\"}]}";

	private final Application app = RuntimeEnvironment.getApplication();
	private PrinterBinder printer;

	@Before
	public void setUp() throws Exception {
		ServiceManager.getInstence().init(app);
		// release and get again: a fresh binder with its own open printer, type 2 by default
		ServiceManager.getInstence().releasePrinter();
		printer = ServiceManager.getInstence().getPrinter();
		// Clearing the record and restoring paper makes counts and paper state start fresh in
		// every test.
		PosPrinter.clearPrinted();
		PosPrinter.setPaper(true);
	}

	@After
	public void tearDown() {
		// Paper is restored on both sides so a no-paper test does not leak into the next.
		PosPrinter.setPaper(true);
		Terminal.setPaperOut(false);
	}

	@Test
	public void printLibPrintsTextWithItsSizeBoldAndAlignment() throws Exception {
		printer.setPrintTypesettingType(0);
		// cleanCache empties the queue first, so only the lines added here print.
		printer.cleanCache();
		// Position 2 comes out as align 2 and bold as font effect 1; the one-argument line
		// defaults to align 0 and effect 0.
		printer.addPrintLine(new TextPrintLine("Total 10.00", 2, 24, true, false));
		printer.addPrintLine(new TextPrintLine("thank you"));
		Events events = new Events();
		printer.beginPrint(events);
		events.await();

		assertEquals(Arrays.asList("start", "finish"), events.list);
		List<PrintData> out = PosPrinter.getPrinted();
		assertEquals(2, out.size());
		assertEquals("Total 10.00", out.get(0).getText());
		assertEquals(24, out.get(0).getParameters().getFontSize());
		assertEquals(1, out.get(0).getParameters().getFontEffet());
		assertEquals(2, out.get(0).getParameters().getPrintAlign());
		assertEquals(0, out.get(1).getParameters().getFontEffet());
		assertEquals(0, out.get(1).getParameters().getPrintAlign());
	}

	@Test
	public void printLibPrintsABitmapAsA1BitBmpThatReadsBack() throws Exception {
		printer.setPrintTypesettingType(0);
		printer.cleanCache();
		Bitmap picture = checker(120, 40);
		printer.addPrintLine(new BitmapPrintLine(picture, 1));
		Events events = new Events();
		printer.beginPrint(events);
		events.await();

		assertEquals(Arrays.asList("start", "finish"), events.list);
		PrintData bmp = PosPrinter.getPrinted().get(0);
		// A bitmap line is sent as a FILE item, and position 1 gives align 1.
		assertEquals(PrintData.FILE, bmp.getKind());
		assertEquals(1, bmp.getParameters().getPrintAlign());
		byte[] file = bmp.getData();
		// Byte 28 of a BMP header holds the bits per pixel, so 1 means a monochrome file.
		assertEquals(1, file[28]);
		// Decoding the file and comparing every pixel shows black and white come through neither
		// inverted nor shifted.
		Bitmap read = BitmapFactory.decodeByteArray(file, 0, file.length);
		assertEquals(120, read.getWidth());
		assertEquals(40, read.getHeight());
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 120; x++) {
				assertEquals(x + "," + y, picture.getPixel(x, y), read.getPixel(x, y));
			}
		}
	}

	@Test
	public void templateReceiptReachesThePrinterWithReadableCodes() throws Exception {
		// the template path of types 0 and 2: text, barcode and QR files, the caller's bitmap, feed
		Events events = new Events();
		// Five items come out in template order: text, barcode file, QR file, the caller's bitmap,
		// and a feed of three newlines.
		printer.print(RECEIPT, new Bitmap[] {block(64, 32)}, events);
		events.await();

		assertEquals(Arrays.asList("start", "finish"), events.list);
		List<PrintData> out = PosPrinter.getPrinted();
		assertEquals(5, out.size());
		assertEquals("Receipt", out.get(0).getText());
		assertEquals(1, out.get(0).getParameters().getPrintAlign());
		assertEquals(1, out.get(0).getParameters().getFontEffet());
		assertTrue(out.get(1).getPath().endsWith("ywm1.bmp"));
		// Barcode and QR files are decoded back with QRUtil to prove they are readable, not only
		// present.
		assertEquals("12345678", QRUtil.read(new File(out.get(1).getPath())));
		// BMP header offsets 18 and 22 hold width and height, so the barcode is 128 by 70 dots.
		assertEquals(128, le32(out.get(1).getData(), 18));
		assertEquals(70, le32(out.get(1).getData(), 22));
		assertTrue(out.get(2).getPath().endsWith("ewm2.bmp"));
		assertEquals(2, out.get(2).getParameters().getPrintAlign());
		assertEquals("https://example.com/r/1", QRUtil.read(new File(out.get(2).getPath())));
		// The 64-dot-wide bitmap fits the paper and keeps its width.
		assertEquals(64, le32(out.get(3).getData(), 18));
		assertEquals("\n\n\n", out.get(4).getText());
	}

	@Test
	public void aWideBitmapIsScaledDownToThePaper() throws Exception {
		Events events = new Events();
		printer.print("{\"spos\":[{\"content-type\":\"jpg\",\"content\":\"logo\",\"position\":\"left\"}]}",
				new Bitmap[] {block(800, 200)}, events);
		events.await();
		assertEquals(Arrays.asList("start", "finish"), events.list);
		// An 800 by 200 bitmap scaled to the 384-dot paper width keeps its aspect ratio: 200 * 384
		// / 800 = 96 rows.
		assertEquals(384, le32(PosPrinter.getPrinted().get(0).getData(), 18));
		assertEquals(96, le32(PosPrinter.getPrinted().get(0).getData(), 22));
	}

	@Test
	public void aBadTemplateEndsInAnErrorAndLeavesNothingForTheNextJob() throws Exception {
		// One string is not JSON; the other has a number where an item object belongs.
		String[] bad = {"not json", "{\"spos\":[{\"content-type\":\"txt\",\"content\":\"x\"},5]}"};
		for (int type : new int[] {1, 2}) {
			printer.setPrintTypesettingType(type);
			for (String template : bad) {
				Events events = new Events();
				printer.print(template, null, events);
				events.await();
				// A bad template gives only an error callback, with no start and no finish.
				assertEquals(Arrays.asList("error " + PrinterBinder.PRINTER_ERROR_OTHER), events.list);
			}
		}
		Events events = new Events();
		// A good template right afterwards prints exactly its five items, so the failed jobs left
		// nothing queued.
		printer.print(RECEIPT, new Bitmap[] {block(64, 32)}, events);
		events.await();
		assertEquals(5, PosPrinter.getPrinted().size());
	}

	@Test
	public void bitmapConversionsKeepWhiteAndFitAnySize() throws Exception {
		// 3 x 20, white but for one black dot in the bottom row, which is sent first
		Bitmap narrow = Bitmap.createBitmap(3, 20, Bitmap.Config.ARGB_8888);
		narrow.eraseColor(Color.WHITE);
		narrow.setPixel(1, 19, Color.BLACK);
		byte[] expected = new byte[21];
		expected[1] = 0x40;
		// Both conversion routines must give the same 21 bytes for this bitmap.
		assertArrayEquals(expected, SaveBitmap.bitmap2PrinterBytes_h(narrow));
		assertArrayEquals(expected, SaveBitmap.bitmap2PrinterBytes_h_new(narrow));
		// 60 dots packed in 8 bytes, the black one is dot 58
		expected = new byte[8];
		// Row by row from the top, dot (1,19) is 19*3+1 = 58; byte 58/8 = 7, and MSB-first bit
		// 58%8 = 2 gives 0x80 >> 2 = 0x20.
		expected[7] = 0x20;
		assertArrayEquals(expected, SaveBitmap.bitmapToByteArray(narrow, false));

		// a 24-bit BMP whose rows need padding reads back dot for dot
		SaveBitmap.saveBmpOptimize(narrow, "narrow.bmp");
		// At 3 bytes per dot a 3-dot row is 9 bytes, which needs padding to 12; the file is read
		// back from the folder saveBmpOptimize writes to.
		byte[] file = Files.readAllBytes(new File("/sdcard/com.android.cuppos_aidl/sign/sign/narrow.bmp").toPath());
		Bitmap read = BitmapFactory.decodeByteArray(file, 0, file.length);
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 3; x++) {
				assertEquals(x + "," + y, narrow.getPixel(x, y), read.getPixel(x, y));
			}
		}
		// a QR file with no height given takes the default size
		QRUtil.getRQWriteFile("https://example.com/r/2", null, "ewm-default.bmp");
		assertEquals("https://example.com/r/2", QRUtil.read(new File("/sdcard/com.android.cuppos_aidl/sign/sign/ewm-default.bmp")));
	}

	@Test
	public void layoutPrintsTextAndBitmapAsOneRasterOfItsHeight() throws Exception {
		// No type is set, so this runs under type 2, the default after setUp.
		printer.cleanCache();
		printer.addPrintLine(new TextPrintLine("Total 10.00", 0, 24, true, false));
		printer.addPrintLine(new BitmapPrintLine(block(64, 40), 1));
		Events events = new Events();
		printer.beginPrint(events);
		events.await();

		assertEquals(Arrays.asList("start", "finish"), events.list);
		List<PrintData> out = PosPrinter.getPrinted();
		// Type 2 sends the whole job as one RAW raster of 48 bytes (384 dots) per row, with
		// getPrintPixelHeight rows; that is more than 40 because the text sits above the bitmap.
		assertEquals(1, out.size());
		assertEquals(PrintData.RAW, out.get(0).getKind());
		int height = printer.getPrintPixelHeight();
		assertTrue(height > 40);
		assertEquals(48 * height, out.get(0).getData().length);
	}

	@Test
	public void layoutDrawsTextWhereItsAlignmentPutsIt() throws Exception {
		// Byte column under 8 (64 dots) for left, past 24 (192 dots, mid-paper) for right
		// alignment.
		assertTrue("left-aligned text prints", firstInkColumn(0) < 8);
		assertTrue("right-aligned text prints further right", firstInkColumn(2) > 24);
	}

	/** The leftmost byte column (of 48) with a dot, when type 2 prints one text line at that position. */
	private int firstInkColumn(int position) throws Exception {
		printer.cleanCache();
		printer.addPrintLine(new TextPrintLine("Total 10.00", position, 24, false, false));
		Events events = new Events();
		printer.beginPrint(events);
		events.await();
		// The latest item is taken, since PosPrinter keeps the earlier jobs of the test.
		byte[] raster = PosPrinter.getPrinted().get(PosPrinter.getPrinted().size() - 1).getData();
		int first = 48;
		for (int i = 0; i < raster.length; i++) {
			if (raster[i] != 0) {
				// i % 48 is the byte column of byte i within its row.
				first = Math.min(first, i % 48);
			}
		}
		return first;
	}

	@Test
	public void mcuPathStreamsTextAndBitmapRowsInNumberedPackets() throws Exception {
		printer.setPrintTypesettingType(1);
		assertEquals(1, printer.getPrintTypesettingType());
		printer.cleanCache();
		printer.addPrintLine(new TextPrintLine("Hello", 1, 24, true, false));
		printer.addPrintLine(new BitmapPrintLine(block(40, 16), 2));
		// The commands already sent are counted so packetRows reads only this job's packets.
		int sent = Terminal.rawCommands().size();
		Events events = new Events();
		printer.beginPrint(events);
		events.await();

		assertEquals(Arrays.asList("start", "finish"), events.list);
		byte[] rows = packetRows(sent);
		// text of size 24, bold: one line of the 32-dot bold font and 10 rows of line space;
		// bitmap: 16 rows and 10
		assertEquals((42 + 26) * 48, rows.length);
		assertTrue(nonBlank(rows, 0, 32));
		// Rows 42 to 57 are the right-aligned 40-dot bitmap: 384 - 40 = 344 blank dots, so byte 42
		// (dots 336-343) is empty and bytes 43 to 47 are full.
		for (int r = 42; r < 58; r++) {
			byte[] row = Arrays.copyOfRange(rows, r * 48, r * 48 + 48);
			assertEquals(0, row[42]);
			assertArrayEquals(new byte[] {-1, -1, -1, -1, -1}, Arrays.copyOfRange(row, 43, 48));
		}
		// Rows 58 to 67 are the line space after the bitmap and stay blank.
		assertFalse(nonBlank(rows, 58, 68));

		// nothing queued: the end of the job alone still ends it
		printer.cleanCache();
		events = new Events();
		printer.beginPrint(events);
		events.await();
		assertEquals(Arrays.asList("start", "finish"), events.list);
	}

	@Test
	public void mcuPathPrintsTheTemplateReceipt() throws Exception {
		printer.setPrintTypesettingType(1);
		int sent = Terminal.rawCommands().size();
		Events events = new Events();
		printer.print(RECEIPT, new Bitmap[] {block(64, 32)}, events);
		events.await();

		assertEquals(Arrays.asList("start", "finish"), events.list);
		byte[] rows = packetRows(sent);
		// text 24 + 10, barcode 70 + 10, QR (size 1: 118, to a multiple of 8) 112 + 10, bitmap 32 + 10
		assertEquals(278 * 48, rows.length);
		// The row ranges follow those sums: barcode in rows 34 to 103, blank rows 104 to 113, QR
		// in rows 114 to 225, and the bitmap in rows 236 to 267.
		assertTrue(nonBlank(rows, 34, 104));
		assertFalse(nonBlank(rows, 104, 114));
		assertTrue(nonBlank(rows, 114, 226));
		assertTrue(nonBlank(rows, 236, 268));
	}

	@Test
	public void refusalsAndNoPaper() throws Exception {
		try {
			// Type 3 must be refused with an exception.
			printer.setPrintTypesettingType(3);
			fail("type 3");
		} catch (Exception expected) {
		}
		TextPrintLine right = new TextPrintLine("x");
		// Position 3 is refused under the type left by setUp; a line with no bitmap is refused
		// under types 0 and 1.
		right.setPosition(3);
		expectRefused(right);
		printer.setPrintTypesettingType(0);
		expectRefused(new BitmapPrintLine(null, 0));
		printer.setPrintTypesettingType(1);
		expectRefused(new BitmapPrintLine(null, 0));

		// no paper: the printer (types 0, 2) and the system processor (type 1) report it
		PosPrinter.setPaper(false);
		assertFalse(printer.queryIfHavePaper());
		for (int type : new int[] {0, 2}) {
			printer.setPrintTypesettingType(type);
			printer.cleanCache();
			printer.addPrintLine(new TextPrintLine("x"));
			Events events = new Events();
			printer.beginPrint(events);
			events.await();
			assertEquals(Arrays.asList("start", "error " + PrinterBinder.PRINTER_ERROR_NO_PAPER), events.list);
		}
		// Type 1 learns about the paper from the terminal side instead; in none of these jobs may
		// anything reach PosPrinter.
		Terminal.setPaperOut(true);
		printer.setPrintTypesettingType(1);
		printer.cleanCache();
		printer.addPrintLine(new TextPrintLine("x"));
		Events events = new Events();
		printer.beginPrint(events);
		events.await();
		assertEquals(Arrays.asList("start", "error " + PrinterBinder.PRINTER_ERROR_NO_PAPER), events.list);
		assertTrue(PosPrinter.getPrinted().isEmpty());
	}

	@Test
	public void printerInfoPaperAndFeed() throws Exception {
		// Printer 0 is the only one reported; PrintStep sends a FEED item whose first value is the
		// step count.
		assertTrue(printer.selectPosPrinter(0));
		assertEquals(0, printer.getPrinterInfoForNow().getId());
		assertEquals(1, printer.getPrinterNum());
		assertEquals(1, printer.getPrinterInfo().size());
		assertTrue(printer.queryIfHavePaper());
		printer.PrintStep(3);
		assertEquals(PrintData.FEED, PosPrinter.getPrinted().get(0).getKind());
		assertEquals(3, PosPrinter.getPrinted().get(0).getFeed()[0]);
	}

	/**
	 * The helper takes Object so both line kinds can use it; addPrintLine must throw for the test
	 * to pass.
	 */
	private void expectRefused(Object line) {
		try {
			printer.addPrintLine((com.tormerix.models.PrintLine) line);
			fail("refused: " + line);
		} catch (Exception expected) {
		}
	}

	/** Dot rows of the print packets (02 lenH lenL n 32 80|rows data 03 LRC) the terminal got since sent. */
	private static byte[] packetRows(int sent) {
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		int n = 1;
		List<byte[]> commands = Terminal.rawCommands();
		for (byte[] cmd : commands.subList(sent, commands.size())) {
			// Skips commands too short to be a packet or whose command byte is not 0x32.
			if (cmd.length < 8 || cmd[4] != 0x32) {
				continue;
			}
			// Packet numbers count from 1 in the order sent.
			assertEquals(n++, cmd[3]);
			// The big-endian length counts the bytes after the length field except the 03 and LRC,
			// so it is the total minus 5.
			assertEquals(cmd.length - 5, ((cmd[1] & 0xFF) << 8) | (cmd[2] & 0xFF));
			assertEquals(0x03, cmd[cmd.length - 2]);
			byte lrc = 0;
			// The LRC is the XOR of every byte from lenH through 03.
			for (int i = 1; i < cmd.length - 1; i++) {
				lrc ^= cmd[i];
			}
			assertEquals(lrc, cmd[cmd.length - 1]);
			// The low 7 bits of the byte after 0x32 give the row count; e.g. 0x98 means 24 rows,
			// so the packet is 8 + 24 * 48 bytes.
			int count = cmd[5] & 0x7F;
			assertEquals(count * 48, cmd.length - 8);
			rows.write(cmd, 6, count * 48);
		}
		return rows.toByteArray();
	}

	private static boolean nonBlank(byte[] rows, int from, int to) {
		// from and to are row numbers, 48 bytes each, with to excluded.
		for (int i = from * 48; i < to * 48; i++) {
			if (rows[i] != 0) {
				return true;
			}
		}
		return false;
	}

	private static int le32(byte[] b, int at) {
		// Reads four bytes little-endian, the byte order of BMP header fields.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	/** Black and white squares of 8 dots. */
	private static Bitmap checker(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// (x/8 + y/8) % 2 switches colour every 8 dots in both directions, so a shifted or
				// inverted bit shows up.
				bitmap.setPixel(x, y, (x / 8 + y / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}

	private static Bitmap block(int width, int height) {
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, Color.BLACK);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/** What the listener heard, in order. */
	static class Events implements OnPrinterListener {
		final List<String> list = new ArrayList<>();

		/**
		 * Callbacks may arrive off the test thread, so all access to the list is synchronized.
		 */
		public synchronized void onStart() { list.add("start"); }
		public synchronized void onFinish() { list.add("finish"); }
		public synchronized void onError(int code, String message) { list.add("error " + code); }

		private synchronized boolean ended() {
			// A job has ended after two events (start, then finish or error) or after a lone
			// error, as with a rejected template.
			return list.size() > 1 || list.size() == 1 && list.get(0).startsWith("error");
		}

		/** Runs the main looper (the system processor answers there) until the job ends, and a while longer. */
		void await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			// Polls for up to 10 s, idling the looper every 10 ms.
			while (!ended() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// Then about 0.7 s more, so any extra callback after the end lands in the list and
			// fails the exact-list checks.
			for (int i = 0; i < 70; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
	}
}
