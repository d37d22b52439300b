package ir.melrerio.shop;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private View launchCover;
    private ScrollView home;
    private LinearLayout offers;
    private LinearLayout nativePane;
    private TextView nativeTitle;
    private TextView homeTab;
    private TextView accountTab;
    private TextView offersMessage;
    private boolean offersRequested;
    private boolean offersOnly;
    private LinearLayout nativeFooter;
    private LinearLayout nativeContent;
    private JSONArray catalog;
    private boolean catalogLoading;
    private String nativePage = "";
    private String activeCategory = "";
    private JSONObject cart = new JSONObject();
    private int activeProduct;
    private boolean membershipBusy;
    private boolean profileBusy;
    private int accountRequest;
    private int profileRequest;
    private JSONObject accountData;
    private JSONObject profileData;
    private JSONArray notices;
    private int accountFilter = -1;
    private String noticeSession;
    private int noticeAccount;
    private final Uri[] receiptFiles = new Uri[5];
    private JSONObject activeOrder;
    private final Map<String, ImageView> categoryPhotos = new HashMap<>();
    private boolean accountLoading;
    private JSONObject pendingManagementMessage;
    private boolean noticesFailed;
    private boolean returnToCheckout;
    private boolean showExpiredSessionMessage;
    private boolean clearingExpiredSession;

    /**
     * expired tells a lapsed session apart from never having signed in. The message says the cart
     * is kept.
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

    private void renderNotices() {
        final JSONObject message = pendingManagementMessage;
        if (message != null) {
            addSpaced(nativeContent,
                    label(message.optString("title", "پیام مدیریت"), 17, 0xff29211c, true), 8);
            addSpaced(nativeContent, label(message.optString("body"), 15, 0xff29211c, false), 8);
            addSpaced(nativeContent, nativeButton("متوجه شدم", () -> {
                // The read id is stored in the shared settings file rather than the activity
                // preferences used for notice read keys.
                getSharedPreferences("shahriar_app_settings", MODE_PRIVATE).edit()
                        .putString("entry_message_read_id", message.optString("id")).apply();
                pendingManagementMessage = null;
                updateUnreadDot();
                renderNative();
            }), 8);
        }
        accountRow("بررسی به‌روزرسانی", "↻", 0xff795c18, () -> checkAppSettings(true));
        if (!signedIn()) {
            addSpaced(nativeContent,
                    label("برای دیدن اعلان‌های سفارش وارد حساب خود شوید.", 15, 0xff29211c, false), 12);
            nativeFooter.addView(nativeButton("ورود به حساب",
                    () -> openNative("customer-login", "ورود به شهریار من")));
            return;
        }
        // Priority of the empty-state text is: failure first, then still loading (null), then an
        // empty list. After a failure, notices already held are still listed below.
        if (noticesFailed || (notices == null || notices.length() == 0)) {
            final String empty = noticesFailed
                    ? "به‌روزرسانی اعلان‌ها انجام نشد."
                    : notices == null
                    ? "در حال دریافت اعلان‌ها…"
                    : "هنوز اعلانی برای سفارش‌های شما ثبت نشده است.";
            addSpaced(nativeContent,
                    label(empty, 15, 0xff29211c, false), 12);
        }
        if (notices != null) {
            final SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            for (int i = 0; i < notices.length(); i++) {
                final JSONObject notice = notices.optJSONObject(i);
                if (notice == null) continue;
                final boolean read = noticeRead(notice);
                // Read state is taken before this pass marks the notice read, so a new notice is
                // highlighted the first time it is shown.
                final LinearLayout card = paymentCard(read ? 0xffffffff : 0xfffff4d4);
                card.addView(label("سفارش شماره " + notice.optInt("order"), 15, 0xff29211c, true));
                addSpaced(card, label(notice.optString("label"), 14, 0xff29211c, false), 4);
                card.setOnClickListener(view -> showCustomerAccount());
                addSpaced(nativeContent, card, 8);
                // Every listed notice is marked read just by being shown. The edits are saved once
                // after the loop.
                editor.putBoolean(noticeReadKey(notice), true);
            }
            editor.apply();
            updateUnreadDot();
        }
        nativeFooter.addView(nativeButton("تازه‌سازی اعلان‌ها", this::refreshNotices));
    }

    private void showLaunchCover(FrameLayout root) {
        final FrameLayout splash = new FrameLayout(this);
        launchCover = splash;
        splash.setBackgroundColor(0xffffcf00);
        splash.setClickable(true);
        splash.setContentDescription("شهریار سفال");
        home.setVisibility(View.INVISIBLE);
        final ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.launch_brand);
        splash.addView(brand, new FrameLayout.LayoutParams(dp(256), dp(256), Gravity.CENTER));
        root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        getWindow().setStatusBarColor(0xffffcf00);
        getWindow().setNavigationBarColor(0xffffcf00);
        // Dark bar icons suit the yellow cover. The light navigation bar flag needs API 26, so
        // older devices get only the light status bar.
        getWindow().getDecorView().setSystemUiVisibility((Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The identity check skips the removal if another cover replaced this one or the activity
        // is finishing. The bars switch back to the dark colour only when the cover is removed.
        splash.postDelayed(() -> {
            if (launchCover != splash || isFinishing()) return;
            root.removeView(splash);
            launchCover = null;
            getWindow().setStatusBarColor(0xff29211c);
            getWindow().setNavigationBarColor(0xff29211c);
            getWindow().getDecorView().setSystemUiVisibility(0);
            showHome();
        }, 950);
    }

    private View promotion(String title, String detail, int background, int text, Runnable action, int art) {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setMinimumHeight(dp(99));
        card.setPadding(dp(14), dp(10), dp(9), dp(10));
        card.setBackground(touchSurface(background, 16));
        LinearLayout copy = column(0);
        copy.addView(label(title, 18, text, true));
        TextView subtitle = label(detail, 13, text, true);
        subtitle.setPadding(0, dp(5), 0, 0);
        copy.addView(subtitle);
        card.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View image;
        // Art value 3 uses the megaphone drawable. Any other value is drawn by BrickArt.
        if (art == 3) {
            final ImageView megaphone = new ImageView(this);
            megaphone.setImageResource(R.drawable.home_megaphone);
            megaphone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image = megaphone;
        } else image = new BrickArt(art);
        card.addView(image, new LinearLayout.LayoutParams(dp(76), dp(66)));
        card.setContentDescription(title + "، " + detail);
        card.setOnClickListener(view -> action.run());
        return card;
    }

    private void addProduct(LinearLayout row, String title, String category, int art) {
        final LinearLayout card = column(0);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(4), dp(6), dp(4), dp(4));
        card.setBackground(touchSurface(0xffffffff, 14));
        final FrameLayout imageBox = new FrameLayout(this);
        // The photo sits on top of the drawn art, so the art shows until a photo is set.
        imageBox.addView(new BrickArt(art), new FrameLayout.LayoutParams(-1, -1));
        final ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        imageBox.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        // Keyed by category, so a second card with the same category replaces the first in the
        // map.
        categoryPhotos.put(category, photo);
        card.addView(imageBox, new LinearLayout.LayoutParams(-1, dp(74)));
        TextView name = label(title, 13, 0xff29211c, true);
        name.setGravity(Gravity.CENTER);
        name.setPadding(dp(2), dp(3), dp(2), dp(3));
        card.addView(name, new LinearLayout.LayoutParams(-1, -2));
        card.setContentDescription(title);
        card.setOnClickListener(view -> showCatalog(category));
        // Zero width with weight 1 gives every cell in the row an equal share.
        final LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -1, 1);
        cellParams.setMargins(dp(3), 0, dp(3), 0);
        row.addView(card, cellParams);
    }

    private void showHome() {
        homeTab.setBackground(touchSurface(0xffffcf00, 15));
        nativePage = "";
        nativePane.setVisibility(View.GONE);
        offersOnly = false;
        // Offers are hidden only while the placeholder label is still inside them.
        if (offersMessage != null && offersMessage.getParent() == offers) offers.setVisibility(View.GONE);
        updateAccountTab();
        // Offers are fetched here only once, and only after the tab bar exists.
        if (!offersRequested && accountTab != null) refreshOffers();
        home.setVisibility(View.VISIBLE);
        refreshNotices();
    }

    private TextView addTab(LinearLayout bar, String name, int icon, Runnable action) {
        TextView item = label(name, 12, 0xff29211c, true);
        item.setGravity(Gravity.CENTER);
        item.setMinHeight(dp(58));
        item.setPadding(0, dp(5), 0, dp(4));
        item.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        item.setCompoundDrawablePadding(dp(3));
        item.setBackground(touchSurface(0xffffffff, 12));
        item.setOnClickListener(view -> action.run());
        bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return item;
    }

    private boolean signedIn() {
        // Reports signed out while an expired session is being cleared, even if cookies still
        // exist.
        if (clearingExpiredSession) return false;
        final String cookies = CookieManager.getInstance().getCookie("https://brickshop.example/");
        if (cookies == null) return false;
        // Cookie pairs are joined with "; ", so each piece is trimmed before the name prefix is
        // checked.
        for (String cookie : cookies.split(";")) {
            if (cookie.trim().startsWith("wordpress_logged_in_")) return true;
        }
        return false;
    }

    private void expireCustomerSession(String boundSession) {
        final CookieManager cookies = CookieManager.getInstance();
        final String currentSession = cookies.getCookie("https://brickshop.example/wp-admin/admin-ajax.php");
        // Bail out when a clear is already running or membership work is busy. With no bound
        // session, only clear if no login cookie remains. Otherwise only clear if the cookie
        // string is still the one the failing request used, so a newer login is kept.
        if (isDestroyed() || isFinishing() || membershipBusy || clearingExpiredSession
                || (boundSession == null ? signedIn()
                : !Objects.equals(boundSession, currentSession))) return;
        // Set first so signedIn() reports signed out while the asynchronous cookie removal below
        // is still running.
        clearingExpiredSession = true;
        getPreferences(MODE_PRIVATE).edit().remove("had_customer_session").apply();
        // Both counters are bumped as part of the reset, along with the cached account, profile,
        // notice and receipt state cleared below.
        accountRequest++;
        profileRequest++;
        accountLoading = false;
        profileBusy = false;
        accountData = null;
        profileData = null;
        noticeSession = null;
        notices = null;
        noticeAccount = 0;
        activeOrder = null;
        Arrays.fill(receiptFiles, null);
        updateUnreadDot();
        cookies.removeAllCookies(removed -> {
            cookies.flush();
            clearingExpiredSession = false;
            if (isDestroyed() || isFinishing()) return;
            // Read after the cookies are gone, so the page the user was on at that moment decides
            // whether to go back to checkout.
            returnToCheckout = "checkout".equals(nativePage);
            showExpiredSessionMessage = true;
            openNative("customer-login", "ورود به حساب مشتری");
        });
    }

    /**
     * Callable from a worker thread. The reset is posted to the UI thread, and the returned
     * exception is for the caller to throw.
     */
    private CheckoutSignInRequired expiredSession(String boundSession) {
        runOnUiThread(() -> expireCustomerSession(boundSession));
        return new CheckoutSignInRequired(true);
    }

    private void updateAccountTab() {
        if (accountTab != null) {
            accountTab.setText(signedIn() ? "شهریار من" : "عضویت");
            // Highlighted for every page whose name starts with "account".
            accountTab.setBackground(touchSurface(nativePage.startsWith("account") ? 0xffffcf00 : 0xffffffff, 13));
        }
    }

    private void showOffers() {
        // Goes through showHome for the shared reset, then overrides the tab highlight and offers
        // visibility.
        showHome();
        offersOnly = true;
        homeTab.setBackground(touchSurface(0xffffffff, 12));
        if (offers.getChildCount() == 0) {
            offersMessage = label("در حال دریافت تخفیفات…", 15, 0xff29211c, false);
            offers.addView(offersMessage);
        }
        offers.setVisibility(View.VISIBLE);
        // Posted so the scroll runs after layout, when offers.getTop() is valid.
        offers.post(() -> home.smoothScrollTo(0, offers.getTop()));
        refreshOffers();
    }

    private LinearLayout buildNativePane() {
        final LinearLayout pane = column(0xfff7f3eb);
        pane.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        final LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(14), dp(8), dp(14), dp(8));
        nativeTitle = label("", 19, 0xff29211c, true);
        header.addView(nativeTitle, new LinearLayout.LayoutParams(0, -2, 1));
        final TextView back = label("بازگشت", 14, 0xff29211c, true);
        back.setPadding(dp(12), dp(9), dp(12), dp(9));
        back.setOnClickListener(view -> onBackPressed());
        header.addView(back);
        pane.addView(header);
        final ScrollView scroll = new ScrollView(this);
        nativeContent = column(0xfff7f3eb);
        nativeContent.setPadding(dp(14), dp(8), dp(14), dp(16));
        scroll.addView(nativeContent);
        pane.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        nativeFooter = column(0xffffffff);
        nativeFooter.setPadding(dp(14), dp(8), dp(14), dp(8));
        pane.addView(nativeFooter);
        return pane;
    }

    private void showCatalog(String category) {
        activeCategory = category;
        openNative("catalog", "محصولات شهریار");
        refreshCatalog();
    }

    private void showProduct(int id) {
        activeProduct = id;
        openNative("product", "انتخاب تعداد");
        // The catalog is fetched only when the product is not already in it.
        if (findProduct(id) == null) refreshCatalog();
    }

    private void showCart() { openNative("cart", "سبد کالا"); refreshCatalog(); }

    private void openNative(String page, String title) {
        homeTab.setBackground(touchSurface(0xffffffff, 12));
        // The page is set before updateAccountTab, so the account tab highlight follows the new
        // page.
        nativePage = page;
        updateAccountTab();
        home.setVisibility(View.GONE);
        nativePane.setVisibility(View.VISIBLE);
        nativeTitle.setText(title);
        renderNative();
    }

    private void refreshCatalog() {
        // Only one catalog fetch runs at a time. Extra calls while loading are dropped, not
        // queued.
        if (catalogLoading) return;
        catalogLoading = true;
        // Renders only when nothing is cached, so the loading message appears. An existing catalog
        // stays on screen during the refresh.
        if (catalog == null) renderNative();
        new Thread(() -> {
            // The response is capped at 1 MiB (1024 * 1024 bytes).
            final byte[] response = readPublicFile("https://brickshop.example/?rest_route=/shop-app/v1/catalog", 1024 * 1024);
            JSONArray data = null;
            if (response != null) try { data = new JSONArray(new String(response, StandardCharsets.UTF_8)); }
            catch (Exception ignored) {}
            final JSONArray finalData = data;
            runOnUiThread(() -> {
                // Cleared before the finishing check, so the flag never stays set.
                catalogLoading = false;
                if (isFinishing() || isDestroyed()) return;
                // A failed download or a parse error stores null, which makes renderNative show
                // the retry message.
                catalog = finalData;
                // Redraws only pages that read the catalog. A product page is redrawn only while
                // it holds two views or fewer, so a page already built is not reset.
                if ("catalog".equals(nativePage) || "search".equals(nativePage)
                        || "cart".equals(nativePage)
                        || ("product".equals(nativePage) && nativeContent.getChildCount() <= 2))
                    renderNative();
            });
        }, "shahriar-catalog").start();
    }

    private void renderNative() {
        if (nativePage.isEmpty()) return;
        final boolean customerPage = "account".equals(nativePage);
        final boolean freightPage = "freight".equals(nativePage);
        ((View) nativeTitle.getParent()).setVisibility(customerPage || freightPage
                ? View.GONE : View.VISIBLE);
        nativeFooter.setVisibility(freightPage || nativePage.startsWith("account")
                ? View.GONE : View.VISIBLE);
        // Every render rebuilds content and footer from scratch and scrolls back to the top.
        nativeContent.removeAllViews();
        nativeFooter.removeAllViews();
        ((ScrollView) nativeContent.getParent()).scrollTo(0, 0);
        // These pages do not use the catalog, so they return before the catalog check.
        if (freightPage) { renderFreightEnquiry(); return; }
        if (customerPage) { renderCustomerAccount(); return; }
        if ("account-settings".equals(nativePage)) { renderAccountSettings(); return; }
        if ("account-order-detail".equals(nativePage)) { renderAccountOrder(); return; }
        if ("representatives".equals(nativePage)) { renderRepresentatives(); return; }
        if ("factory-notice".equals(nativePage)) { renderFactoryNotice(); return; }
        if ("recovery".equals(nativePage)) { renderRecovery(); return; }
        if ("account-payments".equals(nativePage)) { renderPaymentStatement(); return; }
        if ("account-orders".equals(nativePage)) { renderAccountOrders(); return; }
        if ("notices".equals(nativePage)) { renderNotices(); return; }
        if ("search".equals(nativePage)) { renderSearch(); return; }
        if ("support".equals(nativePage)) { renderSupport(); return; }
        if ("support-track".equals(nativePage)) { renderSupportTracking(); return; }
        if ("customer-login".equals(nativePage)) { renderCustomerLogin(); return; }
        if ("membership".equals(nativePage)) { renderMembership(); return; }
        if ("payment".equals(nativePage)) { renderPayment(); return; }
        if ("orders".equals(nativePage)) { renderOrders(); return; }
        // An empty cart is handled before the catalog check, so it never waits on the catalog
        // download.
        if ("cart".equals(nativePage) && cart.length() == 0) {
            nativeContent.addView(label("سبد کالا خالی است.", 16, 0xff29211c, false));
            nativeFooter.addView(nativeButton("مشاهده محصولات", () -> showCatalog("")));
            addOrdersButton();
            return;
        }
        if (catalog == null) {
            nativeContent.addView(label(catalogLoading ? "در حال دریافت اطلاعات محصولات…"
                    : "دریافت اطلاعات محصولات ممکن نیست.", 16, 0xff29211c, false));
            if (!catalogLoading) nativeFooter.addView(nativeButton("تلاش دوباره", this::refreshCatalog));
            return;
        }
        switch (nativePage) {
            case "catalog": renderCatalog(); break;
            case "product": renderProduct(); break;
            case "cart": renderCart(); break;
            case "checkout": renderCheckout(); break;
        }
    }

    private void showCustomerAccount() {
        // -1 resets the account filter each time the account page is opened.
        accountFilter = -1;
        openNative("account", "حساب کاربری من");
        loadAccount();
    }

}
