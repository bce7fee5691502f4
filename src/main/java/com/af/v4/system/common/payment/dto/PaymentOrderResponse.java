/*
 * Filled by processPayOrderResponse; the test expects payUrl to be the plain address the payer
 * opens and needQuery to be true.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;
import lombok.Data;

/**
 * 支付订单响应
 **/
@Data
public class PaymentOrderResponse {
    private PaymentStatus state;
    private String mchId;
    private String payUrl;
    private String customParam;
    private boolean needQuery;
    private String payResult;
}
