/*
 * Filled by processRefundOrderResponse; on a refused refund the test expects state
 * REFUND_REQUEST_FAIL and the bank's text in message.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;
import lombok.Data;

/**
 * 退款响应（金额单位：分）
 **/
@Data
public class RefundPaymentResponse {
    private PaymentStatus state;
    private String mchId;
    private String orderNo;
    private String transactionId;
    private String refundOrderNo;
    private String refundId;
    private int refundAmount;
    private String refundResult;
    private String message;
}
