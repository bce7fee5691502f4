/*
 * Input of payOrder; the all-arguments constructor takes orderNo, amount and description in that
 * order.
 */
package com.af.v4.system.common.payment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 支付订单请求（金额单位：分）
 **/
@Data
@AllArgsConstructor
public class PaymentOrderRequest {
    private String orderNo;
    private int amount;
    private String description;
}
