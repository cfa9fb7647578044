package com.tormerix.utils;

/**
 * One item of a JSON print job (JsonParse.jsonParse): content type (txt, jpg, one-dimension,
 * two-dimension), size, content, position (0 left, 1 center, 2 right), bold and height.
 */
public class PrintParams {

	private String contentType;
	private int size;
	private String content;
	private int position;
	private boolean bold;
	private int height;

	/**
	 * Values are stored as given. Nothing checks the content type against the four known ones, or
	 * the position against 0 to 2.
	 */
	public PrintParams(String contentType, int size, String content, int position, boolean bold, int height) {
		this.contentType = contentType;
		this.size = size;
		this.content = content;
		this.position = position;
		this.bold = bold;
		this.height = height;
	}

	public String getContentType() {
		return contentType;
	}

	public int getSize() {
		return size;
	}

	public String getContent() {
		return content;
	}

	public int getPosition() {
		return position;
	}

	public boolean getBold() {
		return bold;
	}

	public int getHeight() {
		return height;
	}
}
