/*
 * Holds process-wide terminal state as one lazily created shared object. getInstance returns it,
 * and init must then be called on it with a Context before any preference accessor, because init
 * is what opens the "global_data" SharedPreferences and its editor. The KSN, the AID and CAPK
 * flags, the pinpad mode, the PIN verify type and the RF counter are persisted there and committed
 * on every set. The public fields and the IC data list live only in memory, and each init rebuilds
 * the terminal and current-transaction parameter objects and clears the amount.
 */
package com.tormerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.define.CurrTranParam;
import com.tormerix.define.TermParam;
import com.pos.sdk.security.PedRsaPinKey;

import java.util.ArrayList;
import java.util.List;

public class GlobalTransData {
    private static final String PREFERENCES = "global_data";
    private static final String KSNPARAM = "ksn_param";
    private static final String AIDINIT = "aid_init";
    private static final String CAPKINIT = "capk_init";
    private static final String PINPADMODE = "pinpad_mode";
    private static final String PIN_VERIFY_TYPE = "pin_verify_type";
    private static final String RFCOUNT = "rfcount";
    private static final String SETFONT = "setfont";

    /**
     * Both are null until init runs, and every setter and getter below dereferences them.
     */
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
    public TermParam mTerm;
    public CurrTranParam mCurrTran;
    public long ScanTimeout = 60;  //s
    public int SearchCardTimeout = 60; //s
    public Context mContext;
    public String spVersion = "";
    public boolean ifQSupport = true; //是否支持QPBOC
    public String apVersion = null;
    public String sdkVersion = null;
    public String appVersion = null;
    public String appPackageName = null;
    public String appName = null;
    public String amt = null;
    public boolean DetectM1 = false;
    private List<String> icdata = new ArrayList<String>();
    public int CardType;
    public boolean ifEMV_LOAD_SPEC = false;
    public boolean ifEMV_LOAD_UNSPEC = false;
    public int PowerKeyCount = 0;
    public PedRsaPinKey pinKey = null;
    public String m_TRMD = "6CFF000000000000";
    public String AutoSelectAid = null;
    private static GlobalTransData instance = null;

    private GlobalTransData() {
    }

    /**
     * Calling init again replaces the editor and both parameter objects, so state held in the
     * previous CurrTranParam and TermParam is dropped.
     */
    public void init(Context context) {
        if (instance == null) {
            instance = new GlobalTransData();
        }
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREFERENCES, 0);
        mEditor = mPrefs.edit();
        mCurrTran = new CurrTranParam(mContext);
        mTerm = new TermParam(mContext);
        mCurrTran.setAmt(null);
    }

    public static GlobalTransData getInstance() {
        if (instance == null) {
            instance = new GlobalTransData();
        }
        return instance;
    }

    public void setKsn(String ksn) {
        // commit writes synchronously and each setter commits at once, so the value is already on
        // disk when the setter returns.
        mEditor.putString(KSNPARAM, ksn);
        mEditor.commit();
    }

    public String getKsn() {
        return mPrefs.getString(KSNPARAM, "11111111111111111111111111111111");
    }

    public void setAidInit(boolean aid) {
        mEditor.putBoolean(AIDINIT, aid);
        mEditor.commit();
    }

    public boolean getAidInit() {
        return mPrefs.getBoolean(AIDINIT, false);
    }

    public void setCapkInit(boolean capk) {
        mEditor.putBoolean(CAPKINIT, capk);
        mEditor.commit();
    }

    public boolean getCapkInit() {
        return mPrefs.getBoolean(CAPKINIT, false);
    }

    public void setPinpadMode(int padmode) {
        mEditor.putInt(PINPADMODE, padmode);
        mEditor.commit();
    }

    public int getPinpadMode() {
        return mPrefs.getInt(PINPADMODE, 1);
    }

    public void setPinVerifyType(int type) {
        mEditor.putInt(PIN_VERIFY_TYPE, type);
        mEditor.commit();
    }

    public int getPinVerifyType() {
        return mPrefs.getInt(PIN_VERIFY_TYPE, 0);
    }

    /**
     * Reads and then writes without locking; with the default of 1, the first call on a fresh
     * store saves 2.
     */
    public void addRfCount() {
        setRfCount(getRfcount() + 1);
    }

    public void setRfCount(int rfcount) {
        mEditor.putInt(RFCOUNT, rfcount);
        mEditor.commit();
    }

    public int getRfcount() {
        return mPrefs.getInt(RFCOUNT, 1);
    }

    public void clearIcData() {
        icdata.clear();
    }

    public void addIcData(String data) {
        icdata.add(data);
    }

    /**
     * Returns the live list, so callers see, and can change, the same entries that addIcData
     * appends and clearIcData empties.
     */
    public List<String> getIcData() {
        return icdata;
    }
}
