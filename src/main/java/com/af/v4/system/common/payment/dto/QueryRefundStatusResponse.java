/*
 * Filled by processQueryRefundStatusResponse; the test expects state REFUND_FAIL before a refund
 * and REFUND_SUCCESS after one.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;
import lombok.Data;

/**
 * 退款状态查询响应（金额单位：分）
 **/
@Data
public class QueryRefundStatusResponse {
    private PaymentStatus state;
    private String mchId;
    private String orderNo;
    private String transactionId;
    private int refundAmount;
    private String refundDateTime;
}
