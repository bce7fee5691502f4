/*
 * Marks a handler class with the bank and integration type it serves. RUNTIME retention lets
 * PaymentHandlerFactory read the annotation by reflection on registered classes.
 */
package com.af.v4.system.common.payment.annotation;

import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 支付处理器配置：处理器所属银行与对接方式
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PaymentHandlerConfig {
    BankName bankName();

    IntegrationType integrationType();
}
