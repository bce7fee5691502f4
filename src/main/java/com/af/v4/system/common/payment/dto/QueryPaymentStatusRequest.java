/*
 * Order number whose payment state queryPaymentStatus asks the bank for.
 */
package com.af.v4.system.common.payment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 订单状态查询请求
 **/
@Data
@AllArgsConstructor
public class QueryPaymentStatusRequest {
    private String orderNo;
}
