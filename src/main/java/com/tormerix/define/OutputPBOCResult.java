/*
 * Carries the results of a contact PBOC transaction as extras on an Android Intent. Each setter
 * puts a value under one of the string keys below, and the matching getter reads it back from the
 * same key on the inherited intent field. The result code is an int, while the card data and
 * balances are strings. Each currency and balance pair is written together. One side fills an
 * instance, and the other side wraps the same Intent with the one-argument constructor to read the
 * values.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * <b>OutputPBOCResult.java</b>
 * <p>
 * 描述：基础PBOC接触交易流程后返回的数据结果
 * </p>
 */
public class OutputPBOCResult extends BaseDecoration {

    /**
     * Extra keys: a getter only finds a value when its setter used the same key, so renaming one
     * key breaks the reading of results stored earlier.
     */
    public static final String TC_DATA_FLAG = "tcData";
    public static final String CURRENCY_TYPE = "currency";
    public static final String SECOND_CURRENCY_TYPE = "second_currency";
    public static final String SCRIPT_DATA_FLAG = "scriptData";
    public static final String RESULT_CODE_FLAG = "result";
    public static final String REVERSAL_DATA_FLAG = "reversalData";
    public static final String BALANCE = "balance";
    public static final String SECOND_BALANCE = "sec_balance";
    /**
     * Online result codes start above this base: SCRIPT_NOT_EXECUTE is 0xFD00 + 1 = 0xFD01 and
     * TOO_MANY_SCRIPT is 0xFD00 + 5 = 0xFD05, so none of them collides with ONLINE_RESULT_TC (0)
     * or ONLINE_RESULT_AAC (1).
     */
    public static final int   ONLINE_RESULT_OFFSET		     	= 0xFD00;
    public static final int   ONLINE_RESULT_SCRIPT_NOT_EXECUTE = ONLINE_RESULT_OFFSET + 1;
    public static final int   ONLINE_RESULT_SCRIPT_EXECUTE_FAIL= ONLINE_RESULT_OFFSET + 2;
    public static final int   ONLINE_RESULT_OFFLINE_TC		 = ONLINE_RESULT_OFFSET + 3;
    public static final int   ONLINE_RESULT_NO_SCRIPT			 = ONLINE_RESULT_OFFSET + 4;
    public static final int   ONLINE_RESULT_TOO_MANY_SCRIPT	 = ONLINE_RESULT_OFFSET + 5;

    /**
     * 交易结果TC
     */
    public static final int AARESULT_TC = 0;

    /**
     * 交易结果AAC
     */
    public static final int AARESULT_AAC = 1;

    /**
     * 联机结果TC
     */
    public static final int ONLINE_RESULT_TC = 0;

    /**
     * 联机结果AAC
     */
    public static final int ONLINE_RESULT_AAC = 1;

    /**
     * Starts with a new empty Intent, so every getter returns its default until a setter runs.
     */
    public OutputPBOCResult() {
        super(new Intent());
    }

    public OutputPBOCResult(Intent intent) {
        super(intent);
    }

    /**
     * 设置脚本数据
     *
     * @param data 脚本数据
     */
    public void setScriptData(String data) {
        intent.putExtra(SCRIPT_DATA_FLAG, data);
    }

    /**
     * 获取脚本执行结果
     *
     * @return String 脚本数据;
     */
    public String getScriptData() {
        return intent.getStringExtra(SCRIPT_DATA_FLAG);
    }

    /**
     * 设置结果
     *
     * @param data 联机结果 结果(ONLINE_RESULT_TC:联机返回后POS根据脚本结果设置联机结果为TC;ONLINE_RESULT_AAC:联机返回后POS根据脚本结果设置联机结果为AAC；ONLINE_RESULT_NO_SCRIPT:无脚本)
     */
    public void setResult(int data) {
        intent.putExtra(RESULT_CODE_FLAG, data);
    }

    /**
     * 获取交易结果
     *
     * @return 结果，未设置时返回-1
     */
    public int getResult() {
        // A missing extra yields -1, which differs from the 0 and 1 used for TC and AAC, so
        // callers can tell an unset result apart.
        return intent.getIntExtra(RESULT_CODE_FLAG, -1);
    }

    /**
     * 设置被冲正的数据
     *
     * @param data 冲正数据
     */
    public void setReversalData(String data) {
        intent.putExtra(REVERSAL_DATA_FLAG, data);
    }

    /**
     * 获取被冲正的数据
     *
     * @return String 冲正数据
     */
    public String getReversalData() {
        return intent.getStringExtra(REVERSAL_DATA_FLAG);
    }

    /**
     * 设置TC数据
     *
     * @param data TC数据
     */
    public void setTCData(String data) {
        intent.putExtra(TC_DATA_FLAG, data);
    }

    /**
     * 获取TC数据
     *
     * @return String TC数据
     */
    public String getTCData() {
        return intent.getStringExtra(TC_DATA_FLAG);
    }

    /**
     * 设置ec余额
     * @param currencyType 交易货币符号
     *
     * @param balance ec余额
     */
    public void setECBalance(String currencyType, String balance) {
        // Currency and balance are stored together; getCurrencyType and getECBalance read them
        // separately, and a key that was never written reads as null.
        intent.putExtra(CURRENCY_TYPE, currencyType);
        intent.putExtra(BALANCE, balance);
    }

    /**
     * 设置第二货币ec余额
     *
     * @param currencyType 第二货币交易货币符号
     *
     * @param balance ec余额
     */
    public void setSecondECBalance(String currencyType, String balance) {
        // Uses its own keys, so the second-currency values sit beside the first pair without
        // overwriting it.
        intent.putExtra(SECOND_CURRENCY_TYPE, currencyType);
        intent.putExtra(SECOND_BALANCE, balance);
    }

    /**
     * 获取余额
     *
     * @return String余额
     */
    public String getECBalance() {
        return intent.getStringExtra(BALANCE);
    }

    /**
     * 获取第二货币余额
     *
     * @return String 第二货币余额
     */
    public String getSecondECBalance() {
        return intent.getStringExtra(SECOND_BALANCE);
    }

    /**
     * 获取交易货币符号
     *
     * @return String 交易货币符号
     */
    public String getCurrencyType() {
        return intent.getStringExtra(CURRENCY_TYPE);
    }

    /**
     * 获取第二货币交易货币符号
     *
     * @return String 交易货币符号
     */
    public String getSecondCurrencyType() {
        return intent.getStringExtra(SECOND_CURRENCY_TYPE);
    }

}
