/*
 * Integration keys matched against @PaymentHandlerConfig, and read by name from the config in the
 * example.
 */
package com.af.v4.system.common.payment.enums;

/**
 * 对接方式
 **/
public enum IntegrationType {
    AGGREGATE
}
