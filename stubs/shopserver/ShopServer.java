// Stand-in for the shop's server (a shop site with its own plugins), which can't be had here. It is
// written from the app's own calls (see README): it keeps real state in memory (members, sessions,
// nonces, profiles, orders, receipts, notices, freight enquiries, install reports), seeded from
// shop-data.json beside it, and computes every reply from that state and the request. It listens on
// 127.0.0.1:443 with the self-signed certificate that the build makes; the SMS codes of password
// recovery, which a real SMS gateway would send, are written to sms.log in its folder.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopServer {
    private static final String COOKIE = "wordpress_logged_in_5f1c2a";
    private static final int RECEIPT_LIMIT = 5;
    private static final int RECEIPT_BYTES = 3 * 1024 * 1024;

    private final JSONObject data;
    private final File folder;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> members = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> nonces = new HashMap<>();
    private final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private final Map<String, JSONObject> enquiries = new LinkedHashMap<>();
    private final Map<String, String[]> tickets = new HashMap<>();
    private final List<String> installs = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private int nextMember = 1;
    private int nextOrder = 1;

    /** A refused request: its message goes back as {"success": false, "data": {"message": …}}. */
    private static final class Refused extends Exception {
        final int status;

        Refused(String message) { this(200, message); }

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One parsed request: query, multipart or JSON fields, uploaded files and cookies. */
    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileTypes = new HashMap<>();
        byte[] body;
        String session;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int at = pair.indexOf('=');
                    query.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
                }
            }
            body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair[0].startsWith("wordpress_logged_in_") && pair.length == 2) session = pair[1];
                }
            }
        }

        private static String decode(String value) {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }

        private void parseMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String marker = "--" + boundary;
            int at = text.indexOf(marker);
            while (at >= 0) {
                int start = at + marker.length();
                if (text.startsWith("--", start)) break;
                int next = text.indexOf("\r\n" + marker, start);
                if (next < 0) break;
                String part = text.substring(start + 2, next);
                int split = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, split);
                byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = attribute(headers, "name");
                String file = attribute(headers, "filename");
                if (file == null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    files.put(name, content);
                    int typeAt = headers.toLowerCase(Locale.ROOT).indexOf("content-type:");
                    fileTypes.put(name, typeAt < 0 ? "" : headers.substring(typeAt + 13).split("\r\n")[0].trim());
                }
                at = next + 2;
            }
        }

        private static String attribute(String headers, String key) {
            int at = headers.indexOf("; " + key + "=\"");
            if (at < 0) return null;
            int start = at + key.length() + 4;
            return new String(headers.substring(start, headers.indexOf('"', start)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }

        String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }

        String action() {
            return fields.containsKey("action") ? field("action") : query.getOrDefault("action", "");
        }
    }

    /** The reply: status, type, body and an optional cookie to set. */
    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        String cookie;

        static Reply json(int status, Object json) {
            Reply reply = new Reply();
            reply.status = status;
            reply.body = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            return reply;
        }
    }

    ShopServer(JSONObject data, File folder) throws JSONException, IOException {
        this.data = data;
        this.folder = folder;
        JSONArray seeded = data.getJSONArray("members");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject seed = seeded.getJSONObject(i);
            JSONObject member = addMember(seed.getString("name"), seed.getString("phone"), seed.getString("city"), seed.getString("password"));
            member.put("address", seed.optString("address"));
            JSONArray history = seed.optJSONArray("orders");
            for (int j = 0; history != null && j < history.length(); j++) {
                JSONObject past = history.getJSONObject(j);
                JSONObject order = newOrder(member, past, past.getJSONArray("items"), past.optString("note"), false);
                order.put("created", past.getString("created"));
                setState(order, past.getString("state"));
                for (int slot = 1; slot <= past.optInt("receipts"); slot++) {
                    order.getJSONObject("receipts").put(String.valueOf(slot), Base64.getEncoder().encodeToString(picture("#2E7D32")));
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        ShopServer shop = new ShopServer(new JSONObject(Files.readString(new File(args[0]).toPath())), folder);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(folder, "server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", shop::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("shop server listening on https://shop.example/ (127.0.0.1)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                reply = route(request);
            }
        } catch (Refused refused) {
            reply = Reply.json(refused.status, failure(refused.getMessage()));
        } catch (Exception error) {
            reply = Reply.json(500, failure("خطای سرور: " + error));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null) exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body);
        }
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("success", false).put("data", new JSONObject().put("message", message));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Reply success(Object value) throws JSONException {
        return Reply.json(200, new JSONObject().put("success", true).put("data", value));
    }

    private Reply route(Request request) throws Exception {
        // A session cookie that the server no longer knows (ended or never made) is refused whole.
        if (request.session != null && !sessions.containsKey(request.session)) {
            throw new Refused(401, "نشست ورود معتبر نیست. دوباره وارد شوید.");
        }
        if ("/wp-admin/admin-ajax.php".equals(request.path)) return ajax(request);
        if (!"/".equals(request.path)) return pictureReply(request.path);
        String route = request.query.getOrDefault("rest_route", "");
        if (request.query.containsKey("sscp_invoice")) return invoice(request);
        switch (route) {
            case "/abnous-app-settings/v1/config": return Reply.json(200, data.getJSONObject("settings"));
            case "/shop-app/v1/catalog": return Reply.json(200, data.getJSONArray("catalog"));
            case "/shop-app/v1/home": return Reply.json(200, home());
            case "/store-app/v1/order-status": return orderStatus(request);
            case "/shop-installs/v1/first-open": return firstOpen(request);
            default: throw new Refused(404, "مسیر پیدا نشد.");
        }
    }

    private Reply ajax(Request request) throws Exception {
        String action = request.action();
        switch (action) {
            case "ss_member_nonce": return success(new JSONObject().put("nonce", nonce("member", null)));
            case "ss_app_customer_login_nonce": return success(new JSONObject().put("nonce", nonce("login", null)));
            case "shahriar_app_freight_nonce": return success(new JSONObject().put("nonce", nonce("freight", null)));
            case "ss_member_register": return register(request);
            case "ss_app_customer_login": return login(request);
            case "ss_app_recover_password": return recover(request);
            case "shahriar_app_freight": return freight(request);
            default: break;
        }
        JSONObject member = member(request);
        switch (action) {
            case "ss_app_customer_dashboard": return success(dashboard(member));
            case "ss_app_customer_profile": return profile(request, member);
            case "ss_app_order_notices": return success(notices(member));
            case "ss_app_customer_order": return customerOrder(request, member);
            case "sh_order_receipts": return receipts(request, member);
            case "ss_app_checkout_session": return success(new JSONObject().put("nonce", nonce("checkout", request.session)));
            case "shahriar_coupon_quote":
                checkNonce(request, "checkout");
                return success(quote(request, items(request.field("items")), false));
            case "sso_cart": return cart(request, member);
            default: throw new Refused(400, "درخواست ناشناخته است.");
        }
    }

    // ---- members, sessions and nonces ----

    private JSONObject addMember(String name, String phone, String city, String password) throws JSONException {
        JSONObject member = new JSONObject().put("id", nextMember++).put("name", name).put("phone", phone)
                .put("city", city).put("address", "").put("password", password);
        members.put(phone, member);
        return member;
    }

    private JSONObject member(Request request) throws Refused {
        if (request.session == null) throw new Refused("برای ادامه وارد حساب مشتری شوید.");
        return members.get(sessions.get(request.session));
    }

    private String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder text = new StringBuilder();
        for (byte b : raw) text.append(String.format("%02x", b));
        return text.toString();
    }

    /**
     * This stub's session is a random 32-hex token that maps to a phone number and never expires.
     * In WordPress, by contrast, the logged-in cookie value carries the login name, an expiry
     * time, a session token and an HMAC, and stops working once that time has passed.
     */
    private String startSession(JSONObject member) {
        String session = token(16);
        sessions.put(session, member.optString("phone"));
        return COOKIE + "=" + session + "; path=/; secure; HttpOnly";
    }

    /**
     * This stub keeps each nonce in a map and never expires it, though a nonce bound to a session
     * only matches that session. WordPress's wp_create_nonce works differently: it computes the
     * nonce from the action, user, session token and time tick without storing it, and the nonce
     * stops verifying after at most 24 hours.
     */
    private String nonce(String purpose, String session) {
        String nonce = token(5);
        nonces.put(nonce, new String[]{purpose, session});
        return nonce;
    }

    private void checkNonce(Request request, String purpose) throws Refused {
        String[] issued = nonces.get(request.field("nonce"));
        if (issued == null || !issued[0].equals(purpose) || (issued[1] != null && !issued[1].equals(request.session))) {
            throw new Refused(403, "نشست فرم منقضی شده است. صفحه را دوباره باز کنید.");
        }
    }

    private static boolean sixDigits(String value) {
        return value.matches("[0-9]{6}");
    }

    private Reply register(Request request) throws Exception {
        checkNonce(request, "member");
        String name = request.field("name"), phone = request.field("phone"), city = request.field("city");
        String password = request.field("password");
        if (name.isEmpty() || city.isEmpty() || !phone.matches("[+]?[0-9]{8,15}")) throw new Refused("نام، شهر و شماره موبایل را کامل کنید.");
        if (!sixDigits(password) || !password.equals(request.field("confirm_password"))) throw new Refused("رمز و تکرار آن باید یکسان و ۶ رقمی باشند.");
        if (!"1".equals(request.field("consent"))) throw new Refused("موافقت با ثبت اطلاعات لازم است.");
        if (members.containsKey(phone)) throw new Refused("این شماره موبایل قبلاً ثبت شده است.");
        JSONObject member = addMember(name, phone, city, password);
        Reply reply = success(new JSONObject().put("id", member.getInt("id")));
        if (data.getJSONObject("rules").optBoolean("sign_in_after_register")) reply.cookie = startSession(member);
        return reply;
    }

    private Reply login(Request request) throws Exception {
        checkNonce(request, "login");
        JSONObject member = members.get(request.field("phone"));
        if (member == null || !member.getString("password").equals(request.fields.get("password"))) {
            throw new Refused("شماره موبایل یا رمز عبور درست نیست.");
        }
        Reply reply = success(new JSONObject().put("name", member.getString("name")));
        reply.cookie = startSession(member);
        return reply;
    }

    private Reply recover(Request request) throws Exception {
        if (request.fields.containsKey("ticket")) {
            String[] ticket = tickets.get(request.field("ticket"));
            if (ticket == null || !ticket[1].equals(request.field("code"))) throw new Refused("کد پیامک درست نیست.");
            if (!sixDigits(request.field("password"))) throw new Refused("رمز جدید باید ۶ رقمی باشد.");
            members.get(ticket[0]).put("password", request.field("password"));
            tickets.remove(request.field("ticket"));
            sessions.values().removeIf(ticket[0]::equals);
            return success(new JSONObject().put("saved", true));
        }
        String phone = request.field("phone");
        if (!members.containsKey(phone)) throw new Refused("حسابی با این شماره موبایل پیدا نشد.");
        String ticket = token(8);
        String code = String.format("%06d", random.nextInt(1_000_000));
        tickets.put(ticket, new String[]{phone, code});
        // The stand-in's SMS gateway: the code is written where a person (or a test) can read it.
        String line = phone + " " + code + "\n";
        Files.write(new File(folder, "sms.log").toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.print("SMS to " + line);
        return success(new JSONObject().put("ticket", ticket));
    }

    private Reply profile(Request request, JSONObject member) throws Exception {
        if (request.fields.containsKey("nonce")) {
            checkNonce(request, "profile");
            if (request.field("fullname").isEmpty()) throw new Refused("نام و نام خانوادگی را وارد کنید.");
            member.put("name", request.field("fullname")).put("city", request.field("city")).put("address", request.field("address"));
        }
        return success(new JSONObject().put("name", member.getString("name")).put("phone", member.getString("phone"))
                .put("city", member.getString("city")).put("address", member.getString("address"))
                .put("nonce", nonce("profile", request.session)));
    }

    // ---- home content, pictures, settings, installs, freight ----

    private JSONObject home() throws JSONException {
        JSONObject home = new JSONObject(data.getJSONObject("home").toString());
        JSONArray offers = new JSONArray();
        JSONArray catalog = data.getJSONArray("catalog");
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject product = catalog.getJSONObject(i);
            if (product.optBoolean("offer") && product.optBoolean("in_stock")) {
                offers.put(new JSONObject().put("id", product.getInt("id")).put("title", product.getString("title"))
                        .put("price", money(product.getLong("unit_price"))).put("image", product.optString("image")));
            }
        }
        return home.put("offers", offers);
    }

    private static String money(long amount) {
        return NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(amount) + " تومان";
    }

    private Reply pictureReply(String path) throws Exception {
        String color = data.getJSONObject("pictures").optString(path, null);
        if (color == null) throw new Refused(404, "تصویر پیدا نشد.");
        Reply reply = new Reply();
        reply.type = "image/png";
        reply.body = picture(color);
        return reply;
    }

    /** A plain picture: one solid colour, as PNG. */
    private byte[] picture(String color) throws IOException {
        byte[] cached = pictures.get(color);
        if (cached != null) return cached;
        BufferedImage image = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(Color.decode(color));
        graphics.fillRect(0, 0, 160, 80);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        pictures.put(color, png.toByteArray());
        return png.toByteArray();
    }

    private Reply firstOpen(Request request) throws Exception {
        JSONObject report = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
        String id = report.optString("installation_id");
        if (id.isEmpty() || report.optString("platform").isEmpty()) throw new Refused(400, "گزارش نصب ناقص است.");
        if (!installs.contains(id)) installs.add(id);
        return Reply.json(200, new JSONObject().put("recorded", true).put("installs", installs.size()));
    }

    private Reply freight(Request request) throws Exception {
        checkNonce(request, "freight");
        String id = request.field("request_id");
        JSONObject enquiry = enquiries.get(id);
        if (enquiry == null) {
            if (request.field("name").length() < 2 || request.field("city").length() < 2 || !request.field("phone").matches("09[0-9]{9}")
                    || !listed(data.getJSONObject("rules").getJSONArray("vehicles"), request.field("vehicle"))
                    || id.isEmpty()) {
                throw new Refused("اطلاعات استعلام کامل نیست.");
            }
            enquiry = new JSONObject().put("request_id", id).put("name", request.field("name")).put("city", request.field("city"))
                    .put("vehicle", request.field("vehicle")).put("phone", request.field("phone")).put("number", enquiries.size() + 1);
            enquiries.put(id, enquiry);
        }
        return success(enquiry);
    }

    private static boolean listed(JSONArray list, Object value) {
        for (int i = 0; i < list.length(); i++) if (String.valueOf(value).equals(list.optString(i))) return true;
        return false;
    }

    // ---- orders ----

    private JSONObject product(int id) throws JSONException {
        JSONArray catalog = data.getJSONArray("catalog");
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.getJSONObject(i).getInt("id") == id) return catalog.getJSONObject(i);
        }
        return null;
    }

    /** The cart's items as [{id, qty}], each checked against the catalog. */
    private JSONArray items(String text) throws Exception {
        JSONArray requested;
        try {
            requested = new JSONArray(text);
        } catch (JSONException bad) {
            throw new Refused("سبد خرید نامعتبر است.");
        }
        if (requested.length() == 0) throw new Refused("سبد خرید خالی است.");
        JSONArray items = new JSONArray();
        for (int i = 0; i < requested.length(); i++) {
            JSONObject item = requested.getJSONObject(i);
            JSONObject product = product(item.optInt("id"));
            int qty = item.optInt("qty");
            if (product == null || !product.optBoolean("in_stock") || product.optLong("unit_price") <= 0) {
                throw new Refused("یکی از محصولات سبد موجود نیست.");
            }
            if (qty < 1 || qty > 1_000_000) throw new Refused("تعداد محصول نامعتبر است.");
            items.put(new JSONObject().put("id", product.getInt("id")).put("name", product.getString("title"))
                    .put("qty", qty).put("price", product.getLong("unit_price")));
        }
        return items;
    }

    /** Totals from catalog prices, the coupon's rule and the official-invoice fee. */
    private JSONObject quote(Request request, JSONArray items, boolean officialInvoice) throws Exception {
        long subtotal = 0;
        for (int i = 0; i < items.length(); i++) subtotal += items.getJSONObject(i).getLong("price") * items.getJSONObject(i).getInt("qty");
        String code = request.field("shahriar_coupon").toUpperCase(Locale.ROOT);
        long discount = 0;
        if (!code.isEmpty()) {
            JSONObject coupon = data.getJSONObject("coupons").optJSONObject(code);
            if (coupon == null) throw new Refused("کد تخفیف معتبر نیست.");
            if (subtotal < coupon.optLong("min_subtotal")) throw new Refused("مبلغ سبد برای این کد تخفیف کافی نیست.");
            discount = coupon.has("percent") ? subtotal * coupon.getInt("percent") / 100 : coupon.optLong("amount");
            discount = Math.min(discount, subtotal);
        }
        long fee = officialInvoice ? (subtotal - discount) * data.getJSONObject("rules").getInt("official_invoice_percent") / 100 : 0;
        return new JSONObject().put("code", code).put("subtotal", subtotal).put("discount", discount)
                .put("invoice_fee", fee).put("total", subtotal - discount + fee);
    }

    private JSONObject newOrder(JSONObject member, JSONObject buyer, JSONArray items, String note, boolean approval) throws JSONException {
        int id = nextOrder++;
        JSONObject order = new JSONObject().put("id", id).put("member", member.getString("phone")).put("token", token(12))
                .put("items", items).put("name", buyer.optString("name", member.getString("name")))
                .put("phone", buyer.optString("phone", member.getString("phone"))).put("city", buyer.optString("city", member.getString("city")))
                .put("address", buyer.optString("address")).put("transport", buyer.optString("transport", "factory"))
                .put("official_invoice", buyer.optBoolean("official_invoice")).put("note", note)
                .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()))
                .put("receipts", new JSONObject()).put("events", new JSONArray()).put("requires_approval", approval);
        long total = 0;
        for (int i = 0; i < items.length(); i++) total += items.getJSONObject(i).getLong("price") * items.getJSONObject(i).getInt("qty");
        order.put("total", total);
        if (approval) {
            order.put("approval_status", "pending").put("approval_message", data.getJSONObject("rules").getString("approval_message"));
        }
        orders.put(id, order);
        return order;
    }

    private void setState(JSONObject order, String state) throws JSONException {
        order.put("state", state);
        order.getJSONArray("events").put(stateInfo(order).getString("label"));
    }

    private JSONObject stateInfo(JSONObject order) throws JSONException {
        return data.getJSONObject("states").getJSONObject(order.getString("state"));
    }

    private boolean paymentConfirmed(JSONObject order) throws JSONException {
        return stateInfo(order).getInt("group") == 1 || stateInfo(order).getInt("group") == 2;
    }

    private boolean approvalPending(JSONObject order) {
        return "pending".equals(order.optString("approval_status"));
    }

    private boolean canUpload(JSONObject order) throws JSONException {
        String state = order.getString("state");
        return ("awaiting".equals(state) || "receipt".equals(state)) && !approvalPending(order)
                && order.getJSONObject("receipts").length() < RECEIPT_LIMIT;
    }

    private String label(JSONObject order) throws JSONException {
        return approvalPending(order) ? data.getJSONObject("rules").getString("approval_label") : stateInfo(order).getString("label");
    }

    private JSONObject ownOrder(Request request, JSONObject member) throws Exception {
        JSONObject order = orders.get(parseId(request.field("id")));
        if (order == null || !order.getString("member").equals(member.getString("phone"))) throw new Refused("سفارش پیدا نشد.");
        return order;
    }

    private static int parseId(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    private JSONObject dashboard(JSONObject member) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject order : orders.values()) if (order.getString("member").equals(member.getString("phone"))) mine.add(0, order);
        for (JSONObject order : mine) {
            JSONObject state = stateInfo(order);
            boolean confirmed = paymentConfirmed(order);
            list.put(new JSONObject().put("id", order.getInt("id")).put("group", state.getInt("group")).put("label", label(order))
                    .put("step", state.getInt("step")).put("created", order.getString("created")).put("total", order.getLong("total"))
                    .put("payment_label", confirmed ? "پرداخت تأیید شده" : order.getJSONObject("receipts").length() > 0 ? "فیش در انتظار بررسی" : "پرداخت نشده")
                    .put("payment_confirmed", confirmed).put("has_receipt", order.getJSONObject("receipts").length() > 0));
        }
        return new JSONObject().put("name", member.getString("name")).put("phone", member.getString("phone")).put("orders", list);
    }

    private JSONObject notices(JSONObject member) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject order : orders.values()) {
            if (!order.getString("member").equals(member.getString("phone"))) continue;
            JSONArray events = order.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                items.put(new JSONObject().put("key", order.getInt("id") + "-" + (i + 1)).put("order", order.getInt("id")).put("label", events.getString(i)));
            }
        }
        return new JSONObject().put("account", member.getInt("id")).put("items", items);
    }

    private JSONObject receiptState(Request request, JSONObject order) throws JSONException {
        JSONArray slots = new JSONArray();
        for (int slot = 1; slot <= RECEIPT_LIMIT; slot++) if (order.getJSONObject("receipts").has(String.valueOf(slot))) slots.put(slot);
        JSONObject state = new JSONObject().put("nonce", nonce("receipts", request.session)).put("receipt_count", slots.length())
                .put("receipt_slots", slots).put("receipt_limit", RECEIPT_LIMIT)
                .put("batch_receipts", data.getJSONObject("rules").getBoolean("batch_receipts")).put("can_upload", canUpload(order));
        if (canUpload(order)) state.put("bank", data.getJSONObject("bank"));
        return state;
    }

    /** Stores one uploaded picture in the given receipt slot, or in the first free one for slot 0. */
    private void storeReceipt(Request request, JSONObject order, String part, int slot) throws Exception {
        byte[] file = request.files.get(part);
        if (file == null) throw new Refused("عکس فیش دریافت نشد.");
        String type = request.fileTypes.get(part);
        if (!"image/jpeg".equals(type) && !"image/png".equals(type)) throw new Refused("فقط عکس JPG یا PNG پذیرفته می‌شود.");
        if (file.length > RECEIPT_BYTES) throw new Refused(413, "حجم عکس فیش زیاد است.");
        if (!canUpload(order)) throw new Refused("ثبت فیش برای این سفارش ممکن نیست.");
        JSONObject receipts = order.getJSONObject("receipts");
        if (slot == 0) while (receipts.has(String.valueOf(++slot))) { }
        if (slot > RECEIPT_LIMIT || receipts.has(String.valueOf(slot))) throw new Refused("این جایگاه فیش پر است.");
        receipts.put(String.valueOf(slot), Base64.getEncoder().encodeToString(file));
        if ("awaiting".equals(order.getString("state"))) setState(order, "receipt");
        else order.getJSONArray("events").put("فیش تازه ثبت شد");
    }

    private Reply viewReceipt(JSONObject order, String slot) throws Exception {
        String image = order.getJSONObject("receipts").optString(slot, null);
        if (image == null) throw new Refused("فیشی در این جایگاه نیست.");
        return success(new JSONObject().put("image", image));
    }

    private Reply receipts(Request request, JSONObject member) throws Exception {
        JSONObject order = ownOrder(request, member);
        if (request.fields.containsKey("view_receipt")) return viewReceipt(order, request.field("view_receipt"));
        String upload = request.field("upload");
        if (!upload.isEmpty()) {
            checkNonce(request, "receipts");
            if ("batch".equals(upload)) {
                if (!"1".equals(request.query.get("receipt_batch"))) throw new Refused("ارسال گروهی نامعتبر است.");
                if (parseId(request.field("file_count")) != request.files.size() || request.files.isEmpty()) throw new Refused("تعداد فیش‌ها درست نیست.");
                for (String part : request.files.keySet()) {
                    if (!part.matches("receipt_[1-5]")) throw new Refused("جایگاه فیش نامعتبر است.");
                    storeReceipt(request, order, part, Integer.parseInt(part.substring(8)));
                }
            } else {
                storeReceipt(request, order, "receipt", 0);
            }
        }
        return success(receiptState(request, order));
    }

    private Reply customerOrder(Request request, JSONObject member) throws Exception {
        JSONObject order = ownOrder(request, member);
        if (request.fields.containsKey("view_receipt")) return viewReceipt(order, request.field("view_receipt"));
        if (request.files.containsKey("receipt")) {
            checkNonce(request, "order");
            storeReceipt(request, order, "receipt", 0);
        }
        JSONObject state = stateInfo(order);
        JSONArray items = new JSONArray();
        for (int i = 0; i < order.getJSONArray("items").length(); i++) {
            JSONObject item = order.getJSONArray("items").getJSONObject(i);
            items.put(new JSONObject().put("name", item.getString("name")).put("qty", item.getInt("qty")).put("price", item.getLong("price")));
        }
        JSONObject detail = new JSONObject().put("id", order.getInt("id")).put("label", label(order)).put("total", order.getLong("total"))
                .put("created", order.getString("created")).put("step", state.getInt("step")).put("items", items)
                .put("name", order.getString("name")).put("phone", order.getString("phone")).put("city", order.getString("city"))
                .put("address", order.getString("address"))
                .put("transport", data.getJSONObject("rules").getJSONObject("transport").getString(order.getString("transport")))
                .put("official_invoice", order.getBoolean("official_invoice")).put("note", order.getString("note"))
                .put("nonce", nonce("order", request.session)).put("payment_confirmed", paymentConfirmed(order))
                .put("requires_approval", order.getBoolean("requires_approval"));
        if (canUpload(order)) detail.put("bank", data.getJSONObject("bank"));
        if (order.has("approval_status")) {
            detail.put("approval_status", order.getString("approval_status")).put("approval_message", order.getString("approval_message"));
        }
        return success(detail);
    }

    private Reply cart(Request request, JSONObject member) throws Exception {
        checkNonce(request, "checkout");
        if ("receipt".equals(request.field("mode"))) {
            JSONObject order = ownOrder(request, member);
            if (!order.getString("token").equals(request.field("token"))) throw new Refused("سفارش پیدا نشد.");
            storeReceipt(request, order, "receipt", 0);
            return success(receiptState(request, order).put("state", order.getString("state")));
        }
        if (!"create".equals(request.field("mode"))) throw new Refused("درخواست سبد نامعتبر است.");
        String requestId = request.field("request");
        if (requestId.isEmpty()) throw new Refused("شناسه درخواست سفارش لازم است.");
        Integer existing = requests.get(requestId);
        JSONObject order = existing == null ? null : orders.get(existing);
        if (order == null) {
            for (String key : new String[]{"name", "phone", "city", "address"}) {
                if (request.field(key).isEmpty()) throw new Refused("مشخصات خریدار را کامل کنید.");
            }
            String transport = request.field("transport_responsibility");
            if (!data.getJSONObject("rules").getJSONObject("transport").has(transport)) throw new Refused("نحوه حمل را انتخاب کنید.");
            JSONArray items = items(request.field("items"));
            boolean official = "1".equals(request.field("official_invoice"));
            JSONObject totals = quote(request, items, official);
            if (request.fields.containsKey("shahriar_coupon") && totals.getLong("total") != parseLong(request.field("shahriar_coupon_total"))
                    && totals.getLong("total") - totals.getLong("invoice_fee") != parseLong(request.field("shahriar_coupon_total"))) {
                throw new Refused("مبلغ تخفیف تغییر کرده است. کد را دوباره اعمال کنید.");
            }
            boolean approval = false;
            for (int i = 0; i < items.length(); i++) {
                approval |= listed(data.getJSONObject("rules").getJSONArray("approval_products"), items.getJSONObject(i).getInt("id"));
            }
            JSONObject buyer = new JSONObject().put("name", request.field("name")).put("phone", request.field("phone"))
                    .put("city", request.field("city")).put("address", request.field("address")).put("transport", transport)
                    .put("official_invoice", official);
            order = newOrder(member, buyer, items, "", approval);
            order.put("total", totals.getLong("total"));
            if (request.fields.containsKey("shahriar_coupon")) order.put("discount", totals);
            setState(order, "awaiting");
            requests.put(requestId, order.getInt("id"));
        }
        JSONObject reply = new JSONObject().put("id", order.getInt("id")).put("token", order.getString("token"))
                .put("total", order.getLong("total")).put("label", label(order)).put("can_upload", canUpload(order));
        if (canUpload(order)) reply.put("bank", data.getJSONObject("bank"));
        if (order.getBoolean("requires_approval")) reply.put("requires_approval", true).put("approval_message", order.getString("approval_message"));
        if (order.has("discount")) reply.put("shahriar_discount", order.getJSONObject("discount"));
        return success(reply);
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException bad) {
            return -1;
        }
    }

    private Reply orderStatus(Request request) throws Exception {
        JSONObject order = orders.get(parseId(request.field("id")));
        if (order == null || !order.getString("token").equals(request.field("token"))) {
            return Reply.json(404, new JSONObject().put("message", "سفارش پیدا نشد."));
        }
        JSONObject status = new JSONObject().put("state", order.getString("state")).put("label", label(order));
        if (order.getBoolean("requires_approval")) {
            status.put("requires_approval", approvalPending(order)).put("approval_status", order.getString("approval_status"))
                    .put("approval_message", order.getString("approval_message"));
        }
        return Reply.json(200, status);
    }

    private Reply invoice(Request request) throws Exception {
        JSONObject order = orders.get(parseId(request.query.get("sscp_invoice")));
        JSONObject member = request.session == null ? null : members.get(sessions.get(request.session));
        Reply reply = new Reply();
        reply.type = "text/html; charset=UTF-8";
        if (order == null || member == null || !order.getString("member").equals(member.getString("phone"))) {
            reply.status = 403;
            reply.body = "<html><head><title>دسترسی ممکن نیست</title></head><body>وارد حساب شوید.</body></html>".getBytes(StandardCharsets.UTF_8);
            return reply;
        }
        String title = (paymentConfirmed(order) ? "فاکتور " : "پیش‌فاکتور ") + order.getInt("id");
        StringBuilder html = new StringBuilder("<html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>").append(title)
                .append("</title></head><body><h1>").append(title).append("</h1><p>").append(order.getString("name"))
                .append("</p><table>");
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            html.append("<tr><td>").append(item.getString("name")).append("</td><td>").append(item.getInt("qty"))
                    .append("</td><td>").append(money(item.getLong("price") * item.getInt("qty"))).append("</td></tr>");
        }
        html.append("</table><p>جمع: ").append(money(order.getLong("total"))).append("</p></body></html>");
        reply.body = html.toString().getBytes(StandardCharsets.UTF_8);
        return reply;
    }
}
