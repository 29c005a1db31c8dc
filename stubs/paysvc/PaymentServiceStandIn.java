/*
 * Stand-in for the payment servers that the app's URLs name (order, mobile code, charge status,
 * WeChat, Alipay, UMPay, unipay): a billing service that cannot be had here, so it is not rebuilt.
 * The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort) and it answers by path from
 * its own state: ids from a counter, a random 6-digit code per phone (printed as the SMS it stands
 * for), the phones it has bound, and a paid switch that is off until a test's own call sets it.
 */
package paysvc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class PaymentServiceStandIn implements HttpHandler {
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> bindings = new LinkedHashMap<String, String>();
    private int lastId = 1000;
    private volatile boolean paid = false;

    public PaymentServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int count;
        byte[] buffer = new byte[1024];
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String reply = answer(path, form);
        byte[] bytes = (reply == null ? "" : path.endsWith("/chargestatus") ? reply
                : URLEncoder.encode(reply, "UTF-8")).getBytes("UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String response(int nRet, String... fields) {
        String xml = "<response><nRet>" + nRet + "</nRet>";
        for (int i = 0; i < fields.length; i += 2) {
            xml += "<" + fields[i] + ">" + fields[i + 1] + "</" + fields[i] + ">";
        }
        return xml + "</response>";
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return newId();
    }

    private synchronized String answer(String path, Map<String, String> form) {
        String phone = form.get("phone");
        String code = form.get("code");
        boolean codeRight = code != null && !code.equals("") && code.equals(codes.get(phone));
        if (path.equals("/mobilecode/getOrderid")) {
            return response(0, "orderid", newId());
        } else if (path.equals("/mobilecode/mobilecode")) {
            String type = form.get("type");
            if ("1".equals(type)) {
                return response(0, "Sequence", sendCode(phone), "woorderid", newId());
            } else if ("2".equals(type)) {
                return response(0, "resultMsg", "验证码已发送");
            } else if (!codeRight) {
                return response(1, "resultCode", "10024", "resultMsg", "验证码错误");
            }
            return paid ? response(0, "resultMsg", "支付成功")
                    : response(1, "resultCode", "6000", "resultMsg", "支付处理中");
        } else if (path.equals("/mobilecode/chargestatus")) {
            return response(0, "ChargeStatus", paid ? "0" : "1");
        } else if (path.equals("/wxapppay/wxnp")) {
            return response(0, "Sequence", newId());
        } else if (path.equals("/alipaymobileqrcode/alipaycode")) {
            String sequence = newId();
            return response(0, "Sequence", sequence, "qrcode", "alipay:" + sequence);
        } else if (path.equals("/umpaywyone/umpayone")) {
            return response(0, "Sequence", newId(), "trade_no", newId());
        } else if (path.equals("/unipay/tvcode")) {
            return response(0, "Sequence", sendCode(phone), "accesstonken", newId());
        } else if (path.equals("/unipay/tvbind")) {
            if (!codeRight) {
                return response(1, "resultCode", "10037", "resultMsg", "验证码错误");
            }
            bindings.put(phone, newId());
            String all = "";
            for (Map.Entry<String, String> binding : bindings.entrySet()) {
                all += (all.equals("") ? "" : ";") + binding.getKey() + "=" + binding.getValue();
            }
            return response(0, "resultMsg", all);
        } else if (path.equals("/unipay/tvpay")) {
            if (!bindings.containsValue(form.get("orderid"))) {
                return response(1, "resultCode", "10040", "resultMsg", "未绑定本机");
            }
            return paid ? response(0, "resultMsg", "支付成功")
                    : response(1, "resultCode", "43911", "resultMsg", "支付未完成");
        }
        return null;
    }
}
