/*
 * Builds one print item from a JSON object and turns its raw fields into the integer codes and
 * paths that a print routine reads. The constructor reads each key in its own try block, so a
 * missing or mistyped key leaves that field at its default (null or 0) and only prints a stack
 * trace. For barcode and QR items it maps level numbers to pixel sizes and asks QRUtil to write a
 * bitmap, keeping the resulting path in url. The getters then derive alignment, font size, flags
 * and printable content from the stored fields.
 */
package com.tormerix.models;

import com.tormerix.log.LogUtil;
import com.tormerix.zxing.utils.QRUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印信息类
 * 
 */
public class AIDLPrintModel {
 	//文字字号 
 	public static final int FONT_SIZE1 = 16; 
 	public static final int FONT_SIZE2 = 24; 
 	public static final int FONT_SIZE3 = 36; 

 	//打印位置 
 	public static final int LEFT = 5; 
 	/**
 	 * Alignment codes returned by getPosition.
 	 */
 	public static final int CENTER = 6; 
 	public static final int RIGHT = 7; 
 	public static final int POSITION_UNKOWN = 8; 

 	//打印类型 
 	public static final int CONTENTTYPE_UNKOWN = 0; 
 	/**
 	 * Codes returned by getContentType; any unrecognised type string yields 0.
 	 */
 	public static final int CONTENTTYPE_TXT = 1; 
 	public static final int CONTENTTYPE_JPG = 2; 
 	public static final int CONTENTTYPE_YWM = 3; 
 	public static final int CONTENTTYPE_EWM = 4; 
     
    //一维码打印的长宽的参数    
 	public static final int ONE_SIZE = 128; 
 	public static final int ONE_HEIGHT = 70; 
 	//二维码打印的参数
 	public static final int ONE_SIZE2 = 120; 
 	/**
 	 * QR level step: level n gives 120 + (n-1)*40 pixels, so level 3 is 200.
 	 */
 	public static final int ONE_LELVEL_SIZE = 40; 
 	/**
 	 * Barcode height step: level n gives 70 + (n-1)*20, so level 2 is 90.
 	 */
 	public static final int ONE_LELVEL_HEIGHT = 20; 


 	/**
 	 * Raw type string from JSON, compared against "txt", "jpg", "one-dimension" and
 	 * "two-dimension".
 	 */
 	private String contentType ; 
 	/**
 	 * Holds the raw level from JSON, replaced by a pixel width in the constructor for barcode and
 	 * QR items.
 	 */
 	private int size ; 
 	private String content ; 
 	private String position ; 

 	private int offset ; 
 	private int bold ; 
 	private int italic ; 
 	/**
 	 * Raw height, or a pixel height after conversion for barcodes; -1 is read as 50 by getHeight.
 	 */
 	private int height ; 
 	
 	// 存放二进制图片文件的路径 
 	private String url ; 

 	/** 
 	 * 构造函数根据传进来的JSON对象以及index生成特定的PrintModel 
 	 * @param json JSON 对象 
 	 * @param index 图片后缀id 
 	 */ 


