/*
 * Order number whose refund state queryRefundStatus asks the bank for.
 */
package com.af.v4.system.common.payment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 退款状态查询请求
 **/
@Data
@AllArgsConstructor
public class QueryRefundStatusRequest {
    private String orderNo;
}
