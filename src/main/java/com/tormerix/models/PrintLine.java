package com.tormerix.models;

/**
 * 打印行的信息基类
 * Base of one print line: its type (0 text, 1 bitmap) and its position (0 left, 1 centre, 2 right).
 */
public class PrintLine {

	/** 文本行 / text line */
	public static final int TEXT = 0;
	/** 图片行 / bitmap line */
	public static final int BITMAP = 1;

	/** 左 / left */
	public static final int LEFT = 0;
	/** 中 / centre */
	public static final int CENTER = 1;
	/** 右 / right */
	public static final int RIGHT = 2;

	/**
	 * Subclasses set these in their constructors; a bare PrintLine keeps TEXT and LEFT, both 0.
	 */
	protected int type;
	protected int position;

	public PrintLine() {
	}

	/**
	 * 得到打印行的类型
	 * @return 0 文本, 1 图片
	 */
	public int getType() {
		return type;
	}

	/**
	 * 得到打印的位置
	 * @return 0 左, 1 中, 2 右
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * 设置打印的位置
	 * @param position 0 左, 1 中, 2 右
	 */
	public void setPosition(int position) {
		// No range check: a value outside 0 to 2 is stored as given.
		this.position = position;
	}
}
