/*
 * Builds a print page as an Android view tree: addText and addBitmap each append one child to this
 * vertical white column, and the setters store a font, a gap between lines and a bottom margin.
 * The gap and margin take effect only in viewToBitmap, which turns them into margins and padding,
 * measures the column at exactly PRINT_WIDTH with unbounded height, lays it out and draws it into
 * a bitmap handed to the listener. The font is read when each text line is added, so setFontPath
 * must come before the lines it should affect.
 */
package com.tormerix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerix.log.LogUtil;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;

import java.io.File;

/**
 * 打印排版（PrintLayout）：把文字行和图片行按打印机宽度排成一列，再画成一张位图
 * Lays text and bitmap lines out in one column at the printer width (384 dots) and renders them
 * to one Bitmap, black on white.
 */
public class PrinterLayout extends LinearLayout {
    /**
     * 打印宽度（点）/ print width in dots
     */
    public static final int PRINT_WIDTH = 384;

    /**
     * Read by each later addText; lines already added keep the typeface they were given.
     */
    private Typeface typeface = Typeface.DEFAULT;
    /**
     * Both spacings are applied only in viewToBitmap, and their setters clamp negative values to
     * 0.
     */
    private int lineSpace = 0;
    private int bottomSpace = 0;

    /**
     * Called on the thread that ran viewToBitmap, before that call returns.
     */
    public interface ViewToBitmapListener {
        void success(Bitmap bitmap);

        void failure();
    }

    public PrinterLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * 设置字体文件；文件不存在或无法读取时保留原字体
     * Font file for the text lines; an unreadable file keeps the current font.
     */
    public void setFontPath(String fontPath) {
        try {
            if (fontPath != null && new File(fontPath).exists()) {
                // createFromFile can throw for a file that exists but is not a usable font; the
                // catch then keeps the previous typeface.
                typeface = Typeface.createFromFile(fontPath);
            } else {
                LogUtil.se(getClass(), LogUtil.LOG_PRINT, "font not found: " + fontPath);
            }
        } catch (Exception e) {
            LogUtil.se(getClass(), LogUtil.LOG_PRINT, "font not loaded: " + fontPath);
        }
    }

    /**
     * 行间距（点）/ space between lines, in dots
     */
    public void setLineSpace(int lineSpace) {
        this.lineSpace = Math.max(0, lineSpace);
    }

    /**
     * 底部留白（点）/ blank space after the last line, in dots
     */
    public void setBottomSpace(int bottomSpace) {
        this.bottomSpace = Math.max(0, bottomSpace);
    }

    public void addText(TextPrintLine line) {
        TextView textView = new TextView(getContext());
        textView.setText(line.getContent());
        textView.setTextColor(Color.BLACK);
        // Drops the extra font padding above and below the glyphs, so the space between lines is
        // what lineSpace sets.
        textView.setIncludeFontPadding(false);
        if (line.getSize() > 0) {
            // Sizes are raw pixels, which are printer dots here; a size of 0 or less keeps the
            // TextView's default size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, line.getSize());
        }
        // The two flags combine: bold and italic together give BOLD_ITALIC, and neither gives
        // NORMAL.
        int style = Typeface.NORMAL;
        if (line.isBold() && line.isItalic()) {
            style = Typeface.BOLD_ITALIC;
        } else if (line.isBold()) {
            style = Typeface.BOLD;
        } else if (line.isItalic()) {
            style = Typeface.ITALIC;
        }
        textView.setTypeface(typeface, style);
        textView.setGravity(gravityOf(line));
        // The full-width view lets the text gravity align each line within the 384-dot row.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addBitmap(BitmapPrintLine line) {
        // A line without a bitmap adds no child, so it also gets no gap in viewToBitmap.
        if (line.getBitmap() == null) {
            return;
        }
        ImageView imageView = new ImageView(getContext());
        // With adjustViewBounds and maxWidth, a wider image is shrunk keeping its aspect ratio,
        // e.g. 768x200 becomes 384x100; narrower images keep their size.
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(PRINT_WIDTH);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(line.getBitmap());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Images wrap their content, so they are aligned by layout gravity, not by the view's own
        // gravity as text is.
        params.gravity = gravityOf(line);
        addView(imageView, params);
    }

    /**
     * Any position other than CENTER or RIGHT, including an unknown value, aligns left.
     */
    private static int gravityOf(PrintLine line) {
        switch (line.getPosition()) {
            case PrintLine.CENTER:
                return Gravity.CENTER_HORIZONTAL;
            case PrintLine.RIGHT:
                return Gravity.RIGHT;
            default:
                return Gravity.LEFT;
        }
    }

    /**
     * 排版并画成位图：宽 384，高为内容高度加底部留白
     * Measures at 384 dots, lays out, and draws into a new Bitmap; failure() when there is nothing
     * to draw.
     */
    public void viewToBitmap(ViewToBitmapListener listener) {
        try {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                // Every line but the first gets the gap above it, so n lines get n-1 gaps; running
                // this again sets the same margins rather than adding to them.
                params.topMargin = i == 0 ? 0 : lineSpace;
                child.setLayoutParams(params);
            }
            // The bottom space is padding, so it is part of the measured height.
            setPadding(0, 0, 0, bottomSpace);
            // Example: two 30-dot text lines with lineSpace 4 and bottomSpace 20 measure 30 + 4 +
            // 30 + 20 = 84 dots high.
            measure(MeasureSpec.makeMeasureSpec(PRINT_WIDTH, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = getMeasuredHeight();
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "PrinterLayout height = " + height);
            // With no children the height would still be bottomSpace, so the child count is
            // checked on its own.
            if (getChildCount() == 0 || height <= 0) {
                listener.failure();
                return;
            }
            // Children get their positions only from layout after measure; drawing before it would
            // place nothing.
            layout(0, 0, PRINT_WIDTH, height);
            Bitmap bitmap = Bitmap.createBitmap(PRINT_WIDTH, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            draw(new Canvas(bitmap));
            listener.success(bitmap);
        } catch (Exception e) {
            // Errors from measuring, allocating the bitmap or drawing all end in failure().
            LogUtil.se(getClass(), LogUtil.LOG_PRINT, "viewToBitmap: " + e);
            listener.failure();
        }
    }
}
