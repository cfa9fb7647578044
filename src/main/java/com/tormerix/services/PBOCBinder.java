/*
 * Exposes a card-payment service to callers, with most public methods marked for JavaScript access
 * through a WebView, and drives card detection, the EMV transaction flow and terminal parameter
 * loading. Transaction state lives in the shared GlobalTransData singleton: startTransfer or
 * startEmvProcess fill mCurrTran, checkCards records the detected card as mApp.CardType, and most
 * later confirm and input methods check that type before posting numbered messages to the handler
 * of the PbocAppActivity singleton. Card detection runs through a lazily created CardReader whose
 * callbacks report to the OnCheckCardListener kept in a field. The AID and CA key methods pack hex
 * strings into bytes and pass them to LoadParamManage, where a return of 0 means success.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.ConstParam;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PaymentApplication;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.verify.DataVerify;
import com.bw.jni.ContactlessLedDisplay;
import com.bw.jni.KernelApp;
import com.bw.jni.KernelFun;
import com.bw.jni.LoadParam;
import com.bw.jni.PiccParam;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.util.List;

/**
 * Each instance keeps its own CardReader, listener, NeedGoTo flag and last error code. Transaction
 * data, card type and kernel parameters live in singletons shared with the rest of the program, so
 * two instances still act on one transaction.
 */
public class PBOCBinder extends BaseService {

	private int cardtype;
	/**
	 * Singleton handles taken once at construction. pboc receives the numbered handler messages
	 * that advance the chip flow, and mApp holds mCurrTran, mTerm and CardType.
	 */
	private PbocAppActivity pboc = PbocAppActivity.getInstance();
	private QPbocActivity qpboc = QPbocActivity.getInstance();
	private comService comDevice = comService.getInstance();
	private GlobalTransData mApp = GlobalTransData.getInstance();
	/**
	 * True when the start call found no positive amount, so a later setAmount posts message 3. For
	 * example, an amount of "0" sets it and "1500" clears it.
	 */
	private boolean NeedGoTo = false;
	/**
	 * Starts at -1 and in this class changes only through setLastErrCode; getLastErrorCode simply
	 * returns it.
	 */
	public int lastErrCode = -1;

	/**
	 * Created on the first checkCards call and reused afterwards. It stays null until then, which
	 * is why both StopCheckCards overloads test it.
	 */
	private CardReader reader = null;
	/**
	 * Replaced on every checkCards call. The detection callbacks read this field when they fire,
	 * so a newer call also redirects results of an earlier detection.
	 */
	private OnCheckCardListener listener = null;

	public PBOCBinder(@NonNull Context context) {
		LogUtil.si(getClass(), "获取一次PBOC_SERVICE！！！");
		LogUtil.si(getClass(), "Get a PBOC_SERVICE!!!");
		// androidContext is inherited from BaseService; the other collaborators come from
		// singletons, so nothing else is set up here.
		androidContext = context;
	}

