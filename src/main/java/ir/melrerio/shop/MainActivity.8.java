package ir.melrerio.shop;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private JSONObject cart = new JSONObject();
    private JSONObject orders = new JSONObject();
    private final Uri[] receiptFiles = new Uri[5];
    private JSONObject activeOrder;
    private LinearLayout nativeContent;
    private LinearLayout nativeFooter;

    private boolean orderBusy;

    private void renderCheckout() {
        nativeContent.addView(label(cartSummary(), 18, Color.rgb(41, 33, 28), true));
        Iterator<String> keys = cart.keys();
        while (keys.hasNext()) addOrderDelayNotice(findProduct(Integer.parseInt(keys.next())), true);
        EditText name = checkoutField("نام و نام خانوادگی", InputType.TYPE_CLASS_TEXT, 100);
        EditText phone = checkoutField("شماره موبایل", InputType.TYPE_CLASS_PHONE, 16);
        EditText city = checkoutField("شهر", InputType.TYPE_CLASS_TEXT, 100);
        EditText address = checkoutField("آدرس کامل", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1000);
        addSpaced(nativeContent, label("نحوه هماهنگی حمل", 16, Color.rgb(41, 33, 28), true), 12);
        RadioGroup transport = new RadioGroup(this);
        RadioButton factory = new RadioButton(this);
        factory.setId(View.generateViewId());
        factory.setText("کارخانه هماهنگ کند");
        transport.addView(factory);
        RadioButton customer = new RadioButton(this);
        customer.setId(View.generateViewId());
        customer.setText("خودم ماشین می‌فرستم");
        transport.addView(customer);
        nativeContent.addView(transport);
        CheckBox officialInvoice = new CheckBox(this);
        officialInvoice.setText("فاکتور رسمی با ارزش افزوده ۱۰٪ می‌خواهم");
        nativeContent.addView(officialInvoice);
        addSpaced(nativeContent, label("هزینه حمل پس از هماهنگی جداگانه اعلام می‌شود.", 13, Color.rgb(41, 33, 28), false), 8);
        EditText coupon = checkoutField("کد تخفیف (اختیاری)", InputType.TYPE_CLASS_TEXT, 16);
        coupon.setSingleLine(true);
        coupon.setTextDirection(View.TEXT_DIRECTION_LTR);
        TextView couponResult = label("", 14, Color.rgb(41, 33, 28), true);
        // A one-element array lets both lambdas replace the quote.
        final JSONObject[] couponQuote = new JSONObject[1];
        Runnable applyCoupon = () -> {
            if (orderBusy) return;
            couponQuote[0] = null;
            String code = coupon.getText().toString().trim();
            if (code.isEmpty()) {
                couponResult.setText("کد تخفیف را وارد کنید.");
                return;
            }
            Map<String,String> fields = new LinkedHashMap<>();
            try { fields.put("items", checkoutItems()); }
            catch (JSONException notice) {
                couponResult.setText("سبد خرید قابل بررسی نیست.");
                return;
            }
            fields.put("shahriar_coupon", code);
            couponResult.setText("در حال بررسی کد…");
            performOrder(() -> checkoutAjax("shahriar_coupon_quote", fields, null), response -> {
                // The screen may have been replaced while the request ran; the stale reply is
                // ignored.
                if (!coupon.isAttachedToWindow()) return;
                // A reply for a code that has since been edited is discarded. The comparison
                // ignores case to match how the code was sent.
                if (!code.equalsIgnoreCase(coupon.getText().toString().trim())) {
                    couponResult.setText("برای اطلاعات جدید دوباره کد را اعمال کنید.");
                    return;
                }
                couponQuote[0] = response;
                couponResult.setText(couponTotals(response)
                    + "\nهزینه فاکتور رسمی، در صورت انتخاب، جداگانه محاسبه می‌شود.");
            }, notice -> {
                couponResult.setText("");
                showOrderError(notice);
            });
        };
        coupon.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int first, int removed, int added) {}
            @Override public void onTextChanged(CharSequence sequence, int first, int removed, int added) {
                // Any edit drops the quote, so submit cannot send totals for an old code.
                couponQuote[0] = null;
                couponResult.setText("");
            }
            @Override public void afterTextChanged(Editable edited) {}
        });
        addSpaced(nativeContent, nativeButton("اعمال کد تخفیف", applyCoupon), 6);
        addSpaced(nativeContent, couponResult, 6);
        nativeFooter.addView(nativeButton("ثبت سفارش و نمایش شماره حساب‌ها", () -> {
            if (!canOrderCart()) {
                Toast.makeText(this, "موجودی کالاهای سبد را بررسی کنید.", Toast.LENGTH_LONG).show();
                showCart();
                return;
            }
            Map<String,String> fields = new LinkedHashMap<>();
            fields.put("name", name.getText().toString().trim());
            fields.put("phone", phone.getText().toString().trim());
            fields.put("city", city.getText().toString().trim());
            fields.put("address", address.getText().toString().trim());
            // Only the four contact fields are in the map at this point, so an empty value here
            // always means missing buyer data.
            if (fields.containsValue("") || transport.getCheckedRadioButtonId() == View.NO_ID) {
                Toast.makeText(this, "مشخصات خریدار و نحوه حمل را کامل کنید.", Toast.LENGTH_LONG).show();
                return;
            }
            fields.put("transport_responsibility", factory.isChecked() ? "factory" : "customer");
            if (officialInvoice.isChecked()) fields.put("official_invoice", "1");
            // The busy check comes after validation, so missing fields are still reported while a
            // request is running.
            if (orderBusy) return;
            try {
                fields.put("items", checkoutItems());
                if (!coupon.getText().toString().trim().isEmpty()) {
                    // If a code is typed but has no current quote, this press only fetches the
                    // quote. The buyer must press submit again to place the order.
                    if (couponQuote[0] == null) { applyCoupon.run(); return; }
                    fields.put("shahriar_coupon", couponQuote[0].getString("code"));
                    fields.put("shahriar_coupon_total", couponQuote[0].getString("total"));
                }
                // Identical submissions reuse the same stored request id.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The signature is taken before "request" and "mode" are added, so it covers only
                // the buyer's input. The map keeps insertion order, so the same input always gives
                // the same string and the same hash.
                String signature = "request_"
                    + Base64.encodeToString(digest.digest(fields.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                SharedPreferences memory = getPreferences(MODE_PRIVATE);
                // A stored token means an earlier submit with the same data never reached the
                // success path. Sending the same token again lets the server treat the retry as
                // the same order.
                String requestToken = memory.getString(signature, null);
                if (requestToken == null) {
                    requestToken = UUID.randomUUID().toString();
                    // The token must be saved before the request goes out, or a retry would get a
                    // new id. If the write fails, the outer catch shows the generic preparation
                    // toast.
                    if (!memory.edit().putString(signature, requestToken).commit()) throw new IOException("ذخیره شناسه سفارش انجام نشد.");
                }
                fields.put("request", requestToken);
                fields.put("mode", "create");
                performOrder(() -> {
                    JSONObject response = orderAjax(fields, null);
                    // If a coupon was sent but the reply has no discount block, the order is
                    // rejected before the buyer sees bank details.
                    if (fields.containsKey("shahriar_coupon") && response.optJSONObject("shahriar_discount") == null)
                        throw new IOException("ثبت تخفیف در سفارش تأیید نشد. پیش از واریز با کارخانه تماس بگیرید.");
                    return response;
                }, response -> {
                    int orderId = response.optInt("id");
                    // Without an id of at least 1 and a token, nothing is stored and the cart
                    // stays as it was.
                    if (orderId < 1 || response.optString("token").isEmpty()) {
                        Toast.makeText(this, "شناسه سفارش از سرور دریافت نشد.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        response.put("state", "awaiting");
                        // While approval is pending, uploads are disabled and the bank details are
                        // dropped before the order is stored.
                        if (approvalPending(response)) {
                            response.put("can_upload", false);
                            response.put("label", "در انتظار تأیید شرکت");
                            response.remove("bank");
                        }
                        orders.put(String.valueOf(orderId), response);
                        // The orders, the emptied cart and the removed request id are written in
                        // one commit. The in-memory cart is reset only after that write succeeds.
                        if (!memory.edit()
                            .putString("orders", orders.toString())
                            .putString("cart", "{}")
                            .remove(signature)
                            .commit()) throw new IOException("ذخیره شماره پیگیری انجام نشد.");
                        cart = new JSONObject();
                        updateCartTab();
                        activeOrder = response;
                        // Receipt slots from any earlier order are cleared for the new one.
                        Arrays.fill(receiptFiles, null);
                        openNative("payment", "پرداخت و پیگیری سفارش");
                    } catch (Exception error) {
                        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception error) {
                Toast.makeText(this, "آماده‌سازی سفارش انجام نشد.", Toast.LENGTH_LONG).show();
            }
        }));
    }


    /**
     * Each cart key is a product id stored as a string; its value is the quantity.
     */
    private String checkoutItems() throws JSONException {
        JSONArray items = new JSONArray();
        Iterator<String> keys = cart.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            items.put(new JSONObject().put("id", Integer.parseInt(id)).put("qty", cart.getInt(id)));
        }
        return items.toString();
    }


    /**
     * Missing amounts show as 0. The official invoice line appears only when its fee is above 0.
     */
    private String couponTotals(JSONObject quote) {
        return "جمع کالاها " + money(quote.optLong("subtotal"))
            + "\nتخفیف " + money(quote.optLong("discount"))
            + (quote.optLong("invoice_fee") > 0 ? "\nهزینه فاکتور رسمی " + money(quote.optLong("invoice_fee")) : "")
            + "\nمبلغ قابل پرداخت " + money(quote.optLong("total"));
    }


    private void renderPayment() {
        if (activeOrder == null) return;
        String state = activeOrder.optString("state");
        boolean pendingApproval = approvalPending(activeOrder);
        String label = pendingApproval ? "در انتظار تأیید شرکت" : activeOrder.optString("label");
        // A label sent by the server wins. The state text is used only when the label is empty,
        // and any unknown state reads as awaiting deposit.
        if (label.isEmpty()) {
            switch (state) {
                case "receipt": label = "فیش دریافت شد، در انتظار بررسی"; break;
                case "confirmed": label = "پرداخت تأیید شد"; break;
                case "preparing": label = "در حال آماده‌سازی"; break;
                case "shipping": label = "در حال ارسال"; break;
                case "complete":
                case "completed": label = "تکمیل شده"; break;
                case "cancelled": label = "لغو شده"; break;
                default: label = "در انتظار واریز"; break;
            }
        }
        LinearLayout summary = paymentCard(Color.rgb(22, 76, 67));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
            new int[]{Color.rgb(36, 100, 86), Color.rgb(18, 56, 47)});
        background.setCornerRadius(dp(20));
        summary.setBackground(background);
        summary.addView(label("سفارش شماره " + activeOrder.optInt("id"), 15, Color.rgb(228, 243, 238), true));
        addSpaced(summary, label("مبلغ قابل پرداخت", 13, Color.rgb(228, 243, 238), false), 12);
        addSpaced(summary, label(money(activeOrder.optLong("total")), 27, Color.WHITE, true), 2);
        JSONObject discount = activeOrder.optJSONObject("shahriar_discount");
        if (discount != null) addSpaced(summary, label(couponTotals(discount), 14, Color.rgb(228, 243, 238), false), 8);
        boolean cancelled = "cancelled".equals(state);
        // A sent receipt still counts as awaiting, so it keeps the amber badge.
        boolean awaiting = "awaiting".equals(state) || "receipt".equals(state);
        int background2 = cancelled ? Color.rgb(255, 220, 214) : awaiting ? Color.rgb(255, 227, 154) : Color.rgb(206, 238, 219);
        TextView status = label(label, 13, cancelled ? Color.rgb(124, 36, 29) : awaiting ? Color.rgb(99, 66, 7) : Color.rgb(22, 76, 67), true);
        status.setPadding(dp(12), dp(6), dp(12), dp(6));
        status.setBackground(surface(background2, 20));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(12);
        summary.addView(status, statusParams);
        nativeContent.addView(summary);
        if (pendingApproval) addApprovalNotice(activeOrder);
        boolean revealInvoice = Arrays.asList("confirmed", "preparing", "warehouse", "sent", "shipping", "complete", "completed")
            .contains(state);
        if (!pendingApproval) addInvoiceButton(activeOrder, revealInvoice);
        if (!pendingApproval) addReceiptSummary(activeOrder);
        // If "can_upload" is absent, uploads are allowed only in the "awaiting" state. The
        // "receipt" state needs an explicit true.
        if (!pendingApproval && awaiting && activeOrder.optBoolean("can_upload", "awaiting".equals(state))) {
            addPaymentInstructions(activeOrder.optJSONObject("bank"), this::sendReceipt);
        }
        TextView refresh = nativeButton("↻  به‌روزرسانی وضعیت سفارش", this::refreshOrder);
        refresh.setBackground(touchSurface(Color.rgb(231, 240, 236), 12));
        refresh.setTextColor(Color.rgb(22, 76, 67));
        addSpaced(nativeFooter, refresh, 4);
    }


    /**
     * Approval is pending if "requires_approval" is true, a nonzero number, "1" or "yes" in any
     * case. It is also pending if "approval_status" is "pending" or "awaiting_approval". A null
     * order is never pending.
     */
    private boolean approvalPending(JSONObject order) {
        if (order == null) return false;
        Object raw = order.opt("requires_approval");
        boolean requires = raw instanceof Boolean && (Boolean)raw
            || raw instanceof Number && ((Number)raw).intValue() != 0
            || "1".equals(String.valueOf(raw)) || "yes".equalsIgnoreCase(String.valueOf(raw));
        String approvalStatus = order.optString("approval_status", "");
        return requires || "pending".equalsIgnoreCase(approvalStatus)
            || "awaiting_approval".equalsIgnoreCase(approvalStatus);
    }


    private void addApprovalNotice(JSONObject order) {
        // The dismissal flag is saved with the orders, so the notice stays hidden on later
        // renders.
        if (order.optBoolean("approval_notice_dismissed")) return;
        LinearLayout card = paymentCard(Color.rgb(255, 240, 237));
        GradientDrawable background = surface(Color.rgb(255, 240, 237), 18);
        background.setStroke(dp(2), Color.rgb(176, 0, 32));
        card.setBackground(background);
        card.addView(label("⚠ سفارش شما نیازمند تأیید شرکت است",
            18, Color.rgb(159, 0, 27), true));
        // "approval_message" falls back to "notice". If both are blank, the default warning is
        // shown.
        String message = order.optString("approval_message", order.optString("notice", ""));
        addSpaced(card, label(message.trim().isEmpty()
            ? "مشتری گرامی، تا زمان تأیید سفارش توسط شرکت، لطفاً از هرگونه واریز به حساب خودداری نمایید؛ در غیر این صورت مسئولیت آن به عهدهٔ شماست."
            : message, 15, Color.rgb(41, 33, 28), false), 8);
        addSpaced(card, label("تا زمان تأیید، امکان واریز یا بارگذاری فیش برای این سفارش فعال نیست.",
            14, Color.rgb(159, 0, 27), true), 6);
        addSpaced(card, nativeButton("بستن پیام", () -> {
            try {
                order.put("approval_notice_dismissed", true);
                saveOrders();
                renderNative();
            } catch (Exception ignored) {}
        }), 8);
        addSpaced(nativeContent, card, 12);
    }
}
