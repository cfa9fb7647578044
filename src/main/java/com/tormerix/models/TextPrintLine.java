package com.tormerix.models;

/**
 * 文本打印的信息类
 * One line of text: content, size (pixels), bold, italic and position.
 */
public class TextPrintLine extends PrintLine {

	/** 默认字号 / default text size */
	public static final int DEFAULT_SIZE = 24;

	private String content;
	/**
	 * These initialisers are always overwritten, because both constructors end in the
	 * five-argument one.
	 */
	private int size = DEFAULT_SIZE;
	private boolean bold = false;
	private boolean italic = false;

	/**
	 * 生成一个默认格式（左对齐、24号、常规）的文本打印的信息类
	 * @param content 文本内容
	 */
	public TextPrintLine(String content) {
		// The same as new TextPrintLine(content, LEFT, 24, false, false).
		this(content, LEFT, DEFAULT_SIZE, false, false);
	}

	/**
	 * 生成一个具体的文本打印的信息类
	 * @param content 文本内容
	 * @param position 打印的位置 0 左, 1 中, 2 右
	 * @param size 字号
	 * @param bold 加粗
	 * @param italic 斜体
	 */
	public TextPrintLine(String content, int position, int size, boolean bold, boolean italic) {
		this.type = TEXT;
		// content, position and size are stored unchecked; content may be null.
		this.content = content;
		this.position = position;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
	}

	public String getContent() {
		return content;
	}

	public int getSize() {
		return size;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}
}
