/*
 * Connects the generic payment flow of AbstractPaymentHandler to the BankName.TC_RCB aggregate
 * interface by overriding its build, sign, send, verify and process hooks. Each request builder
 * starts from buildCommonParams, which puts in the merchant, terminal, batch, serial and nonce
 * fields, and then adds its own operation fields. signRequest appends an MD5 sign made by sign,
 * executePaymentRequest posts the JSON to the configured apiUrl, and verifyResponseSign recomputes
 * the same sign over the reply. The process hooks treat resultCode "00" as bank acceptance and
 * turn the bank's status codes into PaymentStatus values. All calls read the paymentConfig keys
 * mchId, posId, signKey and apiUrl.
 */
package com.af.v4.system.common.payment.handler.impl.rcb;

import com.af.v4.system.common.payment.annotation.PaymentHandlerConfig;
import com.af.v4.system.common.payment.dto.CancelPaymentRequest;
import com.af.v4.system.common.payment.dto.CancelPaymentResponse;
import com.af.v4.system.common.payment.dto.PaymentOrderRequest;
import com.af.v4.system.common.payment.dto.PaymentOrderResponse;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusRequest;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusResponse;
import com.af.v4.system.common.payment.dto.QueryRefundStatusRequest;
import com.af.v4.system.common.payment.dto.QueryRefundStatusResponse;
import com.af.v4.system.common.payment.dto.RefundPaymentRequest;
import com.af.v4.system.common.payment.dto.RefundPaymentResponse;
import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.impl.AbstractPaymentHandler;
import com.af.v4.system.common.payment.utils.PaymentUtils;
import com.af.v4.system.common.plugins.date.DateTools;
import com.af.v4.system.common.plugins.other.Base64Tools;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.TreeSet;

/**
 * TC农商行支付处理器
 **/
