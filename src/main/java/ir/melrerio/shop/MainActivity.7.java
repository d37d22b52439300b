package ir.melrerio.shop;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private final Uri[] receiptFiles = new Uri[5];
    private JSONObject cart = new JSONObject();
    private JSONObject orders = new JSONObject();
    private LinearLayout nativeContent;
    private LinearLayout nativeFooter;
    private String nativePage = "";
    private JSONObject activeOrder;
    private boolean membershipBusy;
    private boolean returnToCheckout;
    private boolean showExpiredSessionMessage;
    private boolean clearingExpiredSession;

    private void addOrderDelayNotice(JSONObject order, boolean includeTitle) {
        if (order == null) return;
        String notice = order.optString("order_delay_notice");
        // Orders without a notice add nothing to the page.
        if (notice.isEmpty()) return;

        LinearLayout card = paymentCard(Color.rgb(255, 241, 204));
        GradientDrawable background = surface(Color.rgb(255, 241, 204), 12);
        background.setStroke(dp(2), Color.rgb(170, 69, 21));
        card.setBackground(background);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = label("⚠", 24, Color.rgb(134, 40, 22), true);
        // The icon is decorative; the title next to it carries the warning for screen readers.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleRow.addView(icon);
        TextView title = label("هشدار زمان آماده\u200cسازی سفارش", 17, Color.rgb(134, 40, 22), true);
        title.setPaddingRelative(dp(8), 0, 0, 0);
        // Weight 1 lets the title take the remaining width and wrap beside the icon.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(titleRow);

        if (includeTitle) addSpaced(card, label(order.optString("title"), 15, Color.rgb(41, 33, 28), true), 4);
        addSpaced(card, label(notice, 15, Color.rgb(41, 33, 28), false), 4);

        // Pulses the warning icon a few times while it is on screen.
        ObjectAnimator flicker = ObjectAnimator.ofFloat(icon, View.ALPHA, 1F, .25F, 1F);
        flicker.setDuration(1400);
        // Two repeats give three pulses, about 4.2 s in all.
        flicker.setRepeatCount(2);
        icon.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // areAnimatorsEnabled exists only from API 26; older versions always animate,
                // newer ones skip the pulse when the system turns animations off.
                if (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()) flicker.start();
            }

            // Cancelling can leave the icon part-faded, so alpha is reset to fully visible.
            @Override public void onViewDetachedFromWindow(View view) {
                flicker.cancel();
                icon.setAlpha(1F);
            }
        });
        addSpaced(nativeContent, card, 8);
    }

    private void addOrdersButton() {
        if (orders.length() > 0) addSpaced(nativeFooter, nativeButton("پیگیری سفارش\u200cها", () -> openNative("orders", "پیگیری سفارش\u200cها")), 6);
    }

    private void renderOrders() {
        for (Iterator<String> keys = orders.keys(); keys.hasNext(); ) {
            // Entries that are not JSON objects are skipped.
            final JSONObject order = orders.optJSONObject(keys.next());
            if (order == null) continue;
            addSpaced(nativeContent, nativeButton("سفارش " + order.optInt("id"), () -> {
                activeOrder = order;
                // Clears receipts picked for a previously opened order so they are not carried
                // over to this one.
                Arrays.fill(receiptFiles, null);
                openNative("payment", "پرداخت و پیگیری سفارش");
                refreshOrder();
            }), 8);
        }
    }

    private EditText checkoutField(String hint, int type, int maxLength) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addSpaced(nativeContent, field, 6);
        return field;
    }

    private void renderMembership() {
        LinearLayout intro = column(Color.rgb(255, 207, 0));
        intro.setBackground(surface(Color.rgb(255, 207, 0), 18));
        intro.setPadding(dp(16), dp(14), dp(16), dp(14));
        intro.addView(label("به فروشگاه نمونه خوش آمدید", 20, Color.rgb(41, 33, 28), true));
        addSpaced(intro, label("برای خرید و پیگیری سفارش\u200cها حساب بسازید. نام کاربری شما همان شماره موبایل است.", 14, Color.rgb(41, 33, 28), false), 5);
        nativeContent.addView(intro);
        accountRow("بررسی به\u200cروزرسانی", "↻", Color.rgb(121, 92, 24), () -> checkAppSettings(true));

        EditText name = membershipField("نام و نام خانوادگی", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80);
        EditText phone = membershipField("شماره موبایل", InputType.TYPE_CLASS_PHONE, 25);
        EditText city = membershipField("شهر", InputType.TYPE_CLASS_TEXT, 70);
        EditText password = membershipField("رمز دلخواه ۶ رقمی", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6);
        EditText confirmPassword = membershipField("تکرار رمز ۶ رقمی", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6);
        // Phone numbers and passwords keep left-to-right order inside the right-to-left layout.
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        password.setTextDirection(View.TEXT_DIRECTION_LTR);
        confirmPassword.setTextDirection(View.TEXT_DIRECTION_LTR);

        CheckBox consent = new CheckBox(this);
        consent.setText("با ثبت اطلاعات برای ساخت حساب و پیگیری سفارش موافقم.");
        addSpaced(nativeContent, consent, 12);

        TextView message = label("", 14, Color.rgb(139, 57, 44), true);
        // Validation and progress messages are announced by screen readers when they change.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addSpaced(nativeContent, message, 6);

        // The real handler is set on the next line because it disables and passes submit itself,
        // which cannot be referenced inside its own initializer; this no-op only satisfies
        // nativeButton.
        TextView submit = nativeButton("عضویت و ورود به حساب", () -> {});
        submit.setOnClickListener(view -> {
            // Ignores taps while a request is running or an expired session is being cleared, so
            // two requests never overlap.
            if (membershipBusy || clearingExpiredSession) return;
            String fullName = name.getText().toString().trim();
            // Persian digits become ASCII and spaces, brackets and hyphens are dropped, e.g. "۰۹۱۲
            // 345-6789" becomes "09123456789", which passes the check for an optional + and 8 to
            // 15 digits.
            String normalizedPhone = asciiDigits(phone.getText().toString()).replaceAll("[ ()-]", "");
            String cityValue = city.getText().toString().trim();
            // Digits typed with a Persian keyboard still count toward the exact six-digit rule
            // below.
            String passwordValue = asciiDigits(password.getText().toString());
            String confirmation = asciiDigits(confirmPassword.getText().toString());
            if (fullName.isEmpty() || cityValue.isEmpty() || !normalizedPhone.matches("[+]?[0-9]{8,15}")) {
                message.setText("نام، شماره موبایل معتبر و شهر را وارد کنید.");
                return;
            }
            if (!passwordValue.matches("[0-9]{6}") || !passwordValue.equals(confirmation)) {
                message.setText("رمز و تکرار آن باید یکسان و ۶ رقمی باشند.");
                return;
            }
            if (!consent.isChecked()) {
                message.setText("برای ساخت حساب، موافقت با ثبت اطلاعات را انتخاب کنید.");
                return;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("action", "ss_member_register");
            fields.put("name", fullName);
            fields.put("phone", normalizedPhone);
            fields.put("city", cityValue);
            fields.put("password", passwordValue);
            fields.put("confirm_password", confirmation);
            fields.put("consent", "1");
            registerMember(fields, submit, message, password, confirmPassword);
        });
        addSpaced(nativeContent, submit, 8);
        addSpaced(nativeContent, nativeButton("قبلاً عضو شده\u200cام · ورود", () -> openNative("customer-login", "ورود به حساب مشتری")), 10);
        addSpaced(nativeContent, nativeButton("فراموشی رمز عبور", this::showRecovery), 8);
    }

    private EditText membershipField(String title, int type, int maxLength) {
        addSpaced(nativeContent, label(title, 14, Color.rgb(41, 33, 28), true), 12);
        EditText field = checkoutField(title, type, maxLength);
        field.setBackground(surface(Color.WHITE, 12));
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        field.setMinHeight(dp(48));
        // The fields are rebuilt on each render, and turning off state saving keeps typed
        // passwords from being restored.
        field.setSaveEnabled(false);
        return field;
    }

    // Replaces every Unicode decimal digit (e.g. Persian digits) with its ASCII counterpart.
    private String asciiDigits(String value) {
        // Non-digit characters pass through unchanged, so the length never changes.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            int digit = Character.digit(ch, 10);
            out.append(digit >= 0 ? (char) ('0' + digit) : ch);
        }
        return out.toString();
    }

    private void registerMember(Map<String, String> fields, TextView submit, TextView message, EditText password, EditText confirm) {
        membershipBusy = true;
        submit.setEnabled(false);
        message.setText("در حال ساخت حساب…");
        new Thread(() -> {
            String error = null;
            try {
                // A fresh nonce is fetched before every submit and added to the form fields.
                byte[] nonceText = readPublicFile("https://shop.example/wp-admin/admin-ajax.php?action=ss_member_nonce", 8192);
                if (nonceText == null) throw new IOException("فرم عضویت از سرور دریافت نشد.");
                fields.put("nonce", new JSONObject(new String(nonceText, "UTF-8")).getJSONObject("data").getString("nonce"));
                JSONObject response = postForm("https://shop.example/wp-admin/admin-ajax.php", fields, null, true);
                if (!response.optBoolean("success")) throw new IOException(formError(response));
            } catch (Exception exception) {
                // Only IOException messages reach the user, so the texts thrown above are meant
                // for display; JSON errors, such as a nonce reply without data.nonce, show the
                // generic text instead.
                error = exception instanceof IOException && exception.getMessage() != null
                        ? exception.getMessage() : "ارتباط با بخش عضویت برقرار نشد.";
            } finally {
                // Runs on every outcome, so the password and confirmation never stay in the map
                // after the request.
                fields.clear();
            }
            String finalError = error;
            runOnUiThread(() -> {
                // Cleared before the destroyed check so the flag cannot stay stuck and block later
                // submits.
                membershipBusy = false;
                if (isDestroyed() || isFinishing()) return;
                updateAccountTab();
                // The user may have moved to another page while the request ran; stale views from
                // an old render are then left alone.
                if (!"membership".equals(nativePage) || !submit.isAttachedToWindow()) return;
                submit.setEnabled(true);
                if (finalError != null) {
                    message.setText(finalError);
                } else {
                    password.setText("");
                    confirm.setText("");
                    // Registration alone may not produce a session, so the user is only sent on
                    // when signedIn() reports one.
                    if (signedIn()) finishCustomerSignIn();
                    else message.setText("حساب ساخته شد. از گزینه\u0654 ورود، وارد حساب شو.");
                }
            });
        }, "shop-membership").start();
    }

    private boolean canOrderCart() {
        if (cart.length() == 0) return false;
        for (Iterator<String> keys = cart.keys(); keys.hasNext(); ) {
            // Cart keys must be numeric product ids; any other key throws NumberFormatException
            // here.
            JSONObject product = findProduct(Integer.parseInt(keys.next()));
            // One missing or out-of-stock product blocks ordering the whole cart.
            if (product == null || !product.optBoolean("in_stock")) return false;
        }
        return true;
    }

    private void startCustomerCheckout() {
        if (!canOrderCart()) return;
        if (signedIn()) {
            returnToCheckout = false;
            openNative("checkout", "ثبت سفارش و پرداخت");
        } else {
            // Remembered so finishCustomerSignIn opens checkout instead of the account page after
            // login.
            returnToCheckout = true;
            openNative("customer-login", "ورود به حساب مشتری");
        }
    }

    private void finishCustomerSignIn() {
        showExpiredSessionMessage = false;
        getPreferences(MODE_PRIVATE).edit().putBoolean("had_customer_session", true).apply();
        refreshNotices();
        // The cart may have emptied during sign-in; the flag is reset on both branches so a later
        // sign-in never jumps to checkout.
        if (returnToCheckout && cart.length() > 0) {
            returnToCheckout = false;
            openNative("checkout", "ثبت سفارش و پرداخت");
        } else {
            returnToCheckout = false;
            showCustomerAccount();
        }
    }

    private void renderCustomerLogin() {
        if (showExpiredSessionMessage) {
            addSpaced(nativeContent, label("اعتبار ورود شما به پایان رسیده است. لطفاً دوباره وارد شوید.", 16, Color.rgb(139, 57, 44), true), 8);
        }
        nativeContent.addView(label("با شماره موبایل و رمز حساب مشتری وارد شوید.", 16, Color.rgb(41, 33, 28), true));
        EditText phone = membershipField("شماره موبایل", InputType.TYPE_CLASS_PHONE, 25);
        // Unlike registration, the login password is sent exactly as typed, with no digit
        // conversion, up to 128 characters.
        EditText password = membershipField("رمز عبور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128);
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        TextView message = label("", 14, Color.rgb(139, 57, 44), true);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addSpaced(nativeContent, message, 8);
        TextView submit = nativeButton("ورود به حساب مشتری", () -> {});
        submit.setOnClickListener(view -> {
            if (membershipBusy || clearingExpiredSession) return;
            String normalizedPhone = asciiDigits(phone.getText().toString()).replaceAll("[ ()-]", "");
            String passwordValue = password.getText().toString();
            if (!normalizedPhone.matches("[+]?[0-9]{8,15}") || passwordValue.isEmpty()) {
                message.setText("شماره موبایل و رمز عبور را وارد کنید.");
                return;
            }
            final Map<String, String> fields = new LinkedHashMap<>();
            fields.put("action", "ss_app_customer_login");
            fields.put("phone", normalizedPhone);
            fields.put("password", passwordValue);
            membershipBusy = true;
            submit.setEnabled(false);
            message.setText("در حال ورود…");
            new Thread(() -> {
                String error = null;
                try {
                    byte[] nonceText = readPublicFile("https://shop.example/wp-admin/admin-ajax.php?action=ss_app_customer_login_nonce", 8192);
                    if (nonceText == null) throw new IOException("فرم ورود از سرور دریافت نشد.");
                    fields.put("nonce", new JSONObject(new String(nonceText, "UTF-8")).getJSONObject("data").getString("nonce"));
                    JSONObject response = postForm("https://shop.example/wp-admin/admin-ajax.php", fields, null, true);
                    if (!response.optBoolean("success")) throw new IOException(formError(response));
                } catch (Exception exception) {
                    error = exception instanceof IOException && exception.getMessage() != null
                            ? exception.getMessage() : "ارتباط با بخش ورود برقرار نشد.";
                } finally {
                    fields.clear();
                }
                String finalError = error;
                runOnUiThread(() -> {
                    membershipBusy = false;
                    if (isDestroyed() || isFinishing()) return;
                    updateAccountTab();
                    if (!"customer-login".equals(nativePage) || !submit.isAttachedToWindow()) return;
                    submit.setEnabled(true);
                    if (finalError != null) {
                        message.setText(finalError);
                    } else if (signedIn()) {
                        password.setText("");
                        finishCustomerSignIn();
                    } else {
                        message.setText("نشست ورود دریافت نشد. دوباره امتحان کنید.");
                    }
                });
            }, "shop-customer-login").start();
        });
        addSpaced(nativeContent, submit, 8);
        addSpaced(nativeContent, nativeButton("ساخت حساب مشتری", () -> openNative("membership", "عضویت در فروشگاه نمونه")), 10);
        addSpaced(nativeContent, nativeButton("فراموشی رمز عبور", this::showRecovery), 8);
    }

}
