/*
 * Outcome codes with Chinese messages, used as the state of response DTOs and as the source of
 * PaymentException codes and messages. Codes group by thousands: 1xxx for parameter building,
 * transport and signature failures, 2xxx for pay, 3xxx for order query, 4xxx for cancel, and 5xxx
 * for refund and refund query.
 */
package com.af.v4.system.common.payment.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 支付状态
 **/
@Getter
@AllArgsConstructor
public enum PaymentStatus {
    BUILD_PARAMETER_FAILED(1001, "构建请求参数失败"),
    COMMUNICATION_FAIL(1002, "银行通讯失败"),
    RESPONSE_SIGN_VERIFY_FAILED(1003, "银行响应验签失败"),
    PAY_SUCCESS(2000, "交易成功"),
    PAY_FAIL(2001, "交易失败"),
    PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR(2002, "支付订单响应参数异常"),
    PAY_ORDER_BUILD_REQUEST_PARAM_ERROR(2003, "支付订单请求参数异常"),
    SUCCESS_FOR_PAYMENT(3000, "已支付"),
    NOT_FOR_PAYMENT(3001, "未支付"),
    REFUND_FOR_PAYMENT(3002, "已退款"),
    ORDER_BEEN_CLOSED(3003, "订单已关闭"),
    FAIL_FOR_PAYMENT(3004, "支付失败"),
    QUERY_PAYMENT_BUILD_REQUEST_PARAM_ERROR(3005, "订单查询请求参数异常"),
    QUERY_PAYMENT_BUILD_RESPONSE_PARAM_ERROR(3006, "订单查询响应参数异常"),
    CANCEL_ORDER_SUCCESS(4000, "撤销成功"),
    CANCEL_ORDER_FAIL(4001, "撤销失败"),
    CANCEL_ORDER_BUILD_REQUEST_PARAM_ERROR(4002, "撤销订单请求参数异常"),
    CANCEL_ORDER_BUILD_RESPONSE_PARAM_ERROR(4003, "撤销订单响应参数异常"),
    REFUND_SUCCESS(5000, "退款成功"),
    REFUND_FAIL(5001, "退款失败"),
    REFUND_PROCESSING(5002, "退款中"),
    REFUND_REQUEST_SUCCESS(5003, "退款申请成功"),
    REFUND_REQUEST_FAIL(5004, "退款申请失败"),
    REFUND_BUILD_REQUEST_PARAM_ERROR(5005, "退款请求参数异常"),
    REFUND_BUILD_RESPONSE_PARAM_ERROR(5006, "退款响应参数异常"),
    QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR(5007, "查询请求参数异常"),
    QUERY_REFUND_BUILD_RESPONSE_PARAM_ERROR(5008, "查询响应参数异常");

    /**
     * Copied into PaymentException.code, so callers that only see the number depend on each value
     * being unique.
     */
    private final int code;
    private final String message;
}
