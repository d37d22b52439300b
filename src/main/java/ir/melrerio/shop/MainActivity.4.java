package ir.melrerio.shop;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LinearLayout nativeContent;
    private JSONObject profileData;
    private boolean profileBusy;
    private int profileRequest;
    private String profileError = "";
    private JSONObject accountData;
    private boolean accountLoading;
    private int accountRequest;
    private int accountFilter = -1;
    private String nativePage = "";

    /** Thrown when a customer request needs a signed-in session. */
    private static final class CheckoutSignInRequired extends IOException {
        final boolean expired;

        /**
         * Defaults to a missing session rather than an expired one.
         */
        CheckoutSignInRequired() {
            this(false);
        }

        CheckoutSignInRequired(boolean expired) {
            super("برای ادامه وارد حساب مشتری شوید. سبد خرید شما محفوظ است.");
            this.expired = expired;
        }
    }

    private void loadAccount() {
        String cookies = CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php");
        // Incrementing the counter invalidates any earlier request. Clearing the data and
        // rendering first shows the loading state. On any failure decoded stays null, so the page
        // ends up with no data and loading false.
        int request = ++accountRequest;
        accountData = null;
        accountLoading = true;
        renderNative();
        new Thread(() -> {
            JSONObject decoded = null;
            try {
                JSONObject response = postForm("https://shop.example/wp-admin/admin-ajax.php", Collections.singletonMap("action", "ss_app_customer_dashboard"), null, false, cookies);
                if (response.optBoolean("success")) decoded = response.optJSONObject("data");
            } catch (Exception ignored) {
            }
            JSONObject result = decoded;
            runOnUiThread(() -> {
                // Drop results of a superseded request or of a session that changed meanwhile.
                if (isDestroyed() || isFinishing() || request != accountRequest || !Objects.equals(cookies, CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php"))) return;
                accountData = result; accountLoading = false;
                // The page is rebuilt only if an account page is still showing, so leaving the
                // page is not undone.
                if ("account".equals(nativePage) || "account-orders".equals(nativePage) || "account-payments".equals(nativePage)) renderNative();
            });
        }, "shop-account").start();
    }

    private void accountRow(String text, String mark, int color, Runnable action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(9), dp(7), dp(13), dp(7));
        row.setMinimumHeight(dp(55)); row.setBackground(touchSurface(0xFFFFFFFF, 17)); row.setElevation(dp(2));
        // Dark text is used on the yellow badge and white text on every other color.
        TextView badge = label(mark, 23, color == 0xFFFFCF00 ? 0xFF29211C : 0xFFFFFFFF, true); badge.setGravity(Gravity.CENTER);
        badge.setBackground(surface(color, 11));
        // These two marks are replaced by drawable icons. The text is cleared so the glyph does
        // not overlap the icon.
        int markRes = "♧".equals(mark) ? R.drawable.header_bell : "◇".equals(mark) ? R.drawable.order_package : 0;
        if (markRes != 0) {
            badge.setText("");
            // mutate keeps the white tint from changing the shared drawable used elsewhere.
            Drawable glyph = getDrawable(markRes).mutate();
            glyph.setTint(0xFFFFFFFF);
            int size = dp(21);
            glyph.setBounds(0, 0, size, size);
            badge.setPadding(dp(10), 0, 0, 0);
            badge.setCompoundDrawables(glyph, null, null, null);
        }
        row.addView(badge, new LinearLayout.LayoutParams(dp(42), dp(39)));
        TextView title = label(text, 16, 0xFF29211C, true); title.setPaddingRelative(dp(12), 0, dp(6), 0);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView chevron = label("‹", 26, 0xFF29211C, false); row.addView(chevron);
        row.setContentDescription(text); row.setFocusable(true); row.setOnClickListener(ignored -> action.run()); addSpaced(nativeContent, row, 8);
    }

    private void renderCustomerAccount() {
        LinearLayout brand = paymentCard(0xFFFFCF00); LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.app_icon); header.addView(logo, new LinearLayout.LayoutParams(dp(45), dp(45)));
        LinearLayout titles = column(0); titles.setPaddingRelative(dp(8), 0, 0, 0);
        titles.addView(label("کارخانه نمونه", 18, 0xFF29211C, true));
        titles.addView(label("تولیدکننده انواع آجر سفال و لفتون", 12, 0xFF29211C, false));
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        brand.addView(header); nativeContent.addView(brand);

        LinearLayout account = paymentCard(0xFFAF2915); GradientDrawable gold = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFD66E42, 0xFFA52012, 0xFFC33815}); gold.setCornerRadius(dp(18)); account.setBackground(gold);
        TextView summaryTitle = label("حساب کاربری من", 22, 0xFFFFFFFF, true); summaryTitle.setGravity(Gravity.CENTER); account.addView(summaryTitle);
        TextView hint = label("مدیریت سفارش‌ها، پرداخت‌ها و اطلاعات شخصی", 13, 0xFFFFFFFF, false); hint.setGravity(Gravity.CENTER); addSpaced(account, hint, 4);
        LinearLayout identity = paymentCard(0xFFFFFFFF); LinearLayout who = new LinearLayout(this); who.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(this); avatar.setImageResource(R.drawable.nav_account); avatar.setBackground(surface(0xFFFFCF00, 30)); avatar.setPadding(dp(11), dp(11), dp(11), dp(11));
        who.addView(avatar, new LinearLayout.LayoutParams(dp(49), dp(49))); LinearLayout personText = column(0); personText.setPaddingRelative(dp(10), 0, 0, 0);
        personText.addView(label(accountData == null ? "اطلاعات حساب مشتری" : accountData.optString("name"), 18, 0xFF29211C, true));
        // The phone is forced left-to-right so its digits keep their order inside the
        // right-to-left layout. It is omitted when empty.
        String phone = accountData == null ? "" : accountData.optString("phone"); if (!phone.isEmpty()) { TextView phoneView = label(phone, 14, 0xFF29211C, true); phoneView.setTextDirection(View.TEXT_DIRECTION_LTR); phoneView.setGravity(Gravity.RIGHT); personText.addView(phoneView); }
        who.addView(personText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); identity.addView(who);
        TextView edit = nativeButton("ویرایش اطلاعات", this::openAccountSettings); edit.setTextColor(0xFFA92119); edit.setBackground(touchSurface(0xFFFFEEE9, 14)); addSpaced(identity, edit, 6);
        addSpaced(account, identity, 10);
        addSpaced(nativeContent, account, 10);
        accountRow("ثبت سفارش جدید", "+", 0xFFFFCF00, () -> showCatalog(""));
        // Resetting the filter to -1 makes the orders page open on all orders rather than the last
        // chosen group.
        accountRow("وضعیت سفارش‌های من", "◇", 0xFFB65313, () -> { accountFilter = -1; openNative("account-orders", "وضعیت سفارش‌های من"); });
        accountRow("پرداختی‌ها و فیش‌های من", "▤", 0xFF4B691E, () -> openNative("account-payments", "پرداختی‌ها و فیش‌های من"));
        accountRow("پیام‌ها و اعلان‌ها", "♧", 0xFFBA400A, () -> { openNative("notices", "پیام‌ها و اعلان‌ها"); refreshNotices(); });
        accountRow("تنظیمات حساب کاربری", "⚙", 0xFF7937A2, this::openAccountSettings);
        accountRow("بررسی به‌روزرسانی", "↻", 0xFF795C18, () -> checkAppSettings(true));
        TextView logout = nativeButton("خروج از حساب کاربری", () -> new AlertDialog.Builder(this).setMessage("از حساب کاربری خارج می‌شوید؟").setNegativeButton("انصراف", null).setPositiveButton("خروج", (dialog, which) -> {
            // Cookie removal completes asynchronously, so state is cleared only in its callback.
            // Bumping both request counters makes any account or profile reply still in flight
            // fail its check and be discarded instead of repopulating the logged-out screen.
            getPreferences(MODE_PRIVATE).edit().remove("had_customer_session").apply(); CookieManager store = CookieManager.getInstance(); store.removeAllCookies(ignored -> { store.flush(); accountRequest++; profileRequest++; profileData = null; accountData = null; showHome(); });
        }).show());
        GradientDrawable logoutSurface = surface(0xFFF7F3EB, 15); logoutSurface.setStroke(dp(1), 0xFFB52320); logout.setTextColor(0xFFB52320); logout.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24000000), logoutSurface, null)); addSpaced(nativeContent, logout, 16);
    }

    /**
     * Clearing profileBusy lets the fresh request start even if an older one is running. The older
     * reply is then ignored because requestProfile advances profileRequest.
     */
    private void openAccountSettings() { profileData = null; profileError = ""; profileBusy = false; openNative("account-settings", "تنظیمات حساب کاربری"); requestProfile(Collections.emptyMap(), null, null); }

    private void renderAccountSettings() {
        LinearLayout hero = paymentCard(0xFFFFCF00); hero.addView(label("اطلاعات شخصی", 20, 0xFF29211C, true));
        addSpaced(hero, label("مشخصات حساب و نشانی خود را ویرایش کنید.", 14, 0xFF29211C, false), 4); nativeContent.addView(hero);
        // The retry button appears only after a failure has finished. While loading, profileError
        // is empty and only the waiting message shows.
        if (profileData == null) { addSpaced(nativeContent, label(profileError.isEmpty() ? "در حال دریافت اطلاعات حساب…" : profileError, 15, 0xFF29211C, false), 12); if (!profileBusy && !profileError.isEmpty()) addSpaced(nativeContent, nativeButton("تلاش دوباره", this::openAccountSettings), 8); return; }
        LinearLayout form = paymentCard(0xFFFFFFFF); EditText name = profileField(form, "نام و نام خانوادگی", "name", 100, false);
        addSpaced(form, label("شماره موبایل ورود", 14, 0xFF29211C, true), 12); TextView phone = label(profileData.optString("phone"), 16, 0xFF29211C, true); phone.setTextDirection(View.TEXT_DIRECTION_LTR); phone.setGravity(Gravity.RIGHT); addSpaced(form, phone, 5);
        EditText city = profileField(form, "شهر", "city", 100, false); EditText address = profileField(form, "نشانی", "address", 1000, true);
        TextView status = label("", 14, 0xFF29211C, true); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); addSpaced(form, status, 8);
        // The full name is required. The nonce is taken from the last profile reply and sent with
        // the edited fields.
        TextView save = nativeButton("ذخیره تغییرات", () -> {}); save.setOnClickListener(ignored -> { String full = name.getText().toString().trim(); if (full.isEmpty()) { name.setError("نام و نام خانوادگی را وارد کنید."); return; } Map<String, String> values = new LinkedHashMap<>(); values.put("nonce", profileData.optString("nonce")); values.put("fullname", full); values.put("city", city.getText().toString().trim()); values.put("address", address.getText().toString().trim()); requestProfile(values, save, status); }); addSpaced(form, save, 8);
        addSpaced(nativeContent, form, 12);
    }

    private EditText profileField(LinearLayout parent, String label, String key, int length, boolean area) {
        addSpaced(parent, label(label, 14, 0xFF29211C, true), 12); EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_TEXT | (area ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        // This reads profileData, so it may only be called after the profile has loaded.
        // LengthFilter caps typed and pasted text at length characters.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)}); field.setMinLines(area ? 3 : 1); field.setMinHeight(dp(48)); field.setGravity(Gravity.TOP | Gravity.START); field.setPadding(dp(12), dp(10), dp(12), dp(10)); field.setBackground(surface(0xFFF7F3EB, 12)); field.setText(profileData.optString(key)); addSpaced(parent, field, 5); return field;
    }

    private void requestProfile(Map<String, String> values, TextView button, TextView status) {
        // A second call while one is in flight is ignored, so repeated taps on save send one
        // request. modal is decided by button alone, so status must be non-null whenever button
        // is. Cookies are captured here so the reply can be matched to this session.
        if (profileBusy) return; String cookies = CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php"); boolean modal = button != null; int request = ++profileRequest; profileBusy = true;
        if (modal) { button.setEnabled(false); status.setText("در حال ذخیره…"); }
        // The map is copied so the caller's map is left unchanged. "action" is put last, so it
        // overrides any action key in values.
        Map<String, String> fields = new LinkedHashMap<>(values); fields.put("action", "ss_app_customer_profile");
        new Thread(() -> { String message = "ارتباط با تنظیمات حساب برقرار نشد."; JSONObject decoded = null; try { if (!signedIn() || cookies == null) throw new CheckoutSignInRequired(); JSONObject response = postForm("https://shop.example/wp-admin/admin-ajax.php", fields, null, false, cookies); if (!response.optBoolean("success")) throw new IOException(formError(response)); decoded = response.getJSONObject("data"); message = "ارتباط با تنظیمات حساب برقرار نشد."; } catch (CheckoutSignInRequired e) { message = "برای ویرایش اطلاعات دوباره وارد حساب شوید."; } catch (IOException e) { if (e.getMessage() != null) message = e.getMessage(); } catch (Exception unexpected) { message = "ارتباط با تنظیمات حساب برقرار نشد."; }
            JSONObject result = decoded; String fallback = message;
            // Results of a superseded request are dropped before profileBusy is cleared, because
            // the newer request owns that flag. A cookie change still clears the flag but discards
            // the result. profileData is updated even after the user leaves the page, so settings
            // reopened later start from the saved values.
            runOnUiThread(() -> { if (isDestroyed() || isFinishing() || request != profileRequest) return; profileBusy = false; if (!Objects.equals(cookies, CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php"))) return; if (result != null) profileData = result; if (!"account-settings".equals(nativePage)) return; if (modal && button.isAttachedToWindow()) { button.setEnabled(true); status.setText(result != null ? "تغییرات ذخیره شد." : fallback); } else { profileError = result != null ? "" : fallback; renderNative(); } });
        }, "shop-profile").start();
    }

    /**
     * The icon is decorative. The tile's content description already states the group and count.
     */
    private ImageView orderIcon(int resource, int color) { ImageView icon = new ImageView(this); icon.setImageResource(resource); icon.setColorFilter(color); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return icon; }

    private void addOrderStatusTiles(LinearLayout parent, JSONArray orders, IntConsumer select) {
        int[] counts = new int[ACCOUNT_GROUPS.length];
        // Entries that are not objects, or whose group is missing or out of range, are not
        // counted. With four groups, groups [0, 2, 2, 7] give counts {1, 0, 2, 0}.
        for (int i = 0; i < orders.length(); i++) { int group = orders.optJSONObject(i) == null ? -1 : orders.optJSONObject(i).optInt("group", -1); if (group >= 0 && group < counts.length) counts[group]++; }
        // These arrays are indexed by group position, so ACCOUNT_GROUPS must have no more than
        // four entries.
        int[] backgrounds = {0xFFFFF0D9, 0xFFEDF4DE, 0xFFE3F1FB, 0xFFFFE9E6}; int[] foregrounds = {0xFFB65911, 0xFF4A6A24, 0xFF15608C, 0xFFB02125}; int[] icons = {R.drawable.order_clock, R.drawable.order_confirmed, R.drawable.order_truck, R.drawable.order_cancelled};
        // The row is forced right-to-left so the first group sits at the right edge regardless of
        // the device locale.
        LinearLayout row = new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < ACCOUNT_GROUPS.length; i++) {
            LinearLayout tile = column(0); tile.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); tile.setPadding(dp(2), dp(7), dp(2), dp(7)); tile.setMinimumHeight(dp(80)); tile.setBackground(touchSurface(backgrounds[i], 12));
            tile.addView(orderIcon(icons[i], foregrounds[i]), new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView value = label(faNumber(counts[i]), 21, foregrounds[i], true); value.setGravity(Gravity.CENTER); value.setIncludeFontPadding(false); addSpaced(tile, value, 2);
            TextView text = label(ACCOUNT_GROUPS[i], 11, 0xFF29211C, true); text.setGravity(Gravity.CENTER); addSpaced(tile, text, 2);
            tile.setContentDescription(ACCOUNT_GROUPS[i] + "، " + faNumber(counts[i]) + " سفارش"); tile.setFocusable(true);
            // A tile is highlighted only on the orders page and only for the active filter. A
            // filter of -1 highlights none.
            tile.setSelected("account-orders".equals(nativePage) && accountFilter == i);
            if (tile.isSelected()) tile.setElevation(dp(3));
            int filter = i;
            tile.setOnClickListener(ignored -> select.accept(filter));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); if (i > 0) params.setMarginStart(dp(5)); row.addView(tile, params);
        }
        parent.addView(row);
    }

}
