/*
 * Carries the host's online reply for a PBOC transaction as extras in the inherited intent:
 * authorization code, response code, IC data and an online flag. The setters return nothing, so
 * unlike the init-data builder they cannot be chained.
 */
package com.tormerix.define;

import android.content.Intent;

public class InputPBOCOnlineData extends BaseDecoration {

    public static final String AUTH_CODE_FLAG = "authCode";     //授权码参数
    public static final String IC_DATA_FLAG = "icData";         //IC卡数据参数
    public static final String ONLINE_FLAG = "onlineFlag";      //联机标志参数
    public static final String RESPONSE_CODE_FLAG = "respCode";

    public InputPBOCOnlineData() {
        super(new Intent());
    }

    public InputPBOCOnlineData(Intent intent) {
        super(intent);
    }

    public void setICData(String icData) {
        intent.putExtra(IC_DATA_FLAG, icData);
    }

    public String getICData() {
        return intent.getStringExtra(IC_DATA_FLAG);
    }

    public void setResponseCode(String responseCode) {
        intent.putExtra(RESPONSE_CODE_FLAG, responseCode);
    }

    public String getResponseCode() {
        return intent.getStringExtra(RESPONSE_CODE_FLAG);
    }

    public void setAuthCode(String authCode) {
        intent.putExtra(AUTH_CODE_FLAG, authCode);
    }

    public String getAuthCode() {
        return intent.getStringExtra(AUTH_CODE_FLAG);
    }

    public void setOnlineFlag(boolean isOnline) {
        intent.putExtra(ONLINE_FLAG, isOnline);
    }

    public boolean isOnline() {
        // Returns true when setOnlineFlag was never called, so an absent flag counts as online.
        return intent.getBooleanExtra(ONLINE_FLAG, true);
    }
}
