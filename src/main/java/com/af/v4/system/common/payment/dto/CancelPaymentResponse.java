/*
 * Filled by processCancelOrderResponse; the test expects cancelResult to hold a PaymentStatus
 * message text.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;
import lombok.Data;

/**
 * 撤销订单响应
 **/
@Data
public class CancelPaymentResponse {
    private PaymentStatus state;
    private String mchId;
    private String orderNo;
    private String cancelResult;
}