@PaymentHandlerConfig(bankName = BankName.TC_RCB, integrationType = IntegrationType.AGGREGATE)
public class TCRcbPaymentHandlerImpl extends AbstractPaymentHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TCRcbPaymentHandlerImpl.class);
    /**
     * One static client is shared by every request from every instance of this handler, so
     * connections can be reused across calls.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    /**
     * Every response processor compares the reply's resultCode with this value. Any other code, or
     * a missing one, takes the failure branch.
     */
    private static final String SUCCESS_CODE = "00";

    /**
     * 签到
     */
    private JSONObject signIn(JSONObject paymentConfig) {
        // Builds the values locally without contacting the bank. buildCommonParams reads only
        // batchNo from the result, so every request carries this fixed batch number.
        return new JSONObject()
                .put("merchantNo", paymentConfig.optString("mchId"))
                .put("terminalNo", paymentConfig.optString("posId"))
                .put("batchNo", "00000001");
    }

    /**
     * 构建公共请求参数
     *
     * @return JSONObject
     */
    private JSONObject buildCommonParams(JSONObject paymentConfig) {
        LOGGER.info(">>> 构建公共请求参数");
        // Every builder below adds to this object with put. Keys they set again, such as
        // outTradeNo, replace the generated serial number put here.
        try {
            // 签到返回参数
            JSONObject signRes = signIn(paymentConfig);
            // 构建请求数据
            return new JSONObject()
                    .put("merchantNo", paymentConfig.optString("mchId"))
                    .put("terminalNo", paymentConfig.optString("posId"))
                    .put("batchNo", signRes.optString("batchNo"))
                    .put("traceNo", "")
                    .put("outTradeNo", PaymentUtils.generateSerialNumber())
                    .put("nonceStr", PaymentUtils.generateOrderId());
        } catch (Exception e) {
            // Any failure while assembling the base fields is reported as BUILD_PARAMETER_FAILED,
            // not as the operation-specific error code.
            LOGGER.error("构建公共请求参数异常", e);
            throw new PaymentException(PaymentStatus.BUILD_PARAMETER_FAILED);
        }
    }

    @Override
    protected JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建扫码收款请求参数");
        try {
            // The caller's order number replaces the generated outTradeNo from the common params,
            // so the bank sees the merchant's own order number for this order. The amount is
            // passed on as the request holds it.
            return buildCommonParams(paymentConfig)
                    .put("outTradeNo", request.getOrderNo())
                    .put("transAmount", request.getAmount())
                    .put("remark", request.getDescription());
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected PaymentOrderResponse processPayOrderResponse(
            PaymentOrderResponse response, PaymentOrderRequest request, JSONObject resultJson, JSONObject paymentConfig) {
        //处理获取二维码响应参数
        LOGGER.info(">>> 处理获取二维码响应结果");
        try {
            // A "00" reply means the QR code was issued, not that the customer has paid. needQuery
            // is set so the caller can poll the payment status later.
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setState(PaymentStatus.PAY_SUCCESS);
                response.setMchId(resultJson.optString("merchantNo"));
                // 二维码地址 base64编码
                String qrUrlBase64 = resultJson.optString("qrUrl");
                // payUrl gets the decoded address, while customParam keeps the still-encoded qrUrl
                // under payImgUrl. A malformed base64 value throws here and ends up in the catch
                // below.
                response.setPayUrl(Base64Tools.decode(qrUrlBase64));
                response.setCustomParam(new JSONObject().put("payImgUrl", qrUrlBase64).toString());
                response.setNeedQuery(true);
                response.setPayResult("交易成功");
            } else {
                LOGGER.info(">>> 获取二维码银行返回失败！");
                // A rejected QR request is reported as COMMUNICATION_FAIL, the same status
                // executePaymentRequest uses when the HTTP call itself fails.
                response.setState(PaymentStatus.COMMUNICATION_FAIL);
            }
            return response;
        } catch (Exception e) {
            LOGGER.error("构建支付订单返回参数异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }


    @Override
    protected JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建订单状态查询请求参数");
        try {
            // Only the order number is added. The serial number and nonce are freshly generated
            // for each query call.
            return buildCommonParams(paymentConfig)
                    .put("outTradeNo", request.getOrderNo());
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_PAYMENT_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response,
                                                                           QueryPaymentStatusRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理订单查询响应结果");
        try {
            // PAY_SUCCESS is set first and is then overwritten by the mapped order status further
            // down, so on a "00" reply the state ends up as the mapped status.
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setState(PaymentStatus.PAY_SUCCESS);
                response.setMchId(resultJson.optString("merchantNo"));
                response.setOrderNo(request.getOrderNo());
                // optString with a default falls back to cposOrderId only when chnOrderId is
                // absent or JSON null. An empty chnOrderId stays empty. A missing transAmount
                // gives 0.
                response.setTransactionId(resultJson.optString("chnOrderId", resultJson.optString("cposOrderId")));
                response.setAmount(resultJson.optInt("transAmount"));
                // 银行订单状态映射为支付状态
                String tradeState = resultJson.optString("orderStatus");
                PaymentStatus status;
                // Worked mapping: "3" becomes SUCCESS_FOR_PAYMENT, "6" or "7" becomes
                // REFUND_FOR_PAYMENT, "1", "2" or "8" becomes NOT_FOR_PAYMENT, and "5" becomes
                // ORDER_BEEN_CLOSED. A missing orderStatus ("") or any other code becomes
                // FAIL_FOR_PAYMENT.
                switch (tradeState) {
                    case "3":
                        status = PaymentStatus.SUCCESS_FOR_PAYMENT;
                        break;
                    case "6":
                    case "7":
                        status = PaymentStatus.REFUND_FOR_PAYMENT;
                        break;
                    case "1":
                    case "2":
                    case "8":
                        status = PaymentStatus.NOT_FOR_PAYMENT;
                        break;
                    case "5":
                        status = PaymentStatus.ORDER_BEEN_CLOSED;
                        break;
                    default:
                        status = PaymentStatus.FAIL_FOR_PAYMENT;
                }
                response.setPaymentStatus(status.getMessage());
                response.setState(status);
                // 支付时间
                response.setPaySuccessDate(resultJson.has("paidTime") ? DateTools.formatDateTime(resultJson.optString("paidTime", DateTools.getNow("yyyyMMddHHmmss"))) : null);
            } else {
                LOGGER.info(">>> 订单状态查询银行返回失败！");
                // On a non-"00" reply only the state is set. Order number, amount and transaction
                // fields stay as the base class passed them in.
                response.setState(PaymentStatus.PAY_FAIL);
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(">>> 处理订单状态查询响应结果异常", e);
            throw new PaymentException(PaymentStatus.QUERY_PAYMENT_BUILD_RESPONSE_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建撤销订单请求参数");
        try {
            // A cancel gets a new outTradeNo of its own, and the order being cancelled is named in
            // originalOutTradeNo.
            return buildCommonParams(paymentConfig)
                    .put("outTradeNo", PaymentUtils.generateOrderId())
                    .put("originalOutTradeNo", request.getOrderNo());
        } catch (Exception e) {
            LOGGER.error("构建撤销订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.CANCEL_ORDER_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response,
                                                               CancelPaymentRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理撤销订单响应结果");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setMchId(resultJson.optString("merchantNo"));
                // The bank's chnOrderId is preferred as the order number, and the request's order
                // number is used only when that key is absent or null.
                response.setOrderNo(resultJson.optString("chnOrderId", request.getOrderNo()));
                // 退款状态 1:退款中 2:退款成功
                String refundStatus = resultJson.optString("refundStatus");
                PaymentStatus status;
                // This method records the outcome only as message text through setCancelResult and
                // sets no state. "2" becomes CANCEL_ORDER_SUCCESS, "1" becomes REFUND_PROCESSING,
                // and anything else becomes REFUND_FAIL.
                switch (refundStatus) {
                    case "1":
                        status = PaymentStatus.REFUND_PROCESSING;
                        break;
                    case "2":
                        status = PaymentStatus.CANCEL_ORDER_SUCCESS;
                        break;
                    default:
                        status = PaymentStatus.REFUND_FAIL;
                }
                response.setCancelResult(status.getMessage());
            } else {
                LOGGER.info(">>> 撤销订单银行返回失败！");
                response.setCancelResult(PaymentStatus.CANCEL_ORDER_FAIL.getMessage());
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(">>> 处理撤销订单响应结果异常", e);
            throw new PaymentException(PaymentStatus.CANCEL_ORDER_BUILD_RESPONSE_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建订单退款请求参数");
        try {
            // mchtRefundNo carries the caller's refund number and outTradeNo the original order.
            // Together they identify which payment is refunded and under which refund reference.
            return buildCommonParams(paymentConfig)
                    .put("mchtRefundNo", request.getRefundOrderNo())
                    .put("outTradeNo", request.getOrderNo())
                    .put("refundAmount", request.getAmount());
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response,
                                                               RefundPaymentRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理订单退款响应结果");
        try {
            // A "00" reply here means only that the refund request was accepted. The final result
            // has to be fetched through the refund status query.
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setMchId(resultJson.optString("merchantNo"));
                response.setOrderNo(request.getOrderNo());
                // cposOrderId fills both transactionId and refundId. The refund amount is read
                // from the bank's transAmount and is 0 when that key is missing.
                response.setTransactionId(resultJson.optString("cposOrderId"));
                response.setRefundOrderNo(request.getRefundOrderNo());
                response.setRefundId(resultJson.optString("cposOrderId"));
                response.setRefundAmount(resultJson.optInt("transAmount"));
                response.setRefundResult(PaymentStatus.REFUND_REQUEST_SUCCESS.getMessage());
                response.setState(PaymentStatus.REFUND_REQUEST_SUCCESS);
            } else {
                LOGGER.info(">>> 银行返回订单退款交易失败！");
                response.setState(PaymentStatus.REFUND_REQUEST_FAIL);
                // The bank's resultMessage is passed on when present, otherwise the default
                // REFUND_REQUEST_FAIL text is used.
                response.setMessage(resultJson.optString("resultMessage", PaymentStatus.REFUND_REQUEST_FAIL.getMessage()));
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(" 构建订单退款返回参数异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建退款订单状态查询请求参数");
        try {
            return buildCommonParams(paymentConfig)
                    .put("outTradeNo", request.getOrderNo());
        } catch (Exception e) {
            LOGGER.error("构建退款订单状态查村请求参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response,
                                                                         QueryRefundStatusRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理退款订单状态查询响应结果");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setMchId(resultJson.optString("merchantNo"));
                // 退款状态 1:退款中 2:退款成功
                String refundStatus = resultJson.optString("refundStatus");
                // Worked mapping: "2" becomes REFUND_SUCCESS, "1" becomes REFUND_PROCESSING, and a
                // missing or unknown refundStatus becomes REFUND_FAIL.
                response.setState("2".equals(refundStatus) ? PaymentStatus.REFUND_SUCCESS
                        : "1".equals(refundStatus) ? PaymentStatus.REFUND_PROCESSING : PaymentStatus.REFUND_FAIL);
                response.setOrderNo(request.getOrderNo());
                response.setTransactionId(resultJson.optString("cposOrderId"));
                response.setRefundAmount(resultJson.optInt("transAmount"));
                // Same as the payment query: without paidTime no refund time is set.
                response.setRefundDateTime(resultJson.has("paidTime") ? DateTools.formatDateTime(resultJson.optString("paidTime", DateTools.getNow("yyyyMMddHHmmss"))) : null);
            } else {
                LOGGER.info(">>> 退款订单状态查询银行返回失败！");
                // A rejected refund query is reported as PAY_FAIL, the same status the payment
                // query uses on rejection.
                response.setState(PaymentStatus.PAY_FAIL);
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(">>> 处理退款订单状态查询响应结果异常", e);
            throw new PaymentException(PaymentStatus.QUERY_REFUND_BUILD_RESPONSE_PARAM_ERROR, request.toString());
        }
    }

    /**
     * 签名：按字段名排序，去掉sign与空值，拼成 k1=v1&k2=v2&...&key=密钥 后取MD5（大写十六进制）
     */
    private String sign(JSONObject params, JSONObject paymentConfig) throws Exception {
        // The TreeSet orders the keys by natural String order, so the signed text does not depend
        // on the JSON key order. Example: {b:"2", a:"1", traceNo:"", sign:"X"} with signKey K
        // gives "a=1&b=2&key=K". traceNo from buildCommonParams is always empty, so it is never
        // part of the signed text.
        StringBuilder text = new StringBuilder();
        for (String name : new TreeSet<>(params.keySet())) {
            // optString turns nested objects, numbers and booleans into their JSON text, and a
            // missing or null value into "". Empty values are then dropped by the check below.
            String value = params.optString(name);
            if (!"sign".equals(name) && !value.isEmpty()) {
                text.append(name).append('=').append(value).append('&');
            }
        }
        // The key is appended last, after the trailing '&' of the final field. With no non-empty
        // fields the text is just "key=" followed by the key.
        text.append("key=").append(paymentConfig.optString("signKey"));
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        // The 16-byte MD5 digest becomes 32 upper-case hex characters. verifyResponseSign compares
        // against this exact form, so the bank's sign must match it including case.
        return HexFormat.of().withUpperCase().formatHex(digest);
    }

    @Override
    protected void signRequest(JSONObject reqParams, JSONObject paymentConfig) {
        LOGGER.info(">>> 请求参数签名");
        try {
            // Any sign already present is left out of the signed text and then replaced. That
            // keeps the call repeatable on the same object.
            reqParams.put("sign", sign(reqParams, paymentConfig));
        } catch (Exception e) {
            LOGGER.error("请求参数签名异常", e);
            throw new PaymentException(PaymentStatus.BUILD_PARAMETER_FAILED, reqParams.toString());
        }
    }

    @Override
    protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
        LOGGER.info(">>> 发送银行请求：{}", reqParams);
        try {
            // The request is sent as a JSON POST body. A missing apiUrl yields an empty URI, which
            // fails in send and lands in the catch below.
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(paymentConfig.optString("apiUrl")))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(reqParams.toString(), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> httpResponse = HTTP_CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            LOGGER.info(">>> 银行返回：{} {}", httpResponse.statusCode(), httpResponse.body());
            // Non-200 replies are turned into an exception, so they end up in the same
            // COMMUNICATION_FAIL path as network errors and unparsable bodies.
            if (httpResponse.statusCode() != 200) {
                throw new IllegalStateException("HTTP " + httpResponse.statusCode());
            }
            return new JSONObject(httpResponse.body());
        } catch (Exception e) {
            LOGGER.error("银行通讯异常", e);
            throw new PaymentException(PaymentStatus.COMMUNICATION_FAIL, e.toString());
        }
    }

    @Override
    protected boolean verifyResponseSign(JSONObject response, JSONObject paymentConfig) {
        try {
            // The sign is recomputed over every reply field except sign. A reply without a sign
            // compares "" with a 32-character hex string and therefore returns false.
            if (response.optString("sign").equals(sign(response, paymentConfig))) {
                return true;
            }
        } catch (Exception e) {
            // An error while computing the sign is logged and ends in the false result below. It
            // is not thrown to the caller.
            LOGGER.error("银行响应验签异常", e);
        }
        LOGGER.info(">>> 银行响应验签失败！");
        return false;
    }
}
