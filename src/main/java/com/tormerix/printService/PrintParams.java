/*
 * Holds the settings passed to DataCollecter and PrintService for one piece of print data: format,
 * alignment, line space, zoom, font type and the no-feed flag. Each constructor leaves an omitted
 * zoom at ZOOM_1X1, an omitted fontType at FONT_16x16 and an omitted NoFeed at false. Callers such
 * as PrintJsonFactory change an instance in place between elements, so DeepClone gives them an
 * independent copy.
 */
package com.tormerix.printService;

import com.tormerix.print.DataCollecter;

public class PrintParams {
	/**
	 * Passed as the first argument to the native text renderers, for example FONT_24x24_B for bold
	 * 24x24.
	 */
	private int format;//格式
	private int align;//对齐方式
	/**
	 * Also the number of blank 48-byte rows appended after a bitmap in getBmpPrintData.
	 */
	private int linespace;//走纸行数
	private int zoom;//缩放
	private int fontType;//字体类型参数，有默认类型，只需要对规定格式的重新赋值

	/**
	 * When true, getTextPrintData uses the NoFeed native renderer.
	 */
	private boolean NoFeed = false;//不自动让打印纸走纸一些长度

	/**
	 * The other constructors follow the same pattern and differ only in which optional fields they
	 * take.
	 */
	public PrintParams(int format, int align, int linespace) {
		this.format = format;
		this.align = align;
		this.linespace = linespace;
		this.zoom = DataCollecter.ZOOM_1X1;
		this.fontType = DataCollecter.FONT_16x16;
		this.NoFeed = false;
	}

	public PrintParams(int format, int align, int linespace, int zoom) {
		this.format = format;
		this.align = align;
		this.linespace = linespace;
		this.zoom = zoom;
		this.fontType = DataCollecter.FONT_16x16;;
		this.NoFeed = false;
	}

	public PrintParams(int format, int align, int linespace, int zoom, int fontType) {
		this.format = format;
		this.align = align;
		this.linespace = linespace;
		this.zoom = zoom;
		this.fontType = fontType;
		this.NoFeed = false;
	}

	public PrintParams(int format, int align, int linespace, int zoom, int fontType, boolean NoFeed) {
		this.format = format;
		this.align = align;
		this.linespace = linespace;
		this.zoom = zoom;
		this.fontType = fontType;
		this.NoFeed = NoFeed;
	}

	public PrintParams(int format, int align, int linespace, int zoom, boolean NoFeed) {
		this.format = format;
		this.align = align;
		this.linespace = linespace;
		this.zoom = zoom;
		this.fontType = DataCollecter.FONT_16x16;;
		this.NoFeed = NoFeed;
	}

	public PrintParams(int format, int align, int linespace, boolean NoFeed) {
		this.format = format;
		this.align = align;
		this.linespace = linespace;
		this.zoom = DataCollecter.ZOOM_1X1;
		this.fontType = DataCollecter.FONT_16x16;
		this.NoFeed = NoFeed;
	}

	public boolean isNoFeed() {
		return NoFeed;
	}

	public void setNoFeed(boolean NoFeed) {
		this.NoFeed = NoFeed;
	}

	public int getFontType() {
		return fontType;
	}

	public void setFontType(int fontType) {
		this.fontType = fontType;
	}

	public int getFormat() {
		return format;
	}
	public void setFormat(int format) {
		this.format = format;
	}
	public int getAlign() {
		return align;
	}
	public void setAlign(int align) {
		this.align = align;
	}
	public int getLinespace() {
		return linespace;
	}
	public void setLinespace(int linespace) {
		this.linespace = linespace;
	}
	public int getZoom() {
		return zoom;
	}
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "PrintParams [format=" + format + ", align=" + align + ", linespace=" + linespace + ", zoom=" + zoom + ", fontType=" + fontType + ", NoFeed=" + NoFeed + "]";
	}
	/**
	 * Every field is a primitive, so the copy shares no state with this instance.
	 */
	public PrintParams DeepClone(){
		return new PrintParams(this.format, this.align, this.linespace, this.zoom, this.fontType, this.NoFeed);
	}
}
