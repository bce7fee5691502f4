// 替身（stand-in）：TC农商行聚合支付网关，内存记账，仅供本地运行与测试。
package bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Serves a payment gateway over HTTP on the loopback address, keeping orders in an in-memory map
 * keyed by outTradeNo. Any request outside /qr/ carries a JSON body whose sign must equal the
 * uppercase hex MD5 of its sorted non-empty fields followed by key=signKey; its fields then select
 * refund, cancel, create or query. A request to /qr/<outTradeNo> moves an order from status 1 to
 * paid status 3, so tests must create, then pay, then refund.
 */
public class TCRcbBankStub {
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final String signKey;
    private final HttpServer server;

    public TCRcbBankStub(int port, String signKey) throws IOException {
        this.signKey = signKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("银行替身已启动：" + new TCRcbBankStub(Integer.parseInt(args[0]), args[1]).url());
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.startsWith("/qr/")) {
            // 顾客扫码付款
            JSONObject order = orders.get(path.substring(4));
            if (order != null && "1".equals(order.getString("orderStatus"))) {
                order.put("orderStatus", "3").put("paidTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            }
            body = order == null ? "订单不存在" : "订单状态：" + order.getString("orderStatus");
        } else {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = request.optString("sign").equals(sign(request)) ? answer(request) : fail("签名错误");
            answer.put("merchantNo", request.optString("merchantNo"));
            body = answer.put("sign", sign(answer)).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(JSONObject request) {
        if (request.has("mchtRefundNo")) {
            JSONObject order = orders.get(request.optString("outTradeNo"));
            int refundAmount = request.optInt("refundAmount");
            if (order == null || !"3".equals(order.getString("orderStatus")) || refundAmount > order.getInt("transAmount")) {
                return fail("订单未支付或退款金额超出");
            }
            order.put("orderStatus", "7").put("refundStatus", "2");
            return ok().put("cposOrderId", newId()).put("transAmount", refundAmount);
        }
        if (request.has("originalOutTradeNo")) {
            JSONObject order = orders.get(request.optString("originalOutTradeNo"));
            if (order == null) {
                return fail("原订单不存在");
            }
            order.put("orderStatus", order.has("paidTime") ? "7" : "5").put("refundStatus", order.has("paidTime") ? "2" : "");
            return ok().put("chnOrderId", order.getString("chnOrderId")).put("refundStatus", "2");
        }
        if (request.has("transAmount")) {
            String outTradeNo = request.getString("outTradeNo");
            orders.put(outTradeNo, new JSONObject().put("orderStatus", "1").put("transAmount", request.getInt("transAmount"))
                    .put("cposOrderId", newId()).put("chnOrderId", newId()));
            String qrUrl = url() + "qr/" + outTradeNo;
            return ok().put("qrUrl", Base64.getEncoder().encodeToString(qrUrl.getBytes(StandardCharsets.UTF_8)));
        }
        JSONObject order = orders.get(request.optString("outTradeNo"));
        return order == null ? fail("订单不存在") : new JSONObject(order.toMap()).put("resultCode", "00");
    }

    private static JSONObject ok() {
        return new JSONObject().put("resultCode", "00");
    }

    private static JSONObject fail(String message) {
        return new JSONObject().put("resultCode", "01").put("resultMessage", message);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String sign(JSONObject params) {
        String text = params.keySet().stream().sorted()
                .filter(name -> !"sign".equals(name) && !params.optString(name).isEmpty())
                .map(name -> name + "=" + params.optString(name) + "&")
                .collect(Collectors.joining("", "", "key=" + signKey));
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
