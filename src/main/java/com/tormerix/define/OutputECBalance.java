/*
 * Holds up to two electronic-cash balances, each paired with a currency type, as extras in the
 * inherited intent.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputECBalance extends BaseDecoration {
    public static final String BALANCE = "balance";
    public static final String CURRENCY_TYPE = "currency";
    public static final String SECOND_BALANCE = "sec_balance";
    public static final String SECOND_CURRENCY_TYPE = "second_currency";

    public OutputECBalance() {
        super(new Intent());
    }

    public OutputECBalance(Intent intent) {
        super(intent);
    }

    /**
     * Writes currency and balance together, so each pair is set as a unit and a later call
     * overwrites both. Balances are int and read back as 0 when unset; currencies read back as
     * null.
     */
    public OutputECBalance setECBalance(String currencyType, int balance) {
        intent.putExtra(CURRENCY_TYPE, currencyType);
        intent.putExtra(BALANCE, balance);
        return this;
    }

    public OutputECBalance setSecondECBalance(String currencyType, int balance) {
        intent.putExtra(SECOND_CURRENCY_TYPE, currencyType);
        intent.putExtra(SECOND_BALANCE, balance);
        return this;
    }

    public int getECBalance() {
        return intent.getIntExtra(BALANCE, 0);
    }

    public int getSecondECBalance() {
        return intent.getIntExtra(SECOND_BALANCE, 0);
    }

    public String getCurrencyType() {
        return intent.getStringExtra(CURRENCY_TYPE);
    }

    public String getSecondCurrencyType() {
        return intent.getStringExtra(SECOND_CURRENCY_TYPE);
    }
}
