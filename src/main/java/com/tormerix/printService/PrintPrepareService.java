/*
 * Collects text and bitmap entries with their print parameters, then converts them to raw print
 * bytes on a background thread when doWork runs. Each result goes into the shared PrintStack
 * singleton as a block of 48-byte rows. A null entry follows the last block to mark the end of
 * input, while PrintService's sender thread may already be reading the queue.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;

import java.util.ArrayList;
import java.util.List;

public class PrintPrepareService {
	private List<PrintDataBean> printData = null;
	
	public PrintPrepareService(){
		printData =  new ArrayList<PrintDataBean>();
	}
	
	public void addText(String text,PrintParams params){
		printData.add(new PrintDataBean(text, params));
	}
	
	public void addBitmap(Bitmap bitmap, PrintParams params){
		printData.add(new PrintDataBean(bitmap, params));
	}
	
	public void clean(){
		printData.clear();
	}
	
	public void doWork(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Entries are converted in the order they were added, so rows reach the queue in
				// print order.
				for(int i = 0;i < printData.size();i++){
					PrintDataBean bean = printData.get(i);
					if(bean.getData() instanceof String){
						LogUtil.si(getClass(),LogUtil.LOG_PRINT,"文字数据 ");
						byte[] temp = DataCollecter.getTextPrintData(((String)bean.getData()), bean.getParams());
						
						LogUtil.si(getClass(),LogUtil.LOG_PRINT,"添加文字数据 ");
						// Rows are counted by integer division, so 100 bytes give 2 rows, and any
						// last 4 bytes fall outside the row count PrintStack copies by.
						PrintStack.getInstance().add(new PrintStackBean(temp, temp.length/48));
					}else if(bean.getData() instanceof Bitmap){
						LogUtil.si(getClass(),LogUtil.LOG_PRINT,"bitmap数据 ");
						byte[] temp = DataCollecter.getBmpPrintData(((Bitmap)bean.getData()), bean.getParams());
						
						LogUtil.si(getClass(),LogUtil.LOG_PRINT,"添加bitmap数据 ");
						PrintStack.getInstance().add(new PrintStackBean(temp, temp.length/48));
					}
				}
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"处理完毕，添加null ");
				// The null marker sets TransmitFinish in PrintStack, which lets getPrintData
				// release a final batch shorter than a full one.
				PrintStack.getInstance().add(null);
			}
		}).start();
	}
	
}
