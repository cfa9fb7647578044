/*
 * Builds and reads the options for starting a PBOC/EMV card transaction, kept entirely as extras
 * in the intent inherited from BaseDecoration. Setters put a value under one of the public key
 * constants and return this, so calls can be chained. Getters read the same key and supply their
 * own default when it is absent. Amounts may be stored as int or long, card modules are chosen
 * with a bit mask, and every flag has a default, so an untouched object still yields a complete
 * set of options.
 */
package com.tormerix.define;

import android.content.Intent;

import com.tormerix.log.LogUtil;

public class InputPBOCInitData extends BaseDecoration {

    /**
     * These strings are the keys both writer and reader of the intent must agree on; changing one
     * breaks any side still using the old value. Some contain spaces, which extra keys allow.
     */
    public static final String AMOUNT_FLAG = "amount";  //金额参数
    public static final String IS_QPBOC_SUPPORT_FLAG = "isSupportQ";
    public static final String IS_SUPPERT_EC_FLAG = "isSupportEC";
    public static final String IS_SUPPERT_PBOC_FIRST = "isSupportPBOCFirst";
    public static final String OTHERAMOUNT_FLAG = "otheramount"; //其他金额参数
    public static final String IS_PBOC_FORCE_ONLINE = "is PBOC force online";    //pboc强制联机参数
    public static final String IS_QPBOC_FORCE_ONLINE = "is QPBOC force online";   //qpboc强制联机参数
    public static final String TRANSACTION_TIME_FLAG = "transactionTime";
    public static final String USE_IC_DEVICE_FLAG = "use_IC_device";
    public static final String NORMAL_IC_DEVICE = "USERCARD";
    public static final String OTHER_IC_DEVICE = "MASTERCARD";
    public static final String IS_DEBUG_FLAG = "IsDebug";
    public static final String USE_DEVICE_FLAG = "use_device";
    /**
     * Bit flags for selectDevice, one bit per card module, combined with bitwise OR: USE_MAG_CARD
     * | USE_RF_CARD gives 0x0005.
     */
    public static final int USE_MAG_CARD = 0x0001;
    public static final int USE_IC_CARD = 0x0002;
    public static final int USE_RF_CARD = 0x0004; 
    public static final int USE_M1_CARD = 0x0008; 
    public static final String ifEMV_LOAD_SPEC = "ifEMV_LOAD_SPEC";
    public static final String ifEMV_LOAD_UNSPEC = "ifEMV_LOAD_UNSPEC";
    public static final String TIMEOUT = "timeout";


    /**
     * Starts from an empty intent, so every getter returns its default until a setter runs.
     */
    public InputPBOCInitData() {
        super(new Intent());
    }

    public InputPBOCInitData(Intent intent) {
        super(intent);
    }

    /**
     * 是否需要支持电子现金，类型布尔值
     */
    public boolean isECSupport() {
        return intent.getBooleanExtra(IS_SUPPERT_EC_FLAG, false);
    }

    /**
     * 设置是否需要支持电子现金
     * 默认不支持电子现金
     */
    public InputPBOCInitData setSuppertEC(boolean isECSQupport) {
        intent.putExtra(IS_SUPPERT_EC_FLAG, isECSQupport);
        return this;
    }

    /**
     * 设置金额
     */
    public InputPBOCInitData setAmount(long amount) {
        // The int and long overloads share one key; the last call replaces both the value and its
        // stored type, and getAmount copes with either type.
        intent.putExtra(AMOUNT_FLAG, amount);
        return this;
    }

    /**
     * 设置金额
     */
    public InputPBOCInitData setAmount(int amount) {
        intent.putExtra(AMOUNT_FLAG, amount);
        return this;
    }

    /**
     * 设置其他金额
     */
    public InputPBOCInitData setOtherAmount(long otherAmount) {
        intent.putExtra(OTHERAMOUNT_FLAG, otherAmount);
        return this;
    }

    /**
     * 设置其他金额
     */
    public InputPBOCInitData setOtherAmount(int otherAmount) {
        intent.putExtra(OTHERAMOUNT_FLAG, otherAmount);
        return this;
    }
    /**
     * Tries the int form first: the intent's Bundle returns the default 0 when the key holds a
     * long, so a zero result falls through to the long read. Example: after setAmount(1500) the
     * int read returns 1500; after setAmount(1500L) it returns 0 and the long read returns 1500. A
     * stored int 0 also reaches the long read, which then gives its default 0. If the int read
     * throws, the catch retries as long.
     */
    public long getAmount(){
        try {
            int amount1 = intent.getIntExtra(AMOUNT_FLAG,0);
            if(amount1==0){
                return intent.getLongExtra(AMOUNT_FLAG,0);
            }
            return amount1;
        } catch (Exception e){
            return intent.getLongExtra(AMOUNT_FLAG,0);
        }
    }
    /**
     * Same int-then-long lookup as getAmount, applied to the other-amount key.
     */
    public long getOtherAmount(){
        try {
            int otherAmount1 = intent.getIntExtra(OTHERAMOUNT_FLAG, 0);
            if (otherAmount1 == 0) {
                return intent.getLongExtra(OTHERAMOUNT_FLAG, 0);
            }
            return otherAmount1;
        }catch (Exception e){
            return intent.getLongExtra(OTHERAMOUNT_FLAG,0);
        }
    }

    /**
     *设置交易时间
     */
    public InputPBOCInitData setTransactionTime(String time){
        intent.putExtra(TRANSACTION_TIME_FLAG,time);
        return this;
    }
    /**
     * Returns 60 when setTimeout was never called.
     */
    public int getTimeout(){
        return intent.getIntExtra(TIMEOUT,60);
    }

