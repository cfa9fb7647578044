/*
 * Turns text and bitmaps into dot-matrix print data, laid out as rows of 48 bytes that each cover
 * 384 dots. Text is encoded as GB18030 and rendered by native methods from the
 * bw_printer_collecter library. Bitmaps are converted in Java by thresholding each pixel's
 * luminance. The static initializer loads that library and records in Property whether it loaded.
 * init() reads the printer type and may raise the shared, mutable ONETIME value, and each
 * qualifying call multiplies it again.
 */
package com.tormerix.print;

import android.graphics.Bitmap;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.printService.PrintParams;
import com.tormerix.utils.BCDHelper;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import java.io.UnsupportedEncodingException;

/**
 * 点阵存储类
 *
 */
public class DataCollecter {
    /**
     * 一次最大输出像素
     */
    public static final int ONEPIXS = 384;
    /**
     * 每行点阵字节数
     */
    public static final int ONELINE = 48;
    /**
     * LEFT, CENTER and RIGHT (0, 1, 2) are the values getBmpPrintData switches on; FS, ST and KT
     * reuse the same numbers, so a value's meaning depends on which parameter receives it.
     */
    public static final int CENTER = 1;

    public static final int FS = 1;//系统文字信息点阵
    public static final int LEFT = 0;//对齐方式 左对齐

    public static final int ST = 0;//打印模式 汉字模式
    public static final int RIGHT = 2;//对齐方式 右对齐

    public static final int KT = 2;//打印模式 点阵模式


    /**
     * These three plain formats (0 to 2) and the bold ones below (10 to 12) are what
     * PrintJsonFactory stores as the format passed to the native text renderers.
     */
    public static final int FONT_16x16 = 0x00;//打印字符点阵  16x16

    public static final int FONT_24x24 = 0x01;//打印字符点阵  24x24

    public static final int FONT_32x32 = 0x02;//打印字符点阵  32x32


    public static final int FONT_16x16_B = 10;//打印字符点阵  16x16 粗体

    public static final int FONT_24x24_B = 11;//打印字符点阵  24x24 粗体

    public static final int FONT_32x32_B = 12;//打印字符点阵  32x32 粗体


    /**
     * ZOOM_1X1 is the zoom that PrintParams fills in when a constructor is not given one.
     */
    public static final int ZOOM_1X1 = 0;

    public static final int ZOOM_1X2 = 1;

    public static final int ZOOM_2X1 = 2;

    public static final int ZOOM_2X2 = 3;

    public static final int ZOOM_3X2 = 4;

    public static final int ZOOM_4X3 = 5;

    /**
     * Starts at 20; init() multiplies it by 4 for one printer type, giving 80.
     */
    public static int ONETIME = 20;//非4k每次给打印机20个数据

