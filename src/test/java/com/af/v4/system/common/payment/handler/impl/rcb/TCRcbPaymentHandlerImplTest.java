/*
 * Runs TCRcbPaymentHandlerImpl, found through PaymentHandlerFactory, against an in-process HTTP
 * bank server on loopback that keeps orders in memory and signs with the config's key. The server
 * is started once and shared, so orders persist across tests; random order numbers keep them
 * apart. Most tests go through the public calls, while the parameterized ones feed hand-built JSON
 * to the process hooks, with no network or signing.
 */
package com.af.v4.system.common.payment.handler.impl.rcb;

import bank.TCRcbBankStub;
import com.af.v4.system.common.payment.dto.*;
import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.PaymentHandlerFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.net.URI;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class TCRcbPaymentHandlerImplTest {
    private static TCRcbBankStub bank;
    private static JSONObject config;
    /**
     * JUnit creates a new instance per test method by default, so this lookup runs for each test;
     * the cast needs the class registered for TC_RCB/AGGREGATE to be this one.
     */
    private final TCRcbPaymentHandlerImpl handler =
            (TCRcbPaymentHandlerImpl) PaymentHandlerFactory.getHandler(BankName.TC_RCB, IntegrationType.AGGREGATE);

    @BeforeAll
    static void startBank() throws Exception {
        // Port 0 lets the OS choose a free port, and the key equals config's signKey, so both
        // sides compute the same signatures.
        bank = new TCRcbBankStub(0, "test-key");
        config = new JSONObject().put("mchId", "M1").put("posId", "T1").put("apiUrl", bank.url()).put("signKey", "test-key");
    }

    @AfterAll
    static void stopBank() {
        bank.stop();
    }

    private PaymentOrderResponse pay(String orderNo, JSONObject paymentConfig) {
        return handler.payOrder(new PaymentOrderRequest(orderNo, 100, "水费"), paymentConfig);
    }

    private String paidOrder() throws Exception {
        String orderNo = UUID.randomUUID().toString();
        // Opening payUrl hits the server's qr path, which moves an order from orderStatus 1 to 3
        // and stamps paidTime.
        URI.create(pay(orderNo, config).getPayUrl()).toURL().openStream().close();
        return orderNo;
    }

    @Test
    void payIssuesQrCode() {
        PaymentOrderResponse response = pay("A001", config);
        assertEquals(PaymentStatus.PAY_SUCCESS, response.getState());
        // The server Base64-encodes its QR address, so this expects the handler to decode it.
        assertEquals(bank.url() + "qr/A001", response.getPayUrl());
        assertTrue(response.isNeedQuery());
    }

    @Test
    void queryShowsPaidOrder() throws Exception {
        QueryPaymentStatusResponse response = handler.queryPaymentStatus(new QueryPaymentStatusRequest(paidOrder()), config);
        assertEquals(PaymentStatus.SUCCESS_FOR_PAYMENT, response.getState());
        assertEquals(100, response.getAmount());
        assertTrue(response.getPaySuccessDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    void refundAndRefundQuery() throws Exception {
        String orderNo = paidOrder();
        assertEquals(PaymentStatus.REFUND_FAIL, handler.queryRefundStatus(new QueryRefundStatusRequest(orderNo), config).getState());
        RefundPaymentResponse refund = handler.refundOrder(new RefundPaymentRequest(orderNo, "R1", 100), config);
        assertEquals(PaymentStatus.REFUND_REQUEST_SUCCESS, refund.getState());
        assertEquals(100, refund.getRefundAmount());
        // The refund sets the server's refundStatus to 2, which is expected to read as
        // REFUND_SUCCESS.
        assertEquals(PaymentStatus.REFUND_SUCCESS, handler.queryRefundStatus(new QueryRefundStatusRequest(orderNo), config).getState());
    }

    @Test
    void cancelUnpaidOrder() {
        pay("C001", config);
        CancelPaymentResponse response = handler.cancelOrder(new CancelPaymentRequest("C001"), config);
        assertEquals(PaymentStatus.CANCEL_ORDER_SUCCESS.getMessage(), response.getCancelResult());
    }

    /**
     * In CsvSource, '' gives an empty string rather than null.
     */
    @ParameterizedTest
    @CsvSource({"3,SUCCESS_FOR_PAYMENT", "6,REFUND_FOR_PAYMENT", "7,REFUND_FOR_PAYMENT", "1,NOT_FOR_PAYMENT", "2,NOT_FOR_PAYMENT",
            "8,NOT_FOR_PAYMENT", "5,ORDER_BEEN_CLOSED", "'',FAIL_FOR_PAYMENT"})
    void orderStatusMapsToPaymentStatus(String orderStatus, PaymentStatus expected) {
        JSONObject result = new JSONObject().put("resultCode", "00").put("orderStatus", orderStatus).put("paidTime", "20261217120000");
        QueryPaymentStatusResponse response = handler.processQueryPaymentStatusResponse(new QueryPaymentStatusResponse(), new QueryPaymentStatusRequest("A"), result);
        assertEquals(expected, response.getState());
        assertEquals(expected.getMessage(), response.getPaymentStatus());
    }

    @ParameterizedTest
    @CsvSource({"00,1,REFUND_PROCESSING", "00,2,CANCEL_ORDER_SUCCESS", "00,'',REFUND_FAIL", "01,2,CANCEL_ORDER_FAIL"})
    void cancelRefundStatusMapsToCancelResult(String resultCode, String refundStatus, PaymentStatus expected) {
        JSONObject result = new JSONObject().put("resultCode", resultCode).put("refundStatus", refundStatus);
        CancelPaymentResponse response = handler.processCancelOrderResponse(new CancelPaymentResponse(), new CancelPaymentRequest("A"), result);
        assertEquals(expected.getMessage(), response.getCancelResult());
    }

    @Test
    void bankFailureAnswers() {
        // An unknown order gets resultCode 01, and the handler is expected to report PAY_FAIL
        // rather than throw.
        assertEquals(PaymentStatus.PAY_FAIL, handler.queryPaymentStatus(new QueryPaymentStatusRequest("unknown"), config).getState());
        pay("U001", config);
        RefundPaymentResponse refund = handler.refundOrder(new RefundPaymentRequest("U001", "R2", 100), config);
        assertEquals(PaymentStatus.REFUND_REQUEST_FAIL, refund.getState());
        assertEquals("订单未支付或退款金额超出", refund.getMessage());
    }

    @Test
    void wrongSignKeyIsRefused() {
        // Copying through toMap leaves the shared config untouched. The server rejects the
        // request, but signs its reply with test-key, so checking it with the wrong key fails.
        JSONObject wrongKey = new JSONObject(config.toMap()).put("signKey", "wrong");
        PaymentException e = assertThrows(PaymentException.class, () -> pay("W001", wrongKey));
        assertEquals(PaymentStatus.RESPONSE_SIGN_VERIFY_FAILED.getCode(), e.getCode());
    }

    @Test
    void noBankIsCommunicationFail() {
        // Relies on no server listening on loopback port 1.
        JSONObject noBank = new JSONObject(config.toMap()).put("apiUrl", "http://127.0.0.1:1/");
        PaymentException e = assertThrows(PaymentException.class, () -> handler.queryPaymentStatus(new QueryPaymentStatusRequest("A"), noBank));
        assertEquals(PaymentStatus.COMMUNICATION_FAIL.getCode(), e.getCode());
    }
}
