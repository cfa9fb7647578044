/*
 * Defines int codes for transaction kinds as constants in a source-retention annotation interface,
 * each built by adding to the previous one, starting at OFFSET + 1 = 257. Two series share that
 * range: the first runs from MSC_PAY (257) to ONLINE_CREDIT_FOR_CIRCLE (271), and the FUN_* series
 * restarts at 258. Many FUN_* codes therefore equal codes of the first series, and a bare value
 * does not tell which series it came from.
 */
package com.tormerix.define;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With SOURCE retention the annotation is dropped at compile time. The fields are compile-time
 * constants inlined into callers, so a changed value reaches other classes only when they are
 * recompiled.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TransactionType {
    int OFFSET = 0x100;
    int TYPEBEGIN = OFFSET + 1;
    int MSC_PAY = TYPEBEGIN; //257 磁条卡支付.

    int ONLINE_PAY = MSC_PAY + 1;   // 258 在线消费
    int ONLINE_INQUIRY = ONLINE_PAY + 1;//259 在线查询
    int ONLINE_CREDIT_FOR_LOAD = ONLINE_INQUIRY + 1;//260 在线圈存
    int OFFLINE_INQUIRY = ONLINE_CREDIT_FOR_LOAD + 1;//261 离线查询
    int ONLINE_CANCEL = OFFLINE_INQUIRY + 1;    //262 在线撤销
    int GET_TRACK2 = ONLINE_CANCEL + 1; // 263 get track2 数据.


    /***********以下为预授权元素***********/
    int PRE_AUTH = GET_TRACK2 + 1;          // 264 预授权
    int PRE_AUTH_COMPLETE_REQUEST = PRE_AUTH + 1;  // 265 预授权完成请求
    int PRE_AUTH_CANCEL = PRE_AUTH_COMPLETE_REQUEST + 1;      // 266 预授权撤销
    int PRE_AUTH_COMPLETE_NOTIFIATION = PRE_AUTH_CANCEL + 1;  // 267 预授权完成通知
    int PRE_AUTH_COMPLETE_CANCEL = PRE_AUTH_COMPLETE_NOTIFIATION + 1;  // 268 预授权完成撤销

    int NO_PBOC = PRE_AUTH_COMPLETE_CANCEL + 1;     // 269 return status not ready flag
    int READ_IC_CARD_OFFLINE_INFO = NO_PBOC + 1;    // 270 for circle balance 圈存
    int ONLINE_CREDIT_FOR_CIRCLE = READ_IC_CARD_OFFLINE_INFO + 1;   // 271

    // FUN_* 从 MSC_PAY 之后重新编号
    int FUN_SALE = MSC_PAY + 1; // 在线消费 258
    /**
     * FUN_SALE through FUN_STAGE_SALEVOID (258 to 271) each equal a first-series code; for example
     * FUN_SALEVOID, 259, equals ONLINE_INQUIRY.
     */
    int FUN_SALEVOID = FUN_SALE + 1;    // 消费撤销 259
    int FUN_REFUND = FUN_SALEVOID + 1;  // 退货 260
    int FUN_PREAUTH = FUN_REFUND + 1;   // 预授权 261
    int FUN_PREAUTH_VOID = FUN_PREAUTH + 1; // 预授权撤销
    int FUN_PREAUTH_COMPLETE_NOTIFY = FUN_PREAUTH_VOID + 1; // 预授权完成
    int FUN_PREAUTH_COMPLETE_REQUEST = FUN_PREAUTH_COMPLETE_NOTIFY + 1; // 预授权完成请求
    int FUN_PREAUTH_COMPLETE_REQUEST_VOID = FUN_PREAUTH_COMPLETE_REQUEST + 1; // 预授权完成请求撤销
    int FUN_PREAUTH_QUERY = FUN_PREAUTH_COMPLETE_REQUEST_VOID + 1; // 预授权查询
    int FUN_HAND_PREAUTHVOID = FUN_PREAUTH_QUERY + 1; // 离线预授权撤消
    int FUN_HAND_PREAUTHCOMPLETE = FUN_HAND_PREAUTHVOID + 1; // 离线预授权完成
    int FUN_HAND_PREAUTHCOMPLETE_VOID = FUN_HAND_PREAUTHCOMPLETE + 1; // 离线预授权完成撤销
    int FUN_STAGE_SALE = FUN_HAND_PREAUTHCOMPLETE_VOID + 1;   // 分期付款消费
    int FUN_STAGE_SALEVOID = FUN_STAGE_SALE + 1; // 分期付款撤销
    /**
     * FUN_STAGE_REFUND, 272, is the first value held by no first-series constant; from here up
     * every value is distinct, the highest being FUN_RUPAY_UPDATE_BALANCE at 296.
     */
    int FUN_STAGE_REFUND = FUN_STAGE_SALEVOID + 1; // 分期付款退货
    int FUN_FIND_SIGN = FUN_STAGE_REFUND + 1;   // 签到
    int FUN_FIND_SIGN_REQUEST = FUN_FIND_SIGN + 1;  // 签退
    int FUN_FIND_CHECK = FUN_FIND_SIGN_REQUEST + 1; // 对账
    int FUN_FIND_COLLECTION = FUN_FIND_CHECK + 1; // 结算
    int FUN_CASH_COLLECTION = FUN_FIND_COLLECTION + 1; // 现金签退

    int FUN_UPCASH_SALE_CL = FUN_CASH_COLLECTION + 1;// 现金账户消费-脱机
    int FUN_UPCASH_SALE = FUN_UPCASH_SALE_CL + 1; // 现金账户消费-联机
    int FUN_UPCASH_QUERY_BALANCE = FUN_UPCASH_SALE + 1;//现金账户余额查询
    int FUN_UPCASH_QUERY_DETAIL = FUN_UPCASH_QUERY_BALANCE + 1;   // 现金账户交易明细查询
    int FUN_UPCASH_OFFLINE_REFUND = FUN_UPCASH_QUERY_DETAIL + 1;   // 现金账户脱机退货
    int FUN_QUERYBALANCE = FUN_UPCASH_OFFLINE_REFUND + 1; // 电子现金余额查询
    /**
     * Adding 4 to FUN_QUERYBALANCE (283) gives 287, leaving 284 to 286 unassigned.
     */
    int FUN_EC_TRANSFER_CASH = FUN_QUERYBALANCE + 4;    //电子现金圈存
    int FUN_EC_TRANSFER_FROM = FUN_EC_TRANSFER_CASH + 1;    //电子现金圈存重置联机交易加载
    int FUN_EC_TRANSFER_NOFROM  = FUN_EC_TRANSFER_FROM + 1;    //电子现金圈存非联机交易加载
    int FUN_EC_TRANSDER_CASH_VOID = FUN_EC_TRANSFER_NOFROM + 1; //电子现金圈存撤销
    /**
     * Adding 2 to FUN_EC_TRANSDER_CASH_VOID (290) gives 292, skipping 291, which FUN_CASH takes
     * below.
     */
    int FUN_RUAPY_VOID = FUN_EC_TRANSDER_CASH_VOID + 2; // 福农脱机消费撤消
    int FUN_RUAPY_BALANCE_ENQUIRY = FUN_RUAPY_VOID + 1; // 余额查询脱机交易
    int FUN_RUAPY_MONEY_ADD = FUN_RUAPY_BALANCE_ENQUIRY + 1; // 福农脱机加款
    int FUN_CASHBACK = FUN_RUAPY_MONEY_ADD + 1; // 消费返现
    int FUN_RUPAY_UPDATE_BALANCE = FUN_CASHBACK + 1; //脱机卡余额更新
    int FUN_CASH = FUN_EC_TRANSDER_CASH_VOID + 1; // 291


}
