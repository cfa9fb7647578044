/*
 * Drives a printer accessory through PosAccessoryManager. Callers call cleanCache, queue text or
 * bitmaps, then call print. print starts the prepare thread plus a sender thread that pulls
 * batches from PrintStack and sends each one as a numbered 0x32 raw command. Replies reach
 * PrintEventListener, which counts them and reports finish or a mapped error code to the
 * OnPrinterListener; ifcallback records that an outcome was already reported. The flags exit and
 * printFinish and the counters printTime and callbacktime are shared by the sender, the listener
 * and a watchdog thread, and cleanCache resets them for the next job. printText and printBmp skip
 * the queue and the reply counting altogether.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;
import com.pos.sdk.utils.PosByteArray;

public class PrintService {
	public static final int NORMALPRINTER = 1;
	public static final int DOCPRINTER = 4;
	private static PrintService instance;
	private PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();
	private PrintEventListener printEventListener = new PrintEventListener();
	private PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
	private PrintPrepareService service = null;
	private PrintParams printParams = null;
	private OnPrinterListener listener = null;
	private int index = 0;
	int position = 0;
	boolean exit = false;
	boolean printFinish = false;
	boolean ifcallback = false;
	int printTime = 0;
	int callbacktime = 0;
	/**
	 * As a byte, the packet number wraps from 127 to -128 on long jobs.
	 */
	byte pkgNum = 1;//当前传送包序号
	int printerType = NORMALPRINTER;
	private PrintService(){
		service = new PrintPrepareService();
		// These defaults are the parameters used by the add methods that take no PrintParams.
		printParams = new PrintParams(1, 0, 10);
		setPrintGray(1500);
	}
	
	public class PrintEventListener implements PosAccessoryManager.EventListener {
	    public PrintEventListener() {
	    }

	    /**
	     * A device error stops the sender loop and reports the generic code -40005, unless an
	     * outcome was already reported.
	     */
	    public void onError(PosAccessoryManager posAccessoryManager, int errorCode, int detail) {
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onError " + errorCode + " " + detail);
			exit = true;
			if(listener != null && !ifcallback){
				ifcallback = true;
				listener.onError(-40005, "Other errors");
			}
	    }

	    public void onInfo(PosAccessoryManager posAccessoryManager, int infoCode, int detail) {
	    	LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onInfo "+infoCode + " " + detail);
	    }

	    public void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] rawRet) {
	    	LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onTransmitRawCmdRet "+BCDHelper.hex2DebugHexString(rawRet, rawRet.length));

	    	// Replies of one byte or less are ignored. Otherwise bytes 5 and 6 hold the status
	    	// pair: 0/0 is success, -3/-89 means no paper (-40002), -3/-90 means overheating
	    	// (-40003), and any other pair gives -40005.
	    	if(rawRet.length > 1){
	    		callbacktime++;
	    		LogUtil.si(getClass(), LogUtil.LOG_PRINT,"printTime "+printTime);//数据发送次数
	    		LogUtil.si(getClass(), LogUtil.LOG_PRINT,"callbacktime "+callbacktime);//回调次数
	    		if(rawRet[5] == 0 && rawRet[6] == 0){
	    			// Finish is reported here only after the sender has queued its last packet and
	    			// replies have caught up with packets sent, e.g. 4 sent and 4 answered.
	    			if(callbacktime == printTime && printFinish && !ifcallback){
	    				ifcallback = true;
						mPosAccessoryManager.getSpVersion();
						listener.onFinish();
	    			}
	    		}else if(rawRet[5] == -3 && rawRet[6] == -89){
	    			if(!ifcallback){
	    				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "缺纸");
	    				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Paper deficiency");
						exit = true;
	    				ifcallback = true;
						listener.onError(-40002, "Printer needs paper");
	    			}
	    		}else if(rawRet[5] == -3 && rawRet[6] == -90){
	    			if(!ifcallback){
	    				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "过热");
	    				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "overheating");
						exit = true;
	    				ifcallback = true;
						listener.onError(-40003, "The printer is overheating");
	    			}
	    		}else{
	    			if(!ifcallback){
						exit = true;
	    				ifcallback = true;
						listener.onError(-40005, "Other errors");
	    			}
	    		}
	    	}
	    }
	}
	 
	public static PrintService getInstance(){
		if(instance == null)
			instance = new PrintService();
		return instance;
	}
	
	/**
	    清打印缓存
	    在操作之前打印缓存要清理，防止之前打印异常残留数据
	*/
	public void cleanCache(){
		// Clears both the pending entries and the row queue, so no leftover blocks from a failed
		// job are sent.
		service.clean();
		PrintStack.getInstance().clear();
		printTime = 0;
		callbacktime = 0;
		exit = false;
		printFinish = false;
		ifcallback = false;
		// The listener is registered again here because setPrintGray unregisters it.
		mPosAccessoryManager.registerListener(printEventListener);
	}
	
	/**
	  设置打印灰度
	*/
	public void setPrintGray(int gray){
			// The gray value is sent as two bytes, high then low: 1500 gives 1500/256 = 5 and
			// 1500%256 = 220.
			byte temp[] = { 0x41, 0x02, (byte) (gray / 256), (byte) (gray % 256) };
				mPosAccessoryManager.unregisterListener(printEventListener);

			// When the port-number API exists, the command goes to port spNum - 1; otherwise it
			// uses the default transmitRawCmd.
			if (Property.getInstance().isGetSpNumApiExist()) {
				// 设置灰度
				mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1,
						true, PrintCmd.getCmdGray((byte) 0x31, temp,
								(byte) 0x01), new PosByteArray());
			}else{
				// 设置灰度
				mPosAccessoryManager.transmitRawCmd(true,
						PrintCmd.getCmdGray((byte) 0x31, temp,
						(byte) 0x01), new PosByteArray());
			}
	}
	
	/**
	 * 	设置打印参数
	 * @param printParams
	 */
	public void setPrintParams(PrintParams printParams){
		this.printParams = printParams;
	}
	
	/**
	     添加文字数据
	    @param text  要添加的文字字符串可包含回车符
	*/
	public void addTextToCurCache(String text){
		// Each queued entry gets its own DeepClone of the current parameters.
		service.addText(text,printParams.DeepClone());
	}
	
	/**
	     添加BITMAP数据
	    @param bitmap  要打印的BITMAP数据
	*/
	public void addBmpToCurCache(Bitmap bitmap){
		service.addBitmap(bitmap, printParams.DeepClone());
	}
	
	/**
	    添加文字数据
	    @param text  要添加的文字字符串可包含回车符
	    @param printParams  要打印的文字的打印参数
	*/
	public void addTextToCurCache(String text, PrintParams printParams){
		service.addText(text,printParams.DeepClone());
	}
	
	/**
	    添加BITMAP数据
	    @param bitmap  要打印的BITMAP数据
	    @param printParams  要打印的BITMAP的打印参数
	*/
	public void addBmpToCurCache(Bitmap bitmap, PrintParams printParams){
		service.addBitmap(bitmap, printParams.DeepClone());
	}
	
	/**
	    开始打印
	    @param printerListener  打印回调
	*/
	public void print(final OnPrinterListener printerListener){
		
		this.listener = printerListener;
		// onStart is called on the caller's thread before any data is prepared, so the listener
		// must be non-null.
		listener.onStart();
		// The prepare thread and the sender thread below run at the same time; PrintStack's
		// synchronized methods are the only coordination between them.
		service.doWork();
		mPosAccessoryManager.registerListener(printEventListener);
		pkgNum = 1;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				index = 0;
				// Status 0 means not enough rows are ready yet, and the loop simply asks again.
				while(!exit){
					PrintStatusBean status = PrintStack.getInstance().getPrintData();
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "获取打印队列状态  " +status.getStatus());
					if(status.getStatus() == 1){
						// printTime is counted before sending, so the reply check compares it
						// against callbacktime.
						printTime ++;
						if (Property.getInstance().isGetSpNumApiExist()) {
							mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1,
									false,
									PrintCmd.getCmd((byte) (0x32), status.getData(), pkgNum),
									new PosByteArray());
						}else{
							mPosAccessoryManager.transmitRawCmd(false,
									PrintCmd.getCmd((byte) (0x32), status.getData(), pkgNum),
									new PosByteArray());
						}
						pkgNum++;
					}else if(status.getStatus() == 0){
						
					}else if(status.getStatus() == 2){
						// Status 2 carries the last batch. printFinish is set first so that the
						// reply handler, or the watchdog, can report finish once it has been
						// answered.
						if(status.getData() != null){
							printTime ++;
							printFinish = true;
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									// Watchdog that reports finish if replies stop arriving for
									// 500 ms while some are still missing, unless the reply
									// handler has already reported; exits once all have arrived.
									int temp = callbacktime;
									while(true){
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										// Example: with printTime 5 and callbacktime 3 when the
										// watchdog starts, if callbacktime is still 3 after 500
										// ms, finish is reported even though two replies are
										// missing.
										if(callbacktime != printTime){
											if(callbacktime == temp){
												if(!ifcallback){
													ifcallback = true;
													mPosAccessoryManager.getSpVersion();
													listener.onFinish();
												}
												break;
											}
											temp = callbacktime;
										}else{
											break;
										}
									}
								}
							}).start();
							if (Property.getInstance().isGetSpNumApiExist()) {
								mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1,
													false,
													PrintCmd.getCmd((byte) (0x32), status.getData(), pkgNum),
													new PosByteArray());
							}else{
								mPosAccessoryManager.transmitRawCmd(false,
														PrintCmd.getCmd((byte) (0x32), status.getData(), pkgNum),
														new PosByteArray());
							}
							pkgNum++;
						}else{
							// No final data was returned, so finish is reported at once if every
							// packet already sent has been answered; otherwise a later reply
							// reports it.
							printFinish = true;
							if(callbacktime == printTime && !ifcallback){
								ifcallback = true;
								mPosAccessoryManager.getSpVersion();
								listener.onFinish();
							}
						}
						// The sender thread ends after the status-2 batch; only replies, errors or
						// the watchdog report anything after this.
						break;
					}
				}
			}
		}).start();
	}
	
	public void printText(String text, PrintParams printParams){
		byte[] rawData = DataCollecter.getTextPrintData(text, printParams);
		printRowData(rawData);
	}
	
	public void printBmp(Bitmap bitmap, PrintParams printParams){
		byte[] rawData = DataCollecter.getBmpPrintData(bitmap, printParams);
		printRowData(rawData);
	}
	
	private void printRowData(byte[] rawData){
		// Chunks hold ONETIME*48 bytes each, and the last chunk takes the remainder. If the length
		// is an exact multiple, the last chunk has zero bytes and is still sent.
		int cycTime = (rawData.length / (DataCollecter.ONETIME * 48)) + 1;
		// Packet numbering restarts at 1 for each direct print. printTime and callbacktime are not
		// touched, so no finish callback follows.
		pkgNum = 1;
		for(int i = 0;i < cycTime;i++){
			byte[] print;
			if(i == cycTime - 1){
				print = new byte[rawData.length - i * (DataCollecter.ONETIME * 48)];
			}else{
				print = new byte[DataCollecter.ONETIME * 48];
			}
			System.arraycopy(rawData, (i * DataCollecter.ONETIME * 48), print, 0, print.length);
			if (Property.getInstance().isGetSpNumApiExist()) {
				mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1,
								false,
								PrintCmd.getCmd((byte) (0x32), print, pkgNum),
								new PosByteArray());
			}else{
				mPosAccessoryManager.transmitRawCmd(false,
								PrintCmd.getCmd((byte) (0x32), print, pkgNum),
								new PosByteArray());
			}
			pkgNum++;
		}
	}
}
