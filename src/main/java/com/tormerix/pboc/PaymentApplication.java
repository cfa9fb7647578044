package com.tormerix.pboc;

/**
 * 卡片上可供选择的支付应用：AID（十六进制）及应用标签
 * A payment application on the card: its AID (hex) and label
 */
public class PaymentApplication {
    /**
     * Public and unchecked; either field is null until something fills it.
     */
    public String AID;
    public String label;
}
