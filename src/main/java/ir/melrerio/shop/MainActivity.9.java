package ir.melrerio.shop;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LinearLayout nativeContent;
    private String nativePage = "";
    private boolean orderBusy;
    private JSONObject activeOrder;
    private JSONObject orders = new JSONObject();
    private final Uri[] receiptFiles = new Uri[5];

    /**
     * Extends IOException so it passes through the same checked-exception paths as network
     * failures. The no-argument form sets expired to false.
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

    private void addInvoiceButton(JSONObject cached, boolean finalInvoice) {
        int orderId = cached.optInt("id");
        // optInt yields 0 when "id" is missing or not numeric, so such an order gets no invoice
        // button.
        if (orderId <= 0) return;
        String title = finalInvoice ? "فاکتور" : "پیش‌فاکتور";
        addSpaced(nativeContent, nativeButton("دریافت " + title,
                () -> showOrderInvoice(orderId, title)), 10);
    }

    private void showOrderInvoice(int orderId, String title) {
        String invoiceUrl = "https://store.example/?sscp_invoice=" + orderId;
        // The sign-in check runs before any WebView is created, so a signed-out user never gets an
        // empty dialog.
        if (!signedIn()) {
            showOrderError(new CheckoutSignInRequired());
            return;
        }
        WebView invoiceView = new WebView(this);
        invoiceView.getSettings().setAllowFileAccess(false);
        invoiceView.getSettings().setAllowContentAccess(false);
        invoiceView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        invoiceView.getSettings().setBuiltInZoomControls(true);
        invoiceView.getSettings().setDisplayZoomControls(false);
        AlertDialog invoice = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(invoiceView)
                .setNegativeButton("بستن", null)
                .setPositiveButton("چاپ / ذخیره PDF", null)
                .create();
        invoiceView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Blocks every main-frame navigation except the invoice URL itself, which keeps
                // the dialog on the invoice. Sub-frame and resource requests still load.
                return request.isForMainFrame()
                        && !invoiceUrl.equals(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Printing is enabled only once the invoice page itself has loaded.
                if (!invoice.isShowing() || !invoiceUrl.equals(url)) return;
                String pageTitle = view.getTitle();
                if (pageTitle == null
                        || !(pageTitle.startsWith("فاکتور")
                        || pageTitle.startsWith("پیش‌فاکتور"))) return;
                invoice.setTitle(pageTitle);
                invoice.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        // The WebView is destroyed on dismiss. The isShowing check in onPageFinished keeps a late
        // callback from touching the closed dialog.
        invoice.setOnDismissListener(dialog -> {
            invoiceView.stopLoading();
            invoiceView.destroy();
        });
        invoice.show();
        // getButton returns null until show() has run, so disabling the button has to come after
        // show(). It stays disabled until onPageFinished accepts the page title.
        invoice.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Replacing the button's own click listener means a print tap no longer dismisses the
        // dialog. The WebView therefore stays alive for the print adapter.
        invoice.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
            if (printManager == null) return;
            String pageTitle = invoiceView.getTitle();
            printManager.print(pageTitle, invoiceView.createPrintDocumentAdapter(pageTitle),
                    new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        });
        // Loading starts last, after the client, the dismiss listener and the disabled button are
        // all in place.
        invoiceView.loadUrl(invoiceUrl);
    }

    private void addPaymentInstructions(JSONObject bank, Runnable upload) {
        LinearLayout info = paymentCard(0xffffffff);
        info.addView(label("اطلاعات واریز کارخانه", 18, 0xff823d2e, true));
        // Holder and bank name alone are not enough. At least one of card, IBAN or account must be
        // present, or the fallback notice is shown instead.
        if (bank == null || (bank.optString("card").isEmpty()
                && bank.optString("iban").isEmpty() && bank.optString("account").isEmpty())) {
            addSpaced(info, label("پیش از واریز، شماره حساب را از کارخانه بگیرید.",
                    15, 0xff29211c, false), 10);
        } else {
            addBankValue(info, bank, "holder", "صاحب حساب", false);
            addBankValue(info, bank, "bank", "بانک", false);
            addBankValue(info, bank, "card", "شماره کارت", true);
            addBankValue(info, bank, "iban", "شماره شبا", true);
            addBankValue(info, bank, "account", "شماره حساب", true);
        }
        addSpaced(nativeContent, info, 12);

        LinearLayout receipts = paymentCard(0xfffff1d3);
        receipts.addView(label("فیش‌های واریزی", 18, 0xff684313, true));
        addSpaced(receipts, label("هر فیش را جدا انتخاب کنید و همه را با یک دکمه بفرستید. هر عکس حداکثر ۳ مگابایت.",
                14, 0xff29211c, false), 6);
        JSONArray slots = activeOrder.optJSONArray("receipt_slots");
        // Five slots match the length of receiptFiles. The server's receipt_slots entries are
        // 1-based, so slot index i is compared with i + 1.
        for (int i = 0; i < 5; i++) {
            // Slots the server already lists are not offered again.
            boolean approved = false;
            for (int j = 0; slots != null && j < slots.length(); j++) {
                if (slots.optInt(j) == i + 1) approved = true;
            }
            if (approved) continue;
            LinearLayout slot = paymentCard(0xfffffaf3);
            int number = i + 1;
            slot.addView(label("فیش " + faNumber(number), 15, 0xff29211c, true));
            boolean selected = receiptFiles[i] != null;
            int receiptIndex = i;
            TextView pick = nativeButton(selected ? "عکس انتخاب شد · تعویض"
                    : "انتخاب عکس", () -> {
                if (orderBusy) return;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*");
                picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
                // Request codes run from 20 to 24, one per slot index, so a result can be routed
                // back to its slot.
                startActivityForResult(picker, 20 + receiptIndex);
            });
            // The accessibility label names the slot along with the button text.
            pick.setContentDescription("فیش " + faNumber(number) + "، " + pick.getText());
            pick.setBackground(touchSurface(0xffffe6a2, 12));
            addSpaced(slot, pick, 7);
            if (selected) {
                int removableReceipt = i;
                TextView clear = nativeButton("حذف انتخاب", () -> {
                    // Picks cannot change while an order request is in flight.
                    if (orderBusy) return;
                    // Only this slot's local choice is cleared.
                    receiptFiles[removableReceipt] = null;
                    renderNative();
                });
                clear.setBackground(touchSurface(0xfff2e8dd, 12));
                addSpaced(slot, clear, 6);
            }
            addSpaced(receipts, slot, 8);
        }
        TextView send = nativeButton("ارسال فیش‌های انتخاب‌شده", upload);
        send.setBackground(touchSurface(0xff20645b, 12));
        send.setTextColor(0xffffffff);
        // Without any selection the send button is disabled and dimmed to 55% opacity.
        send.setEnabled(hasSelectedReceipts());
        if (!hasSelectedReceipts()) send.setAlpha(.55f);
        addSpaced(receipts, send, 12);
        addSpaced(nativeContent, receipts, 12);
    }

    private LinearLayout paymentCard(int color) {
        LinearLayout card = column(color);
        card.setBackground(surface(color, 20));
        card.setPadding(dp(15), dp(14), dp(15), dp(14));
        return card;
    }

    // Card and IBAN values are treated as left-to-right data in an RTL layout;
    // copying always uses the exact digits displayed on this screen.
    private void addBankValue(LinearLayout info, JSONObject bankInfo, String key,
                              String title, boolean copyable) {
        String value = bankInfo.optString(key);
        if (value.isEmpty()) return;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(7), dp(10), dp(7));
        row.setBackground(surface(0xfff6f3ee, 10));
        LinearLayout text = column(0);
        text.addView(label(title, 12, 0xff665a51, false));
        TextView field = label(value, 14, 0xff29211c, true);
        if (copyable) {
            field.setTextDirection(View.TEXT_DIRECTION_LTR);
            // Right gravity keeps the LTR digits aligned with the RTL labels above them.
            field.setGravity(Gravity.RIGHT);
        }
        text.addView(field);
        row.addView(text, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (copyable) {
            TextView copy = nativeButton("کپی", () -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(title, value));
                // Android 13 already displays a native clipboard confirmation.
                if (Build.VERSION.SDK_INT < 33) {
                    Toast.makeText(this, title + " کپی شد.", Toast.LENGTH_SHORT).show();
                }
            });
            copy.setContentDescription("کپی " + title);
            copy.setBackground(touchSurface(0xffe4efeb, 10));
            copy.setTextColor(0xff164c43);
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            gap.setMarginStart(dp(8));
            row.addView(copy, gap);
        }
        addSpaced(info, row, 7);
    }

    /**
     * Returns a mutable LinkedHashMap, because checkoutAjax and sendReceipt add keys to it.
     * Missing id or token values become "".
     */
    private Map<String, String> trackingFields(JSONObject cached) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", cached.optString("id"));
        fields.put("token", cached.optString("token"));
        return fields;
    }

    private void refreshOrder() {
        // The order is captured now, so the result updates the order the request was made for,
        // even if activeOrder changes meanwhile.
        JSONObject cached = activeOrder;
        if (cached == null) return;
        String receiptCookies = CookieManager.getInstance().getCookie("https://store.example/wp-admin/admin-ajax.php");
        // Refresh status and receipt state together as one snapshot.
        performOrder(() -> {
            JSONObject status = postForm("https://store.example/?rest_route=/store-app/v1/order-status",
                    trackingFields(cached), null);
            // Without cookies only the status response is used and receipt state is not fetched.
            if (receiptCookies != null && !receiptCookies.isEmpty()) {
                mergeReceiptState(status, receiptState(cached.optInt("id"), receiptCookies));
            }
            return status;
        }, result -> {
            try {
                // getString throws when "state" is absent, so nothing is written to cached and the
                // error toast is shown.
                cached.put("state", result.getString("state"))
                        .put("label", result.optString("label"));
                // Optional fields are copied only when present, so a response without them keeps
                // the cached values.
                if (result.has("requires_approval")) {
                    cached.put("requires_approval", result.optBoolean("requires_approval"));
                }
                if (result.has("approval_message")) {
                    cached.put("approval_message", result.optString("approval_message"));
                }
                if (result.has("approval_status")) {
                    cached.put("approval_status", result.optString("approval_status"));
                }
                mergeReceiptState(cached, result);
                if (approvalPending(cached)) {
                    // Receipt submission stays closed while approval is pending.
                    cached.put("can_upload", false);
                    cached.put("label", "در انتظار تأیید شرکت");
                    cached.remove("bank");
                }
                saveOrders();
                if (activeOrder == cached && "payment".equals(nativePage)) renderNative();
            } catch (Exception error) {
                Toast.makeText(this, "وضعیت سفارش دریافت نشد.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendReceipt() {
        JSONObject cached = activeOrder;
        if (cached == null || !hasSelectedReceipts()) return;
        Uri[] selected = receiptFiles.clone();
        String receiptCookies = CookieManager.getInstance().getCookie("https://store.example/wp-admin/admin-ajax.php");
        performOrder(() -> {
            JSONObject state = receiptState(cached.optInt("id"), receiptCookies);
            if (state.has("nonce")) {
                return submitReceipts(cached.optInt("id"), state, selected, receiptCookies);
            }
            // Without a nonce, fall back to the single-receipt checkout call.
            Map<String, String> fields = trackingFields(cached);
            fields.put("mode", "receipt");
            fields.put("multi_receipts", "1");
            return orderAjax(fields, singleReceipt(selected));
        }, result -> {
            try {
                // A response without "state" is recorded as "receipt". The stale label is dropped.
                cached.put("state", result.optString("state", "receipt"))
                        .remove("label");
                mergeReceiptState(cached, result);
                saveOrders();
                // Clear only the local picks.
                if (activeOrder == cached && "payment".equals(nativePage)) {
                    Arrays.fill(receiptFiles, null);
                    Toast.makeText(this, "فیش‌های انتخاب‌شده ثبت شدند.", Toast.LENGTH_SHORT).show();
                    renderNative();
                }
            } catch (Exception error) {
                Toast.makeText(this, "وضعیت فیش را تازه‌سازی کنید.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveOrders() {
        // The whole orders object is rewritten on each save. apply() writes asynchronously.
        getPreferences(MODE_PRIVATE).edit().putString("orders", orders.toString()).apply();
    }

    private JSONObject orderAjax(Map<String, String> passedFields, Uri receipt) throws Exception {
        return checkoutAjax("sso_cart", passedFields, receipt);
    }

    private JSONObject checkoutAjax(String action, Map<String, String> passedFields,
                                    Uri receipt) throws Exception {
        String cookies = CookieManager.getInstance().getCookie("https://store.example/wp-admin/admin-ajax.php");
        // An empty cookie jar fails fast with a sign-in error and no network call is made.
        if (cookies == null || cookies.isEmpty()) throw new CheckoutSignInRequired();
        // First request: it fetches a fresh nonce for this session. The cookies are passed
        // explicitly rather than through includeCookies.
        JSONObject cartSession = postForm("https://store.example/wp-admin/admin-ajax.php",
                Collections.singletonMap("action", "ss_app_checkout_session"),
                null, false, cookies);
        if (!cartSession.optBoolean("success")) throw new IOException(formError(cartSession));

        // Writes into the caller's map, so passedFields must be mutable. Any "nonce" or "action"
        // the caller set is overwritten.
        passedFields.put("nonce", cartSession.getJSONObject("data").getString("nonce"));
        passedFields.put("action", action);
        JSONObject ajaxResponse = postForm("https://store.example/wp-admin/admin-ajax.php",
                passedFields, receipt, false, cookies);
        if (!ajaxResponse.optBoolean("success")) throw new IOException(formError(ajaxResponse));
        JSONObject data = ajaxResponse.optJSONObject("data");
        // A successful response without "data" becomes an empty object, so callers see their opt
        // defaults.
        return data == null ? new JSONObject() : data;
    }

    private JSONObject postForm(String url, Map<String, String> passedFields, Uri receipt)
            throws Exception {
        // Defaults: includeCookies is false and no cookie string is sent.
        return postForm(url, passedFields, receipt, false);
    }

    private JSONObject postForm(String url, Map<String, String> passedFields, Uri receipt,
                                boolean includeCookies) throws Exception {
        return postForm(url, passedFields, receipt, includeCookies, null);
    }

    private JSONObject postForm(String url, Map<String, String> passedFields, Uri receipt,
                                boolean includeCookies, String cookies) throws Exception {
        // A receipt is sent as the single file part "receipt". With null, the form has no file
        // parts.
        Map<String, Uri> files = receipt == null
                ? Collections.emptyMap()
                : Collections.singletonMap("receipt", receipt);
        return postFiles(url, passedFields, files, includeCookies, cookies);
    }

}
