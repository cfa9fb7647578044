package com.tormerix.models;

import android.graphics.Bitmap;

/**
 * 图片打印的信息类
 * 
 */
public class BitmapPrintLine extends PrintLine{
	
	private Bitmap bitmap ;
	
	/** 
	 * 初始化图片打印的信息类
	 * @param bitmap 图片
	 * @param position 打印的位置 
	 */ 
	private void BitmapPrintLine(Bitmap bitmap , int position){
		// A type of 1 marks this line as a bitmap line for the shared PrintLine handling.
		this.type = 1 ;
		this.bitmap = bitmap ;
		this.position = position ;
	}
	
	/** 
	 * 生成一个空白的图片打印的信息类
	 */ 
	public BitmapPrintLine(){
		// All constructors go through this helper method, and position defaults to 1 when not
		// given.
		BitmapPrintLine(null, 1) ;
	}
	
	/** 
	 * 生成一个具体的图片打印的信息类
	 * @param bitmap 图片
	 * @param position 打印的位置 
	 */ 
	public BitmapPrintLine(Bitmap bitmap , int position){
		BitmapPrintLine(bitmap, position) ;
	}
	
	/** 
	 * 生成一个默认位置的图片打印的信息类
	 * @param bitmap 图片
	 */ 
	public BitmapPrintLine( Bitmap bitmap) {
		BitmapPrintLine( bitmap , 1) ;
	}

	/** 
	 * 得到图片的内容类
	 */ 
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** 
	 * 设置图片的内容类
	 * @param bitmap 图片
	 */ 
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
