/*
 * Template for a bank handler. Each public operation builds request parameters from its DTO, then
 * send signs them, posts them to the bank and checks the answer's signature, and finally a process
 * hook copies the verified JSON into a new empty response DTO. Subclasses supply only the hooks.
 * The paymentConfig JSONObject travels unchanged through every step and carries settings such as
 * apiUrl and signKey. No state is kept here, so one instance can serve calls with different
 * configs, as the test does. A subclass needs @PaymentHandlerConfig and a META-INF/services entry
 * to be found by PaymentHandlerFactory.
 */
package com.af.v4.system.common.payment.handler.impl;

import com.af.v4.system.common.payment.dto.*;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;

import org.json.JSONObject;

/**
 * 支付处理器模板：构建请求参数 → 签名 → 发送 → 验签 → 处理响应
 **/
public abstract class AbstractPaymentHandler {

    /**
     * Unlike the other four flows, this one passes paymentConfig on to its process hook; the
     * others must fill their DTOs from the request and the bank JSON alone.
     */
    public PaymentOrderResponse payOrder(PaymentOrderRequest request, JSONObject paymentConfig) {
        // If send throws, the process hook is never reached, so the hooks only see answers whose
        // signature checked out.
        JSONObject resultJson = send(buildPayOrderRequestParams(request, paymentConfig), paymentConfig);
        return processPayOrderResponse(new PaymentOrderResponse(), request, resultJson, paymentConfig);
    }

    public QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        JSONObject resultJson = send(buildQueryPaymentStatusRequestParams(request, paymentConfig), paymentConfig);
        return processQueryPaymentStatusResponse(new QueryPaymentStatusResponse(), request, resultJson);
    }

    public CancelPaymentResponse cancelOrder(CancelPaymentRequest request, JSONObject paymentConfig) {
        JSONObject resultJson = send(buildCancelOrderRequestParams(request, paymentConfig), paymentConfig);
        return processCancelOrderResponse(new CancelPaymentResponse(), request, resultJson);
    }

    public RefundPaymentResponse refundOrder(RefundPaymentRequest request, JSONObject paymentConfig) {
        JSONObject resultJson = send(buildRefundOrderRequestParams(request, paymentConfig), paymentConfig);
        return processRefundOrderResponse(new RefundPaymentResponse(), request, resultJson);
    }

    public QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        JSONObject resultJson = send(buildQueryRefundStatusRequestParams(request, paymentConfig), paymentConfig);
        return processQueryRefundStatusResponse(new QueryRefundStatusResponse(), request, resultJson);
    }

    /**
     * Shared by all five operations. signRequest returns nothing, so it signs reqParams in place,
     * and that same object is then sent; signing must therefore finish before
     * executePaymentRequest runs.
     */
    private JSONObject send(JSONObject reqParams, JSONObject paymentConfig) {
        signRequest(reqParams, paymentConfig);
        JSONObject resultJson = executePaymentRequest(reqParams, paymentConfig);
        // An answer that fails verification is never returned: RESPONSE_SIGN_VERIFY_FAILED (code
        // 1003) is thrown with the whole response JSON as detail.
        if (!verifyResponseSign(resultJson, paymentConfig)) {
            throw new PaymentException(PaymentStatus.RESPONSE_SIGN_VERIFY_FAILED, resultJson.toString());
        }
        return resultJson;
    }

    /**
     * Must return a mutable JSONObject that is not shared, because send adds the signature to it.
     */
    protected abstract JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig);

    protected abstract PaymentOrderResponse processPayOrderResponse(
            PaymentOrderResponse response, PaymentOrderRequest request, JSONObject resultJson, JSONObject paymentConfig);

    protected abstract JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig);

    /**
     * The test calls this directly and expects state and the paymentStatus text to follow its
     * orderStatus table.
     */
    protected abstract QueryPaymentStatusResponse processQueryPaymentStatusResponse(
            QueryPaymentStatusResponse response, QueryPaymentStatusRequest request, JSONObject resultJson);

    protected abstract JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig);

    protected abstract CancelPaymentResponse processCancelOrderResponse(
            CancelPaymentResponse response, CancelPaymentRequest request, JSONObject resultJson);

    protected abstract JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig);

    protected abstract RefundPaymentResponse processRefundOrderResponse(
            RefundPaymentResponse response, RefundPaymentRequest request, JSONObject resultJson);

    protected abstract JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig);

    protected abstract QueryRefundStatusResponse processQueryRefundStatusResponse(
            QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject resultJson);

    /**
     * Whatever this adds to reqParams is sent as part of the request.
     */
    protected abstract void signRequest(JSONObject reqParams, JSONObject paymentConfig);

    /**
     * The test expects an unreachable apiUrl to surface as a PaymentException with
     * COMMUNICATION_FAIL.
     */
    protected abstract JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig);

    /**
     * Returning false makes send throw; the test expects a bank answer signed with another key to
     * fail here.
     */
    protected abstract boolean verifyResponseSign(JSONObject response, JSONObject paymentConfig);
}
