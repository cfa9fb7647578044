/*
 * Holds the byte blocks for one print job in a singleton list and hands them out in batches of
 * whole 48-byte rows. add and getPrintData are synchronized so the prepare thread can append while
 * the print thread reads. nowIndex and nowLine point at the next unread row, and totalLine and
 * usedLine count the rows added and the rows handed out. A null entry marks the end of input and
 * allows the final, shorter batch to be released.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;

import java.util.ArrayList;

public class PrintStack extends ArrayList<PrintStackBean>{
	private static PrintStack instance;
	
	private int nowIndex = 0;//现在索引
	private int nowLine = 0;//当前行
	private int totalIndex = 0;//现在队列长度
	private int totalLine = 0;// 当前队列总行数
	private int usedLine = 0;//已使用行数
	/**
	 * ReadyLine holds the row count of the latest batch; clear does not reset it.
	 */
	int ReadyLine = 0;
	boolean TransmitFinish = false;
	
	private PrintStack(){}
	
	public static PrintStack getInstance(){
		if(instance == null)
			instance = new PrintStack();
		return instance;
	}
	
	public void clear(){
		super.clear();
		LogUtil.si(getClass(), LogUtil.LOG_PRINT, "初始化打印队列");
		nowIndex = 0;//现在索引
		nowLine = 0;//当前行
		totalIndex = 0;//现在队列长度
		usedLine = 0;//已使用行数
		totalLine = 0;// 当前队列总行数
		TransmitFinish = false;
	}
	
	/**
	 * Called from the prepare thread while the print thread reads, and synchronized with
	 * getPrintData.
	 */
	public synchronized boolean add(PrintStackBean bean) {
		LogUtil.si(getClass(), LogUtil.LOG_PRINT, "打印队列收到数据添加请求");
		// The null marker is still stored in the list, so CopyData finds it as the end entry; it
		// adds nothing to totalIndex or totalLine.
		if(bean == null){
			TransmitFinish = true;
		}else{
			totalIndex++;
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "添加"+bean.getLine());
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "添加"+BCDHelper.hex2DebugHexString(bean.getData(), bean.getData().length));
			totalLine += bean.getLine();
		}
		return super.add(bean);
	}
	
	/**
	 *  返回单位48个字节为一行的打印数据
	 *
	 *  @return 打印数据，及当前打印状态
	 */
	public synchronized PrintStatusBean getPrintData(){
		LogUtil.si(getClass(), LogUtil.LOG_PRINT, "getPrintData");
		if(TransmitFinish){
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "TransmitFinish "+TransmitFinish);
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "totalLine "+totalLine);
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "usedLine "+usedLine);
			// After the end marker, whatever remains goes out if it fits in one batch; for
			// example, totalLine 10 and usedLine 7 give a 3-row batch with status 2 whenever
			// ONETIME is at least 3.
			if(totalLine - usedLine <= DataCollecter.ONETIME){
				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "打印完成，返回最后数据");
				ReadyLine = (totalLine - usedLine);
				return new PrintStatusBean(CopyData(ReadyLine), 2);
			}else{
				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "返回一次打印的数据");
				ReadyLine = DataCollecter.ONETIME;
				return new PrintStatusBean(CopyData(ReadyLine), 1);
			}
		}else{
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "TransmitFinish "+TransmitFinish);
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "usedLine "+usedLine);
			// Before the end marker, only full ONETIME-row batches are released, so the sender
			// waits while fewer rows are ready.
			if(totalLine - usedLine >= DataCollecter.ONETIME && size() >= 1){
				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "返回打印数据及状态");
				ReadyLine = DataCollecter.ONETIME;
				return new PrintStatusBean(CopyData(ReadyLine), 1);
			}else{
				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "所有行数减去使用行数不满足返回条件，返回PRE状态");
				return new PrintStatusBean(null, 0);
			}
		}
	}

	/**
	 *  拷贝数据到发送数据
	 *  @param line 拷贝的行数
	 *
	 *  @return 拷贝出的数据单位48列为一行
	 */
	private byte[] CopyData(int line){
		LogUtil.si(getClass(), LogUtil.LOG_PRINT, "CopyData");
		LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine "+line);
		int copyedLine = 0;//已拷贝的行数
		// The buffer is sized for the rows requested; if the null marker is reached first, the
		// unfilled rows stay zero.
		byte[] copyData = new byte[line * 48];
		PrintStackBean bean;
		while(true){
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "nowIndex "+nowIndex);
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "nowLine "+nowLine);
			if(size() > nowIndex){
				bean = get(nowIndex);
			}else{
				// When the cursor runs past the list, null is returned, and the sender then treats
				// the job as having no final data.
				return null;
			}
			// The null end marker: nothing follows, so what is copied so far is all there is.
			if(bean == null){
				break;
			}
			int leftLine;
			leftLine = bean.getLine() - nowLine;
			LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine "+leftLine);
			// Used-up or zero-row blocks are skipped.
			if(leftLine <= 0){
				LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine == 0 ");
				nowIndex++;
				nowLine = 0;
			}else{
				// Example: asking for 4 rows at a 10-row block with nowLine 8 leaves 2 rows there.
				// Those 2 are copied through the else branch, then 2 more come from the next
				// block, which ends with nowLine 2.
				if(leftLine >= line - copyedLine){
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine >= copyedLine");
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine "+line);
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyedLine "+copyedLine);
					System.arraycopy(bean.getData(), nowLine * 48, copyData, (copyedLine * 48) + 0, (line - copyedLine) * 48);
					usedLine += (line - copyedLine);
					//更新当前行位置
					nowLine += (line - copyedLine);
					break;
				}else if(leftLine < line - copyedLine){
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine < copyedLine");
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine "+line);
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyedLine "+copyedLine);
					System.arraycopy(bean.getData(), nowLine * 48, copyData, (copyedLine * 48) + 0, leftLine * 48);
					usedLine += leftLine;
					copyedLine += leftLine;
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "totalIndex "+totalIndex);
					if(nowIndex < totalIndex - 1)
						nowIndex++;
					nowLine = 0;
				}
			}
		}
		return copyData;
	}
	
}