    /**
     * 设置超时时间，不设置默认为60
     */
    public InputPBOCInitData setTimeout(int timeoutValue){
        intent.putExtra(TIMEOUT,timeoutValue);
        return this;
    }
    public String getTransactionTime(){
        return intent.getStringExtra(TRANSACTION_TIME_FLAG);
    }

    /**
     * 是否支持QPBOC，默认为true
     */
    public boolean isQPBOCSupport() {
        return intent.getBooleanExtra(IS_QPBOC_SUPPORT_FLAG, true);
    }

    /**
     * 是否pboc强制联机，默认为true
     */
    public boolean isPBOCForceOnline() {
        return intent.getBooleanExtra(IS_PBOC_FORCE_ONLINE, true);
    }

    /**
     * 设置是否支持QPBOC
     */
    public InputPBOCInitData setSuppertQPBOC(boolean isSQPBOCSupport) {
        intent.putExtra(IS_QPBOC_SUPPORT_FLAG, isSQPBOCSupport);
        return this;
    }

    /**
     * 是否优先支持PBOC
     */
    public boolean isPBOCSupportFirst() {
        return intent.getBooleanExtra(IS_SUPPERT_PBOC_FIRST, true);
    }

    /**
     * 设置是否优先支持PBOC
     */
    public InputPBOCInitData setSuppertPBOCFirst(boolean isPBOCSupportFirst) {
        intent.putExtra(IS_SUPPERT_PBOC_FIRST, isPBOCSupportFirst);
        return this;
    }

    /**
     * 设置使用的IC卡设备
     */
    public InputPBOCInitData setICDevice(String deviceName){
        intent.putExtra(USE_IC_DEVICE_FLAG,deviceName);
        return this;
    }
    public String getICDevice(){
        return intent.getStringExtra(USE_IC_DEVICE_FLAG);
    }

    /**
     * 设置EMV是否为debug模式
     */
    public InputPBOCInitData setDebug(boolean isDebug){
        intent.putExtra(IS_DEBUG_FLAG,isDebug);
        return this;
    }
    public boolean isDebug(){
        return intent.getBooleanExtra(IS_DEBUG_FLAG,false);
    }

    /**
     * 设置使用哪个卡模块，多个设备支持或
     */
    public InputPBOCInitData selectDevice(int deviceFlag){
        // Replaces the whole mask rather than one bit, so every wanted module must be passed in a
        // single OR-ed value.
        intent.putExtra(USE_DEVICE_FLAG,deviceFlag);
        return this;
    }
    
    public boolean isMagCardUsed() {
    	// With no mask set, 0x0007 enables magnetic, IC and RF (1 + 2 + 4) but not M1. Each
    	// is*Used call logs the raw mask and then tests its own bit: for a mask of 0x0006, 0x0006
    	// & 0x0001 is 0, so the magnetic reader is off.
    	int flag = intent.getIntExtra(USE_DEVICE_FLAG,0x0007);
        LogUtil.si(InputPBOCInitData.class, "flag = "  + flag );
    	return  (flag & USE_MAG_CARD) > 0;
    }
    
    public boolean isICCardUsed() {
    	int flag = intent.getIntExtra(USE_DEVICE_FLAG,0x0007);
        LogUtil.si(InputPBOCInitData.class, "flag = "  + flag );
    	return  (flag & USE_IC_CARD) > 0;
    }
    
    public boolean isRFCardUsed() {
    	int flag = intent.getIntExtra(USE_DEVICE_FLAG,0x0007);
        LogUtil.si(InputPBOCInitData.class, "flag = "  + flag );
    	return  (flag & USE_RF_CARD) > 0;
    }
    
    public boolean isM1CardUsed() {
    	// M1 is bit 0x0008, outside the default 0x0007, so it counts as used only when a mask
    	// passed to selectDevice includes it.
    	int flag = intent.getIntExtra(USE_DEVICE_FLAG,0x0007);
        LogUtil.si(InputPBOCInitData.class, "flag = "  + flag );
    	return  (flag & USE_M1_CARD) > 0;
    }

    /**
     * 设置是否qpboc强制联机，默认为true
     */
    public InputPBOCInitData setQPBOCForceOnline(boolean isForceOnline) {
        intent.putExtra(IS_QPBOC_FORCE_ONLINE, isForceOnline);
        return this;
    }
    
    /**
     * 是否qpboc强制联机，默认为true
     */
    public boolean isQPBOCForceOnline() {
    	return intent.getBooleanExtra(IS_QPBOC_FORCE_ONLINE, true);
    }
    /**
     * 设置EMV标准加载是否按照EMV规范
     */
    public InputPBOCInitData setEMV_LOAD_SPEC(boolean isSpec){
        // The SPEC and UNSPEC flags use separate keys, each defaulting to false, and each is
        // stored and read independently of the other.
        intent.putExtra(ifEMV_LOAD_SPEC,isSpec);
        return this;
    }

    /**
     * 获取设置的EMV标准加载是否按照EMV规范
     */
    public boolean isEMV_LOAD_SPEC(){
        return intent.getBooleanExtra(ifEMV_LOAD_SPEC,false);
    }

    /**
     * EMV标准加载是否按照非EMV规范
     */
    public InputPBOCInitData setEMV_LOAD_UNSPEC(boolean isUnSpec){
        intent.putExtra(ifEMV_LOAD_UNSPEC,isUnSpec);
        return this;
    }

    /**
     * 获取设置的EMV标准加载是否按照非EMV规范
     */
    public boolean isEMV_LOAD_UNSPEC(){
        return intent.getBooleanExtra(ifEMV_LOAD_UNSPEC,false);
    }
}
