/*
 * Order number of the order to cancel, handed to cancelOrder.
 */
package com.af.v4.system.common.payment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 撤销订单请求
 **/
@Data
@AllArgsConstructor
public class CancelPaymentRequest {
    private String orderNo;
}
