/*
 * Stores numbered offline transaction records as string extras, with the record count kept under
 * its own separate key.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputOfflineRecord extends BaseDecoration {

    public static final String RECORD = "record";
    public static final String RECORD_NUM="record_num";
    public OutputOfflineRecord() {
        super(new Intent());
    }

    public OutputOfflineRecord(Intent intent) {
        super(intent);
    }

    public OutputOfflineRecord addRecord(int index, String record) {
        // The key is "record" followed by the index, e.g. index 3 gives "record3". addRecord
        // leaves the stored count unchanged, so setRecordSize must be called separately.
        intent.putExtra(RECORD + index, record);
        return this;
    }

    public String getRecord(int index) {
        return intent.getStringExtra(RECORD + index);
    }
    public String getRecordEng(int index){
        // Replacements run in this order, so "Cash back" becomes "9" before the plain "Cash" rule
        // could turn it into "1 back". Several labels map to the same "62". If no record is stored
        // at this index, calling replace throws NullPointerException.
        return intent.getStringExtra(RECORD + index).replace("Merchandise","0").replace("Cash back","9")
                .replace("Cash","1").replace("Specify an account circle","60")
                .replace("The account is not specified","62") .replace("Circle of cash deposit","62")
                .replace("Preauthorization","62").replace("Query","62").replace("交易日期","date")
                .replace("交易时间","time").replace("授权金额","authamount")
                .replace("其他金额","otheramount").replace("终端国家代码","countrycode").replace("交易货币代码","currencycode")
                .replace("商户名称","merchantname").replace("交易类型","transtype").replace("应用交易计数器","atc");
    }
    public OutputOfflineRecord setRecordSize(int recordSize){
        intent.putExtra(RECORD_NUM,recordSize);
        return this;
    }
    public int getRecordSize(){
        return intent.getIntExtra(RECORD_NUM,0);
    }
}