 	public AIDLPrintModel(JSONObject json , int index ){
 	try{ 
 	// If the key is absent the exception is swallowed and contentType stays null, so no image
 	// branch below is taken.
 	this.contentType = json.getString("content-type" ); 
 	}catch (JSONException e){

 	e.printStackTrace();
 	} 

 	try{ 
 	this.size = json.getInt("size" ); 
 	}catch (JSONException e){
 	e.printStackTrace();
 	} 

 	try{ 
 	this.content = json.getString("content" ); 
 	LogUtil.si(this.getClass(), "获取的content为 = "+ content); 
 	LogUtil.si(this.getClass(), "the content is = "+ content); 
 	}catch (JSONException e){
 	e.printStackTrace();
 	} 

 	try{ 
 	this.position = json.getString("position" ); 
 	}catch (JSONException e){
 	e.printStackTrace();
 	} 

 	try{ 
 	this.offset = json.getInt("offset" ); 
 	}catch (JSONException e){
 	e.printStackTrace();
 	} 

 	try{ 
 	this.bold = json.getInt("bold" ); 
 	}catch (JSONException e){
 	e.printStackTrace();
 	} 

 	try{ 
 	this.italic = json.getInt("italic" ); 
 	}catch (JSONException e){
 	e.printStackTrace();
 	} 

 	try{ 
 	this.height = json.getInt("height" ); 
 	}catch (JSONException e){
 	e.printStackTrace();
 	} 

 	// Empty by default, so text and unknown items keep an empty rather than null url.
 	this.url = "" ; 

 	// 保存templet中的需要改变的对应jpg图片 
 	if ("jpg".equals(contentType)){ 
 	this.url = getJPGUrlPath(content); 
 	// 保存templet中的需要改变的对应一维码图片 
 	}else if ("one-dimension".equals(contentType)){ 
 	// 获取到的长度，修改为打印长度和1维条码的对应关系
 	this.size = getBMPsize(size); 
 	// 获取到的高度，修改为打印高度和1维条码的对应关系
 	this.height = getBMPheight(height); 
 	LogUtil.si(this.getClass(), "一维码长度为:" + this.size ); 
 	LogUtil.si(this.getClass(), "一维码高度为:" + this.height ); 
 	LogUtil.si(this.getClass(), "One-dimension length is:" + this.size ); 
 	LogUtil.si(this.getClass(), "One-dimension height is:" + this.height ); 
 	// Uses the converted pixel sizes; index makes the file name unique, so several barcodes in one
 	// job don't overwrite each other.
 	this.url = getYWMUrlPath(content, size, height , index); 
 	// 保存templet中的需要改变的对应二维码图片 
 	}else if ("two-dimension".equals(contentType)){ 
 	// 获取到的长度，修改为打印长度和2维条码的对应关系
 	this.size = getBMPsize2(size); 
 	// Width is already converted, e.g. level 3 becomes 200 pixels before the file is written.
 	this.url = getEWMUrlPath(content, size, index); 
 	} 

 	// 日志的打印 
 	LogUtil.si(this.getClass(), "content_type:" + contentType); 
 	LogUtil.si(this.getClass(), "size:" + size ); 
 	LogUtil.si(this.getClass(), "content:" + content); 
 	LogUtil.si(this.getClass(), "position:" + position); 
 	LogUtil.si(this.getClass(), "offset:" + offset); 
 	LogUtil.si(this.getClass(), "bold:" + bold); 
 	LogUtil.si(this.getClass(), "height:" + height ); 
 	LogUtil.si(this.getClass(), "url:" + url); 
 	} 

 	
 	
 	/** 
 	 * 串口打印预设值
 	 * @return int类型 
 	 */ 
 	public int getContentType(){ 
 	if ("txt".equals(contentType)){ 
 		return CONTENTTYPE_TXT;
 	} else if ("jpg".equals(contentType)){ 
 		return CONTENTTYPE_JPG;
 	} else if ("one-dimension".equals(contentType)){ 
 		return CONTENTTYPE_YWM;
 	} else if ("two-dimension".equals(contentType)){ 
 		return CONTENTTYPE_EWM;
 	} else { 
 		return CONTENTTYPE_UNKOWN;
 	} 
 	} 

 	/** 
 	 * 串口打印预设值
 	 * @return int类型 
 	 */ 
 	public int getSize(){ 
 	// Only text items treat 1-3 as font levels (16, 24, 36); other values, and all non-text items,
 	// are returned as stored.
 	if (contentType.equals("txt" )){
 		if (size == 1 ){
 			return FONT_SIZE1;
 		} else if (size == 2 ){
 			return FONT_SIZE2;
 		} else if (size == 3 ){
 			return FONT_SIZE3;
 		} else { 
 			return this.size;
 		} 
 	} else { 
 		return this.size;
 	} 
 	} 

 	/** 
 	 * 串口打印预设值
 	 * @return String类型 
 	 */ 
 	public String getContent(){ 
 	// Image items return the bitmap file path kept in url instead of the raw content.
 	if (contentType.equals("txt" )){
 		return this.content; 
 	} else if (contentType.equals("jpg" )){ 
 		return this.url;
 	} else if (contentType.equals("one-dimension" )){ 
 		return this.url;
 	} else if (contentType.equals("two-dimension" )){ 
 		return this.url;
 	} else { 
 		return this.content;
 	} 
 	} 

 	/** 
 	 * 串口打印预设值
 	 * @return int类型 
 	 */ 
 	public int getPosition(){ 
 	// Matching uses endsWith, so any string ending in "center" or "right" is accepted; null or
 	// unmatched values fall back to LEFT.
 	if (position == null || position.endsWith("left" )){ 
 		return LEFT;
 	} else if (position.endsWith("center" )){ 
 		return CENTER;
 	} else if (position.endsWith("right" )){ 
 		return RIGHT;
 	} else { 
 		return LEFT;
 	} 
 	} 

 	/** 
 	 * 串口打印预设值
 	 * @return int类型 
 	 */ 
 	public int getOffset(){ 
 	return offset;
 	} 

 	/** 
 	 * 串口打印预设值
 	 * @return Bool类型 
 	 */ 
 	public boolean getBold(){ 
 	// Only exactly 1 counts as bold; 0, 2 or a missing key give false.
 	return bold == 1 ? true : false ; 
 	} 

