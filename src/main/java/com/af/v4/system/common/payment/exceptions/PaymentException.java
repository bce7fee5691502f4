/*
 * Unchecked error that carries a PaymentStatus code and message, with an optional detail string
 * such as the raw bank response. The status constructors chain to the int constructor, which hands
 * the message to RuntimeException; the one-argument form leaves detail null.
 */
package com.af.v4.system.common.payment.exceptions;

import com.af.v4.system.common.payment.enums.PaymentStatus;
import lombok.Getter;

/**
 * 支付异常
 **/
@Getter
public class PaymentException extends RuntimeException {
    private final int code;
    private final String detail;

    public PaymentException(PaymentStatus status) {
        this(status, null);
    }

    public PaymentException(PaymentStatus status, String detail) {
        this(status.getCode(), detail, status.getMessage());
    }

    public PaymentException(int code, String detail, String message) {
        super(message);
        this.code = code;
        this.detail = detail;
    }
}
