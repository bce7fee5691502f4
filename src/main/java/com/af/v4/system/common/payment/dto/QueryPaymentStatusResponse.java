/*
 * Filled by processQueryPaymentStatusResponse; the test expects paymentStatus to repeat the
 * state's message and paySuccessDate in yyyy-MM-dd HH:mm:ss form.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;
import lombok.Data;

/**
 * 订单状态查询响应（金额单位：分）
 **/
@Data
public class QueryPaymentStatusResponse {
    private PaymentStatus state;
    private String mchId;
    private String orderNo;
    private String transactionId;
    private int amount;
    private String paymentStatus;
    private String paySuccessDate;
}
