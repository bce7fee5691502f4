/*
 * Looks up the handler for a bank and integration type among the classes registered for
 * AbstractPaymentHandler under META-INF/services, matching their @PaymentHandlerConfig. A new
 * ServiceLoader is built on each call, so nothing is cached between calls.
 */
package com.af.v4.system.common.payment.handler;

import com.af.v4.system.common.payment.annotation.PaymentHandlerConfig;
import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.handler.impl.AbstractPaymentHandler;

import java.util.ServiceLoader;

/**
 * 支付处理器工厂：按 META-INF/services 中登记的处理器的 @PaymentHandlerConfig 选取
 **/
public final class PaymentHandlerFactory {
    public static AbstractPaymentHandler getHandler(BankName bankName, IntegrationType integrationType) {
        return ServiceLoader.load(AbstractPaymentHandler.class).stream()
                .filter(provider -> {
                    // provider.type() loads the class without creating it, and classes without the
                    // annotation are skipped. Only the chosen provider is instantiated, by get().
                    PaymentHandlerConfig config = provider.type().getAnnotation(PaymentHandlerConfig.class);
                    return config != null && config.bankName() == bankName && config.integrationType() == integrationType;
                })
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("未登记的支付处理器: " + bankName + "/" + integrationType))
                .get();
    }
}
