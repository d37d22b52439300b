package ir.melrerio.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String API_ENDPOINT = "https://storefront.example/wp-admin/admin-ajax.php";
    private static final String RECEIPT_ENDPOINT = API_ENDPOINT + "?action=sh_order_receipts&receipt_batch=1";
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int UPLOAD_READ_TIMEOUT_MS = 45_000;
    private static final int LOGIN_ERROR_RESPONSE_SIZE = 64 * 1024;
    private static final int JSON_RESPONSE_SIZE = 2 * 1024 * 1024;
    private static final int RECEIPT_SUCCESS_RESPONSE_SIZE = 4_500_000;

    private String nativePage = "";
    private boolean orderBusy;
    private boolean returnToCheckout;
    private TextView cartTab;
    private TextView cartBadge;
    private JSONArray catalog;
    private JSONObject cart = new JSONObject();
    private boolean freightSubmitting;
    private boolean freightSubmitted;
    private Map<String, String> freightDraft;
    private String freightRequestId;
    private ImageView freightBannerPhoto;
    private View freightBannerShade;

    private interface OrderTask { JSONObject run() throws Exception; }
    private interface OrderResult { void accept(JSONObject data); }

    /**
     * This extends IOException so it passes through the throws clauses of network code. When
     * expired is true, showOrderError stays silent.
     */
    private static final class CheckoutSignInRequired extends IOException {
        final boolean expired;
        CheckoutSignInRequired() { this(false); }
        CheckoutSignInRequired(boolean expired) {
            super("برای ادامه وارد حساب مشتری شوید. سبد خرید شما محفوظ است.");
            this.expired = expired;
        }
    }

    private JSONObject postFiles(String endpoint, Map<String, String> fields, Map<String, Uri> files,
                                 boolean storeSession, String session) throws Exception {
        // A session cookie may go only to the two fixed endpoints. Any other endpoint with a
        // session throws before a connection is opened.
        if (session != null
                && !API_ENDPOINT.equals(endpoint)
                && !RECEIPT_ENDPOINT.equals(endpoint)) {
            throw new IOException("مقصد نشست معتبر نیست.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Redirects are not followed, so the Cookie header never reaches a redirect target. A
            // 3xx falls under status < 400, and its body is read and parsed as the reply.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            if (session != null) connection.setRequestProperty("Cookie", session);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            // With more than one file the read timeout becomes 45 s instead of 15 s.
            connection.setReadTimeout(files.size() > 1 ? UPLOAD_READ_TIMEOUT_MS : READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            // A random boundary makes a clash with field text or image bytes unlikely. Field
            // values are written unescaped.
            String boundary = "Storefront" + UUID.randomUUID();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n")
                            .getBytes("UTF-8"));
                }
                for (Map.Entry<String, Uri> file : files.entrySet()) {
                    Uri uri = file.getValue();
                    String mime = getContentResolver().getType(uri);
                    // The type comes from the content resolver. A null or any other type, such as
                    // WebP, is rejected before any bytes are read.
                    if (!"image/jpeg".equals(mime) && !"image/png".equals(mime)) {
                        throw new IOException("فقط عکس JPG یا PNG انتخاب کنید.");
                    }
                    String name = "image/png".equals(mime) ? "receipt.png" : "receipt.jpg";
                    body.write(("--" + boundary
                            + "\r\nContent-Disposition: form-data; name=\""
                            + file.getKey() + "\"; filename=\"" + name
                            + "\"\r\nContent-Type: " + mime + "\r\n\r\n")
                            .getBytes("UTF-8"));
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("عکس فیش قابل خواندن نیست.");
                        // Each image is capped at 3 × 1,048,576 = 3,145,728 bytes.
                        copyLimited(input, body, 3 * 1_048_576, "عکس فیش حداکثر ۳ مگابایت باشد.");
                    }
                    body.write("\r\n".getBytes("UTF-8"));
                }
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                // The whole body is already buffered, so its exact length is known and the request
                // is sent without chunking.
                connection.setFixedLengthStreamingMode(body.size());
                try (OutputStream output = connection.getOutputStream()) {
                    body.writeTo(output);
                }
            }
            int status = connection.getResponseCode();
            // A 401 is treated specially only when a session cookie was sent. Without one, the
            // error body is parsed like any other failure.
            if (session != null && status == 401) throw expiredSession(session);
            if (status == 413) {
                throw new IOException("حجم عکس‌ها زیاد است. عکس‌های کم‌حجم‌تری انتخاب کنید.");
            }
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException("پاسخ سرور دریافت نشد.");
                String action = fields.get("action");
                boolean receipts = "sh_order_receipts".equals(action);
                // Reply size caps depend on the action. Order and receipt replies may reach
                // 4,500,000 bytes, the dashboard 2 MiB (2,097,152), and everything else 64 KiB
                // (65,536). A longer reply fails as invalid.
                int limit = "ss_app_customer_order".equals(action) || receipts
                        ? RECEIPT_SUCCESS_RESPONSE_SIZE
                        : "ss_app_customer_dashboard".equals(action)
                        ? JSON_RESPONSE_SIZE
                        : LOGIN_ERROR_RESPONSE_SIZE;
                copyLimited(input, output, limit, "پاسخ سرور نامعتبر است.");
                String text = output.toString("UTF-8");
                // A bare "0" with status 400 from the receipts action counts as success.
                if (receipts && status == 400 && "0".equals(text.trim())) {
                    return new JSONObject().put("success", true).put("data", new JSONObject());
                }
                // The bare "0" case above must run before this, because "0" is not a JSON object
                // and would throw here.
                JSONObject json = new JSONObject(text);
                if (status >= 400) throw new IOException(formError(json));
                // A session is stored only when the caller asks and the reply reports success.
                // Only wordpress_logged_in_ cookies are kept, and flush writes them to disk.
                if (storeSession && json.optBoolean("success")) {
                    CookieManager manager = CookieManager.getInstance();
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                        for (String cookie : header.getValue()) {
                            if (cookie.startsWith("wordpress_logged_in_")) {
                                manager.setCookie("https://storefront.example/", cookie);
                            }
                        }
                    }
                    manager.flush();
                }
                return json;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The message is read from data.message when data is an object. Otherwise data itself is used
     * as a string, then the top-level message, then a fixed fallback.
     */
    private String formError(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) return data.optString("message", "درخواست انجام نشد.");
        return json.optString("data", json.optString("message", "درخواست انجام نشد."));
    }

    /**
     * The running total is checked before each write, so the output never holds more than the
     * limit. Exactly the limit is accepted. The input stream is not closed here.
     */
    private void copyLimited(InputStream input, ByteArrayOutputStream output, int limit, String error) throws Exception {
        byte[] part = new byte[8192];
        int total = 0;
        for (int count; (count = input.read(part)) != -1;) {
            total += count;
            if (total > limit) throw new IOException(error);
            output.write(part, 0, count);
        }
    }

    private void performOrder(OrderTask task, OrderResult result) {
        performOrder(task, result, this::showOrderError);
    }

    /**
     * Call this on the UI thread, since orderBusy has no locking. While a task is running, further
     * calls return at once without any callback. The flag is cleared before the lifecycle check,
     * so a finishing activity does not leave it stuck.
     */
    private void performOrder(OrderTask task, OrderResult result, Consumer<Exception> onError) {
        if (orderBusy) return;
        orderBusy = true;
        new Thread(() -> {
            try {
                JSONObject data = task.run();
                runOnUiThread(() -> {
                    orderBusy = false;
                    if (isDestroyed() || isFinishing()) return;
                    result.accept(data);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    orderBusy = false;
                    if (isDestroyed() || isFinishing()) return;
                    onError.accept(error);
                });
            }
        }, "storefront-order").start();
    }

    private void showOrderError(Exception error) {
        if (error instanceof CheckoutSignInRequired) {
            CheckoutSignInRequired required = (CheckoutSignInRequired) error;
            if (required.expired) return;
            new AlertDialog.Builder(this)
                    .setTitle("ورود به حساب مشتری")
                    .setMessage(error.getMessage())
                    .setPositiveButton("ورود", (dialog, which) -> {
                        // Records whether login started from checkout, so the flow can return
                        // there afterwards.
                        returnToCheckout = "checkout".equals(nativePage);
                        openNative("customer-login", "ورود به حساب مشتری");
                    })
                    .setNegativeButton("بستن", null)
                    .show();
            return;
        }
        // Exceptions that are not IOException, such as JSON parse errors, show a generic message
        // instead of their own text.
        Toast.makeText(this, error instanceof IOException
                        ? error.getMessage()
                        : "پاسخ سفارش دریافت نشد.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Cart keys are product ids as strings, and values are quantities. One unknown product or one
     * non-positive price replaces the whole total with the price-inquiry text. Example: 2 ×
     * 150,000 + 1 × 40,000 gives 340,000. A non-numeric key makes parseInt throw.
     */
    private String cartSummary() {
        long total = 0;
        Iterator<String> ids = cart.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject product = findProduct(Integer.parseInt(id));
            if (product == null || product.optLong("unit_price") <= 0) {
                return "جمع سبد پس از استعلام قیمت";
            }
            total += product.optLong("unit_price") * cart.optInt(id);
        }
        return "جمع سبد: " + money(total);
    }

    private JSONObject findProduct(int id) {
        if (catalog == null) return null;
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject product = catalog.optJSONObject(index);
            if (product != null && product.optInt("id") == id) return product;
        }
        return null;
    }

    private String unitPrice(JSONObject product) {
        long price = product.optLong("unit_price");
        return price > 0 ? money(price) + " / قالب" : "استعلام قیمت";
    }

    private String money(long amount) {
        return NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(amount) + " تومان";
    }

    private void saveCart() {
        getPreferences(MODE_PRIVATE).edit().putString("cart", cart.toString()).apply();
        updateCartTab();
    }

    private void updateCartTab() {
        // The badge counts distinct products, not the sum of quantities.
        int count = cart.length();
        String formatted = NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(count);
        cartBadge.setText(formatted);
        cartBadge.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        cartTab.setContentDescription(count == 0 ? "سبد کالا" : "سبد کالا، " + formatted + " محصول");
    }

    private TextView nativeButton(String value, Runnable action) {
        TextView button = label(value, 14, 0xff29211c, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(44));
        button.setPadding(dp(10), dp(4), dp(10), dp(4));
        button.setBackground(touchSurface(0xffffcf00, 12));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private View buildFreightBanner() {
        android.widget.FrameLayout banner = new android.widget.FrameLayout(this);
        GradientDrawable bannerSurface = surface(0xfffff4c9, 12);
        bannerSurface.setStroke(dp(1), 0xffdbb84b);
        banner.setBackground(bannerSurface);
        // Clipping keeps the photo inside the rounded corners.
        banner.setClipToOutline(true);

        freightBannerPhoto = new ImageView(this);
        freightBannerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.addView(freightBannerPhoto, new android.widget.FrameLayout.LayoutParams(-1, -1));
        freightBannerShade = new View(this);
        freightBannerShade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xfffff4c9, 0xedfff4c9, 0x12fff4c9}));
        freightBannerShade.setVisibility(View.GONE);
        banner.addView(freightBannerShade, new android.widget.FrameLayout.LayoutParams(-1, -1));

        LinearLayout row = new LinearLayout(this);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(9), 0, dp(9), 0);
        android.widget.ImageView truck = new android.widget.ImageView(this);
        truck.setImageResource(R.drawable.order_truck);
        truck.setPadding(dp(5), dp(5), dp(5), dp(5));
        truck.setBackground(surface(0xffffe478, 8));
        row.addView(truck, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView title = label("کرایه حمل بار تا مقصد را استعلام بگیر", 13, 0xff29211c, true);
        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        title.setPadding(dp(5), 0, dp(7), 0);
        title.setMaxLines(2);
        row.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        TextView chevron = label("‹", 23, 0xff29211c, true);
        chevron.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        chevron.setGravity(Gravity.CENTER);
        chevron.setBackground(surface(0xfffff4c9, 8));
        row.addView(chevron, new LinearLayout.LayoutParams(dp(25), dp(30)));
        banner.addView(row, new android.widget.FrameLayout.LayoutParams(-1, dp(48)));
        // The row is hidden from accessibility, so the banner's single description is read once
        // instead of the title twice.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        banner.setContentDescription("کرایه حمل بار تا مقصد را استعلام بگیر");
        banner.setFocusable(true);
        banner.setOnClickListener(v -> {
            // A finished freight request is cleared so the form opens blank. While a submission is
            // in flight, its draft and id are kept.
            if (!freightSubmitting && freightSubmitted) {
                freightSubmitted = false;
                freightDraft = null;
                freightRequestId = null;
            }
            openNative("freight", "استعلام کرایه حمل بار");
        });
        return banner;
    }

}
