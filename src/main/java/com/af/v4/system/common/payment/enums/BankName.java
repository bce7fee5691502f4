/*
 * Bank keys matched against @PaymentHandlerConfig, and read by name from the config in the
 * example.
 */
package com.af.v4.system.common.payment.enums;

/**
 * 银行名称
 **/
public enum BankName {
    TC_RCB
}
