// Stand-in for the app's own back end (sign-in and billing) that ApiService calls: users by WeChat code or
// SMS code, packages from stubs/server/packages.json, orders that stay unpaid until a test calls payLatestOrder().
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

public class BackendServer {
    private static class Pkg {
        int id;
        String title;
        int sort;
        float monthPrice;
        float price;
        float originalPrice;
        int days; // -1 = permanent
    }

    private static class User {
        int id;
        String token;
        String nickname;
        String avatar = "";
        transient List<UserPackage> packages = new ArrayList<>();
        transient List<Order> orders = new ArrayList<>();
    }

    private static class UserPackage {
        int packageId;
        String title;
        long expiresTime;
    }

    private static class Order {
        String orderNo;
        String title;
        int status;
        int amount;
        long createTime;
        long updateTime;
        long expiresTime;
        transient User user;
        transient Pkg pkg;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<Pkg> packages;
    private final Map<String, User> usersByLogin = new HashMap<>(); // "wx:<code>" or "mobile:<phone>"
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        packages = new Gson().fromJson(Files.readString(Paths.get("stubs/server/packages.json")),
                new TypeToken<List<Pkg>>() { }.getType());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/api/user/wxlogin", (user, form) -> {
            String code = form.get("code");
            return code == null || code.isEmpty() ? refuse("登录失败") : login("wx:" + code, "微信用户");
        });
        route("/api/user/mobilelogin", (user, form) -> {
            String mobile = form.get("mobile"), code = smsCodes.get(mobile);
            if (code == null || !code.equals(form.get("captcha"))) return refuse("验证码错误");
            smsCodes.remove(mobile);
            return login("mobile:" + mobile, mobile.replaceAll("(\\d{3})\\d{4}(\\d+)", "$1****$2"));
        });
        route("/api/sms/send", (user, form) -> {
            String code = String.format("%06d", random.nextInt(1_000_000));
            smsCodes.put(form.get("mobile"), code);
            // Prints the code instead of sending a text message; tests read it through sentCode.
            System.out.println("SMS to " + form.get("mobile") + " (" + form.get("event") + "): " + code);
            return ok(null);
        });
        route("/api/package/list", (user, form) -> ok(packages));
        route("/api/user/packages", (user, form) -> user == null ? refuse(null) : ok(Map.of("packages", user.packages)));
        route("/api/user/info", (user, form) -> user == null ? refuse(null) : data(user));
        route("/api/order/list", (user, form) -> {
            if (user == null) return refuse(null);
            List<Order> list = new ArrayList<>(user.orders);
            Collections.reverse(list);
            return ok(list);
        });
        route("/api/order/create", (user, form) -> {
            if (user == null) return refuse(null);
            for (Pkg pkg : packages) {
                if (String.valueOf(pkg.id).equals(form.get("package_id"))) return ok(createOrder(user, pkg));
            }
            return refuse("套餐不存在");
        });
        server.start();
    }

    public static BackendServer start() throws IOException {
        return new BackendServer(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Back end at " + new BackendServer(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The code last sent by SMS to this phone (not yet used), as the user reads it. */
    public synchronized String sentCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Marks the newest unpaid order paid and grants its package to its user; false if there is none. */
    public synchronized boolean payLatestOrder() {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (order.status != 0) continue;
            long now = System.currentTimeMillis() / 1000;
            order.status = 1;
            order.updateTime = now;
            order.expiresTime = order.pkg.days == -1 ? -1 : now + order.pkg.days * 86400L;
            UserPackage granted = new UserPackage();
            granted.packageId = order.pkg.id;
            granted.title = order.pkg.title;
            granted.expiresTime = order.expiresTime;
            order.user.packages.removeIf(p -> p.packageId == granted.packageId);
            order.user.packages.add(granted);
            return true;
        }
        return false;
    }

    private void route(String path, BiFunction<User, Map<String, String>, Map<String, Object>> handler) {
        server.createContext(path, ex -> {
            String json;
            synchronized (this) {
                String token = ex.getRequestHeaders().getFirst("token");
                User user = token == null ? null : usersByToken.get(token);
                Map<String, String> form = Http.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                json = new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(handler.apply(user, form));
            }
            Http.sendJson(ex, json);
        });
    }

    private static Map<String, Object> answer(int code, String msg, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> ok(Object data) {
        return answer(1, "ok", data);
    }

    /** A refused call; a null reason means the call needs a login. */
    private static Map<String, Object> refuse(String reason) {
        return answer(0, reason == null ? "请先登录" : reason, null);
    }

    private static Map<String, Object> data(User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user", user);
        data.put("packages", user.packages);
        return ok(data);
    }

    /** The user of this login (made on first use), signed in with a fresh token. */
    private Map<String, Object> login(String key, String nickname) {
        User user = usersByLogin.computeIfAbsent(key, k -> {
            User u = new User();
            u.id = usersByLogin.size() + 1;
            u.nickname = nickname;
            return u;
        });
        usersByToken.remove(user.token);
        user.token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(user.token, user);
        return data(user);
    }

    private Map<String, Object> createOrder(User user, Pkg pkg) {
        Order order = new Order();
        order.createTime = order.updateTime = System.currentTimeMillis() / 1000;
        order.orderNo = order.createTime + String.format("%04d", orders.size() + 1);
        order.title = pkg.title;
        order.amount = Math.round(pkg.price * 100);
        order.user = user;
        order.pkg = pkg;
        orders.add(order);
        user.orders.add(order);
        Map<String, String> pay = new LinkedHashMap<>();
        pay.put("appid", "wx_appid_placeholder");
        pay.put("partnerid", "partner_placeholder");
        pay.put("prepayid", "wx" + order.orderNo);
        pay.put("package", "Sign=WXPay");
        pay.put("noncestr", md5(order.orderNo).substring(0, 16));
        pay.put("timestamp", String.valueOf(order.createTime));
        // The sign is an upper-case MD5 of the map's toString with no API key, unlike WeChat Pay,
        // which signs the key=value pairs sorted and joined by & with the merchant key appended.
        pay.put("sign", md5(pay.toString()).toUpperCase());
        Map<String, Object> payOrder = new LinkedHashMap<>();
        payOrder.put("orderNo", order.orderNo);
        payOrder.put("content", pay);
        return payOrder;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