    static {
        try {
            // A failed load throws UnsatisfiedLinkError, an Error rather than an Exception, so
            // Throwable is caught to keep class loading from failing; the native methods below
            // would then throw when called.
            System.loadLibrary("bw_printer_collecter");
            LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT, "存在bw_printer_collecter库");
            LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT, "Existing bw_printer_collecter library");
            // Other code can read this flag before relying on the native methods.
            Property.getInstance().setPrintLibExist(true);
        } catch (Throwable e) {
            LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT, "无bw_printer_collecter库");
            LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT, "No bw_printer_collecter library");
            Property.getInstance().setPrintLibExist(false);
        }
    }

    /**
     * 获取底座打印机信息
     */
    public static void init() {
        PosPrinterInfo info = new PosPrinterInfo();
        // Fills info for printer index 0; only mType is read afterwards.
        PosPrinter.getPrinterInfo(0, info);
        if (info.mType == 5) {
            // The multiplication is not guarded, so a second call with the same type gives 320.
            ONETIME = ONETIME * 4;//底座打印机使用4k缓存
            LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "底座打印机，使用4k缓存");
        }
    }


    /**
     * 获取普通文字的点阵
     */
    public static byte[] getTextPrintData(String to_print, PrintParams params) {
        // Returns null instead of print data when either argument is missing.
        if (to_print == null || params == null) {
            return null;
        }
        byte[] GBKbyte = null;
        try {
            // datalen is the encoded byte count, not the character count; for example "A中" is 3
            // bytes, 1 for the ASCII letter and 2 for the ideograph.
            GBKbyte = to_print.getBytes("GB18030");
            String debugHexString = BCDHelper.hex2DebugHexString(GBKbyte, GBKbyte.length);
            LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "GBK字符数据为 " + debugHexString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "准备获取TEXT数据！！！！");
        LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "Get ready to get the TEXT data！！！！");
        // The NoFeed flag picks the native variant; both receive the same seven arguments.
        if(params.isNoFeed()){
            LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "NoFeed！！！！");
            return GetPrintDataByFontTypeNoFeed(params.getFormat(), GBKbyte, GBKbyte.length, params.getLinespace(), params.getAlign(),params.getZoom(), params.getFontType());
        }
        return GetPrintDataByFontType(params.getFormat(), GBKbyte, GBKbyte.length, params.getLinespace(), params.getAlign(),params.getZoom(), params.getFontType());
    }

    public native static byte[] GetPrintData(int fs, byte[] data, int datalen, int linespace, int align, int zoom);

    public native static byte[] GetPrintDataByFontType(int format, byte[] data, int datalen, int linespace, int align, int zoom, int fontType);

    public native static byte[] GetPrintDataByFontTypeNoFeed(int format, byte[] data, int datalen, int linespace, int align, int zoom, int fontType);

    public native static byte[] GetBitmapPrintData(Bitmap bmp, int linespace, int align);

    /**
     * @param bmp 需要打印的位图
     * @param params 打印参数（对齐方式、走纸行数）
     * @return byte[] :打印数据
     */
    public static byte[] getBmpPrintData(Bitmap bmp, PrintParams params) {
        int i, j;
        // The new array is all zeros, so the extra linespace rows stay blank; for example a
        // 100-row bitmap with linespace 24 gives 124 × 48 = 5952 bytes.
        byte[] pixdata = new byte[(bmp.getHeight() + params.getLinespace()) * ONELINE];
        int pixwidth;
        int linewidth;
        int pixheight = bmp.getHeight();
        pixwidth = bmp.getWidth();
        LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "pixwidth " + pixwidth);
        /**
         * 每行点阵字节数
         */
        linewidth = Math.min((pixwidth + 7) / 8, ONELINE);
        LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "pixheight " + pixheight);
        LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "linewidth " + linewidth);
        // lm is the left margin in bytes; for a 200-pixel width, linewidth is 25, so CENTER gives
        // (48 − 25) / 2 = 11, RIGHT gives 23, and an unknown align keeps 0, the same as LEFT.
        int lm = 0;
        switch (params.getAlign()) {
            case CENTER:
                lm = (ONELINE - linewidth) / 2;
                break;
            case RIGHT:
                lm = ONELINE - linewidth;
                break;
            case LEFT:
                lm = 0;
                break;
            default:
                break;
        }
        // Each bitmap row i starts at byte i × 48; the inner loop stops at the bitmap width or at
        // linewidth bytes, whichever comes first.
        for (i = 0; i < pixheight; i++) {
            for (j = 0; j < pixwidth && j / 8 < linewidth; j++) {
                int pix = bmp.getPixel(j, i);
                // 灰度值，不大于95视为黑点
                int fgray = ((pix & 0xff0000) >> 16) * 30 + ((pix & 0xff00) >> 8) * 59 + (pix & 0xff) * 11;
                // The weights add up to 100, so after the division fgray is 0 to 255; pure red
                // gives 255 × 30 / 100 = 76, which is 95 or less and so prints black.
                fgray = fgray / 100;
                int bw = 0;
                if (fgray <= 95) {
                    bw = 1;
                }
                // Each pixel sets one bit, most significant bit first, so pixel 0 of a byte is bit
                // 7. Columns beyond 384 pixels are not printed.
                pixdata[i * ONELINE + lm + j / 8] |= (byte) (bw << (7 - j % 8));
            }
        }

        // Rows past the bitmap height are the zeroed feed rows.
        return pixdata;
    }
}
