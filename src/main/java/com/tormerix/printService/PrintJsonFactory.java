/*
 * Builds a print job from a JSON template together with the bitmaps the caller supplies. The
 * constructor parses the string and keeps the bitmap array. AddToPrintService clears
 * PrintService's cache, turns every "spos" entry into a PrintJsonBean before anything is added,
 * and then passes each bean in order to AddData. AddData changes the single PrintParams in place
 * for each element, setting the format for text and the alignment for every known type, then calls
 * DataVerify.verifyPrint with the element's height before adding it to the current cache. Settings
 * not overwritten, such as the format left by a text element, carry over to later elements.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.verify.DataVerify;
import com.tormerix.zxing.utils.QRUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintJsonFactory {
    /**
     * Stays null if the JSON could not be parsed, which AddToPrintService reports by returning
     * false.
     */
    private JSONObject Jpaser = null;           //json对象
    /**
     * Consumed in template order, one bitmap per "jpg" element.
     */
    private Bitmap[] bitmaps = null;            //打印图片数组
    /**
     * Reset at the start of each AddToPrintService call.
     */
    private int bitmapIndex = 0;                //图片下标

    private List<PrintJsonBean> printJsonBeans=null;    //打印元数据列表

    public PrintJsonFactory(String json , Bitmap[] bitmaps){
        try{
            // On a parse error this throws before the bitmaps are stored, so both fields stay
            // null.
            Jpaser = new JSONObject(json);
            this.bitmaps = bitmaps;
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 增加要打印的内容
     * Returns false when the template is not JSON with an "spos" array of objects.
     */
    public boolean AddToPrintService(PrintParams printParams){

        // Runs before any check, so the cache is emptied even when the call later returns false.
        PrintService.getInstance().cleanCache();//清空缓存
        try {

            printJsonBeans = new ArrayList<>();//打印元数据列表

            // Jpaser stays null if the constructor could not parse the JSON; nothing is added then.
            if (Jpaser == null) {
                return false;
            }
            // A missing "spos" key or a non-array value throws JSONException, which returns false.
            JSONArray jsonArray = Jpaser.getJSONArray("spos");

            int i=0;

            // All beans are built before the second loop, so a bad entry returns false before any
            // element reaches the cache.
            for(i=0 ; i < jsonArray.length() ; i++ ){
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "获取第"+(i+1)+"JSON数据");
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "Get the "+(i+1)+" JSON data");
                // A non-object entry throws JSONException, which ends the parsing below.
                printJsonBeans.add(new PrintJsonBean(jsonArray.getJSONObject(i)));
            }
            // Restarts the bitmap cursor so the first "jpg" element takes bitmaps[0].
            bitmapIndex=0;

            for(i=0 ; i < printJsonBeans.size() ; i++ ){
                // Elements enter the cache in the same order as in the template.
                AddData(printJsonBeans.get(i) , printParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void AddData(PrintJsonBean jsonBean , PrintParams printParams){
        switch (jsonBean.getContentType()){
            case PrintJsonBean.CONTENTTYPE_UNKOWN://未知数据类型
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------增加未知打印数据------");
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------Adding unknown print data------");
                break;
            case PrintJsonBean.CONTENTTYPE_TXT://文本打印数据类型
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------增加文本打印数据------");
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------Add text print data------");
                // For text this is 16, 24, 36 or the raw size value; each case below also picks
                // the bold or plain format.
                int size = jsonBean.getSize();
                switch (size){
                     case PrintJsonBean.FONT_SIZE1:
                        if(jsonBean.getBold()){
                            printParams.setFormat(DataCollecter.FONT_16x16_B);//粗体
                        }else {
                            printParams.setFormat(DataCollecter.FONT_16x16);
                        }
                        // The height passed is the glyph height plus the line space, for example
                        // 16 + 8 = 24.
                        DataVerify.getInstance().verifyPrint(16 + printParams.getLinespace());
                        break;
                    case PrintJsonBean.FONT_SIZE2:
                        if(jsonBean.getBold()){
                            printParams.setFormat(DataCollecter.FONT_24x24_B);//粗体
                        }else {
                            printParams.setFormat(DataCollecter.FONT_24x24);
                        }
                        DataVerify.getInstance().verifyPrint(24 + printParams.getLinespace());
                        break;
                    // FONT_SIZE3 is 36, but the format and the counted height are 32.
                    case PrintJsonBean.FONT_SIZE3:
                        if(jsonBean.getBold()){
                            printParams.setFormat(DataCollecter.FONT_32x32_B);//粗体
                        }else {
                            printParams.setFormat(DataCollecter.FONT_32x32);
                        }
                        DataVerify.getInstance().verifyPrint(32 + printParams.getLinespace());
                        break;
                    // Any unmatched size, such as 20 or 0, is printed in 24x24.
                    default:
                        if(jsonBean.getBold()){
                            printParams.setFormat(DataCollecter.FONT_24x24_B);//粗体
                        }else {
                            printParams.setFormat(DataCollecter.FONT_24x24);
                        }
                        DataVerify.getInstance().verifyPrint(24 + printParams.getLinespace());
                        break;
                }
                // getPosition only returns LEFT, CENTER or RIGHT, so alignment is always
                // overwritten here.
                switch (jsonBean.getPosition()){
                    case PrintJsonBean.LEFT:
                        printParams.setAlign(DataCollecter.LEFT);
                        break;
                    case PrintJsonBean.CENTER:
                        printParams.setAlign(DataCollecter.CENTER);
                        break;
                    case PrintJsonBean.RIGHT:
                        printParams.setAlign(DataCollecter.RIGHT);
                        break;
                }
                // The format and alignment stay in printParams for later elements; fontType and
                // linespace are not changed.
                PrintService.getInstance().addTextToCurCache(jsonBean.getContent(), printParams);
                break;
            case PrintJsonBean.CONTENTTYPE_JPG://JPG图片
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------增加JPG打印数据------");
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------Adding JPG to print data------");
                switch (jsonBean.getPosition()){
                    case PrintJsonBean.LEFT:
                        printParams.setAlign(DataCollecter.LEFT);
                        break;
                    case PrintJsonBean.CENTER:
                        printParams.setAlign(DataCollecter.CENTER);
                        break;
                    case PrintJsonBean.RIGHT:
                        printParams.setAlign(DataCollecter.RIGHT);
                        break;
                }
                // The index advances only after the bitmap is added, so the n-th "jpg" element
                // takes bitmaps[n − 1].
                DataVerify.getInstance().verifyPrint(bitmaps[bitmapIndex].getHeight());
                PrintService.getInstance().addBmpToCurCache(bitmaps[bitmapIndex++], printParams);
                break;
            case PrintJsonBean.CONTENTTYPE_YWM://一维码
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------增加一维码打印数据------");
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------Adding one-dimensional print data------");
                switch (jsonBean.getPosition()){
                    case PrintJsonBean.LEFT:
                        printParams.setAlign(DataCollecter.LEFT);
                        break;
                    case PrintJsonBean.CENTER:
                        printParams.setAlign(DataCollecter.CENTER);
                        break;
                    case PrintJsonBean.RIGHT:
                        printParams.setAlign(DataCollecter.RIGHT);
                        break;
                }
                // When the template gave a height, getHeight returns the level-mapped 70, 90 or
                // 110.
                DataVerify.getInstance().verifyPrint(jsonBean.getHeight());
                // The barcode width comes from getSize, which is 128, 256 or 384.
                PrintService.getInstance().addBmpToCurCache(QRUtil.getBarcodeBMP(jsonBean.getContent(), jsonBean.getSize(), jsonBean.getHeight()), printParams);
                break;
            case PrintJsonBean.CONTENTTYPE_EWM://二维码
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------增加二维码打印数据------");
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "-------Adding two-dimensional print data------");
                switch (jsonBean.getPosition()){
                    case PrintJsonBean.LEFT:
                        printParams.setAlign(DataCollecter.LEFT);
                        break;
                    case PrintJsonBean.CENTER:
                        printParams.setAlign(DataCollecter.CENTER);
                        break;
                    case PrintJsonBean.RIGHT:
                        printParams.setAlign(DataCollecter.RIGHT);
                        break;
                }
                // The QR code is square, so its side length doubles as the height; level 3 gives
                // 118 + 2 × 38 = 194.
                DataVerify.getInstance().verifyPrint(jsonBean.getSize());
                PrintService.getInstance().addBmpToCurCache(QRUtil.createQRCode(jsonBean.getContent(), jsonBean.getSize()), printParams);
                break;
            default:
                break;
        }

    }
}
