/*
 * Random identifiers for requests and orders.
 */
package com.af.v4.system.common.payment.utils;

import com.af.v4.system.common.plugins.date.DateTools;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 支付工具
 **/
public final class PaymentUtils {
    /**
     * 流水号：时间戳加六位随机数
     */
    public static String generateSerialNumber() {
        // 17 timestamp digits plus a number from 100000 to 999999 always make 23 characters; two
        // calls in the same millisecond can still repeat.
        return DateTools.getNow("yyyyMMddHHmmssSSS") + ThreadLocalRandom.current().nextInt(100000, 1000000);
    }

    /**
     * 订单号：去掉横线的UUID
     */
    public static String generateOrderId() {
        // Always 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