 	/** 
 	 * 串口打印预设值
 	 * @return Bool类型 
 	 */ 
 	public boolean getItalic(){ 
 	return italic == 1 ? true : false ; 
 	} 

 	/** 
 	 * 串口打印预设值
 	 * @return int类型 
 	 */ 
 	public int getHeight(){ 
 	// -1 maps to 50; a missing key leaves 0, which is returned as is.
 	return height == -1 ? 50 : height; 
 	} 
 	
 	/** 
 	 * 产生一维码二进制文件 
 	 * @param content 一维码中包含的数据 
 	 * @param size 一维码的宽度 
 	 * @param height 一维码的高度 
 	 * @param index 后缀名称 
 	 * @return 返回生成的图片的文件路径 
 	 */ 
 	public String getYWMUrlPath(String content, int size, int height , int index){ 
 	// The same index builds both this path and the name passed to QRUtil; the path is returned
 	// even if writing throws IOException.
 	String url = "/sdcard/com.android.cuppos_aidl/sign/sign/ywm"+ index + ".bmp" ; 
 	try{ 
 	// 生成二进制文件 
 	QRUtil.getBarcodeWriteFile(content, size, height, "ywm" + index + ".bmp" ); 
 	}catch (IOException e){
 	e.printStackTrace();
 	} 
 	return url ; 
 	} 
 	
 	/** 
 	 * 产生二维码二进制文件 
 	 * @param content 二维码中包含的数据 
 	 * @param size 二维码的宽度 
 	 * @param index 后缀名称 
 	 * @return 返回生成的图片的文件路径 
 	 */ 
 	public String getEWMUrlPath(String content, int size , int index){ 
 	String url = "/sdcard/com.android.cuppos_aidl/sign/sign/ewm"+ index + ".bmp" ; 
 	try{ 
 	// 生成二维码二进制文件 
 	QRUtil.getRQWriteFile(content, size , "ewm" + index + ".bmp" ); 
 	}catch (IOException e){
 	e.printStackTrace();
 	} 
 	return url ; 
 	} 

 	/** 
 	 * 产生条形码预设高度
 	 * @return 返回bmp图片的高度
 	 */ 
 	public int getBMPheight(int size){ 
 		// Level 1, 2 or 3 gives 70, 90 or 110 pixels; any other value is taken as a pixel height.
 		switch (size) {
 			case 1:
 				return ONE_HEIGHT ;
 			case 2:
 				return ONE_HEIGHT + ONE_LELVEL_HEIGHT ;
 			case 3:
 				return ONE_HEIGHT + ONE_LELVEL_HEIGHT+ ONE_LELVEL_HEIGHT ;
 			default:
 				return size ;
 		}
 	} ;
 	
 	/** 
 	 * 产生条形码预设长度
 	 * @return 返回bmp图片的长度
 	 */ 
 	public int getBMPsize(int size){ 
 		// Level n from 1 to 3 gives n * 128 pixels, e.g. 2 gives 256.
 		switch (size) {
 			case 1:
 				return ONE_SIZE ;
 			case 2:
 				return 2 * ONE_SIZE;
 			case 3:
 				return 3 * ONE_SIZE;
 			default:
 				return size ;
 		}
 	} ;
 	
 	/** 
 	 * 产生二维码预设长度
 	 * @return 返回bmp图片的长度
 	 */ 
 	public int getBMPsize2(int size){ 
 		// Levels 1-6 give 120 to 320 pixels in steps of 40; any other value is taken as pixels.
 		switch (size) {
 			case 1:
 				return ONE_SIZE2 ;
 			case 2:
 				return ONE_SIZE2 + 1 * ONE_LELVEL_SIZE;
 			case 3:
 				return ONE_SIZE2 + 2 * ONE_LELVEL_SIZE;
 			case 4:
 				return ONE_SIZE2 + 3 * ONE_LELVEL_SIZE;
 			case 5:
 				return ONE_SIZE2 + 4 * ONE_LELVEL_SIZE;
 			case 6:
 				return ONE_SIZE2 + 5 * ONE_LELVEL_SIZE;
 			default:
 				return size ;
 		}
 	} ;
 	
 	/** 
 	 * 此处要与传过来的templet中jpg图片名称相对应起来
 	 * @return 返回Jpg图片所在文件夹的路径的名称
 	 */ 
 	public String getJPGUrlPath(String content){ 
 	// The content argument is ignored; every jpg item gets this same fixed path.
 	return "/sdcard/com.android.cuppos_aidl/sign/sign/jpg.bmp" ; 
 	} ; 

 	}
