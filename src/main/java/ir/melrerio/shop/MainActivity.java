package ir.melrerio.shop;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOME = "https://shop.example/";
    private static final String HAD_CUSTOMER_SESSION = "had_customer_session";
    private static final int CREAM = 0xFFF7F3EB, INK = 0xFF29211C, YELLOW = 0xFFFFCF00;
    private static final int PICK_RECEIPT = 20, RECEIPT_LIMIT = 5;
    /**
     * This interval is one hour (60 × 60 × 1000 ms).
     */
    private static final long ENTRY_MESSAGE_INTERVAL_MS = 3600000L;

    /**
     * Names and slugs pair by index, so both arrays must keep the same order and length.
     */
    private static final String[] CATEGORY_NAMES = {"آجر سفال", "آجر لفتون", "آجر بسته\u200cبندی", "آجر نما نسوز", "آجر نما نسوز دستی"};
    private static final String[] CATEGORY_SLUGS = {"clay-block", "perforated-brick", "آجر-بسته-بندی", "facing-brick", "آجر-های-دست-ساز"};
    /**
     * This executor is static and single-threaded. It is shared by every instance of this
     * activity, and its tasks run one at a time in the order they are submitted.
     */
    private static final ExecutorService HOME_PICTURE_WRITES = Executors.newSingleThreadExecutor();
    private static final String[] ACCOUNT_GROUPS = {"در حال بررسی", "تأیید شده", "ارسال شده", "لغو شده"};

    private final Map<String, LinearLayout> sliderHosts = new HashMap<>();

    private String searchQuery = "";
    private final Map<String, List<String>> displayedHomePictures = new HashMap<>();
    private final Map<String, List<String>> pendingHomePictures = new HashMap<>();
    private final Handler noticeHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself every 30 seconds on the main looper. It keeps running until its
     * callbacks are removed from noticeHandler.
     */
    private final Runnable noticePoll = new Runnable() {
        @Override public void run() {
            InstallReporting.report(MainActivity.this);
            refreshNotices();
            noticeHandler.postDelayed(this, 30_000);
        }
    };
    private ScrollView home;
    private LinearLayout nativePane;
    private LinearLayout hero;
    private LinearLayout offers;
    private LinearLayout posters;
    private TextView offersMessage;
    private LinearLayout nativeContent;
    private LinearLayout nativeFooter;
    private TextView nativeTitle;
    private TextView cartTab;
    private TextView cartBadge;
    private TextView unreadDot;
    private TextView accountTab;
    private ImageView freightBannerPhoto;
    private View freightBannerShade;
    private TextView homeTab;
    private View launchCover;
    private JSONArray catalog;
    private String profileError = "";
    private JSONObject profileData;
    private int profileRequest;
    private JSONObject accountData;
    private JSONObject activeOrder;
    private int activeProduct;
    private int accountFilter = -1;
    private JSONObject orders = new JSONObject();
    private String orderDetailsMessage = "";
    private String recoveryTicket = "";
    /**
     * Receipt attachments have a fixed number of slots, set by RECEIPT_LIMIT.
     */
    private final Uri[] receiptFiles = new Uri[RECEIPT_LIMIT];
    private JSONObject pendingManagementMessage;
    private AlertDialog entryMessagePopup;
    private JSONArray notices;
    private int noticeAccount;
    private String noticeSession;
    private String nativePage = "";
    private String activeCategory = "";
    private JSONObject cart = new JSONObject();
    private final Map<String, ImageView> categoryPhotos = new HashMap<>();
    /**
     * Each activity instance has its own pool, so at most three image tasks run at once.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private Map<String, String> freightDraft;
    private String freightRequestId;
    private String factoryNotice;
    private boolean catalogLoading;
    private boolean profileBusy;
    private boolean accountLoading;
    private int accountRequest;
    private boolean offersLoading;
    private boolean offersRequested;
    private boolean offersOnly;
    private String displayedOffers;
    private boolean noticesFailed;
    private boolean noticesLoading;
    private boolean freightSubmitting;
    private boolean freightSubmitted;
    private boolean orderBusy;
    private boolean orderDetailsLoaded;
    private boolean clearingExpiredSession;
    private boolean checkingAppSettings;
    private boolean checkedSettingsThisOpening;
    private boolean pendingUpdate;
    private boolean appInForeground;
    private boolean showExpiredSessionMessage;
    private boolean membershipBusy;
    private boolean returnToCheckout;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // An unreadable stored cart is ignored, and the field keeps the empty object it was
        // initialized with.
        try { cart = new JSONObject(getPreferences(MODE_PRIVATE).getString("cart", "{}")); }
        catch (Exception ignored) {}
        // Unreadable stored orders are likewise dropped in favor of an empty object.
        try { orders = new JSONObject(getPreferences(MODE_PRIVATE).getString("orders", "{}")); }
        catch (Exception ignored) {}
        home = createHome();
        FrameLayout pages = new FrameLayout(this);
        pages.addView(home, new FrameLayout.LayoutParams(-1, -1));
        nativePane = buildNativePane();
        pages.addView(nativePane, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout shell = column(CREAM);
        shell.addView(pages, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout tabs = new LinearLayout(this);
        // The tab row is laid out right-to-left to match the Persian labels.
        tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable navShape = surface(Color.WHITE, 24);
        navShape.setStroke(dp(2), YELLOW);
        tabs.setBackground(navShape);
        tabs.setElevation(dp(5));
        tabs.setPadding(dp(6), dp(5), dp(6), dp(5));
        // Tapping the home tab also scrolls the home page back to the top.
        homeTab = addTab(tabs, "خانه", R.drawable.nav_home, () -> { showHome(); home.smoothScrollTo(0, 0); });
        addTab(tabs, "تخفیف\u200cها", R.drawable.nav_discount, this::showOffers);
        cartTab = addTab(tabs, "سبد کالا", R.drawable.nav_cart, this::showCart);
        // Wrap the cart tab so the item count badge can sit on top of it.
        int cartIndex = tabs.indexOfChild(cartTab);
        // The cart tab is pulled out and reinserted at the same index inside a wrapper. This keeps
        // the tab order while letting the badge overlap it.
        tabs.removeViewAt(cartIndex);
        FrameLayout cartWrapper = new FrameLayout(this);
        cartWrapper.addView(cartTab, new FrameLayout.LayoutParams(-1, -2));
        cartBadge = label("", 10, Color.WHITE, true);
        cartBadge.setGravity(Gravity.CENTER);
        cartBadge.setMinWidth(dp(17));
        cartBadge.setPadding(dp(3), 0, dp(3), 0);
        cartBadge.setBackground(surface(0xFFBD0925, 9));
        // The badge is hidden from accessibility services, so the count is not read as a separate
        // element.
        cartBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams badgeParams =
                new FrameLayout.LayoutParams(-2, dp(17), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The badge is centered at the top, then shifted 15 dp so it sits beside the icon instead
        // of covering it.
        cartBadge.setTranslationX(dp(15));
        cartWrapper.addView(cartBadge, badgeParams);
        // Width 0 with weight 1 makes the wrapper share the row's width equally, in the way a
        // plain tab would.
        tabs.addView(cartWrapper, cartIndex, new LinearLayout.LayoutParams(0, -2, 1));
        updateCartTab();
        accountTab = addTab(tabs, "عضویت", R.drawable.nav_account, () -> {
            if (signedIn()) { showCustomerAccount(); return; }
            // Opening membership from the tab clears returnToCheckout.
            returnToCheckout = false;
            openNative("membership", "عضویت در آجرستان");
        });
        addTab(tabs, "پشتیبانی", R.drawable.nav_support, this::showSupport);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2);
        tabParams.setMargins(dp(5), dp(3), dp(5), dp(5));
        shell.addView(tabs, tabParams);
        setContentView(shell);
        showHome();
        // The launch cover appears only on a fresh start. A recreated activity sets the bar colors
        // directly instead.
        if (state == null) {
            showLaunchCover(pages);
        } else {
            getWindow().setStatusBarColor(INK);
            getWindow().setNavigationBarColor(INK);
        }
    }

    private ScrollView createHome() {
        ScrollView view = new ScrollView(this);
        view.setFillViewport(true);
        view.setBackgroundColor(CREAM);
        LinearLayout root = column(CREAM);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(10), dp(7), dp(10), dp(24));
        view.addView(root);

        FrameLayout header = new FrameLayout(this);
        header.setBackground(surface(Color.WHITE, 14));
        header.setMinimumHeight(dp(62));
        ImageView headerLogo = new ImageView(this);
        headerLogo.setImageResource(R.drawable.app_icon);
        headerLogo.setBackground(surface(YELLOW, 9));
        headerLogo.setClipToOutline(true);
        FrameLayout.LayoutParams headerLogoParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        headerLogoParams.rightMargin = dp(10);
        header.addView(headerLogo, headerLogoParams);
        LinearLayout titleWrap = column(Color.TRANSPARENT);
        titleWrap.setGravity(Gravity.CENTER);
        TextView title = label("آجرستان", 22, INK, true);
        title.setGravity(Gravity.CENTER);
        titleWrap.addView(title);
        TextView subtitle = label("AJARESTAN", 9, INK, true);
        subtitle.setLetterSpacing(.1f);
        subtitle.setGravity(Gravity.CENTER);
        titleWrap.addView(subtitle);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, dp(62));
        // The left margin leaves room for the two 44 dp header buttons, placed at 2 dp and 43 dp
        // (43 + 44 = 87, within 88). The right margin covers the 40 dp logo plus its 10 dp margin.
        titleParams.leftMargin = dp(88);
        titleParams.rightMargin = dp(64);
        header.addView(titleWrap, titleParams);
        FrameLayout bellButton = headerButton(R.drawable.header_bell, "اعلان\u200cهای سفارش", () -> {
            refreshNotices();
            openNative("notices", "اعلان\u200cهای سفارش");
        });
        unreadDot = label("۱", 10, Color.WHITE, true);
        unreadDot.setGravity(Gravity.CENTER);
        unreadDot.setBackground(surface(0xFFD3212A, 8));
        unreadDot.setVisibility(View.GONE);
        FrameLayout.LayoutParams unreadParams =
                new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.TOP | Gravity.RIGHT);
        unreadParams.topMargin = dp(8);
        unreadParams.rightMargin = dp(9);
        bellButton.addView(unreadDot, unreadParams);
        addHeaderButton(header, bellButton, 2);
        // The search button starts at 43 dp, so it sits just past the bell button, which spans 2
        // dp to 46 dp, with a 3 dp overlap.
        addHeaderButton(header, headerButton(R.drawable.header_search, "جست\u200cوجوی محصول", this::showSearch), 43);
        root.addView(header);

        hero = column(CREAM);
        addSpaced(root, hero, 9);
        // The hero starts with the placeholder slide and no animation until photos arrive.
        renderHero(Collections.emptyList(), false);

        LinearLayout processes = new LinearLayout(this);
        processes.setBackground(surface(Color.WHITE, 14));
        String[] processNames = {"تولید در کارخانه", "خرید مستقیم", "کیفیت تضمینی", "ارسال سریع"};
        for (int index = 0; index < processNames.length; index++) {
            TextView process = label(processNames[index], 11, INK, true);
            process.setGravity(Gravity.CENTER);
            process.setPadding(dp(2), dp(11), dp(2), dp(11));
            processes.addView(process, new LinearLayout.LayoutParams(0, -1, 1));
        }
        addSpaced(root, processes, 7);

        LinearLayout catalogHead = new LinearLayout(this);
        catalogHead.setGravity(Gravity.CENTER_VERTICAL);
        catalogHead.addView(label("دسته\u200cبندی محصولات", 19, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView allCatalog = label("مشاهده همه \u2039", 12, INK, true);
        allCatalog.setPadding(dp(12), dp(8), dp(12), dp(8));
        allCatalog.setBackground(touchSurface(0xFFFFF8DF, 18));
        allCatalog.setOnClickListener(clicked -> showCatalog(""));
        catalogHead.addView(allCatalog);
        addSpaced(root, catalogHead, 12);

        LinearLayout categoriesOne = new LinearLayout(this);
        categoriesOne.setBaselineAligned(false);
        // The last argument does not follow the array index. The third category gets 3 and the
        // fourth gets 2.
        addProduct(categoriesOne, CATEGORY_NAMES[0], CATEGORY_SLUGS[0], 0);
        addProduct(categoriesOne, CATEGORY_NAMES[1], CATEGORY_SLUGS[1], 1);
        addProduct(categoriesOne, CATEGORY_NAMES[2], CATEGORY_SLUGS[2], 3);
        addSpaced(root, categoriesOne, 8);
        LinearLayout categoriesTwo = new LinearLayout(this);
        categoriesTwo.setBaselineAligned(false);
        addProduct(categoriesTwo, CATEGORY_NAMES[3], CATEGORY_SLUGS[3], 2);
        addProduct(categoriesTwo, CATEGORY_NAMES[4], CATEGORY_SLUGS[4], 4);
        addSpaced(root, categoriesTwo, 8);

        addSpaced(root, sliderSection("first", promotion("خرید مستقیم از کارخانه",
                "محصولات آجرستان را ببینید  \u2190", YELLOW, INK, () -> showCatalog(""), 1)), 16);
        addSpaced(root, sliderSection("second", promotion("خدمات نمایندگان آجرستان",
                "راهنمای خدمات و ارتباط با کارخانه  \u2190", 0xFFA50920, Color.WHITE,
                () -> openNative("representatives", "خدمات نمایندگان"), 2)), 22);
        offers = column(CREAM);
        offers.setVisibility(View.GONE);
        addSpaced(root, offers, 18);
        addSpaced(root, buildFreightBanner(), 10);
        posters = column(CREAM);
        posters.setVisibility(View.GONE);
        addSpaced(root, posters, 18);
        addSpaced(root, sliderSection("notice",
                promotion("اطلاعیه", "خبرها و اطلاعیه\u200cهای آجرستان  \u2190", 0xFF252525, Color.WHITE, () -> {
                    openNative("factory-notice", "اطلاعیه آجرستان");
                    refreshOffers();
                }, 3)), 16);
        return view;
    }

    private FrameLayout headerButton(int icon, String description, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        button.addView(image, new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        button.setContentDescription(description);
        button.setBackground(touchSurface(Color.WHITE, 12));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void addHeaderButton(FrameLayout header, View button, int leftMargin) {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(dp(44), dp(48), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        params.leftMargin = dp(leftMargin);
        header.addView(button, params);
    }

    private void showSearch() {
        EditText input = new EditText(this);
        input.setHint("نام محصول");
        input.setSingleLine(true);
        input.setPadding(dp(20), dp(12), dp(20), dp(12));
        new AlertDialog.Builder(this).setTitle("جست\u200cوجوی محصول").setView(input)
                .setNegativeButton("بستن", null)
                .setPositiveButton("جست\u200cوجو", (dialog, option) -> {
                    searchQuery = input.getText().toString().trim();
                    // A blank query skips the search page and opens the full catalog, so the
                    // search page never sees an empty query from here.
                    if (searchQuery.isEmpty()) showCatalog("");
                    else { openNative("search", "نتایج جست\u200cوجو"); refreshCatalog(); }
                }).show();
    }

    // Folds Arabic letter forms and spacing variants so searches match Persian titles.
    private String normalizedSearch(String value) {
        return value.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9')
                .replace("\u200C", " ").replaceAll("\\s+", " ")
                .trim().toLowerCase(Locale.ROOT);
    }

    private void renderSearch() {
        if (catalog == null) {
            // A null catalog means it is still loading or the last fetch failed. The retry button
            // appears only when nothing is in flight, which avoids duplicate requests.
            addSpaced(nativeContent, label(catalogLoading ? "در حال دریافت محصولات\u2026" : "دریافت محصولات انجام نشد.",
                    15, INK, false), 12);
            if (!catalogLoading) nativeFooter.addView(nativeButton("تلاش دوباره", this::refreshCatalog));
            return;
        }
        String query = normalizedSearch(searchQuery);
        int found = 0;
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject product = catalog.optJSONObject(index);
            // An empty query matches every title, since contains("") is always true, so a blank
            // search would list the whole catalog.
            if (product != null && normalizedSearch(product.optString("title")).contains(query)) {
                found++;
                // Each button captures its own product from this iteration, so every button opens
                // the title it shows.
                addSpaced(nativeContent, nativeButton(product.optString("title"), () -> showProduct(product.optInt("id"))), 8);
            }
        }
        if (found == 0) addSpaced(nativeContent, label("محصولی پیدا نشد.", 15, INK, false), 12);
        nativeFooter.addView(nativeButton("جست\u200cوجوی دوباره", this::showSearch));
    }

    private void renderHero(List<Bitmap> incoming, boolean animate) {
        FrameLayout heroView = new FrameLayout(this) {
            // Keeps the hero at half of its width in height.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Height is forced to half the measured width, rounded. For example, a width of
                // 1080 px gives a height of 540 px.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.round(MeasureSpec.getSize(widthSpec) / 2f), MeasureSpec.EXACTLY));
            }
        };
        heroView.setBackground(surface(0xFFECE4D9, 17));
        heroView.setClipToOutline(true);

        LinearLayout dotsRow = new LinearLayout(this);
        dotsRow.setGravity(Gravity.CENTER);
        ViewFlipper slider = new ViewFlipper(this) {
            @Override public void setDisplayedChild(int child) {
                super.setDisplayedChild(child);
                for (int index = 0; index < dotsRow.getChildCount(); index++) {
                    // ViewAnimator routes showNext() through setDisplayedChild, so automatic flips
                    // also recolor the dots. The dot matching the current child turns yellow and
                    // the rest white.
                    dotsRow.getChildAt(index).setBackground(surface(index == getDisplayedChild() ? YELLOW : Color.WHITE, 5));
                }
            }
        };
        for (Bitmap photo : incoming) {
            slider.addView(heroImage(photo, false), new FrameLayout.LayoutParams(-1, -1));
        }
        // With no photos, one placeholder slide is shown, and only that slide receives the animate
        // flag.
        if (incoming.isEmpty()) {
            slider.addView(heroImage(null, animate), new FrameLayout.LayoutParams(-1, -1));
        }
        heroView.addView(slider, new FrameLayout.LayoutParams(-1, -1));
        // Dots and auto-flipping appear only with two or more slides. A single photo or the
        // placeholder stays static.
        if (slider.getChildCount() > 1) {
            for (int index = 0; index < slider.getChildCount(); index++) {
                View dot = new View(this);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(7), dp(7));
                dotParams.setMargins(dp(4), 0, dp(4), 0);
                dotsRow.addView(dot, dotParams);
            }
            heroView.addView(dotsRow, new FrameLayout.LayoutParams(-1, dp(24), Gravity.BOTTOM));
            // This call gives the dots their first colors. It must come after the dots are added,
            // because dots added later would stay blank until the next flip.
            slider.setDisplayedChild(0);
            slider.setFlipInterval(4000);
            slider.setAutoStart(true);
        }
        // Each render replaces the whole hero, so the old flipper and its dots are dropped rather
        // than updated.
        hero.removeAllViews();
        hero.addView(heroView, new LinearLayout.LayoutParams(-1, -2));
    }

}
