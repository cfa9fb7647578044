/*
 * Wraps a POS printer SDK in a JavaScript-callable service that lays out and prints text and
 * bitmaps by one of three typesetting modes held in printType. Mode 0 writes content straight into
 * the PosPrinter cache or a batch list, mode 1 hands it to PrintService together with a shared
 * PrintParams, and mode 2 builds it as views in a PrinterLayout and prints them as one raw bitmap.
 * A caller normally clears with cleanCache, adds lines with addPrintLine, then calls beginPrint
 * with a listener. The deprecated print and printNoFeed instead parse a JSON template on a
 * background thread and print it in one step. SDK events come back through mPrintEventListener,
 * which turns status codes into the PRINTER_ERROR_* values, and printerListener passes them to
 * whichever OnPrinterListener was stored last.
 */
package com.tormerix.services;

import static com.tormerix.log.LogUtil.LOG_PRINT;
import static com.tormerix.log.LogUtil.se;
import static com.tormerix.log.LogUtil.si;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.PrinterInfo;
import com.tormerix.define.Property;
import com.tormerix.models.AIDLPrintModel;
import com.tormerix.models.AIDLPrintTaskManager;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.printService.PrintJsonFactory;
import com.tormerix.printService.PrintParams;
import com.tormerix.printService.PrintService;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.SaveBitmap;
import com.tormerix.verify.DataVerify;
import com.tormerix.widgets.PrinterLayout;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinter.EventListener;
import com.pos.sdk.printer.PosPrinter.Parameters;
import com.pos.sdk.printer.PosPrinter.PrintData;
import com.pos.sdk.printer.PosPrinterInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterBinder extends BaseService {
    /**
     * 返回没纸错误的 errorCode
     **/
    public static final int PRINTER_ERROR_NO_PAPER = -40002;
    /**
     * 打印机过热错误的 errorCode
     **/
    public static final int PRINTER_ERROR_OVER_HEAT = -40003;
    /**
     * 低电量打印错误的 errorCode
     **/
    public static final int PRINTER_ERROR_LOW_BATTERY = -40006;
    /**
     * 其他错误 errorCode
     **/
    public static final int PRINTER_ERROR_OTHER = -40005;
    private static String TAG = "AIDLPrinterService";
    /**
     * Path of the last bitmap file handed to addBmpToCurCache; PrintModel and addPrintLine
     * overwrite it with a per-image file name before each use.
     */
    private static String jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/sign/sign/jpg.bmp";
    /**
     * Listener for the current job, replaced by print, printNoFeed, beginPrint and refreshCallBack
     * and read by printerListener at each event, so events from a running job go to whichever
     * listener was set last.
     */
    private OnPrinterListener printer_callback = null;
    /**
     * Cached details of the chosen printer, created lazily by getPrinterInfoForNow or
     * selectPosPrinter and then updated in place rather than replaced.
     */
    private PrinterInfo mPrinterInfo = null;
    /**
     * Typesetting settings for mode 1; setLineSpace, setParameters, addPrintLine and
     * setPrintFontForCppTypesetting change this one shared object, and the template print passes
     * it to PrintJsonFactory.
     */
    private PrintParams printParams = new PrintParams(1, 0, 10);
    private SaveBitmap bitmapSaver = null;
    /**
     * Position in the Bitmap array passed to the template print methods: each image item takes the
     * next non-null entry. It is reset to 0 after a template is built and by cleanCache in mode 0,
     * and addPrintLine only reads it for a file name.
     */
    private int index = 0;
    /**
     * Extra blank lines that print adds after its fixed three; set by printBottomFeedLine or
     * setBottomFeedLine and kept between jobs.
     */
    private int feedlineNum = 0;
    /**
     * Root object of the last template parsed by print or printNoFeed, kept after the job ends.
     */
    private JSONObject Jpaser = null;
    private String feedline = "";
    private PosPrinter mPosPrinter = null;
    /**
     * Printer count last read from the SDK, by the constructor or getPrinterInfo; selectPosPrinter
     * checks indexes against this stored value, not a fresh count.
     */
    private int printerNum = 0;
    /**
     * Height in pixels of the last bitmap printed in mode 2; cleanCache sets it back to 0.
     */
    private int printPixelheight = 0;
    /**
     * 打印排版方式
     * 底层：PrintLib -> 0；
     * 中间件：AIDL_Printer -> 1；
     * PrintLayout -> 2；
     */
    private int printType = 2;
    /**
     * Mode 0 lines collected as PrintData when Property reports print optimization; beginPrint
     * sends them with addBatchDataToCache, and only cleanCache in mode 0 empties the list.
     */
    private List<PrintData> list_printData = new ArrayList<>();

    /**
     * Opens printer 0 when the SDK reports at least one, registers myReceiver so printer 0 is
     * reopened when the reconnect action is broadcast, and creates the PrinterLayout that mode 2
     * fills. With no printer, mPosPrinter stays null and only an error is logged, so methods that
     * use it need a printer present.
     */
    public PrinterBinder(@NonNull Context androidContext) {
        this.androidContext = androidContext;
        if (mPosPrinter == null) {
            printerNum = PosPrinter.getNumberOfPrinters();
            if (printerNum > 0) {
                if (LOG_PRINT) {
                    si(getClass(), "打印机数量为:" + printerNum);
                    si(getClass(), "The number of printers is:" + printerNum);
                }
                PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
                // The info is read here only to log the X pixel width; nothing from it is stored.
                PosPrinter.getPrinterInfo(0, posPrinterInfo);
                if (posPrinterInfo.mPixelX != 1048575) {
                    if (LOG_PRINT) {
                        si(getClass(), "获取打印机X轴像素点长度为" + posPrinterInfo.mPixelX);
                        si(getClass(), "Get the printer X axis pixel point length " + posPrinterInfo.mPixelX);
                    }
                }
                // Only printer 0 is opened at start; selectPosPrinter is the way to switch to
                // another one.
                mPosPrinter = PosPrinter.open(0);
            } else {
                if (LOG_PRINT) {
                    se(getClass(), "无打印机！请检查设备！");
                    se(getClass(), "No printer!Please check the equipment!");
                }
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
        // The same receiver object lives for the life of this binder and reacts to every later
        // reconnect broadcast.
        androidContext.registerReceiver(myReceiver, intentFilter);
        printerLayout = new PrinterLayout(androidContext);
    }

    /**
     * Returns printer 0's type, name and address on the first call and the cached object
     * afterwards. Once selectPosPrinter has run, the cache holds the chosen printer instead, so
     * the result need not describe index 0.
     */
    public PrinterInfo getPrinterInfoForNow() {
        if (mPrinterInfo == null) {
            mPrinterInfo = new PrinterInfo();
            PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
            PosPrinter.getPrinterInfo(0, posPrinterInfo);
            mPrinterInfo.setType(posPrinterInfo.mType);
            mPrinterInfo.setName(posPrinterInfo.mName);
            mPrinterInfo.setMac(posPrinterInfo.mAddress);
            mPrinterInfo.setId(0);
        }
        return mPrinterInfo;
    }

    /**
     * Asks the SDK on each call and leaves printerNum unchanged, so selectPosPrinter's bound is
     * not refreshed by this method.
     */
    public int getPrinterNum() {
        return PosPrinter.getNumberOfPrinters();
    }

    /**
     * Builds one PrinterInfo per printer, using its SDK index as the id, and refreshes printerNum.
     * It returns null rather than an empty list when the SDK reports zero printers, so callers
     * must check for null.
     */
    public List<PrinterInfo> getPrinterInfo() {
        List<PrinterInfo> printerList = new ArrayList<>();
        printerNum = PosPrinter.getNumberOfPrinters();
        if (printerNum > 0) {
            si(getClass(), LOG_PRINT, "getNumberOfPrinters numOfPrinter= " + printerNum);
            for (int i = 0; i < printerNum; i++) {
                PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
                PrinterInfo printerInfo = new PrinterInfo();
                PosPrinter.getPrinterInfo(i, posPrinterInfo);
                si(getClass(), LOG_PRINT, "i = " + i + ", info= " + posPrinterInfo.toString());
                printerInfo.setType(posPrinterInfo.mType);
                printerInfo.setName(posPrinterInfo.mName);
                printerInfo.setMac(posPrinterInfo.mAddress);
                printerInfo.setId(i);
                printerList.add(printerInfo);
            }
            return printerList;
        } else {
            return null;
        }
    }

    /**
     * Releases the open printer and opens the one at index, copying its details into mPrinterInfo.
     * Returns false without changing anything when index exceeds printerNum - 1, and also false
     * when the open fails, in which case printer 0 is reopened and described instead. Example:
     * with printerNum 2, index 2 fails at once, while index 1 that cannot be opened ends with
     * printer 0 open and id 0.
     */
    public boolean selectPosPrinter(int index) {
        boolean result = true;
        // Compares against the stored count; call getPrinterInfo first when printers may have
        // changed since the constructor ran.
        if (index > printerNum - 1) {
            se(getClass(), LOG_PRINT, "选择打印机索引溢出，设备打印机数目为" + printerNum + "选择索引不能大于" + (printerNum - 1) + "选择索引" + index);
            se(getClass(), LOG_PRINT, "Select printer index overflow，the number of equipment printers is " + printerNum
                    + "select the index cannot be greater than " + (printerNum - 1) + "choose the index " + index);
            return false;
        }
        // Released before reopening so only one PosPrinter instance is held by this binder.
        if (mPosPrinter != null) {
            si(getClass(), LOG_PRINT, "release PosPrinter!");
            mPosPrinter.release();
            mPosPrinter = null;
        }
        si(getClass(), LOG_PRINT, "selectPosPrinter [" + index + "]");
        mPosPrinter = PosPrinter.open(index);
        PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
        if (mPrinterInfo == null) {
            mPrinterInfo = new PrinterInfo();
        }
        if (mPosPrinter != null) {
            PosPrinter.getPrinterInfo(index, posPrinterInfo);
            mPrinterInfo.setType(posPrinterInfo.mType);
            mPrinterInfo.setName(posPrinterInfo.mName);
            mPrinterInfo.setMac(posPrinterInfo.mAddress);
            mPrinterInfo.setId(index);
        } else {
            // 打开失败时退回到第一台打印机
            result = false;
            // The fallback reuses the index parameter, so the values written below describe
            // printer 0, not the one asked for.
            index = 0;
            mPosPrinter = PosPrinter.open(index);
            PosPrinter.getPrinterInfo(index, posPrinterInfo);
            mPrinterInfo.setType(posPrinterInfo.mType);
            mPrinterInfo.setName(posPrinterInfo.mName);
            mPrinterInfo.setMac(posPrinterInfo.mAddress);
            mPrinterInfo.setId(0);
        }
        return result;
    }

    /**
     * Deprecated one-step print of a JSON template with optional bitmaps, run on a new thread so
     * the caller returns at once. In mode 1 the template goes to PrintJsonFactory and
     * PrintService; in modes 0 and 2 alike the "spos" items become AIDLPrintModel tasks that
     * PrintModel writes into the PosPrinter cache, followed by a feed of 3 + feedlineNum newlines.
     * Key-stroke stepping is turned off for the job and turned back on by mPrintEventListener on
     * finish or error, or by the catch below.
     */
    @JavascriptInterface
    @Deprecated
    public void print(@NonNull final String template, final Bitmap[] data, @NonNull final OnPrinterListener printer_callback) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Turned off before anything can fail; the catch below and the event listener turn
                // it back on when the job ends.
                setPrintStepEnable(false);
                // Stored first so that printerListener can reach the new listener for errors
                // raised while parsing.
                PrinterBinder.this.printer_callback = printer_callback;
                try {
                    if (printType == 1) {
                        // A false result from AddToPrintService is raised as a JSONException so it
                        // takes the same error path as a malformed template.
                        if (!new PrintJsonFactory(template, data).AddToPrintService(printParams)) {
                            throw new JSONException("Invalid print template");
                        }
                        // PrintService receives the listener directly in mode 1, so this class
                        // sends no onStart of its own on this path.
                        PrintService.getInstance().print(PrinterBinder.this.printer_callback);
                    } else {
                        // PrinterLayout is not used on this path even in mode 2; the template is
                        // printed through the PosPrinter cache.
                        Jpaser = new JSONObject(template);
                        si(getClass(), LOG_PRINT, "-------获取打印单元数据------");
                        si(getClass(), LOG_PRINT, "-------Gets the print cell data------");
                        // The template must be a JSON object with an "spos" array of objects.
                        // Anything else throws JSONException, which is caught below and ends the
                        // job with onError before onStart.
                        JSONArray datas = Jpaser.getJSONArray("spos");
                        for (int i = 0; i < datas.length(); i++) {
                            si(getClass(), LOG_PRINT, "获取第" + (i + 1) + "JSON数据");
                            si(getClass(), LOG_PRINT, "Get the " + (i + 1) + " JSON data");
                            // The item's position in the array is passed along with its JSON.
                            AIDLPrintModel printModel = new AIDLPrintModel(datas.getJSONObject(i), i);
                            AIDLPrintTaskManager.addTask(printModel);
                        }
                        si(getClass(), LOG_PRINT, "-------开始打印数据------");
                        si(getClass(), LOG_PRINT, "-------Start printing data------");
                        // Clears leftovers from any earlier job before this template's items are
                        // added.
                        mPosPrinter.cleanCache();
                        // Registered before print so the finish and error events of this job are
                        // caught.
                        mPosPrinter.setOnEventListener(mPrintEventListener);
                        // Tasks are read back from the shared AIDLPrintTaskManager in the order
                        // they were added; it is cleared right after so the next template starts
                        // empty.
                        for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
                            si(getClass(), LOG_PRINT, "组织第" + (i + 1) + "条打印数据");
                            si(getClass(), LOG_PRINT, "Organizing the " + (i + 1) + " print data");
                            PrintModel(AIDLPrintTaskManager.getTask(i), data);
                        }
                        AIDLPrintTaskManager.clearTask();
                        // Resets the image counter so the next template starts again at data[0].
                        index = 0;
                        si(getClass(), LOG_PRINT, "-------onStart()------");
                        // onStart fires after the content is cached but before print is asked for,
                        // so a listener sees start even when the SDK then reports an error.
                        printerListener.onStart();
                        si(getClass(), LOG_PRINT, "-------组织feedline------");
                        si(getClass(), LOG_PRINT, "-------Organization feedline------");
                        // Example: feedlineNum 2 gives five newlines; with 0 there are still
                        // three.
                        feedline = "\n\n\n";
                        for (int i = 0; i < feedlineNum; i++) {
                            feedline += "\n";
                        }
                        // The feed is cached after every template item, so it always lands at the
                        // end of the printout.
                        mPosPrinter.addTextToCurCache(feedline);
                        si(getClass(), LOG_PRINT, "-------Print()------");
                        mPosPrinter.print();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Tasks added before the failure are dropped so they cannot end up in the next
                    // job.
                    AIDLPrintTaskManager.clearTask();
                    setPrintStepEnable(true);
                    printerListener.onError(PRINTER_ERROR_OTHER, e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Same flow as print, but without the trailing feed text: paper stops right after the last
     * template item and feedlineNum is ignored.
     */
    @JavascriptInterface
    @Deprecated
    public void printNoFeed(@NonNull final String template, final Bitmap[] data, @NonNull final OnPrinterListener printer_callback) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setPrintStepEnable(false);
                PrinterBinder.this.printer_callback = printer_callback;
                try {
                    if (printType == 1) {
                        if (!new PrintJsonFactory(template, data).AddToPrintService(printParams)) {
                            throw new JSONException("Invalid print template");
                        }
                        PrintService.getInstance().print(PrinterBinder.this.printer_callback);
                    } else {
                        Jpaser = new JSONObject(template);
                        si(getClass(), LOG_PRINT, "-------获取打印单元数据------");
                        si(getClass(), LOG_PRINT, "-------Gets the print cell data------");
                        JSONArray datas = Jpaser.getJSONArray("spos");
                        for (int i = 0; i < datas.length(); i++) {
                            si(getClass(), LOG_PRINT, "获取第" + (i + 1) + "JSON数据");
                            si(getClass(), LOG_PRINT, "Get the " + (i + 1) + " JSON data");
                            AIDLPrintModel printModel = new AIDLPrintModel(datas.getJSONObject(i), i);
                            AIDLPrintTaskManager.addTask(printModel);
                        }
                        si(getClass(), LOG_PRINT, "-------开始打印数据------");
                        si(getClass(), LOG_PRINT, "-------Start printing data------");
                        mPosPrinter.cleanCache();
                        mPosPrinter.setOnEventListener(mPrintEventListener);
                        for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
                            si(getClass(), LOG_PRINT, "组织第" + (i + 1) + "条打印数据");
                            si(getClass(), LOG_PRINT, "Organizing the " + (i + 1) + " print data");
                            PrintModel(AIDLPrintTaskManager.getTask(i), data);
                        }
                        AIDLPrintTaskManager.clearTask();
                        index = 0;
                        si(getClass(), LOG_PRINT, "-------onStart()------");
                        printerListener.onStart();
                        si(getClass(), LOG_PRINT, "-------Print()------");
                        mPosPrinter.print();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AIDLPrintTaskManager.clearTask();
                    setPrintStepEnable(true);
                    printerListener.onError(PRINTER_ERROR_OTHER, e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Stores the count that print uses for extra feed lines; printNoFeed, beginPrint and
     * addPrintLine do not read it.
     */
    @JavascriptInterface
    @Deprecated
    public void printBottomFeedLine(final int num) throws Exception {
        this.feedlineNum = num;
    }

    /**
     * Same effect as printBottomFeedLine; both write feedlineNum.
     */
    @JavascriptInterface
    @Deprecated
    public void setBottomFeedLine(final int num) throws Exception {
        this.feedlineNum = num;
    }

    /**
     * Turns one template item into SDK cache entries, reading the printer's current Parameters,
     * changing font and alignment, and writing them back before each add. Content type 1 is text,
     * 2 takes the next image from data, and 3 and 4 add image files whose path is the item's
     * content. Position codes 5, 6 and 7 choose left, center and right; text with any other code
     * is left aligned, while image items with other codes add nothing. Since Parameters come from
     * the printer each time, settings from one item carry into the next unless overwritten.
     */
    private void PrintModel(@NonNull AIDLPrintModel printModel, Bitmap[] data) {
        Parameters currentLibPrintParams = mPosPrinter.getParameters();
        PosPrintStateInfo stateInfo = new PosPrintStateInfo();
        switch (printModel.getContentType()) {
            case 1:
                si(getClass(), LOG_PRINT, "-------增加文本打印数据------");
                si(getClass(), LOG_PRINT, "-------Add text print data------");
                si(getClass(), LOG_PRINT, "-------设置字体大小:" + printModel.getSize());
                si(getClass(), LOG_PRINT, "-------Set font size:" + printModel.getSize());
                // The template size is used directly as the SDK font size.
                currentLibPrintParams.setFontSize(printModel.getSize());
                // Reports size * 4 / 3 with integer division as the line height, e.g. size 24
                // gives 32 and size 10 gives 13.
                DataVerify.getInstance().verifyPrint(printModel.getSize() * 4 / 3);
                si(getClass(), LOG_PRINT, "-------增加文本打印数据1------");
                si(getClass(), LOG_PRINT, "-------Add text print data1------");
                si(getClass(), LOG_PRINT, "加粗 = " + printModel.getBold());
                si(getClass(), LOG_PRINT, "bold = " + printModel.getBold());
                si(getClass(), LOG_PRINT, "斜体 = " + printModel.getItalic());
                si(getClass(), LOG_PRINT, "italics= " + printModel.getItalic());
                // Effect codes written to the SDK: 0 normal, 1 bold, 2 italic, 3 bold and italic.
                if (printModel.getBold() && printModel.getItalic()) {
                    si(getClass(), LOG_PRINT, "加粗斜体 ");
                    si(getClass(), LOG_PRINT, "Bold italic ");
                    currentLibPrintParams.setFontEffet(3);
                } else if (printModel.getBold() && !printModel.getItalic()) {
                    si(getClass(), LOG_PRINT, "加粗");
                    si(getClass(), LOG_PRINT, "bold");
                    currentLibPrintParams.setFontEffet(1);
                } else if (printModel.getItalic() && !printModel.getBold()) {
                    si(getClass(), LOG_PRINT, "斜体");
                    si(getClass(), LOG_PRINT, "italic");
                    currentLibPrintParams.setFontEffet(2);
                } else {
                    si(getClass(), LOG_PRINT, "正常");
                    si(getClass(), LOG_PRINT, "normal");
                    currentLibPrintParams.setFontEffet(0);
                }
                switch (printModel.getPosition()) {
                    case 5:
                        currentLibPrintParams.setPrintAlign(0);
                        mPosPrinter.setParameters(currentLibPrintParams);
                        mPosPrinter.addTextToCurCache(printModel.getContent());
                        si(getClass(), LOG_PRINT, "left");
                        break;
                    case 6:
                        currentLibPrintParams.setPrintAlign(1);
                        mPosPrinter.setParameters(currentLibPrintParams);
                        mPosPrinter.addTextToCurCache(printModel.getContent());
                        si(getClass(), LOG_PRINT, "center");
                        break;
                    case 7:
                        currentLibPrintParams.setPrintAlign(2);
                        mPosPrinter.setParameters(currentLibPrintParams);
                        mPosPrinter.addTextToCurCache(printModel.getContent());
                        si(getClass(), LOG_PRINT, "right");
                        break;
                    default:
                        currentLibPrintParams.setPrintAlign(0);
                        mPosPrinter.setParameters(currentLibPrintParams);
                        mPosPrinter.addTextToCurCache(printModel.getContent());
                        si(getClass(), LOG_PRINT, "left");
                        break;
                }
                break;
            case 2:
                si(getClass(), LOG_PRINT, "-------增加JPG图片数据------");
                si(getClass(), LOG_PRINT, "-------Add JPG image data------");
                // A null array, a null entry or more image items than entries adds nothing and
                // raises no error; a null entry does not advance index, so the next image item
                // tries the same slot.
                if (data != null && index < data.length) {
                    if (data[index] != null) {
                        Bitmap bitmap = getFixedBitmap(data[index]);
                        // index is advanced before the file name is built, so the first image of a
                        // template is saved as jpg1.bmp, the second as jpg2.bmp.
                        index++;
                        int width = bitmap.getWidth();
                        DataVerify.getInstance().verifyPrint(bitmap.getHeight() * 4 / 3);
                        SaveBitmap saveBitmap = new SaveBitmap();
                        saveBitmap.saveBmp(bitmap, "jpg" + index + ".bmp");
                        // addBmpToCurCache gets a path built from the same file name that saveBmp
                        // was given.
                        jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/" + "jpg" + index + ".bmp";
                        si(getClass(), LOG_PRINT, "路径:" + jpg_url + " 宽度为:" + width);
                        si(getClass(), LOG_PRINT, "path:" + jpg_url + " width is:" + width);
                        // getFixedBitmap returns widths that are multiples of 8, so this test
                        // passes for its result; positions outside 5 to 7 still add nothing.
                        if (width % 8 == 0) {
                            switch (printModel.getPosition()) {
                                case 5:
                                    currentLibPrintParams.setPrintAlign(0);
                                    mPosPrinter.setParameters(currentLibPrintParams);
                                    mPosPrinter.addBmpToCurCache(jpg_url);
                                    break;
                                case 6:
                                    currentLibPrintParams.setPrintAlign(1);
                                    mPosPrinter.setParameters(currentLibPrintParams);
                                    mPosPrinter.addBmpToCurCache(jpg_url);
                                    break;
                                case 7:
                                    currentLibPrintParams.setPrintAlign(2);
                                    mPosPrinter.setParameters(currentLibPrintParams);
                                    mPosPrinter.addBmpToCurCache(jpg_url);
                                    break;
                            }
                        }
                    }
                }
                break;
            case 3:
                si(getClass(), LOG_PRINT, "-------增加一维码图片数据------");
                si(getClass(), LOG_PRINT, "-------Add one-dimensional image data------");
                si(getClass(), LOG_PRINT, "路径:" + printModel.getContent() + " 宽度为:" + printModel.getSize());
                si(getClass(), LOG_PRINT, "path:" + printModel.getContent() + " width is:" + printModel.getSize());
                // For this type the height estimate uses the item's height while the width check
                // below uses its size.
                DataVerify.getInstance().verifyPrint(printModel.getHeight() * 4 / 3);
                // Here size stands for the image width: a size such as 100 that is not divisible
                // by 8 drops the item with no error.
                if (printModel.getSize() % 8 == 0) {
                    switch (printModel.getPosition()) {
                        case 5:
                            currentLibPrintParams.setPrintAlign(0);
                            mPosPrinter.setParameters(currentLibPrintParams);
                            mPosPrinter.addBmpToCurCache(printModel.getContent());
                            break;
                        case 6:
                            currentLibPrintParams.setPrintAlign(1);
                            mPosPrinter.setParameters(currentLibPrintParams);
                            mPosPrinter.addBmpToCurCache(printModel.getContent());
                            break;
                        case 7:
                            currentLibPrintParams.setPrintAlign(2);
                            mPosPrinter.setParameters(currentLibPrintParams);
                            mPosPrinter.addBmpToCurCache(printModel.getContent());
                            break;
                    }
                }
                break;
            case 4:
                si(getClass(), LOG_PRINT, "-------增加二维码图片数据------");
                si(getClass(), LOG_PRINT, "-------Add two-dimensional image data------");
                si(getClass(), LOG_PRINT, "路径:" + printModel.getContent() + " 宽度为:" + printModel.getSize());
                si(getClass(), LOG_PRINT, "path:" + printModel.getContent() + " width is:" + printModel.getSize());
                // For this type size serves both as the height estimate and as the width check.
                DataVerify.getInstance().verifyPrint(printModel.getSize() * 4 / 3);
                if (printModel.getSize() % 8 == 0) {
                    switch (printModel.getPosition()) {
                        case 5:
                            currentLibPrintParams.setPrintAlign(0);
                            mPosPrinter.setParameters(currentLibPrintParams);
                            mPosPrinter.addBmpToCurCache(printModel.getContent());
                            break;
                        case 6:
                            currentLibPrintParams.setPrintAlign(1);
                            mPosPrinter.setParameters(currentLibPrintParams);
                            mPosPrinter.addBmpToCurCache(printModel.getContent());
                            break;
                        case 7:
                            currentLibPrintParams.setPrintAlign(2);
                            mPosPrinter.setParameters(currentLibPrintParams);
                            mPosPrinter.addBmpToCurCache(printModel.getContent());
                            break;
                    }
                }
                break;
        }
        si(getClass(), LOG_PRINT, "添加数据成功");
        si(getClass(), LOG_PRINT, "Add data success");
    }

    /**
     * Makes the bitmap width a multiple of 8 before printing. Widths over 384 are first capped at
     * 384, the height scaled with it. When the width is not a multiple of 8, both width and
     * height change by the same amount and the bitmap is rescaled. For example, 100x60 becomes
     * 96x56, 5x5 becomes 8x8, and 800x200 becomes 384x96. When the width is already a multiple of
     * 8 (including 0) and not over 384, the input bitmap is returned unchanged.
     */
    private Bitmap getFixedBitmap(@NonNull Bitmap data) {
        si(getClass(), LOG_PRINT, "getFixedBitmap");
        int fix = 0;
        int width = data.getWidth();
        int height = data.getHeight();
        si(getClass(), LOG_PRINT, "原来width = " + width + " 原来height = " + height);
        si(getClass(), LOG_PRINT, "The original width = " + width + " The original height = " + height);
        // 限制最大打印宽度
        if (width > 384) {
            // Integer division rounds down, e.g. 1000x333 becomes 384x127 before the multiple-of-8
            // step.
            height = height * 384 / width;
            width = 384;
        }
        fix = width % 8;
        // The second test makes a capped bitmap be rescaled even though 384 is already a multiple
        // of 8.
        if (fix != 0 || width != data.getWidth()) {
            if (width > 8) {
                si(getClass(), LOG_PRINT, "宽度大于8 缩放fix = " + fix);
                si(getClass(), LOG_PRINT, "The width is greater than 8 to scale fix = " + fix);
                width = width - fix;
                // Subtracting the same pixel count from both sides, rather than the same ratio,
                // shifts the aspect ratio slightly for non-square images.
                height = height - fix;
            } else {
                se(getClass(), LOG_PRINT, "图片宽度小于8，请确认图片是否存在异常");
                se(getClass(), LOG_PRINT, "The image width is less than 8，please confirm whether the picture is abnormal");
                // Only widths 1 to 7 reach here, since larger widths take the branch above; fix
                // becomes the distance up to 8.
                fix = 8 - fix;
                si(getClass(), LOG_PRINT, "宽度小于8 扩大fix = " + fix);
                si(getClass(), LOG_PRINT, "Width less than 8 expands fix = " + fix);
                width = width + fix;
                height = height + fix;
            }
            si(getClass(), LOG_PRINT, "width = " + width);
            si(getClass(), LOG_PRINT, "height = " + height);
            return Bitmap.createScaledBitmap(data, width, height, true);
        } else {
            return data;
        }
    }

    /**
     * Writes the font size straight into the SDK parameters whatever printType is.
     */
    @JavascriptInterface
    @Deprecated
    public void setFontSize(int size) throws Exception {
        Parameters currentLibPrintParams = mPosPrinter.getParameters();
        currentLibPrintParams.setFontSize(size);
        mPosPrinter.setParameters(currentLibPrintParams);
    }

    /**
     * Accepts only modes 0 and 2, checked by validateInclude, and points the SDK or the
     * PrinterLayout at a font file under /system/fonts/. The name may include subfolders but not a
     * segment equal to "..", which fontPathIn rejects with IllegalArgumentException.
     */
    @JavascriptInterface
    public void setPrintFont(String font) throws Exception {
        validateInclude(printType, "print typesetting type", 0, 2);
        String fontPath = fontPathIn("/system/fonts/", font);
        if (printType == 0) {
            Parameters currentLibPrintParams = mPosPrinter.getParameters();
            currentLibPrintParams.setFontName(fontPath);
            mPosPrinter.setParameters(currentLibPrintParams);
        } else if (printType == 2) {
            // A missing layout is created on demand so the font applies to the next mode 2 job.
            if (printerLayout != null) {
                printerLayout.setFontPath(fontPath);
            } else {
                printerLayout = new PrinterLayout(androidContext);
                printerLayout.setFontPath(fontPath);
            }
        }
    }

    /**
     * Same font lookup as setPrintFont but always targets PrinterLayout, skipping the mode check,
     * so it works even while another mode is active.
     */
    public void setPrintFontForLayout(String font) throws Exception {
        String fontPath = fontPathIn("/system/fonts/", font);
        if (printerLayout != null) {
            printerLayout.setFontPath(fontPath);
        } else {
            printerLayout = new PrinterLayout(androidContext);
            printerLayout.setFontPath(fontPath);
        }
    }

    /**
     * Joins baseDir and font after rejecting any segment exactly equal to ".." when the name is
     * split on "/" or "\". Example: "sub/a.ttf" gives "/system/fonts/sub/a.ttf", while "../a.ttf"
     * or "a\..\b" throws, and "a..b.ttf" passes since no segment is exactly "..". A null font is
     * not checked, and string concatenation then yields baseDir followed by "null".
     */
    private static String fontPathIn(String baseDir, String font) {
        if (font != null) {
            for (String part : font.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    throw new IllegalArgumentException("Invalid font name: " + font);
                }
            }
        }
        return baseDir + font;
    }

    /**
     * Valid only in mode 1 with font type 0, 1 or 2; the value is stored in printParams and used
     * by later mode 1 printing.
     */
    @JavascriptInterface
    @Deprecated
    public void setPrintFontForCppTypesetting(int index) throws Exception {
        validateEqual(printType, "print typesetting type", 1);
        validateInclude(index, "font type", 0, 1, 2);
        if (printType == 1) {
            printParams.setFontType(index);
        }
    }

    /**
     * Copies a font file named font into /sdcard/fonts/ with FileOperate, then points the SDK in
     * mode 0 or the PrinterLayout in mode 2 at that copy.
     */
    @JavascriptInterface
    public void setPrintFontByAsserts(@NonNull String font) throws Exception {
        validateInclude(printType, "print typesetting type", 0, 2);
        // Called only for its ".." check; the joined path is discarded and rebuilt below.
        fontPathIn("/sdcard/fonts/", font);
        if (printType == 0) {
            FileOperate.copyFileToSD(androidContext, font, "/sdcard/fonts/", font);
            Parameters currentLibPrintParams = mPosPrinter.getParameters();
            currentLibPrintParams.setFontName("/sdcard/fonts/" + font);
            mPosPrinter.setParameters(currentLibPrintParams);
        } else if (printType == 2) {
            FileOperate.copyFileToSD(androidContext, font, "/sdcard/fonts/", font);
            if (printerLayout != null) {
                printerLayout.setFontPath("/sdcard/fonts/" + font);
            } else {
                printerLayout = new PrinterLayout(androidContext);
                printerLayout.setFontPath("/sdcard/fonts/" + font);
            }
        }
    }

    /**
     * Sets the SDK's print-step-by-key-stroke flag to 1 when enabled and 0 when not. Template jobs
     * turn it off at start and the event listener turns it back on when a job ends; it needs
     * mPosPrinter to be open.
     */
    private void setPrintStepEnable(boolean isEnable) {
        int print_Step_parameters = 0;
        Parameters currentLibPrintParams = mPosPrinter.getParameters();
        if (isEnable) {
            print_Step_parameters = 1;
        } else {
            print_Step_parameters = 0;
        }
        currentLibPrintParams.setPrintStepByKeyStroke(print_Step_parameters);
        mPosPrinter.setParameters(currentLibPrintParams);
    }

    /**
     * Modes 0 and 2 both print through PosPrinter, so they share the SDK gray setting; mode 1
     * keeps its own in PrintService.
     */
    @JavascriptInterface
    public void setPrintGray(int gray) throws Exception {
        if (printType == 0 || printType == 2) {
            Parameters currentLibPrintParams = mPosPrinter.getParameters();
            currentLibPrintParams.setPrintGray(gray);
            mPosPrinter.setParameters(currentLibPrintParams);
        } else {
            PrintService.getInstance().setPrintGray(gray);
        }
    }

    /**
     * Each mode keeps line spacing in its own place: SDK parameters, printParams or PrinterLayout.
     * Switching printType afterwards does not carry the value over, and cleanCache in mode 2 sets
     * the layout spacing back to 0.
     */
    @JavascriptInterface
    public void setLineSpace(int space) throws Exception {
        if (printType == 0) {
            Parameters currentLibPrintParams = mPosPrinter.getParameters();
            currentLibPrintParams.setLineSpace(space);
            mPosPrinter.setParameters(currentLibPrintParams);
        } else if (printType == 1) {
            printParams.setLinespace(space);
        } else {
            if (printerLayout != null) {
                printerLayout.setLineSpace(space);
            } else {
                printerLayout = new PrinterLayout(androidContext);
                printerLayout.setLineSpace(space);
            }
        }

    }

    /**
     * Modes 0 and 2 hand the Parameters to the SDK unchanged. Mode 1 maps them to a format code:
     * size 24 or more gives 2, 18 to 23 gives 1 and smaller gives 0, each plus 10 when the effect
     * is 1 or 3. Italic alone is dropped. Example: size 20 bold gives format 11. An alignment
     * outside 0 to 2 leaves the previous one in printParams.
     */
    @JavascriptInterface
    @Deprecated
    public void setParameters(@NonNull Parameters parameters) throws Exception {
        if (printType == 0 || printType == 2) {
            mPosPrinter.setParameters(parameters);
        } else {
            if (parameters.getFontSize() >= 24) {
                if (parameters.getFontEffet() == 3 || parameters.getFontEffet() == 1) {
                    printParams.setFormat(12);
                } else {
                    printParams.setFormat(2);
                }
            } else if (parameters.getFontSize() >= 18) {
                if (parameters.getFontEffet() == 3 || parameters.getFontEffet() == 1) {
                    printParams.setFormat(11);
                } else {
                    printParams.setFormat(1);
                }
            } else {
                if (parameters.getFontEffet() == 3 || parameters.getFontEffet() == 1) {
                    printParams.setFormat(10);
                } else {
                    printParams.setFormat(0);
                }
            }
            switch (parameters.getPrintAlign()) {
                case 0:
                    printParams.setAlign(0);
                    break;
                case 1:
                    printParams.setAlign(1);
                    break;
                case 2:
                    printParams.setAlign(2);
                    break;
            }
            printParams.setLinespace(parameters.getLineSpace());
        }
    }

    /**
     * In mode 1, starts from the SDK Parameters and overwrites size, effect, alignment and line
     * space from printParams, reversing setParameters: format 11 reads back as size 18 with effect
     * 1. The round trip loses detail, e.g. size 20 bold set then read gives size 18 bold; unknown
     * formats read as 18 normal and unknown alignments as left.
     */
    @JavascriptInterface
    @Deprecated
    public Parameters getParameters() throws Exception {
        if (printType == 0 || printType == 2) {
            return mPosPrinter.getParameters();
        } else {
            Parameters parameters = mPosPrinter.getParameters();
            switch (printParams.getFormat()) {
                case 0:
                    parameters.setFontSize(12);
                    parameters.setFontEffet(0);
                    break;
                case 10:
                    parameters.setFontSize(12);
                    parameters.setFontEffet(1);
                    break;
                case 1:
                    parameters.setFontSize(18);
                    parameters.setFontEffet(0);
                    break;
                case 11:
                    parameters.setFontSize(18);
                    parameters.setFontEffet(1);
                    break;
                case 2:
                    parameters.setFontSize(24);
                    parameters.setFontEffet(0);
                    break;
                case 12:
                    parameters.setFontSize(24);
                    parameters.setFontEffet(1);
                    break;
                default:
                    parameters.setFontSize(18);
                    parameters.setFontEffet(0);
                    break;
            }
            switch (printParams.getAlign()) {
                case 0:
                    parameters.setPrintAlign(0);
                    break;
                case 1:
                    parameters.setPrintAlign(1);
                    break;
                case 2:
                    parameters.setPrintAlign(2);
                    break;
                default:
                    parameters.setPrintAlign(0);
                    break;
            }
            parameters.setLineSpace(printParams.getLinespace());
            return parameters;
        }
    }

    /**
     * Mode 1 is chosen only when Property reports the print library present; a request for 1
     * without it quietly becomes mode 2. Content already collected under the old mode stays where
     * it was put.
     */
    @JavascriptInterface
    public void setPrintTypesettingType(int index) throws Exception {
        validateInclude(index, "print type", 0, 1, 2);
        //判断是否存在打印排版库文件
        if (index == 1 && Property.getInstance().isPrintLibExist()) {
            printType = 1;
        } else if (index == 0) {
            printType = 0;//PrintLib
        } else {
            printType = 2;//PrintLayout
        }
    }

    @JavascriptInterface
    public int getPrintTypesettingType() throws Exception {
        return printType;
    }

    /**
     * Clears what the current mode has collected: in mode 0 the SDK cache, the batch list and the
     * image counter; in mode 2 the layout's views, line and bottom spacing plus the SDK cache; in
     * mode 1 the PrintService cache. printPixelheight is reset in every mode. Call it before
     * adding lines for a new job, since addPrintLine only appends.
     */
    @JavascriptInterface
    public void cleanCache() {
        printPixelheight = 0;
        if (printType == 0) {
            mPosPrinter.cleanCache();
            list_printData.clear();
            index = 0;
        } else if (printType == 2) {
            // With no layout yet there is nothing to remove, so only the SDK cache is cleared.
            if (printerLayout != null) {
                printerLayout.removeAllViews();
                printerLayout.setLineSpace(0);
                printerLayout.setBottomSpace(0);
            }
            mPosPrinter.cleanCache();
        } else {
            PrintService.getInstance().cleanCache();
        }
    }

    /**
     * mPosPrinter keeps pointing at the released instance; selectPosPrinter or the reconnect
     * receiver opens a new one.
     */
    public void release() {
        if (mPosPrinter != null) {
            mPosPrinter.release();
        }
    }

    /**
     * Appends one text line (type 0) or bitmap line (type 1), aligned 0 left, 1 center or 2 right,
     * to the store of the current mode. Mode 0 writes into the SDK cache at once, or into
     * list_printData when Property reports print optimization; mode 1 feeds PrintService with the
     * shared printParams; mode 2 adds a view to PrinterLayout. Nothing is printed until
     * beginPrint.
     */
    @JavascriptInterface
    public void addPrintLine(@NonNull PrintLine line) throws Exception {
        validateNull(line, "print model");
        validateInclude(line.getType(), "print type", 0, 1);//文本和图片。
        validateInclude(line.getPosition(), "print align", 0, 1, 2);//左中右
        if (printType == 0) {//PrintLib
            // Without optimization each line sets the SDK parameters and is added to the printer
            // cache immediately, so later parameter changes do not alter lines already cached.
            if (!Property.getInstance().ifSupportPrintOptimization()) {
                Parameters parameters = mPosPrinter.getParameters();
                switch (line.getType()) {
                    case 0:
                        TextPrintLine textModel = (TextPrintLine) line;
                        validateNull(textModel.getContent(), "print text");
                        validateMinNumber(textModel.getSize(), "text size", 0);
                        si(getClass(), LOG_PRINT, "-------text size >>" + textModel.getSize());
                        parameters.setFontSize(textModel.getSize());
                        // Example: text size 24 reports a height of 32.
                        DataVerify.getInstance().verifyPrint(textModel.getSize() * 4 / 3);//求出文本打印的高度
                        si(getClass(), LOG_PRINT, "bold = " + textModel.isBold());
                        si(getClass(), LOG_PRINT, "italics= " + textModel.isItalic());
                        if (textModel.isBold() && textModel.isItalic()) {
                            si(getClass(), LOG_PRINT, "加粗斜体 ");
                            si(getClass(), LOG_PRINT, "Bold italic ");
                            parameters.setFontEffet(3);
                        } else if (textModel.isBold() && !textModel.isItalic()) {
                            si(getClass(), LOG_PRINT, "加粗");
                            si(getClass(), LOG_PRINT, "bold");
                            parameters.setFontEffet(1);
                        } else if (textModel.isItalic() && !textModel.isBold()) {
                            si(getClass(), LOG_PRINT, "斜体");
                            si(getClass(), LOG_PRINT, "italic");
                            parameters.setFontEffet(2);
                        } else {
                            si(getClass(), LOG_PRINT, "正常");
                            si(getClass(), LOG_PRINT, "normal");
                            parameters.setFontEffet(0);
                        }
                        switch (textModel.getPosition()) {
                            case 0:
                                parameters.setPrintAlign(0);
                                mPosPrinter.setParameters(parameters);
                                mPosPrinter.addTextToCurCache(textModel.getContent());
                                si(getClass(), LOG_PRINT, "left");
                                break;
                            case 1:
                                parameters.setPrintAlign(1);
                                mPosPrinter.setParameters(parameters);
                                mPosPrinter.addTextToCurCache(textModel.getContent());
                                si(getClass(), LOG_PRINT, "center");
                                break;
                            case 2:
                                parameters.setPrintAlign(2);
                                mPosPrinter.setParameters(parameters);
                                mPosPrinter.addTextToCurCache(textModel.getContent());
                                si(getClass(), LOG_PRINT, "right");
                                break;
                            default:
                                parameters.setPrintAlign(0);
                                mPosPrinter.setParameters(parameters);
                                mPosPrinter.addTextToCurCache(textModel.getContent());
                                si(getClass(), LOG_PRINT, "left");
                                break;
                        }
                        break;
                    case 1:
                        si(getClass(), LOG_PRINT, "-------Add JPG image data------");
                        BitmapPrintLine bitmapModel = (BitmapPrintLine) line;
                        validateNull(bitmapModel.getBitmap(), "print bitmap");
                        Bitmap bitmap = bitmapModel.getBitmap();
                        // The bitmap is brought to a width that is a multiple of 8, at most 384,
                        // before it is saved.
                        bitmap = getFixedBitmap(bitmap);
                        si(getClass(), LOG_PRINT, "width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                        DataVerify.getInstance().verifyPrint(bitmap.getHeight() * 4 / 3);
                        if (bitmapSaver == null) {
                            bitmapSaver = new SaveBitmap();
                        }
                        // index is not advanced on this path, so each bitmap added here gets the
                        // same file name and path jpg<index>.bmp.
                        bitmapSaver.saveBmp(bitmap, "jpg" + index + ".bmp");
                        jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/" + "jpg" + index + ".bmp";
                        si(getClass(), LOG_PRINT, "path:" + jpg_url);
                        switch (bitmapModel.getPosition()) {
                            case 0:
                                parameters.setPrintAlign(0);
                                mPosPrinter.setParameters(parameters);
                                mPosPrinter.addBmpToCurCache(jpg_url);//此时字宽必须为8的倍数，否则可能打印不出
                                break;
                            case 1:
                                parameters.setPrintAlign(1);
                                mPosPrinter.setParameters(parameters);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 2:
                                parameters.setPrintAlign(2);
                                mPosPrinter.setParameters(parameters);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // With optimization, lines are collected as PrintData objects and sent in one
                // batch by beginPrint instead of going to the cache one by one.
                Parameters parameters = mPosPrinter.getParameters();
                switch (line.getType()) {
                    case 0:
                        TextPrintLine textModel = (TextPrintLine) line;
                        validateNull(textModel.getContent(), "print text");
                        validateMinNumber(textModel.getSize(), "text size", 0);
                        si(getClass(), LOG_PRINT, "-------text size >>" + textModel.getSize());
                        parameters.setFontSize(textModel.getSize());
                        DataVerify.getInstance().verifyPrint(textModel.getSize() * 4 / 3);//求出文本打印的高度
                        si(getClass(), LOG_PRINT, "bold = " + textModel.isBold());
                        si(getClass(), LOG_PRINT, "italics= " + textModel.isItalic());
                        if (textModel.isBold() && textModel.isItalic()) {
                            si(getClass(), LOG_PRINT, "加粗斜体 ");
                            si(getClass(), LOG_PRINT, "Bold italic ");
                            parameters.setFontEffet(3);
                        } else if (textModel.isBold() && !textModel.isItalic()) {
                            si(getClass(), LOG_PRINT, "加粗");
                            si(getClass(), LOG_PRINT, "bold");
                            parameters.setFontEffet(1);
                        } else if (textModel.isItalic() && !textModel.isBold()) {
                            si(getClass(), LOG_PRINT, "斜体");
                            si(getClass(), LOG_PRINT, "italic");
                            parameters.setFontEffet(2);
                        } else {
                            si(getClass(), LOG_PRINT, "正常");
                            si(getClass(), LOG_PRINT, "normal");
                            parameters.setFontEffet(0);
                        }
                        switch (textModel.getPosition()) {
                            case 0:
                                parameters.setPrintAlign(0);
                                si(getClass(), LOG_PRINT, "left");
                                list_printData.add(mPosPrinter.new PrintData(parameters, true, textModel.getContent()));
                                break;
                            case 1:
                                parameters.setPrintAlign(1);
                                si(getClass(), LOG_PRINT, "center");
                                list_printData.add(mPosPrinter.new PrintData(parameters, true, textModel.getContent()));
                                break;
                            case 2:
                                parameters.setPrintAlign(2);
                                si(getClass(), LOG_PRINT, "right");
                                list_printData.add(mPosPrinter.new PrintData(parameters, true, textModel.getContent()));
                                break;
                            default:
                                parameters.setPrintAlign(0);
                                si(getClass(), LOG_PRINT, "left");
                                list_printData.add(mPosPrinter.new PrintData(parameters, true, textModel.getContent()));
                                break;
                        }
                        break;
                    case 1:
                        si(getClass(), LOG_PRINT, "-------Add JPG image data------");
                        BitmapPrintLine bitmapModel = (BitmapPrintLine) line;
                        validateNull(bitmapModel.getBitmap(), "print bitmap");
                        Bitmap bitmap = bitmapModel.getBitmap();
                        bitmap = getFixedBitmap(bitmap);
                        si(getClass(), LOG_PRINT, "width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                        DataVerify.getInstance().verifyPrint(bitmap.getHeight() * 4 / 3);
                        if (bitmapSaver == null) {
                            bitmapSaver = new SaveBitmap();
                        }
                        switch (bitmapModel.getPosition()) {
                            case 0:
                                parameters.setPrintAlign(0);
                                list_printData.add(mPosPrinter.new PrintData(parameters, bitmap));
                                break;
                            case 1:
                                parameters.setPrintAlign(1);
                                list_printData.add(mPosPrinter.new PrintData(parameters, bitmap));
                                break;
                            case 2:
                                parameters.setPrintAlign(2);
                                list_printData.add(mPosPrinter.new PrintData(parameters, bitmap));
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (printType == 1) {//AIDL_Printer
            // Bold picks the plus-10 format code by the same size thresholds as setParameters;
            // italic has no effect in mode 1.
            switch (line.getType()) {
                case 0:
                    TextPrintLine textModel = (TextPrintLine) line;
                    validateNull(textModel.getContent(), "print text");
                    validateMinNumber(textModel.getSize(), "text size", 0);
                    si(getClass(), LOG_PRINT, "-------text size >>" + textModel.getSize());
                    DataVerify.getInstance().verifyPrint(textModel.getSize() * 4 / 3);//求出文本打印的高度
                    si(getClass(), LOG_PRINT, "bold = " + textModel.isBold());
                    si(getClass(), LOG_PRINT, "italics= " + textModel.isItalic());
                    if (textModel.getSize() >= 24) {
                        if (textModel.isBold()) {
                            printParams.setFormat(12);
                        } else {
                            printParams.setFormat(2);
                        }
                    } else if (textModel.getSize() >= 18) {
                        if (textModel.isBold()) {
                            printParams.setFormat(11);
                        } else {
                            printParams.setFormat(1);
                        }
                    } else {
                        if (textModel.isBold()) {
                            printParams.setFormat(10);
                        } else {
                            printParams.setFormat(0);
                        }
                    }
                    switch (textModel.getPosition()) {
                        case 0:
                            printParams.setAlign(0);
                            break;
                        case 1:
                            printParams.setAlign(1);
                            break;
                        case 2:
                            printParams.setAlign(2);
                            break;
                    }
                    // format and align stay in the shared printParams, so later mode 1 lines that
                    // skip a setting inherit it from this one.
                    PrintService.getInstance().addTextToCurCache(textModel.getContent(), printParams);
                    break;
                case 1:
                    si(getClass(), LOG_PRINT, "-------增加JPG图片数据------");
                    si(getClass(), LOG_PRINT, "-------Add JPG image data------");
                    BitmapPrintLine bitmapModel = (BitmapPrintLine) line;
                    validateNull(bitmapModel.getBitmap(), "print bitmap");
                    Bitmap bitmap = bitmapModel.getBitmap();
                    Bitmap fixedBitmap = getFixedBitmap(bitmap);
                    si(getClass(), LOG_PRINT, "图片宽:" + fixedBitmap.getWidth() + " 图片高:" + fixedBitmap.getHeight());
                    si(getClass(), LOG_PRINT, "width:" + fixedBitmap.getWidth() + " height:" + fixedBitmap.getHeight());
                    DataVerify.getInstance().verifyPrint(fixedBitmap.getHeight() * 4 / 3);
                    switch (bitmapModel.getPosition()) {
                        case 0:
                            printParams.setAlign(0);
                            break;
                        case 1:
                            printParams.setAlign(1);
                            break;
                        case 2:
                            printParams.setAlign(2);
                            break;
                    }
                    DataVerify.getInstance().verifyPrint(bitmap.getHeight());//求出图片打印的高度
                    PrintService.getInstance().addBmpToCurCache(bitmap, printParams);
                    break;
                default:
                    break;
            }
        } else {//PrintLayout
            // The layout is created on demand, so lines can be added even when it was never built.
            if (printerLayout == null) {
                printerLayout = new PrinterLayout(androidContext);
            }
            switch (line.getType()) {
                case 0:
                    printerLayout.addText((TextPrintLine) line);
                    break;
                case 1:
                    printerLayout.addBitmap((BitmapPrintLine) line);
                    break;
            }
        }
    }

    /**
     * Starts printing what addPrintLine collected. On devices whose model string matches the
     * check, a battery level under 15 percent ends the call with PRINTER_ERROR_LOW_BATTERY sent
     * straight to the given listener before it is stored. Mode 0 prints the SDK cache plus any
     * batch list, mode 1 leaves the callback to PrintService, and mode 2 renders the layout to a
     * bitmap and prints its raw bytes. Unlike the template methods, it neither turns off
     * key-stroke stepping nor clears anything.
     */
    @JavascriptInterface
    public void beginPrint(@NonNull final OnPrinterListener printer_callback) {
        si(getClass(), "printType:" + printType);
        /* P8000机型判断电量，如果小于15%则不允许打印 */
        try {
            if (Build.MODEL.contains("P8000")) {
                if (ServiceManager.getInstence().getBattery() != null) {
                    int batteryPercent = ServiceManager.getInstence().getBattery().getBatteryLevel();
                    si(getClass(), "BatteryInfo:" + ServiceManager.getInstence().getBattery().toString());
                    // Example: 14 percent stops the job, 15 percent prints.
                    if (batteryPercent < 15) {
                        printer_callback.onError(PRINTER_ERROR_LOW_BATTERY, null);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PrinterBinder.this.printer_callback = printer_callback;
        if (printType == 0) {//PrintLib
            // onStart is sent before print is asked for, so it arrives even when the SDK then
            // reports an error.
            printerListener.onStart();
            mPosPrinter.setOnEventListener(mPrintEventListener);
            si(getClass(), "list_printData size" + list_printData.size());
            si(getClass(), "Property.getInstance().ifSupportPrintOptimization()：" + Property.getInstance().ifSupportPrintOptimization());
            // The batch is sent only when optimization is on, and it is not emptied here, so a
            // second beginPrint without cleanCache sends it again.
            if (Property.getInstance().ifSupportPrintOptimization() && list_printData != null && list_printData.size() > 0) {
                mPosPrinter.addBatchDataToCache(list_printData);
            }
            mPosPrinter.print();
        } else if (printType == 1) {//AIDL_Printer
            PrintService.getInstance().print(PrinterBinder.this.printer_callback);
        } else {//PrintLayout
            // Printing happens inside the success callback; failure and an empty bitmap or buffer
            // both end in onError with PRINTER_ERROR_OTHER.
            printerLayout.viewToBitmap(new PrinterLayout.ViewToBitmapListener() {
                @Override
                public void success(Bitmap bitmap) {
                    if (bitmap != null) {
                        // Stored so getPrintPixelHeight can report how tall the printed image was.
                        printPixelheight = bitmap.getHeight();
                        se(getClass(), "printPixelheight:" + printPixelheight);
                        byte[] printbuffer = SaveBitmap.bitmapToByteArray(bitmap, false);
                        if (printbuffer != null) {
                            printerListener.onStart();
                            mPosPrinter.setOnEventListener(mPrintEventListener);
                            mPosPrinter.addRawDataToCache(printbuffer);
                            mPosPrinter.print();
                        } else {
                            failure();
                        }
                    } else {
                        failure();
                    }
                }

                @Override
                public void failure() {
                    printerListener.onError(PRINTER_ERROR_OTHER, "PrinterLayout get bitmap error!");
                }
            });
        }
    }

    /**
     * Hands the text directly to the SDK, without going through printType, the cache methods of
     * this class or its listeners.
     */
    @JavascriptInterface
    @Deprecated
    public void printText(@NonNull String text) {
        mPosPrinter.printText(text);
    }

    /**
     * Returns -1 in modes 0 and 1; in mode 2 it returns 0 until a layout print has produced a
     * bitmap, and 0 again after cleanCache.
     */
    public int getPrintPixelHeight() {
        if (printType == 2) {
            return printPixelheight;
        } else {
            return -1;
        }
    }

    /**
     * Passes the feed setting to the SDK and drops its return value; PrintStepI returns it
     * instead.
     */
    @JavascriptInterface
    public void PrintStep(int param) throws Exception {
        mPosPrinter.setPrintCtrlFeed(param);
    }

    @JavascriptInterface
    @Deprecated
    public int PrintStepI(int param) throws Exception {
        return mPosPrinter.setPrintCtrlFeed(param);
    }

    /**
     * Forwards to the two-argument feed overload and returns the SDK's result as is.
     */
    @JavascriptInterface
    @Deprecated
    public int PrintStepByBlackTag(int maxLine, int posTop) {
        return mPosPrinter.setPrintCtrlFeed(maxLine, posTop);
    }

    /**
     * Forwards to the three-argument feed overload and returns the SDK's result as is.
     */
    @JavascriptInterface
    @Deprecated
    public int PrintStepByBlackTagMax(int space, int maxLine, int posTop) {
        return mPosPrinter.setPrintCtrlFeed(space, maxLine, posTop);
    }

    /**
     * 获取当前打印机状态：是否有纸
     **/
    @JavascriptInterface
    public boolean queryIfHavePaper() {
        // Always reads printer 0, even after selectPosPrinter has opened another one.
        PosPrinterInfo printerInfo = new PosPrinterInfo();
        PosPrinter.getPrinterInfo(0, printerInfo);//获取当前打印机参数
        return printerInfo.mHavePaper > 0;
    }

    /**
     * Replaces the stored listener, so events of a job already running go to the new one; passing
     * null silences them because printerListener skips a null listener.
     */
    @JavascriptInterface
    public void refreshCallBack(OnPrinterListener printer_callback) {
        this.printer_callback = printer_callback;
    }

    /**
     * Internal relay so SDK events and local errors share one null-checked path to
     * printer_callback.
     */
    private interface PrinterListener {
        void onStart();

        void onFinish();

        void onError(int errorCode, String errorMessage);
    }

    /**
     * printer_callback is read when each event fires, not when the job started, so a listener
     * swapped mid-job gets the remaining events.
     */
    private PrinterListener printerListener = new PrinterListener() {
        @Override
        public void onStart() {
            if (printer_callback != null) {
                if (LOG_PRINT) si(getClass(), "printerListener.onStart");
                printer_callback.onStart();
            }
        }

        @Override
        public void onFinish() {
            if (printer_callback != null) {
                if (LOG_PRINT) si(getClass(), "printerListener.onFinish");
                printer_callback.onFinish();
            }
        }

        public void onError(int errorCode, String errorMessage) {
            if (printer_callback != null) {
                if (LOG_PRINT)
                    si(getClass(), "printerListener.onError:" + errorCode + ":" + errorMessage);
                printer_callback.onError(errorCode, errorMessage);
            }
        }
    };
    private PrinterLayout printerLayout;
    /**
     * On the reconnect broadcast, opens printer 0 again when any printer exists and replaces
     * mPosPrinter, so a printer chosen with selectPosPrinter is replaced by printer 0. The event
     * listener is attached to the new instance only by the next print or beginPrint.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (LOG_PRINT) {
                se(getClass(), "底层service出现异常，重新初始化打印机实例");
                se(getClass(), "The underlying service has an exception，reinitializes the printer instance");
            }
            //重新初始化打印机实例
            if (PosPrinter.getNumberOfPrinters() > 0) {
                PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, posPrinterInfo);
                if (posPrinterInfo.mPixelX != 1048575) {
                    if (LOG_PRINT) {
                        si(getClass(), "获取打印机X轴像素点长度为" + posPrinterInfo.mPixelX);
                        si(getClass(), "Get the printer X axis pixel point length " + posPrinterInfo.mPixelX);
                    }
                }
                mPosPrinter = PosPrinter.open(0);
            }
        }
    };
    /**
     * Maps SDK error codes to this class's codes: 1 over-heat, 2 no paper, 4 with extra 8 and 6 or
     * 8 low battery, anything else other. Code 4 with any other extra sends no error at all. Every
     * error turns key-stroke stepping back on.
     */
    EventListener mPrintEventListener = new EventListener() {
        @Override
        public void onError(PosPrinter printer, int what, int extra) {
            si(getClass(), LOG_PRINT, "打印onError返回 status = " + what + " extra = " + extra);
            si(getClass(), LOG_PRINT, "Print onError to return status = " + what + " extra = " + extra);
            switch (what) {
                case 1:
                    printerListener.onError(PRINTER_ERROR_OVER_HEAT, "Printer overheat");
                    break;
                case 2:
                    printerListener.onError(PRINTER_ERROR_NO_PAPER, "Printer needs paper");
                    break;
                case 4:
                    if (extra == 8) {
                        printerListener.onError(PRINTER_ERROR_LOW_BATTERY, "The battery doesn't exist");
                    }
                    break;
                case 6:
                case 8:
                    printerListener.onError(PRINTER_ERROR_LOW_BATTERY, "The battery doesn't exist");
                    break;
                default:
                    printerListener.onError(PRINTER_ERROR_OTHER, "Other errors");
                    break;
            }
            si(getClass(), LOG_PRINT, "finishBroadcast---");
            si(getClass(), LOG_PRINT, "unregister");
            setPrintStepEnable(true);
        }

        // Decides from the state read back from the SDK, not from what or extra: state 1 counts as
        // the job finished and sends onFinish and turns stepping back on, while other states are
        // only logged.
        @Override
        public void onInfo(PosPrinter printer, int what, int extra) {
            PosPrintStateInfo stateInfo = new PosPrintStateInfo();
            mPosPrinter.getPrintStateInfo(stateInfo);
            int status = stateInfo.mState;
            si(getClass(), LOG_PRINT, "打印onInfo返回 status = " + status + " what = " + what + " extra = " + extra);
            si(getClass(), LOG_PRINT, "Print onInfo to return status = " + status + " what = " + what + " extra = " + extra);
            if (status == 1) {
                printerListener.onFinish();
                setPrintStepEnable(true);
            }
        }

        // Cursor updates from the SDK are ignored.
        @Override
        public void onCursorChanged(PosPrinter printer,
                                    int cursorX,
                                    int cursorY,
                                    int cursorWidth,
                                    int cursorHeight) {

        }
    };
}
