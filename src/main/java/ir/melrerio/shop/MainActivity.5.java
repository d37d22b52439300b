package ir.melrerio.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private interface OrderTask {
        JSONObject run() throws Exception;
    }

    private JSONObject accountData;
    private boolean accountLoading;
    private int accountFilter = -1;
    private JSONObject activeOrder;
    private LinearLayout nativeContent;
    private boolean orderBusy;
    private boolean orderDetailsLoaded;
    private String orderDetailsMessage = "";
    /**
     * Five receipt slots; an empty slot is null.
     */
    private final Uri[] receiptFiles = new Uri[5];
    private String nativePage = "";

    /**
     * Sign-in failure for a null session cookie. The error callbacks check for this type to prompt
     * a new login.
     */
    private static final class CheckoutSignInRequired extends IOException {
        final boolean expired;

        CheckoutSignInRequired() {
            this(false);
        }

        CheckoutSignInRequired(boolean expired) {
            super("برای ادامه وارد حساب مشتری شوید. سبد خرید شما محفوظ است.");
            this.expired = expired;
        }
    }

    private void renderPaymentStatement() {
        LinearLayout receipts = paymentCard(0xFFFFCF00);
        receipts.addView(label("صورت‌حساب من", 21, 0xFF29211C, true));
        addSpaced(receipts, label("وضعیت پرداخت سفارش‌ها و فیش‌های بارگذاری‌شده", 14, 0xFF29211C, false),
                5);
        nativeContent.addView(receipts);

        JSONArray orders = accountOrders();
        if (orders == null) return;
        int confirmedPayments = 0;
        int receiptCount = 0;
        // Becomes false if any valid order lacks has_receipt. The totals line is then replaced by
        // a notice.
        boolean receiptStatusLoaded = true;
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            if (order == null || order.optInt("id") < 1) continue;
            if (order.optBoolean("payment_confirmed")) confirmedPayments++;
            if (order.optBoolean("has_receipt")) receiptCount++;
            if (!order.has("has_receipt")) receiptStatusLoaded = false;
        }
        if (receiptStatusLoaded) {
            addSpaced(receipts,
                    label(faNumber(confirmedPayments) + " پرداخت تأیید شده  •  "
                            + faNumber(receiptCount) + " سفارش دارای فیش", 14, 0xFF29211C, true),
                    9);
        } else {
            addSpaced(nativeContent,
                    label("فهرست عکس فیش‌ها پس از به‌روزرسانی سرور در دسترس است.", 14,
                            0xFF29211C, false),
                    10);
        }

        if (orders.length() == 0) {
            addSpaced(nativeContent,
                    label("هنوز پرداخت یا فیشی برای حساب شما ثبت نشده است.", 15, 0xFF29211C,
                            false),
                    12);
        }
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            if (order == null || order.optInt("id") < 1) continue;
            LinearLayout card = paymentCard(0xFFFFFFFF);
            int orderId = order.optInt("id");
            card.addView(label("سفارش شماره " + faNumber(orderId), 16, 0xFF29211C, true));
            addOrderDetailField(card, "تاریخ ثبت سفارش", order.optString("created"));
            addOrderDetailField(card, "مبلغ سفارش", money(order.optLong("total")));
            addOrderDetailField(card, "وضعیت پرداخت", order.optString("payment_label"));
            // A receipt button appears only for true; the "no receipt" label only when the key
            // exists. When it is absent, neither is shown.
            if (order.optBoolean("has_receipt")) {
                addSpaced(card, nativeButton("مشاهده فیش‌های سفارش",
                        () -> showAccountOrder(order)), 10);
            } else if (order.has("has_receipt")) {
                addSpaced(card, label("عکس فیش ثبت نشده است.", 13, 0xFF29211C, false), 8);
            }
            addSpaced(nativeContent, card, 10);
        }
        addSpaced(nativeContent, nativeButton("به‌روزرسانی صورت‌حساب", this::loadAccount), 10);
    }

    /**
     * Captures the page, order object and session cookie before the request, so a late reply is
     * only shown if the user is still looking at the same order under the same session.
     */
    private void openAccountReceipt(int orderId, int imageIndex) {
        String ownerPage = nativePage;
        JSONObject ownerOrder = activeOrder;
        String ownerSession = CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "sh_order_receipts");
        fields.put("id", String.valueOf(orderId));
        fields.put("view_receipt", String.valueOf(imageIndex));
        OrderTask task = () -> {
            JSONObject result = requestAccountOrder("https://shop.example/wp-admin/admin-ajax.php", fields, null,
                    ownerSession);
            // Without an image from the receipt endpoint, the first receipt is requested from the order endpoint.
            if (!result.has("image") && imageIndex == 1) {
                // Changes the shared map in place, so the fallback request still carries id and
                // view_receipt.
                fields.put("action", "ss_app_customer_order");
                result = requestAccountOrder("https://shop.example/wp-admin/admin-ajax.php", fields, null,
                        ownerSession);
            }
            return result;
        };
        performOrder(task, result -> {
            // Compares the order by identity; once fetchAccountOrder replaces activeOrder with
            // fresh details, replies begun for the old object are dropped.
            if (ownerPage.equals(nativePage) && activeOrder == ownerOrder
                    && Objects.equals(ownerSession,
                    CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php"))) {
                showReceiptImage(result.optString("image"));
            }
        }, error -> {
            if (ownerPage.equals(nativePage) && activeOrder == ownerOrder
                    && Objects.equals(ownerSession,
                    CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php"))) {
                showOrderError(error);
            }
        });
    }

    /**
     * Returns null after adding a loading or failure message; callers must stop rendering. The
     * retry button is added only when no load is running.
     */
    private JSONArray accountOrders() {
        JSONArray orders = accountData == null ? null : accountData.optJSONArray("orders");
        if (orders == null) {
            addSpaced(nativeContent, label(accountLoading
                            ? "در حال دریافت اطلاعات سفارش‌ها…"
                            : "اطلاعات سفارش‌ها از سایت دریافت نشد.", 15, 0xFF29211C,
                    false), 8);
            if (!accountLoading) {
                addSpaced(nativeContent, nativeButton("تلاش دوباره", this::loadAccount), 8);
            }
            return null;
        }
        return orders;
    }

    private void renderAccountOrders() {
        JSONArray orders = accountOrders();
        if (orders == null) return;
        addOrderStatusTiles(nativeContent, orders, status -> {
            // Tapping the active status tile again clears the filter back to -1.
            accountFilter = accountFilter == status ? -1 : status;
            renderNative();
        });
        int visible = 0;
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            // Reads as: skip null orders, or orders outside the filter when a filter is set. An
            // order without a group counts as group 0.
            if (order == null || accountFilter >= 0
                    && accountFilter != order.optInt("group")) continue;
            int orderId = order.optInt("id");
            if (orderId < 1) continue;
            LinearLayout card = paymentCard(0xFFFFFFFF);
            card.addView(label("سفارش شماره " + faNumber(orderId),
                    16, 0xFF29211C, true));
            addSpaced(card, label(order.optString("label"), 14, 0xFF29211C, false), 5);
            addAccountTimeline(card, order.optInt("step", 1));
            addSpaced(card, nativeButton("جزئیات سفارش",
                    () -> showAccountOrder(order)), 8);
            addSpaced(nativeContent, card, 10);
            visible++;
        }
        // Also shown when orders exist but the filter hides them all.
        if (visible == 0) {
            addSpaced(nativeContent, label("سفارشی برای نمایش وجود ندارد.", 15,
                    0xFF29211C, false), 12);
        }
    }

    /**
     * Clears selected files and loaded state before opening the page, so nothing from a previous
     * order shows while details load.
     */
    private void showAccountOrder(JSONObject order) {
        activeOrder = order;
        Arrays.fill(receiptFiles, null);
        orderDetailsLoaded = false;
        orderDetailsMessage = "";
        openNative("account-order-detail", "جزئیات سفارش");
        fetchAccountOrder(null);
    }

    /**
     * A null argument only loads details; non-null uploads the selected receipts first, then
     * reloads details. Nothing happens while another order request is busy.
     */
    private void fetchAccountOrder(Uri[] selectedFiles) {
        JSONObject order = activeOrder;
        if (order == null || orderBusy) return;
        if (selectedFiles == null) {
            orderDetailsMessage = "در حال دریافت اطلاعات ثبت‌شدهٔ سفارش…";
            renderNative();
        }
        String sessionAtStart = CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "ss_app_customer_order");
        fields.put("id", order.optString("id"));
        JSONObject requestOrder = order;
        String requestSession = sessionAtStart;

        performOrder(() -> {
            JSONObject state = receiptState(requestOrder.optInt("id"), requestSession);
            if (selectedFiles != null) {
                // Without a nonce in the receipt state, one file goes to the order endpoint with
                // the order's own nonce. That response is returned as the detail as it stands,
                // without merging receipt state.
                if (!state.has("nonce")) {
                    fields.put("nonce", requestOrder.optString("nonce"));
                    return requestAccountOrder("https://shop.example/wp-admin/admin-ajax.php", fields,
                            singleReceipt(selectedFiles), requestSession);
                }
                // After an upload, the upload response replaces the earlier state, so the merge
                // below reflects the new receipt count.
                state = submitReceipts(requestOrder.optInt("id"), state, selectedFiles,
                        requestSession);
            }
            JSONObject detail = requestAccountOrder("https://shop.example/wp-admin/admin-ajax.php", fields, null,
                    requestSession);
            mergeReceiptState(detail, state);
            // The bank details come from the receipt state only when uploading is allowed and the
            // order detail has none.
            if (state.optBoolean("can_upload") && detail.isNull("bank")) {
                detail.put("bank", state.optJSONObject("bank"));
            }
            return detail;
        }, detail -> {
            if (activeOrder == requestOrder
                    && "account-order-detail".equals(nativePage)
                    && Objects.equals(requestSession,
                    CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php"))) {
                // Replacing activeOrder also invalidates any other pending callbacks for the
                // previous object.
                activeOrder = detail;
                orderDetailsLoaded = true;
                orderDetailsMessage = "";
                if (selectedFiles != null) {
                    Arrays.fill(receiptFiles, null);
                    Toast.makeText(this, "فیش‌های انتخاب‌شده ثبت شدند.", Toast.LENGTH_SHORT).show();
                }
                renderNative();
            }
        }, error -> {
            if (activeOrder == requestOrder
                    && "account-order-detail".equals(nativePage)
                    && Objects.equals(requestSession,
                    CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php"))) {
                boolean signInRequired = error instanceof CheckoutSignInRequired;
                // After a failed upload, the server's own message is shown; a failed plain load
                // gets a generic retry text.
                orderDetailsMessage = signInRequired
                        ? "برای دریافت جزئیات، دوباره وارد حساب مشتری شوید."
                        : (selectedFiles != null
                        ? error.getMessage()
                        : "جزئیات سفارش از سرور دریافت نشد. دوباره تلاش کنید.");
                renderNative();
                if (signInRequired) showOrderError(error);
            }
        });
    }

    private JSONObject requestAccountOrder(String url, Map<String, String> fields, Uri file,
            String session) throws Exception {
        // A missing session cookie fails before any network call, with the sign-in exception the
        // error callbacks look for.
        if (session == null) throw new CheckoutSignInRequired();
        JSONObject response = postForm(url, fields, file, false, session);
        if (!response.optBoolean("success")) throw new IOException(formError(response));
        // Throws if a successful response has no data object.
        return response.getJSONObject("data");
    }

    private Map<String, String> receiptFields(int orderId) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "sh_order_receipts");
        fields.put("id", String.valueOf(orderId));
        return fields;
    }

    private JSONObject receiptState(int orderId, String session) throws Exception {
        return requestAccountOrder("https://shop.example/wp-admin/admin-ajax.php", receiptFields(orderId), null,
                session);
    }

    private boolean hasSelectedReceipts() {
        for (Uri file : receiptFiles) if (file != null) return true;
        return false;
    }

    /**
     * Returns null when every slot is empty. Throws when more than one slot is filled, because
     * this path sends a single file.
     */
    private Uri singleReceipt(Uri[] files) throws IOException {
        Uri selected = null;
        for (Uri file : files) {
            if (file == null) continue;
            if (selected != null) {
                throw new IOException("امکان ارسال هم‌زمان هنوز در دسترس نیست.");
            }
            selected = file;
        }
        return selected;
    }

    private JSONObject submitReceipts(int orderId, JSONObject state, Uri[] files, String session)
            throws Exception {
        Map<String, String> fields = receiptFields(orderId);
        // Throws if the state has no nonce; fetchAccountOrder only calls this after checking for
        // one.
        fields.put("nonce", state.getString("nonce"));
        if (!state.optBoolean("batch_receipts")) {
            fields.put("upload", "1");
            return requestAccountOrder("https://shop.example/wp-admin/admin-ajax.php", fields, singleReceipt(files),
                    session);
        }
        // Keys keep the 1-based slot position, not a running count. With files in slots 0 and 3,
        // this sends receipt_1 and receipt_4 with file_count 2.
        Map<String, Uri> batch = new LinkedHashMap<>();
        for (int index = 0; index < files.length; index++) {
            if (files[index] != null) batch.put("receipt_" + (index + 1), files[index]);
        }
        fields.put("upload", "batch");
        fields.put("file_count", String.valueOf(batch.size()));
        JSONObject response = postFiles(
                "https://shop.example/wp-admin/admin-ajax.php?action=sh_order_receipts&receipt_batch=1",
                fields, batch, false, session);
        if (!response.optBoolean("success")) throw new IOException(formError(response));
        return response.getJSONObject("data");
    }

    /**
     * Only runs when receipt_count is present. The other receipt keys are then required, and a
     * missing one throws, which fails the whole detail load.
     */
    private void mergeReceiptState(JSONObject detail, JSONObject state) throws Exception {
        if (!state.has("receipt_count")) return;
        int receiptCount = state.getInt("receipt_count");
        detail.put("receipt_count", receiptCount);
        detail.put("receipt_slots", state.getJSONArray("receipt_slots"));
        detail.put("receipt_limit", state.getInt("receipt_limit"));
        detail.put("batch_receipts", state.optBoolean("batch_receipts"));
        detail.put("has_receipt", receiptCount > 0);
        detail.put("can_upload", state.getBoolean("can_upload"));
    }

    private void addReceiptSummary(JSONObject order) {
        // If there is no count, has_receipt stands for one receipt.
        int count = order.optInt("receipt_count", order.optBoolean("has_receipt") ? 1 : 0);
        if (!order.has("receipt_limit") && count == 0) return;
        addSpaced(nativeContent, label(order.has("receipt_limit")
                        ? faNumber(count) + " از " + faNumber(order.optInt("receipt_limit")) + " فیش ثبت شده"
                        : faNumber(count) + " فیش ثبت شده", 15, 0xFF29211C, true),
                10);
        int orderId = order.optInt("id");
        JSONArray slots = order.optJSONArray("receipt_slots");
        // With receipts but no slot list, only slot 1 is offered. openAccountReceipt can fall back
        // to the order endpoint for that index.
        if (slots == null && count > 0) {
            slots = new JSONArray().put(1);
        }
        if (slots != null) {
            for (int index = 0; index < slots.length(); index++) {
                int slot = slots.optInt(index);
                if (slot < 1) continue;
                int imageIndex = slot;
                addSpaced(nativeContent, nativeButton("مشاهده فیش " + faNumber(slot),
                        () -> openAccountReceipt(orderId, imageIndex)), 6);
            }
        }
    }

    private void showReceiptImage(String encodedImage) {
        try {
            byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side fits 2048 px. A 5000 px side gives 2
            // (2500, still too big), then 4 (1250).
            while (Math.max(bounds.outWidth, bounds.outHeight)
                    / options.inSampleSize > 2048) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // A null bitmap is turned into the same exception that bad Base64 throws, so both end
            // in one toast.
            if (bitmap == null) throw new IllegalArgumentException();
            ImageView preview = new ImageView(this);
            preview.setAdjustViewBounds(true);
            preview.setImageBitmap(bitmap);
            new AlertDialog.Builder(this)
                    .setTitle("فیش واریزی")
                    .setView(preview)
                    .setPositiveButton("بستن", null)
                    .show();
        } catch (IllegalArgumentException ignored) {
            Toast.makeText(this, "عکس فیش قابل نمایش نیست.", Toast.LENGTH_SHORT).show();
        }
    }
}
