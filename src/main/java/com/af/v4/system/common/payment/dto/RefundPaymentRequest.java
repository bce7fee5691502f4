/*
 * Input of refundOrder; the constructor order is orderNo, refundOrderNo, amount.
 */
package com.af.v4.system.common.payment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 退款请求（金额单位：分）
 **/
@Data
@AllArgsConstructor
public class RefundPaymentRequest {
    private String orderNo;
    private String refundOrderNo;
    private int amount;
}