	/**
	 * 启动PBOC流程
	 */
	@JavascriptInterface
	@SuppressLint("NewApi")
	public void startTransfer(int cardType, @NonNull Intent intent,
			@NonNull OnPBOCListener listener) throws Exception {
		// Both checks run before any state changes, so a null intent or listener leaves the
		// previous transaction untouched.
		validateNull(intent, "intent");
		validateNull(listener, "listener");

		// The previous contactless kernel run is stopped and the IC log cleared before the new
		// parameters are read, so data from an earlier card does not mix into this transaction.
		AppUtil.TransStart();
		LogUtil.clearIcData();
		KernelFun.stopContactlessTrans();
		InputPBOCInitData inputInitData = new InputPBOCInitData(intent);
		LogUtil.si(getClass(), ">>PBOC开始金额为 " + inputInitData.getAmount());
		LogUtil.si(getClass(),
				">>The PBOC started the amount is " + inputInitData.getAmount());
		LogUtil.si(getClass(), ">>pbocType:" + cardType);
		// Timeout, qPBOC and the two load flags go into global fields read elsewhere;
		// startEmvProcess later overwrites the last three but not the timeout.
		GlobalTransData.getInstance().SearchCardTimeout = inputInitData
				.getTimeout();
		GlobalTransData.getInstance().ifQSupport = inputInitData
				.isQPBOCSupport();
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC = inputInitData
				.isEMV_LOAD_SPEC();
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = inputInitData
				.isEMV_LOAD_UNSPEC();
		LogUtil.si(getClass(), ">>寻卡超时时间为 "
				+ GlobalTransData.getInstance().SearchCardTimeout);
		LogUtil.si(getClass(),
				">>The finder time timeout is "
						+ GlobalTransData.getInstance().SearchCardTimeout);
		LogUtil.si(getClass(), ">>是否支持QPBOC为 "
				+ GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(),
				">>Whether or not the QPBOC is supported "
						+ GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(), ">>是否为指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(),
				">>Whether to trade for the specified account ring "
						+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(), ">>是否为非指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		LogUtil.si(getClass(),
				">>Whether to store transactions for non-specified accounts "
						+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		// The callback is registered before any device command below is issued.
		PbocCallbackHandler.getInstence().initCallBack(listener);
		// 将参数保存到mCurrTran中
		this.mApp.mCurrTran.setType(cardType);
		// Amounts are stored as decimal strings; the amount check further down parses this same
		// string back with Long.parseLong.
		this.mApp.mCurrTran.setAmt(String.valueOf(inputInitData.getAmount()));
		this.mApp.mCurrTran.setOtherAmt(String.valueOf(inputInitData
				.getOtherAmount()));
		this.mApp.mCurrTran.setCardDevice(inputInitData);
		this.mApp.mCurrTran.setbSupportEc(inputInitData.isECSupport());
		this.mApp.mCurrTran.setbEcBusiness(inputInitData.isECSupport());
		this.mApp.mCurrTran.setbForceOnline(inputInitData.isPBOCForceOnline());
		LogUtil.si(getClass(), ">>setbForceOnline "
				+ inputInitData.isPBOCForceOnline());
		// PiccParam receives the same force-online flag, followed by synchronParams.
		// startEmvProcess records the flag only in mCurrTran and does neither step.
		PiccParam.getInstance().setM_Force_Online(
				inputInitData.isPBOCForceOnline());
		PiccParam.getInstance().synchronParams();
		LogUtil.si(getClass(), ">>是否支持EC交易 " + inputInitData.isECSupport());
		LogUtil.si(getClass(),
				">>Whether to support EC transaction "
						+ inputInitData.isECSupport());
		LogUtil.si(getClass(), "PBOC开始金额为 " + this.mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(),
				"PBOC开始其他金额为 " + this.mApp.mCurrTran.getOtherAmt());
		LogUtil.si(getClass(),
				"The PBOC started the amount " + this.mApp.mCurrTran.getAmt());

		// 交易金额非空且大于0视为已确认金额，否则需要后续通过setAmount设置
		if (this.mApp.mCurrTran.getAmt() != null
				&& !this.mApp.mCurrTran.getAmt().isEmpty()
				&& Long.parseLong(this.mApp.mCurrTran.getAmt()) > 0) {
			// A null or empty string short-circuits before parseLong; "0" or a negative value also
			// lands in the else branch.
			NeedGoTo = false;
		} else {
			NeedGoTo = true;
		}
		// Clears the static lock on the shared comService before the devices are reset below.
		comService.ListenerLock = false;

		// Closes any open card manager session and sets the LEDs to not-ready, then calls
		// SendMagCardInitCmd, so the new search begins from a closed reader; this is the last step
		// of startTransfer.
		PosCardManager.getDefault().close();
		ContactlessLedDisplay.EventNameNoReady();
		comDevice.SendMagCardInitCmd();
	}

	/**
	 * 更新回调函数引用
	 */
	@JavascriptInterface
	public void refreshListener(@NonNull OnPBOCListener listener) {
		PbocCallbackHandler.getInstence().initCallBack(listener);
	}

	/**
	 * 停止交易
	 */
	@JavascriptInterface
	public void stopTransfer() throws Exception {
		LogUtil.si(getClass(), "stopTransfer");
		// Teardown order: close the card manager, flag the shared comService as stopped, release
		// its devices, end the transaction in AppUtil, stop the contactless kernel, then switch
		// off all LEDs.
		PosCardManager.getDefault().close();
		comService.isStop = true;
		comDevice.releaseDev();
		AppUtil.TransEnd();
		KernelFun.stopContactlessTrans();
		ContactlessLedDisplay.closeAll();
	}

	@JavascriptInterface
	public void checkCards(boolean isLuhn, boolean feature, boolean hasTracks,
			boolean support, int timeout, @NonNull OnCheckCardListener cb)
					throws Exception {
		// timeout must be at least 0 and the callback non-null. A failing check throws before the
		// reader or listener field changes.
		validateMinNumber(timeout, "timeout", 0);
		validateNull(cb, "callback");

		// On reuse the four booleans go in order to setMag, setIcc, setPicc and setM1, whatever
		// the parameter names say. The first thus enables magnetic stripe, the second contact
		// chip, the third contactless and the fourth M1.
		if (reader == null) {
			reader = new CardReader(isLuhn, feature, hasTracks, support,
					timeout);
		} else {
			reader.setMag(isLuhn);
			reader.setIcc(feature);
			reader.setPicc(hasTracks);
			reader.setM1(support);
			reader.setTimeout(timeout);
		}

		listener = cb;
		// Every card path of this listener sets mApp.CardType, which the later EMV methods check.
		reader.detect_new(new PosEmvCoreManager.EventListener() {
			@Override
			public void onCardDetected(PosEmvCoreManager arg0, int arg1) {
				LogUtil.si(getClass(), "onCardDetected = " + arg1);

				// Event codes map to the card types used across this class: 4 gives 258 with
				// magnetic stripe logs, 1 gives 259 (logged as icc), 2 gives 260 (logged as PICC)
				// and 8 gives 261 (logged as M1). Any other code changes nothing and only logs.
				switch (arg1) {
				case 4:
					LogUtil.si(getClass(), "检测到磁条卡");
					LogUtil.si(getClass(), "Detect the magnetic stripe card");
					DataVerify.getInstance().verifyMag();
					mApp.CardType = 258;
					// Index 0, 1 and 2 stand for tracks 1, 2 and 3. This local array shadows the
					// outer boolean parameter of the same name.
					boolean[] hasTracks = new boolean[] { false, false, false };

					// 1.构造返回数据
					Intent intent = new Intent();
					OutputMagCardInfo outMagData = new OutputMagCardInfo(
							intent);

					// A track that returns null stays null in strTracks and false in hasTracks. A
					// card with only track 2 therefore yields {null, data, null} and {false, true,
					// false}.
					byte[] track1 = null, track2 = null, track3 = null;
					String[] strTracks = new String[3];
					LogUtil.si(getClass(), "处理一磁道数据");
					LogUtil.si(getClass(), "Processing track1 data");
					// Track 1 only feeds strTracks and hasTracks; none of the card fields below
					// come from it.
					track1 = reader.getMagData(1);
					if (track1 != null) {
						strTracks[0] = new String(track1);
						hasTracks[0] = true;
						LogUtil.si(
								getClass(),
								"一磁道数据长度为："
										+ track1.length);
						LogUtil.si(
								getClass(),
								"Track1 data length is："
										+ track1.length);
					}

					// 2.处理二磁道数据
					LogUtil.si(getClass(), "处理二磁道数据");
					LogUtil.si(getClass(), "Processing track2 data");
					track2 = reader.getMagData(2);
					if (track2 != null) {
						strTracks[1] = new String(track2);
						LogUtil.si(
								getClass(),
								"获取的二磁道数据长度为:" + (track2.length));
						LogUtil.si(
								getClass(),
								"The obtained magnetic track2 data length is:"
										+ (track2.length));
						// All card details come from track 2: the service code, the expiry date,
						// the PAN, the masked PAN from formatCardNum with true, and the card
						// number stored in mCurrTran.
						outMagData.setTrack2HexString(new String(track2));
						outMagData.setServiceCode(DoCardInfoHelper
								.getMagCardServerCode(track2));
						outMagData.setExpiredDate(DoCardInfoHelper
								.getMagCardExtDate(track2));
						hasTracks[1] = true;
						LogUtil.si(getClass(), "Comservice::track2value length = "
								+ track2.length);
						outMagData.setPAN(DoCardInfoHelper.GetCardNumber(track2, track2.length));
						LogUtil.si(getClass(), "磁条卡cardno = "
								+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2,
										track2.length), true));
						LogUtil.si(
								getClass(),
								"Magnetic stripe card cardno = "
										+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2,
												track2.length), true));
						LogUtil.si(
								getClass(),
								"磁条卡maskcardno = "
										+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2,
												track2.length),
												true));
						LogUtil.si(
								getClass(),
								"Magnetic stripe card maskcardno = "
										+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2,
												track2.length),
												true));
						outMagData.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(
								track2, track2.length), true));
						// Storing the number in mCurrTran makes it available to any code reading
						// the shared transaction.
						mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(track2, track2.length));
					} else {
						hasTracks[1] = false;
					}

					// 3.获取三磁道数据
					track3 = reader.getMagData(3);
					if (track3 != null) {
						outMagData.setTrack3HexString(new String(track3));
						hasTracks[2] = true;
						strTracks[2] = new String(track3);
					} else {
						hasTracks[2] = false;
					}

					outMagData.setHasTracks(hasTracks);
					outMagData.setTracks(strTracks);

					// 4.通知刷卡完成
					PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq,
							Property.BeepTime);
					// The beep sounds after all track data is packed, just before the listener
					// gets code 258 with the built intent.
					listener.onFindingCard(258,
							outMagData.getIntent());

					break;
				case 1:
					DataVerify.getInstance().verifyIcc();
					mApp.CardType = 259;
					// Only the two chip cases set the media on mCurrTran; the magnetic and M1
					// cases leave it as it was.
					mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
					LogUtil.si(getClass(), "icc");
					// Contact chip detection passes no intent. Its return skips the closing log
					// that the other cases reach through break.
					listener.onFindingCard(259, null);
					return;
				case 2:
					DataVerify.getInstance().verifyPicc();
					mApp.CardType = 260;
					mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
					LogUtil.si(getClass(), "已检测到 PICC ");
					LogUtil.si(getClass(), "PICC has been detected ");
					// 回显卡类型
					OutputRFCardPassInfo RFCardPassOut = new OutputRFCardPassInfo(
							new Intent());
					// The intent carries only the card type; the contactless EMV flow itself
					// starts later through startEmvProcess.
					RFCardPassOut.setRFCardType(260);
					listener.onFindingCard(260,
							RFCardPassOut.getIntent());
					break;
				case 8:
					mApp.CardType = 261;
					LogUtil.si(getClass(), "已检测到 M1 ");
					LogUtil.si(getClass(), "M1 has been detected ");
					// 回显卡类型
					OutputRFCardPassInfo RFCardPassOut1 = new OutputRFCardPassInfo(
							new Intent());
					RFCardPassOut1.setRFCardType(261);
					// The M1 result adds the serial number the reader holds after detection. Type
					// 261 is not among the types startEmvProcess accepts.
					RFCardPassOut1.setSERIALNO(reader.getM1cardinfo().mSerialNum);
					listener.onFindingCard(261,
							RFCardPassOut1.getIntent());
					break;
				}

				LogUtil.si(getClass(), "unregisterListener");
			}

			@Override
			public void onError(PosEmvCoreManager arg0, int arg1, int arg2) {
				// Every error code sets CardType to 257 and state to card_search. Only code 1
				// reports -8, while 2 and any other code report 170, so an unknown error code is
				// still reported.
				LogUtil.se(getClass(), "onError = " + arg1);
				Intent intent = new Intent();
				switch (arg1) {

				case 1:
					mApp.CardType = 257;
					intent.putExtra("state", "card_search");
					intent.putExtra("code", -8);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					break;
				case 2:
					mApp.CardType = 257;
					intent.putExtra("state", "card_search");
					intent.putExtra("code", 170);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					break;
				default:
					mApp.CardType = 257;
					intent.putExtra("state", "card_search");
					intent.putExtra("code", 170);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					break;
				}
				// Reads the listener field at call time, like the detection callbacks.
				listener.onError(intent);
			}

			@Override
			public void onInfo(PosEmvCoreManager arg0, int arg1, int arg2) {
				LogUtil.si(getClass(), "onInfo");
			}
		});

	}

	@JavascriptInterface
	public void StopCheckCards() throws Exception {
		if (reader != null) {
			// Stops all detection at once; with no prior checkCards call it does nothing.
			reader.stopDetect();
		}
	}
	
	@JavascriptInterface
	public void StopCheckCards(int type) throws Exception {
		if (reader != null) {
			// The type values match those reported by onFindingCard: 258 magnetic, 259 contact
			// chip, 260 contactless and 261 M1. A 257 or any other value stops nothing.
			switch (type) {
			case 258:
				reader.stopMag();
				break;
			case 259:
				reader.stopIcc();
				break;
			case 261:
				reader.stopM1();
				break;
			case 260:
				reader.stopPicc();
				break;
			default:
				break;
			}
			
		}
	}

	/**
	 * 当卡类型为接触/非接触时，进入EMV流程
	 */
	@JavascriptInterface
	public void startEmvProcess(int cardType, @NonNull Intent intent,
			@NonNull OnPBOCListener listener) throws Exception {

		// Checks the mApp.CardType stored at detection, not the cardType argument, which is only
		// written to mCurrTran. Detection must therefore have reported 259 or 260 first.
		validateInclude(this.mApp.CardType, "cardType", new int[] {
				259, 260 });

		// Repeats the parameter setup of startTransfer without the search timeout, the PiccParam
		// force-online update, the transaction start and the device resets.
		LogUtil.clearIcData();
		InputPBOCInitData inputInitData = new InputPBOCInitData(intent);
		LogUtil.si(getClass(), ">>PBOC开始金额为 " + inputInitData.getAmount());
		LogUtil.si(getClass(),
				">>The PBOC started the amount is " + inputInitData.getAmount());
		GlobalTransData.getInstance().ifQSupport = inputInitData
				.isQPBOCSupport();
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC = inputInitData
				.isEMV_LOAD_SPEC();
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = inputInitData
				.isEMV_LOAD_UNSPEC();
		LogUtil.si(getClass(), ">>是否支持QPBOC为 "
				+ GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(),
				">>Whether or not the QPBOC is supported "
						+ GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(), ">>是否为指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(),
				">>Whether to trade for the specified account ring "
						+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(), ">>是否为非指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		LogUtil.si(getClass(),
				">>Whether to store transactions for non-specified accounts "
						+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		PbocCallbackHandler.getInstence().initCallBack(listener);
		this.mApp.mCurrTran.setType(cardType);
		this.mApp.mCurrTran.setAmt(String.valueOf(inputInitData.getAmount()));
		this.mApp.mCurrTran.setOtherAmt(String.valueOf(inputInitData
				.getOtherAmount()));
		this.mApp.mCurrTran.setCardDevice(inputInitData);
		this.mApp.mCurrTran.setbSupportEc(inputInitData.isECSupport());
		this.mApp.mCurrTran.setbEcBusiness(inputInitData.isECSupport());
		this.mApp.mCurrTran.setbForceOnline(inputInitData.isPBOCForceOnline());
		LogUtil.si(getClass(), ">>是否支持EC交易 " + inputInitData.isECSupport());
		LogUtil.si(getClass(),
				">>Whether to support EC transaction "
						+ inputInitData.isECSupport());
		LogUtil.si(getClass(), "PBOC开始金额为 " + this.mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(),
				"PBOC开始其他金额为 " + this.mApp.mCurrTran.getOtherAmt());
		LogUtil.si(getClass(),
				"The PBOC started the amount " + this.mApp.mCurrTran.getAmt());
		if (this.mApp.mCurrTran.getAmt() != null
				&& !this.mApp.mCurrTran.getAmt().isEmpty()
				&& Long.parseLong(this.mApp.mCurrTran.getAmt()) > 0) {
			// Same amount rule as startTransfer: a missing or non-positive amount makes a later
			// setAmount post message 3.
			NeedGoTo = false;
		} else {
			NeedGoTo = true;
		}
		// Passes the detected type, not the argument, to beginEmvProcess on the shared comService.
		comDevice.beginEmvProcess(this.mApp.CardType);
	}

	/**
	 * 选择当前使用的AID应用
	 */
	@JavascriptInterface
	public void selectApplication(int index) throws Exception {
		// Only the magnetic type is refused, so a 257 or 261 value passes this check.
		if (this.mApp.CardType == 258) {
			throw new Exception(
					"The magnetic stripe card process does not need to take the selectApplication interface directly，please go online");
		}

		LogUtil.si(getClass(), "selectApplication " + index);

		// 传入的序号从1开始
		pboc.setIUserSel(index - 1);
		// For example, index 1 stores 0 as the user choice. The choice is stored before message 2
		// is posted.
		pboc.getHandler().sendEmptyMessage(2);
	}

	/**
	 * 取消输入PIN
	 */
	@JavascriptInterface
	public void cancelPinpad() throws Exception {
		// Always throws; this class does not handle PIN cancel.
		throw new Exception(
				"This interface is not supported,please use the pinpad module method");
	}

	/**
	 * 在input pin-block完成后触发，继续后续流程
	 */
	@JavascriptInterface
	public void comfirmPinpad(byte[] args) throws Exception {
		LogUtil.si(getClass(), "进入comfirmPinpad");
		LogUtil.si(getClass(), "Enter the comfirmPinpad");
		// Only contact (259) and contactless (260) chip types may continue. comfirmSinature below
		// posts the same message 11 with the same 100 ms delay.
		if (this.mApp.CardType != 259
				&& this.mApp.CardType != 260) {
			throw new Exception(
					"Non-chip card can not go to comfirmPinpad interface");
		}

		// 发送11消息
		pboc.getHandler().sendEmptyMessageDelayed(
				11, 100);
	}

	@JavascriptInterface
	public void comfirmSinature() throws Exception {
		LogUtil.si(getClass(), "Enter the comfirmSinature");
		// Same chip type check and same delayed message 11 as comfirmPinpad.
		if (this.mApp.CardType != 259
				&& this.mApp.CardType != 260) {
			throw new Exception(
					"Non-chip card can not go to comfirmPinpad interface");
		}

		// 发送11消息
		pboc.getHandler().sendEmptyMessageDelayed(
				11, 100);
	}

	/**
	 * 确认卡号信息
	 */
	@JavascriptInterface
	public void confirmCardInfo() throws Exception {
		LogUtil.si(getClass(), "confirmCardInfo");
		if (this.mApp.CardType != 259
				&& this.mApp.CardType != 260) {
			throw new Exception(
					"The non-chip card cannot walk the confirmCardInfo interface");
		}

		// Message 5 is posted at once, without the delay used by the PIN and signature
		// confirmations.
		pboc.getHandler().sendEmptyMessage(5);
	}

	/**
	 * 确认证书验证通过
	 */
	@JavascriptInterface
	public void confirmCerInfo() throws Exception {
		if (this.mApp.CardType != 259
				&& this.mApp.CardType != 260) {
			throw new Exception(
					"Non-chip card cannot walk the confirmCerInfo interface");
		}

		// Result 0 is written to the static EMV handle before message 11 is posted, so it is in
		// place when the flow resumes.
		PbocAppActivity.mPosEmv.EmvSetCertVerifyResult(0);
		pboc.getHandler().sendEmptyMessage(11);
	}

	/**
	 * 输入联机处理结果
	 */
	@JavascriptInterface
	public void inputOnlineProcessResult(@NonNull Intent result)
			throws Exception {
		LogUtil.si(getClass(), "inputOnlineProcessResult");
		if (this.mApp.CardType != 259
				&& this.mApp.CardType != 260) {
			throw new Exception(
					"The non-chip card cannot go to the inputOnlineProcessResult interface");
		}

		// The reply is stored before message 9000 is posted, so it is in place before the handler
		// gets the message.
		pboc.setRespData(result);
		pboc.getHandler().sendEmptyMessage(
				9000);
	}

	/**
	 * 输入非接联机处理结果
	 */
	@JavascriptInterface
	public void inputContactlessOnlineProcessResult(@NonNull Intent result)
			throws Exception {
		LogUtil.si(getClass(), "inputContactlessOnlineProcessResult");
		// Accepts only the contactless type 260 and passes the result straight to the contactless
		// kernel instead of posting a handler message.
		if (this.mApp.CardType != 260) {
			throw new Exception(
					"The no contactless card cannot go to the inputContactlessOnlineProcessResult interface");
		}

		KernelFun.setContactlessOnlineResult(result);
	}

	public void setRupayContactlessSecondTapTimeout(int second) {
		// Zero or negative seconds fall back to 60, so -5 sends "60" and 30 sends "30". The kernel
		// receives the value as a decimal string.
		int timeout = second;
		if (second <= 0) {
			timeout = 60;
		}

		KernelFun.setSecondTapCardTimeOut(Integer.toString(timeout));
	}

	/**
	 * 更新或增加新的AID
	 */
	@JavascriptInterface
	public boolean updateAID(int index, @NonNull String aid) throws Exception {
		// Passes null for both capability arrays.
		return writeAid(index, aid, null, null);
	}

	@JavascriptInterface
	public boolean updateAID(int index, @NonNull String aid, byte[] Termcap)
			throws Exception {
		// Termcap becomes the first capability of the four-argument writeAid, which hands it to
		// LoadAIDParam for both capability slots, with a null extra capability.
		return writeAid(index, aid, Termcap, null);
	}

	public boolean updateAID(int index, @NonNull String aid, byte[] ContactCap,
			byte[] ContactlessCap) throws Exception {
		// Behaves like the four-argument updateAIDWithCapability. Neither is marked for
		// JavaScript, so only Java callers reach them.
		return writeAid(index, aid, ContactCap, ContactlessCap, null);
	}

	public boolean updateAIDWithCapability(int index, @NonNull String aid,
			byte[] ContactCap, byte[] ContactlessCap) throws Exception {
		return writeAid(index, aid, ContactCap, ContactlessCap, null);
	}

	public boolean updateAIDWithCapability(int index, @NonNull String aid,
			byte[] ContactCap, byte[] ContactlessCap, byte[] Capability)
					throws Exception {
		// All three capability arrays go unchanged to LoadAIDParam.
		return writeAid(index, aid, ContactCap, ContactlessCap, Capability);
	}

	@JavascriptInterface
	public boolean updateAID(@NonNull PosEmvAppList appList) throws Exception {
		// Loads a ready-made app list; any nonzero result from LoadParamManage yields false.
		return LoadParamManage.getInstance().LoadAIDParam(appList) == 0;
	}

	@JavascriptInterface
	public boolean updateContactlessAID(int index, @NonNull String aid,
			byte[] contactlessCap) throws Exception {
		return writeContactlessAid(index, aid, contactlessCap);
	}

	@JavascriptInterface
	public boolean updateContactAID(int index, @NonNull String aid,
			byte[] contactCap, byte[] add_1_contactCap) throws Exception {
		return writeContactAid(index, aid, contactCap, add_1_contactCap);
	}

	@JavascriptInterface
	public boolean updateContactlessAID(int index, @NonNull String aid)
			throws Exception {
		return writeContactlessAid(index, aid, null);
	}

	@JavascriptInterface
	public boolean updateContactAID(int index, @NonNull String aid)
			throws Exception {
		// Null for both contact capability arrays.
		return writeContactAid(index, aid, null, null);
	}

	/**
	 * 更新或增加新的CA公钥
	 */
	@JavascriptInterface
	public boolean updateRID(int index, @NonNull String rid) throws Exception {
		// writeCapk packs rid from hex as a whole CA key record.
		return writeCapk(index, rid);
	}

	@JavascriptInterface
	public boolean updateRID(@NonNull PosEmvCapk capkList) throws Exception {
		return LoadParamManage.getInstance().LoadCAPKParam(capkList) == 0;
	}

	/**
	 * 设置检测到卡后希望使用的金额
	 * 
	 * @param amount
	 *            - 设置的金额数据
	 */
	@JavascriptInterface
	public void setAmount(int amount) throws Exception {
		// Formats with %d, so 1500 becomes "1500". The new amount always replaces the stored one,
		// but message 3 is posted only when the start call found no amount.
		String str = String.format("%d", amount);
		LogUtil.si(getClass(), "设置进入的金额为 " + str);
		LogUtil.si(getClass(), "Set the amount to enter " + str);
		this.mApp.mCurrTran.setAmt(str);
		if (NeedGoTo) {
			pboc.getHandler().sendEmptyMessage(
					3);
		}
	}

	@JavascriptInterface
	public void setAmount(long amount) throws Exception {
		// Long overload with the same behaviour as the int one, for amounts beyond the int range.
		String str = String.format("%d", amount);
		LogUtil.si(getClass(), "设置进入的金额为 " + str);
		LogUtil.si(getClass(), "Set the amount to enter " + str);
		this.mApp.mCurrTran.setAmt(str);
		if (NeedGoTo) {
			pboc.getHandler().sendEmptyMessage(
					3);
		}
	}

	/**
	 * 写入一组AID数据，AID参数以十六进制字符串格式传入
	 */
	private boolean writeAid(int index, @NonNull String aid, byte[] termCap,
			byte[] exCapability) {
		LogUtil.si(getClass(), "writeAid() >> ");
		LoadParamManage loadAIDParm = LoadParamManage.getInstance();

		// Two hex characters pack into one byte and an odd length rounds up, so 14 characters give
		// 7 bytes and 15 give 8.
		int data_len = aid.length() / 2 + aid.length() % 2;
		byte[] data = new byte[data_len];
		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), data, 0,
				false);
		LogUtil.si(getClass(), "AID[0]" + BCDASCII.bytesToHexString(data, data_len));

		// termCap fills both capability slots of LoadAIDParam; only a return of 0 counts as
		// success.
		return loadAIDParm.LoadAIDParam(data, data_len, termCap, termCap,
				exCapability) == 0;
	}

	/**
	 * Same packing as writeAid, but loads through LoadContactlessAIDParam with a single capability
	 * array.
	 */
	private boolean writeContactlessAid(int index, @NonNull String aid,
			byte[] termCap) {
		LogUtil.si(getClass(), "writeAid() >> ");
		LoadParamManage loadAIDParm = LoadParamManage.getInstance();

		int data_len = aid.length() / 2 + aid.length() % 2;
		byte[] data = new byte[data_len];
		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), data, 0,
				false);
		LogUtil.si(getClass(), "AID[0]" + BCDASCII.bytesToHexString(data, data_len));

		return loadAIDParm.LoadContactlessAIDParam(data, data_len, termCap) == 0;
	}

	/**
	 * Same packing, loading through LoadContactAIDParam with the contact capability and the extra
	 * contact capability.
	 */
	private boolean writeContactAid(int index, @NonNull String aid,
			byte[] contactCap, byte[] add_1_contactCap) {
		LogUtil.si(getClass(), "writeAid() >> ");
		LoadParamManage loadAIDParm = LoadParamManage.getInstance();

		int data_len = aid.length() / 2 + aid.length() % 2;
		byte[] data = new byte[data_len];
		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), data, 0,
				false);
		LogUtil.si(getClass(), "AID[0]" + BCDASCII.bytesToHexString(data, data_len));

		return loadAIDParm.LoadContactAIDParam(data, data_len, contactCap,
				add_1_contactCap) == 0;
	}

	/**
	 * Five-argument form that keeps the contact and contactless capabilities separate.
	 */
	private boolean writeAid(int index, @NonNull String aid,
			byte[] contactCap, byte[] contactlessCap,
			byte[] exCapability) {
		LogUtil.si(getClass(), "writeAid() >> ");
		LoadParamManage loadAIDParm = LoadParamManage.getInstance();

		int data_len = aid.length() / 2 + aid.length() % 2;
		byte[] data = new byte[data_len];
		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), data, 0,
				false);
		LogUtil.si(getClass(), "AID[0]" + BCDASCII.bytesToHexString(data, data_len));

		return loadAIDParm.LoadAIDParam(data, data_len, contactCap,
				contactlessCap, exCapability) == 0;
	}

	/**
	 * 写入一组CA公钥参数，参数以十六进制字符串格式传入
	 */
	private boolean writeCapk(int index, @NonNull String capk) {
		LogUtil.si(getClass(), "writeCapk() >> ");
		LoadParamManage loadCAPKParm = LoadParamManage.getInstance();

		// Same packing rule as the AID writers: a 9-character string gives 5 bytes. The bytes go
		// to LoadCAPKParam, and 0 means success.
		int data_len = capk.length() / 2 + capk.length() % 2;
		byte[] data = new byte[data_len];
		BCDASCII.fromASCIIToBCD(capk.getBytes(), 0, capk.length(), data, 0,
				false);
		LogUtil.si(getClass(), "CAPK[0]" + BCDASCII.bytesToHexString(data, data_len));

		return loadCAPKParm.LoadCAPKParam(data, data_len) == 0;
	}

	/**
	 * Same as writeCapk, except the packed key goes to LoadSm4CAPKParam.
	 */
	private boolean writeSmCapk(int index, @NonNull String capk) {
		LogUtil.si(getClass(), "writeCapk() >> ");
		LoadParamManage loadCAPKParm = LoadParamManage.getInstance();

		int data_len = capk.length() / 2 + capk.length() % 2;
		byte[] data = new byte[data_len];
		BCDASCII.fromASCIIToBCD(capk.getBytes(), 0, capk.length(), data, 0,
				false);
		LogUtil.si(getClass(), "CAPK[0]" + BCDASCII.bytesToHexString(data, data_len));

		return loadCAPKParm.LoadSm4CAPKParam(data, data_len) == 0;
	}

	/**
	 * 设置商户名
	 * 
	 * @param merName
	 *            - 商户名
	 */
	@JavascriptInterface
	public void setMerchantName(@NonNull String merName) throws Exception {
		// Stored on mApp.mTerm, the terminal data shared with other code that uses
		// GlobalTransData.
		mApp.mTerm.setMerchantName(merName);
	}

	@JavascriptInterface
	public void setMerchantId(@NonNull String merId) throws Exception {
		mApp.mTerm.setMerchantId(merId);
	}

	@JavascriptInterface
	public void setTerminalId(@NonNull String termId) throws Exception {
		mApp.mTerm.setTermId(termId);
	}

	/**
	 * 获取内核中存放的EMV TAG数据
	 * 
	 * @param emvTag
	 *            - 根据EMV tag获取对应值
	 */
	@JavascriptInterface
	public byte[] getEmvTlvData(int emvTag) throws Exception {
		// Type 259 always reads from the core EMV manager. Other types read from KernelApp only
		// when oversea card support is on, and otherwise also from the core manager. Before any
		// detection, CardType is not 259, so the second branch decides.
		if (this.mApp.CardType == 259) {
			return PosEmvCoreManager.getDefault().EmvGetTlvData(emvTag);
		} else {
			if (Property.getInstance().isIfSupportOverseaCards()) {
				return KernelApp.getKernelApp().getTlvDataByte(emvTag);
			} else {
				return PosEmvCoreManager.getDefault().EmvGetTlvData(emvTag);
			}

		}
	}

	/**
	 * 返回电子现金余额，非接海外卡通过读取内核9F79 tag数据获取
	 * 
	 * @return 电子现金余额
	 */
	@JavascriptInterface
	public int readEcBalance() throws Exception {
		int balance = 0;

		if (this.mApp.CardType == 259) {
			balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
		} else {
			if (Property.getInstance().isIfSupportOverseaCards()) {
				// The tag value string is parsed as a decimal int, so text that is not a decimal
				// number throws NumberFormatException.
				balance = Integer.parseInt(KernelApp.getKernelApp().getTlvData(
						0x9f79));
			} else {
				balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
			}
		}

		LogUtil.si(getClass(), "读取电子现金余额:" + balance);
		LogUtil.si(getClass(), "Reading electronic cash balance:" + balance);
		return balance;
	}

	@JavascriptInterface
	public byte[] getScriptResult() throws Exception {
		// Returns what the core manager holds, whatever the card type.
		return PosEmvCoreManager.getDefault().EmvGetScriptResult();
	}

	/**
	 * 获取终端配置参数
	 */
	@JavascriptInterface
	public PosTermInfo getPosTermInfo() throws Exception {
		return PosEmvCoreManager.getDefault().EmvGetTermInfo();
	}

	/**
	 * 设置终端配置参数
	 */
	@JavascriptInterface
	public void setPosTermInfo(@NonNull PosTermInfo termInfo) throws Exception {
		PosEmvCoreManager.getDefault().EmvSetTermInfo(termInfo);
	}

	/**
	 * 获取终端参数
	 */
	@JavascriptInterface
	public PosEmvParam getPosTermPara() throws Exception {
		return PosEmvCoreManager.getDefault().EmvGetTermPara();
	}

	/**
	 * 设置终端参数
	 */
	@JavascriptInterface
	public void setPosTermPara(@NonNull PosEmvParam EmvParam) throws Exception {
		// The core EMV manager always receives the parameters; PiccParam gets them too only when
		// oversea card support is on.
		LogUtil.si(getClass(), "setPosTermPara = " + EmvParam.toString());
		PosEmvCoreManager.getDefault().EmvSetTermPara(EmvParam);
		if (Property.getInstance().isIfSupportOverseaCards()) {
			PiccParam.getInstance().PiccEmvParamHandle(EmvParam);
		}
	}

	/**
	 * 删除所有AID
	 */
	@JavascriptInterface
	public void DelAid() throws Exception {
		// Core AIDs are always deleted; the separately loaded list is cleared only when oversea
		// card support is on. DelContactAid and DelContactlessAid below each do one half alone.
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
		if (Property.getInstance().isIfSupportOverseaCards()) {
			LogUtil.si(getClass(), "DelAid>>>");
			LoadParam.getInstance().DeleteAidLoadParam();
		}
	}

	/**
	 * 删除所有接触AID
	 */
	public void DelContactAid() throws Exception {
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
	}

	/**
	 * 删除所有非接触AID
	 */
	public void DelContactlessAid() throws Exception {
		// With oversea card support off, this does nothing.
		if (Property.getInstance().isIfSupportOverseaCards()) {
			LogUtil.si(getClass(), "DelAid>>>");
			LoadParam.getInstance().DeleteAidLoadParam();
		}
	}

	/**
	 * 删除所有公钥
	 */
	@JavascriptInterface
	public void DelCapk() throws Exception {
		// Same split as DelAid, applied to CA public keys.
		PosEmvCoreManager.getDefault().EmvDelAllCapk();
		if (Property.getInstance().isIfSupportOverseaCards()) {
			LogUtil.si(getClass(), "DelCapk>>>");
			LoadParam.getInstance().DeleteCapkLoadParam();
		}
	}

	@JavascriptInterface
	public int getLastErrorCode() {
		return lastErrCode;
	}

	@JavascriptInterface
	public void setLastErrCode(int lastErrCode) {
		this.lastErrCode = lastErrCode;
	}

	@JavascriptInterface
	public int compressJpg(@NonNull String orgPath, @NonNull String tarPath) {
		// Returns the core manager's result code unchanged.
		return PosEmvCoreManager.getDefault().EmvCompressToJbg(orgPath, tarPath);
	}

	@JavascriptInterface
	public void setGM_Support(boolean support) {
		PosEmvCoreManager.getDefault().EmvSetGmSupport(support);
	}

	@JavascriptInterface
	public void setEmvParamSetBySdk(boolean flag) {
		// Sets a global flag in Property; this class never reads it.
		Property.getInstance().ifEmvParamSetBySdk = flag;
	}

	public void setIfSupportSetContactlessAmtNULL(boolean flag) {
		Property.getInstance().ifSupportSetContactlessAmtNULL = flag;
	}

	@JavascriptInterface
	public void setMasterTMRD(@NonNull String value) {
		// BCDHelper converts the string to BCD before it reaches UpdateTRMD_Master.
		if (value != null) {
			PiccParam.getInstance().UpdateTRMD_Master(BCDHelper.StrToBCD(value));
		}
	}

	@JavascriptInterface
	public void setCardtype(int value) {
		// Writes the static cardType on PbocAppActivity, which is separate from the mApp.CardType
		// the checks in this class use.
		PbocAppActivity.cardType = value;
	}

	@JavascriptInterface
	public List<PaymentApplication> getPaymentApplication() {
		return PbocAppActivity.getInstance().getPaymentApplication();
	}

	public String getF55Filed(int[] tagList) throws Exception {
		// Fixed 512-byte work buffer. Field55Len is the write offset that TLVAppend returns after
		// each append.
		byte[] Field55Bytes = new byte[512];
		byte[] DataOut;
		String DetuDatahex = null;
		int Field55Len = 0;

		// A null or empty tag list returns null, as does a list whose tags all return no data.
		if (tagList == null || tagList.length == 0) {
			return DetuDatahex;
		}

		// Tags are appended in list order and a tag with no data is skipped, so [0x9F26, 0x82]
		// with 0x82 missing yields one TLV. The short cast keeps only the low 16 bits, so each tag
		// must fit in two bytes.
		for (int i = 0; i < tagList.length; i++) {
			DataOut = getEmvTlvData(tagList[i]);
			LogUtil.si(getClass(), "tag:" + Integer.toHexString(tagList[i]));
			if (DataOut != null) {
				LogUtil.si(getClass(), "DataOut length:" + DataOut.length);

				Field55Len = AppUtil.TLVAppend(
						(short) tagList[i], DataOut, 0, Field55Bytes,
						Field55Len, DataOut.length);
			}
		}

		if (Field55Len > 0) {
			// Only the filled part of the buffer is copied, then bcdToString turns it into a hex
			// string.
			byte[] Field55Data = new byte[Field55Len];
			System.arraycopy(Field55Bytes, 0, Field55Data, 0,
					Field55Data.length);
			LogUtil.si(getClass(), "Field55 length: " + Field55Data.length);
			DetuDatahex = BCDHelper.bcdToString(Field55Data, 0, Field55Data.length);
		}

		return DetuDatahex;
	}
}
