/*
 * Command-line caller that reads a JSON config file, picks the handler for its bankName and
 * integrationType, runs the one operation named by the second argument, and prints the bank result
 * as indented JSON. The arguments after the operation fill the request DTO in constructor order.
 */
import com.af.v4.system.common.payment.dto.*;
import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.PaymentHandlerFactory;
import com.af.v4.system.common.payment.handler.impl.AbstractPaymentHandler;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 调用方示例：代替支付服务，按配置中的银行与对接方式取处理器，执行一个业务并打印银行的应答。
 * 用法：&lt;配置文件&gt; pay|query|cancel|refund|refundQuery 参数...
 **/
public class PaymentExample {
    public static void main(String[] args) throws Exception {
        JSONObject config = new JSONObject(Files.readString(Path.of(args[0])));
        // bankName and integrationType must spell enum constants exactly, or valueOf throws
        // IllegalArgumentException. An unregistered pair also throws IllegalArgumentException, and
        // both happen outside the try, so neither is caught.
        AbstractPaymentHandler handler = PaymentHandlerFactory.getHandler(
                BankName.valueOf(config.getString("bankName")), IntegrationType.valueOf(config.getString("integrationType")));
        try {
            Object response = switch (args[1]) {
                case "pay" -> handler.payOrder(new PaymentOrderRequest(args[2], Integer.parseInt(args[3]), args[4]), config);
                case "query" -> handler.queryPaymentStatus(new QueryPaymentStatusRequest(args[2]), config);
                case "cancel" -> handler.cancelOrder(new CancelPaymentRequest(args[2]), config);
                case "refund" -> handler.refundOrder(new RefundPaymentRequest(args[2], args[3], Integer.parseInt(args[4])), config);
                case "refundQuery" -> handler.queryRefundStatus(new QueryRefundStatusRequest(args[2]), config);
                default -> throw new IllegalArgumentException("未知业务：" + args[1]);
            };
            // org.json builds the object from the DTO's Lombok getters.
            System.out.println(new JSONObject(response).toString(2));
        } catch (PaymentException e) {
            // Only PaymentException is caught here, and its detail, such as a rejected bank
            // response, is not printed.
            System.out.println(e.getCode() + " " + e.getMessage());
        }
    }
}
