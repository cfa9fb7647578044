/*
 * Describes a failed PBOC step with an int error code, a text description and a state string, all
 * stored as extras in the inherited intent; the setters return this for chaining.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputPBOCErrorResult extends BaseDecoration {

    public static final String PBOC_ERROR_CODE = "pboc_error_code";
    public static final String PBOC_ERROR_DESCRIPTION = "pboc_error_description";
    public static final String PBOC_STATE="pboc_state";

    public OutputPBOCErrorResult() {
        super(new Intent());
    }

    public OutputPBOCErrorResult(Intent intent) {
        super(intent);
    }

    public OutputPBOCErrorResult setState(String state){
        intent.putExtra(PBOC_STATE,state);
        return this;
    }
    public String getState(){
        return intent.getStringExtra(PBOC_STATE);
    }

    public OutputPBOCErrorResult setErrorDescription(String description) {
        intent.putExtra(PBOC_ERROR_DESCRIPTION, description);
        return this;
    }

    public String getErrorDescription() {
        return intent.getStringExtra(PBOC_ERROR_DESCRIPTION);
    }

    public OutputPBOCErrorResult setErrorCode(int errorCode) {
        intent.putExtra(PBOC_ERROR_CODE, errorCode);
        return this;
    }

    public int getErrorCode() {
        // Falls back to 143 when no code was set, so an unset code cannot be told apart from an
        // explicitly set 143; description and state fall back to null.
        return intent.getIntExtra(PBOC_ERROR_CODE, 143);
    }
}
