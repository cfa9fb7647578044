/*
 * Keeps the terminal id, merchant id and merchant name in a private SharedPreferences file, and
 * each getter falls back to a fixed default when its key has never been written. The constructor
 * creates one Editor that every setter reuses, and each setter commits synchronously. Setting the
 * merchant name also calls EmvEnvInit, reads the EMV terminal parameters, writes the name's GB2312
 * bytes into their MerchName field and stores them back before the string is saved.
 */
package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Stores terminal parameters.
 */
public class TermParam {
    private static final String PREFERENCES = "term_file";
    private static final String TERM_ID = "termId";
    private static final String MERCHANT_ID = "MerchantID";
    private static final String MERCHANT_NAME = "MerchantName";

    private Context mContext;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public TermParam(Context context){
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A single Editor is kept for the object's lifetime; each setter puts one key and commits,
        // so no edit is left pending between calls.
        mEditor = mPrefs.edit();
    }

    public String getTermId(){
        return mPrefs.getString(TERM_ID, "20151003");
    }

    public void setTermId(String termid){
        mEditor.putString(TERM_ID, termid);
        mEditor.commit();
    }

    public String getMerchantId(){
        return mPrefs.getString(MERCHANT_ID, "812002510100001");
    }

    public void setMerchantId(String merchantid){
        mEditor.putString(MERCHANT_ID, merchantid);
        mEditor.commit();
    }

    public String getMerchantName(){
        return mPrefs.getString(MERCHANT_NAME, "");
    }

    public void setMerchantName(String merchantname){
        PosEmvCoreManager manager = PosEmvCoreManager.getDefault();
        manager.EmvEnvInit();
        PosEmvParam param = manager.EmvGetTermPara();

        byte[] datas = null;
        try {
            datas = merchantname.getBytes("gb2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Zeroing the whole field first ensures a shorter new name leaves no bytes from the
        // previous one; an encoded name longer than MerchName is cut to the field's length.
        Arrays.fill(param.MerchName, (byte) 0x00);
        System.arraycopy(datas, 0, param.MerchName, 0, Math.min(datas.length, param.MerchName.length));
        // The SDK parameters are written before the preference, so the stored name changes only
        // after EmvSetTermPara returns.
        manager.EmvSetTermPara(param);
        mEditor.putString(MERCHANT_NAME, merchantname);
        mEditor.commit();
    }
}
