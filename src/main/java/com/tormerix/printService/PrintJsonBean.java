/*
 * Reads one element of a print template's JSON into fields and turns its strings and levels into
 * the codes PrintJsonFactory uses. Each key is read in its own try block, so a missing or mistyped
 * key leaves only that field at its default (null for the Strings and size, 0 for the ints) and
 * the other keys still load. The getters interpret values by content_type: for a barcode, size and
 * height are levels mapped to pixel sizes, and for text, size is mapped to a glyph height. The
 * helper methods render a barcode or QR code to a numbered bitmap file and return its path.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.zxing.utils.QRUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJsonBean {
    private String content_type;            //打印数据类型
    /**
     * Kept as an Integer so a missing key stays null; getSize reads that as 0.
     */
    private Integer size;                   //打印字体大小
    private String content;                 //打印内容
    private String position;                //对齐方式
    private int offset;                     //左偏移
    private int bold;                       //字体加粗
    private int italic;                     //字体变斜
    private int height;                     //条码高度
    public PrintJsonBean(JSONObject jsonObject){
        try{
            content_type = jsonObject.getString("content-type");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            size = jsonObject.getInt("size");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            content = jsonObject.getString("content");
            LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "获取的content为 = "+content);
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            position = jsonObject.getString("position");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            offset = jsonObject.getInt("offset");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            bold = jsonObject.getInt("bold");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            italic = jsonObject.getInt("italic");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            height = jsonObject.getInt("height");
            // content_type is read first, so this check can see it; for a barcode the height is a
            // level that becomes 70, 90 or 110 pixels.
            if(content_type.equals("one-dimension")){
                height = getBMPheight(height);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "content_type:"+content_type);
        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "size:"+size);
        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "content:"+content);
        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "position:"+position);
        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "offset:"+offset);
        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "bold:"+bold);
        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "height:"+height);
    }

    //对应数据类型
    public static final int CONTENTTYPE_UNKOWN = 0;
    /**
     * These codes are what AddData switches on; 0 causes the element to be skipped.
     */
    public static final int CONTENTTYPE_TXT = 1;
    public static final int CONTENTTYPE_JPG = 2;
    public static final int CONTENTTYPE_YWM = 3;
    public static final int CONTENTTYPE_EWM = 4;

    //数据类型的值对应
    public int getContentType(){
        // Matching is exact and case-sensitive, so "TXT" falls through to CONTENTTYPE_UNKOWN.
        if(content_type.equals("txt")){
            return CONTENTTYPE_TXT;
        }else if(content_type.equals("jpg")){
            return CONTENTTYPE_JPG;
        }else if(content_type.equals("one-dimension")){
            return CONTENTTYPE_YWM;
        }else if(content_type.equals("two-dimension")){
            return CONTENTTYPE_EWM;
        }else {
            return CONTENTTYPE_UNKOWN;
        }
    }

    //文字字体大小
    public static final int FONT_SIZE1 = 16; //文本打印大小，16x16
    public static final int FONT_SIZE2 = 24; //文本打印大小，24x24
    /**
     * AddData maps 36 to the 32x32 format and counts 32 rows for it.
     */
    public static final int FONT_SIZE3 = 36; //文本打印大小，32x32
    //二维码字体范围1~8
    public static final int ONE_LELVEL_SIZE = 38;
    public static final int ONE_SIZE2 = 118; //最小二维码字体
    //一维码字体范围1~3
    public static final int ONE_SIZE = 128; //一维码每个字体基本宽度

    public int getSize(){
        // Guards against a missing "size" key by treating it as 0.
        int size = this.size==null?0:this.size;
        if(content_type.equals("txt")){
            // Text levels 1 to 3 become 16, 24 and 36; any other value, including 0 from a missing
            // key, is returned unchanged, and AddData then treats it as 24x24.
            if(size==1){
                return FONT_SIZE1;
            }else if(size==2){
                return FONT_SIZE2;
            }else if(size==3){
                return FONT_SIZE3;
            }else {
                return size;
            }
        }else if(content_type.equals("one-dimension")){
            return getBMPsize(size);
        }else if(content_type.equals("two-dimension")){
            return getBMPsize2(size);
        }else {
            return size;
        }
    }


    public String getContent(){
        return content;
    }

    //对齐方式
    public static final int POSITION_UNKOWN = 8;
    public static final int LEFT = 5;
    public static final int CENTER = 6;
    public static final int RIGHT = 7;

    public int getPosition(){
        // endsWith lets both "center" and "align-center" match; anything else, including an empty
        // string, gives LEFT.
        if(position.endsWith("left")){
            return LEFT;
        }else if (position.endsWith("center")){
            return CENTER;
        }else if(position.endsWith("right")){
            return RIGHT;
        }else {
            return LEFT;
        }
    }
    public int getOffset(){
        return offset;
    }

    public boolean getBold(){
        // Only exactly 1 counts as true; 2 or −1 give false.
        return bold==1?true:false;
    }

    public boolean getItalic(){
        return italic==1?true:false;
    }
    public int getHeight(){
        // −1 becomes 50; a missing key leaves 0, which is returned as is.
        return height==-1?50:height;
    }

    //JPG图片的本地路径
    public String getJPGUrlPath(String urlstr){
        return "/sdcard/com.android.cuppos_aidl/sign/sign/jpg.bmp";
    }


    public String getYWMUrlPath(String urlstr , int width ,int height, int line){
        // The line number is part of the file name, so each barcode element gets its own file; if
        // writing fails the error is only logged and the path is still returned.
        String returnPath = "/sdcard/com.android.cuppos_aidl/sign/sign/ywm"+line+".bmp";
        new File(returnPath);
        try {
            QRUtil.getBarcodeWriteFile(urlstr, width , height ,"ywm"+line+".bmp");
        }   catch (IOException e) {
            e.printStackTrace();
        }
        return returnPath;
    }

    public String getEWMUrlPath(String urlstr , int size , int line){
        // Uses the same naming scheme as getYWMUrlPath with an "ewm" prefix; a write failure again
        // still returns the path.
        String returnPath = "/sdcard/com.android.cuppos_aidl/sign/sign/ewm"+line+".bmp";
        new File(returnPath);
        try {
            QRUtil.getRQWriteFile(urlstr,size,"ewm"+line+".bmp");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnPath;
    }


    public final static int ONE_HEIGHT = 70;
    public final static int ONE_LELVEL_HEIGHT = 20;

    public int getBMPheight( int size ){
        // Levels outside 1 to 3 get the level-1 height of 70.
        switch (size){
            case 1:
                return ONE_HEIGHT;//70
            case 2:
                return ONE_HEIGHT+20;//90
            case 3:
                return ONE_HEIGHT+40;//110
            default:
                return ONE_HEIGHT;//70
        }
    }
    //一维码字体范围1~3
    public int getBMPsize(int size){
        switch (size){
            case 1:
            case 2:
            case 3:
                // 1 → 128, 2 → 256, 3 → 384, where 384 is the full dot width of a row.
                return ONE_SIZE*size;//字体*size
            default:
                return ONE_SIZE;//字体默认
        }
    }
    //二维码字体范围1~8
    public int getBMPsize2(int size){
        switch (size){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Level 1 gives 118 and level 8 gives 118 + 7 × 38 = 384, the full row width;
                // out-of-range levels get 118.
                return ONE_SIZE2+(size-1)*ONE_LELVEL_SIZE;
            default:
                return ONE_SIZE2;//字体默认
        }
    }

}
