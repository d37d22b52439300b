/*
 * Drives a storefront app from one activity that builds every screen in code: a scrolling home
 * page and a second pane whose contents are chosen by the nativePage string and rebuilt from
 * scratch by renderNative, stacked above a bottom tab bar. Network work runs on plain threads or
 * executors and returns to the main thread through runOnUiThread, where request counters, captured
 * cookie strings and page checks discard results that no longer match what the user is looking at.
 * The cart and locally placed orders are kept as JSON strings in the activity's private
 * preferences, while the customer session lives in the shared CookieManager and is read back
 * before each authenticated request. Order, receipt and coupon calls go through performOrder,
 * which lets one run at a time by way of the orderBusy flag.
 */
package ir.melrerio.shop;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its screen state in plain fields that are changed on the main thread; background work
 * collects its results in local variables and applies them inside runOnUiThread callbacks.
 */
public final class MainActivity extends Activity {

    /**
     * Base address of the site. Picture paths are resolved against it by dropping their leading
     * slash, so a path "/p/a.jpg" is fetched as HOME followed by "p/a.jpg"; signedIn reads the
     * logged-in cookie stored under it and postFiles stores that cookie there.
     */
    private static final String HOME = "https://shop.example/";
    /**
     * Preference flag set once a customer session cookie has been seen and removed on logout or
     * expiry; refreshNotices uses it to tell a session that vanished, which triggers
     * expireCustomerSession, from a device that never signed in.
     */
    private static final String HAD_CUSTOMER_SESSION = "had_customer_session";
    /**
     * Palette colours as ARGB ints; the leading FF byte makes each one fully opaque.
     */
    private static final int CREAM = 0xFFF7F3EB, INK = 0xFF29211C, YELLOW = 0xFFFFCF00;
    /**
     * Receipt picker request codes run from PICK_RECEIPT to PICK_RECEIPT + RECEIPT_LIMIT - 1, that
     * is 20 to 24, so zero-based slot 3 launches the picker with 23 and onActivityResult subtracts
     * 20 to find the slot again.
     */
    private static final int PICK_RECEIPT = 20, RECEIPT_LIMIT = 5;
    /**
     * Minimum gap between automatic showings of the same unread entry message: 3,600,000 ms is 60
     * × 60 × 1000, one hour.
     */
    private static final long ENTRY_MESSAGE_INTERVAL_MS = 3600000L;

    /**
     * Category display names, paired by index with CATEGORY_SLUGS; the same index also names the
     * cached home picture slug "category-N" and finds the tile photo through categoryPhotos.
     */
    private static final String[] CATEGORY_NAMES = {"آجر سفال", "آجر لفتون", "آجر بسته\u200cبندی", "آجر نما نسوز", "آجر نما نسوز دستی"};
    /**
     * Slugs matched against each product's "categories" array when the catalog is grouped, and
     * used as keys into the home payload's category_images object; comparisons use equals, so they
     * must match the product data character for character.
     */
    private static final String[] CATEGORY_SLUGS = {"clay-block", "perforated-brick", "آجر-بسته-بندی", "facing-brick", "آجر-های-دست-ساز"};
    /**
     * A single worker thread, so cache writes run one after another in submission order and two
     * writes for the same slug cannot interleave; being static, it is shared by every instance of
     * the activity.
     */
    private static final ExecutorService HOME_PICTURE_WRITES = Executors.newSingleThreadExecutor();
    /**
     * Order status group labels; an order's "group" value is an index into this array, so group 2
     * is counted under the third label, and values outside 0 to 3 are left out of the tiles.
     */
    private static final String[] ACCOUNT_GROUPS = {"در حال بررسی", "تأیید شده", "ارسال شده", "لغو شده"};

    /**
     * Maps each promotion key ("first", "second", "notice") to the column holding its static card;
     * renderSlider later adds the picture flipper as that column's second child.
     */
    private final Map<String, LinearLayout> sliderHosts = new HashMap<>();

    /**
     * Raw text from the search dialog; renderSearch normalizes it again on every render.
     */
    private String searchQuery = "";
    /**
     * Path lists currently on screen per picture slug, used by showHomePictures and
     * updateHomePictures to skip work when nothing changed.
     */
    private final Map<String, List<String>> displayedHomePictures = new HashMap<>();
    /**
     * Path list of the newest download started per slug; the worker compares its own list with
     * this entry by identity, so an older download that finishes late is discarded.
     */
    private final Map<String, List<String>> pendingHomePictures = new HashMap<>();
    /**
     * Bound to the main looper, so the poll below and its rescheduling run on the UI thread.
     */
    private final Handler noticeHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling poll: each run calls InstallReporting.report and refreshNotices, then
     * posts itself again 30 seconds later; onResume starts the chain and onPause removes it, so it
     * only ticks while the activity is resumed.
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
    /**
     * The splash view while it is on screen; set back to null when it is removed or the activity
     * is destroyed, which lets the delayed removal tell whether it is still wanted.
     */
    private View launchCover;
    /**
     * Product list from the catalog endpoint; null both before the first load and after a failed
     * one, which pages read as loading or failed depending on catalogLoading.
     */
    private JSONArray catalog;
    private String profileError = "";
    private JSONObject profileData;
    /**
     * Incremented for every profile request and by logout or session expiry; a response whose
     * captured number no longer matches is dropped.
     */
    private int profileRequest;
    private JSONObject accountData;
    private JSONObject activeOrder;
    /**
     * Product id shown by the product page; findProduct looks it up in the catalog on each render.
     */
    private int activeProduct;
    /**
     * Index into ACCOUNT_GROUPS used to filter the order list; -1 means no filter.
     */
    private int accountFilter = -1;
    /**
     * Orders placed from this device, keyed by order id as a string, each value the server's order
     * object plus local fields such as "state"; persisted under the "orders" preference.
     */
    private JSONObject orders = new JSONObject();
    private String orderDetailsMessage = "";
    /**
     * Empty while the recovery page asks for a phone number; holds the server's ticket for the
     * second step that sets a new password.
     */
    private String recoveryTicket = "";
    /**
     * Receipt images chosen per slot, null where nothing is picked; index i corresponds to slot
     * number i + 1 on screen and in upload field names.
     */
    private final Uri[] receiptFiles = new Uri[RECEIPT_LIMIT];
    /**
     * Entry message whose id has not been acknowledged; it lights the unread dot and is shown at
     * the top of the notices page.
     */
    private JSONObject pendingManagementMessage;
    /**
     * The entry message dialog while visible, so a later check does not stack another dialog on
     * it.
     */
    private AlertDialog entryMessagePopup;
    /**
     * Notices of the signed-in account, the account number the server reported, and the cookie
     * string they were fetched with; a change of noticeSession resets the other two.
     */
    private JSONArray notices;
    private int noticeAccount;
    private String noticeSession;
    /**
     * Key of the page in the native pane; empty when the home screen is showing.
     */
    private String nativePage = "";
    /**
     * Category slug filter for the catalog page; empty shows all categories.
     */
    private String activeCategory = "";
    /**
     * Cart as product id string to quantity, persisted under the "cart" preference; its length is
     * the number of distinct products.
     */
    private JSONObject cart = new JSONObject();
    /**
     * Tile photo views on the home screen keyed by category slug, filled in when category pictures
     * arrive.
     */
    private final Map<String, ImageView> categoryPhotos = new HashMap<>();
    /**
     * Up to three picture downloads and decodes run at once; shutdownNow in onDestroy interrupts
     * them.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * Last validated freight form values, reused to refill the form and compared with the next
     * submission.
     */
    private Map<String, String> freightDraft;
    /**
     * Request id sent with the freight request; it changes only when the submitted values differ
     * from freightDraft.
     */
    private String freightRequestId;
    /**
     * Notice text from the home payload: null until a successful fetch, empty when the payload
     * carries no notice; renderFactoryNotice shows these as different messages.
     */
    private String factoryNotice;
    /**
     * catalogLoading, offersLoading and noticesLoading keep a second fetch of the same kind from
     * starting while one runs; each is cleared on the main thread when its result lands.
     */
    private boolean catalogLoading;
    private boolean profileBusy;
    private boolean accountLoading;
    private int accountRequest;
    private boolean offersLoading;
    private boolean offersRequested;
    /**
     * True while the discount tab is active; renderOffers then keeps the section visible and
     * scrolls to it even when it holds only a message.
     */
    private boolean offersOnly;
    /**
     * JSON text of the last offers array rendered; a payload with identical text skips the redraw.
     */
    private String displayedOffers;
    private boolean noticesFailed;
    private boolean noticesLoading;
    private boolean freightSubmitting;
    private boolean freightSubmitted;
    private boolean orderBusy;
    private boolean orderDetailsLoaded;
    /**
     * True between the start of expireCustomerSession and its cookie removal callback; signedIn
     * reports false in that window and the login and membership buttons ignore taps.
     */
    private boolean clearingExpiredSession;
    private boolean checkingAppSettings;
    /**
     * Set once the automatic settings check has run since the activity last came to the
     * foreground; onStop clears it.
     */
    private boolean checkedSettingsThisOpening;
    /**
     * True when the last check found a newer version code than the installed one; it keeps the
     * unread dot lit.
     */
    private boolean pendingUpdate;
    /**
     * Set in onResume and cleared in onPause; settings results and update prompts are ignored
     * while it is false.
     */
    private boolean appInForeground;
    /**
     * Makes the login page show the expired-session line; set by expireCustomerSession and cleared
     * by finishCustomerSignIn.
     */
    private boolean showExpiredSessionMessage;
    /**
     * True while a registration or login request runs; expireCustomerSession does nothing while it
     * is set.
     */
    private boolean membershipBusy;
    /**
     * Whether a successful sign-in should land on checkout rather than the account page; back
     * navigation from login or membership also reads it to return to the cart.
     */
    private boolean returnToCheckout;

    /**
     * Builds the whole view tree once: the cart and order JSON are restored first because the tab
     * badge and later pages read them, then the home scroll view and native pane are stacked in
     * one frame with the tab bar below.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A stored value that is not valid JSON leaves the empty object from the field initializer
        // in place rather than failing the launch.
        try { cart = new JSONObject(getPreferences(MODE_PRIVATE).getString("cart", "{}")); }
        catch (Exception ignored) {}
        try { orders = new JSONObject(getPreferences(MODE_PRIVATE).getString("orders", "{}")); }
        catch (Exception ignored) {}
        // Home and native pane share one FrameLayout; only one is visible at a time, switched by
        // showHome and openNative.
        home = createHome();
        FrameLayout pages = new FrameLayout(this);
        pages.addView(home, new FrameLayout.LayoutParams(-1, -1));
        nativePane = buildNativePane();
        pages.addView(nativePane, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout shell = column(CREAM);
        // Zero height with weight 1 makes the page frame take whatever height the tab bar leaves.
        shell.addView(pages, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout tabs = new LinearLayout(this);
        tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable navShape = surface(Color.WHITE, 24);
        navShape.setStroke(dp(2), YELLOW);
        tabs.setBackground(navShape);
        tabs.setElevation(dp(5));
        tabs.setPadding(dp(6), dp(5), dp(6), dp(5));
        // The home tab also scrolls the home page back to its top.
        homeTab = addTab(tabs, "خانه", R.drawable.nav_home, () -> { showHome(); home.smoothScrollTo(0, 0); });
        addTab(tabs, "تخفیف\u200cها", R.drawable.nav_discount, this::showOffers);
        cartTab = addTab(tabs, "سبد کالا", R.drawable.nav_cart, this::showCart);
        // Wrap the cart tab so the item count badge can sit on top of it.
        int cartIndex = tabs.indexOfChild(cartTab);
        // The cart tab is moved into a FrameLayout at its original index, so the weighted layout
        // and tab order stay the same while the badge can overlap it.
        tabs.removeViewAt(cartIndex);
        FrameLayout cartWrapper = new FrameLayout(this);
        cartWrapper.addView(cartTab, new FrameLayout.LayoutParams(-1, -2));
        cartBadge = label("", 10, Color.WHITE, true);
        cartBadge.setGravity(Gravity.CENTER);
        cartBadge.setMinWidth(dp(17));
        cartBadge.setPadding(dp(3), 0, dp(3), 0);
        cartBadge.setBackground(surface(0xFFBD0925, 9));
        cartBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams badgeParams =
                new FrameLayout.LayoutParams(-2, dp(17), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Moves the top-centred badge 15dp to the right of the tab's centre.
        cartBadge.setTranslationX(dp(15));
        cartWrapper.addView(cartBadge, badgeParams);
        tabs.addView(cartWrapper, cartIndex, new LinearLayout.LayoutParams(0, -2, 1));
        // Called only after cartBadge exists, because updateCartTab writes into it.
        updateCartTab();
        // Signed-in users go straight to the account page; others get the registration page and
        // any pending return to checkout is cancelled.
        accountTab = addTab(tabs, "عضویت", R.drawable.nav_account, () -> {
            if (signedIn()) { showCustomerAccount(); return; }
            returnToCheckout = false;
            openNative("membership", "عضویت در آجرستان");
        });
        addTab(tabs, "پشتیبانی", R.drawable.nav_support, this::showSupport);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2);
        tabParams.setMargins(dp(5), dp(3), dp(5), dp(5));
        shell.addView(tabs, tabParams);
        setContentView(shell);
        // showHome also resets nativePage and starts the first offers and notices requests.
        showHome();
        // A null state means a fresh launch, which gets the splash; a recreated activity skips it
        // and sets the dark bar colours that the splash would otherwise set when it ends.
        if (state == null) {
            showLaunchCover(pages);
        } else {
            getWindow().setStatusBarColor(INK);
            getWindow().setNavigationBarColor(INK);
        }
    }

    /**
     * Builds the home scroll view: header, hero slider, category tiles, promotion sliders,
     * discount section, freight banner and posters. Sections that depend on downloaded content
     * start hidden or with placeholders and are filled later by refreshOffers and the picture
     * updates.
     */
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
        // The margins keep the centred title clear of the header's side controls: the two 44dp
        // buttons sit at left margins 2dp and 43dp, the second ending at 87dp, hence 88dp on the
        // left; the 40dp logo with its 10dp margin ends 50dp from the right, inside the 64dp right
        // margin.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, dp(62));
        titleParams.leftMargin = dp(88);
        titleParams.rightMargin = dp(64);
        header.addView(titleWrap, titleParams);
        // Refreshes before opening so the page picks up the newest notices once the request
        // returns.
        FrameLayout bellButton = headerButton(R.drawable.header_bell, "اعلان\u200cهای سفارش", () -> {
            refreshNotices();
            openNative("notices", "اعلان\u200cهای سفارش");
        });
        // Starts hidden; updateUnreadDot shows it when anything unread is pending.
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
        addHeaderButton(header, headerButton(R.drawable.header_search, "جست\u200cوجوی محصول", this::showSearch), 43);
        root.addView(header);

        hero = column(CREAM);
        addSpaced(root, hero, 9);
        // An empty list with animate false renders one blank hero image; the banner drawable
        // appears only when a picture update arrives with no pictures.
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

        // The third argument picks the BrickArt drawing for the placeholder under each tile photo;
        // it is not the category index.
        LinearLayout categoriesOne = new LinearLayout(this);
        categoriesOne.setBaselineAligned(false);
        addProduct(categoriesOne, CATEGORY_NAMES[0], CATEGORY_SLUGS[0], 0);
        addProduct(categoriesOne, CATEGORY_NAMES[1], CATEGORY_SLUGS[1], 1);
        addProduct(categoriesOne, CATEGORY_NAMES[2], CATEGORY_SLUGS[2], 3);
        addSpaced(root, categoriesOne, 8);
        LinearLayout categoriesTwo = new LinearLayout(this);
        categoriesTwo.setBaselineAligned(false);
        addProduct(categoriesTwo, CATEGORY_NAMES[3], CATEGORY_SLUGS[3], 2);
        addProduct(categoriesTwo, CATEGORY_NAMES[4], CATEGORY_SLUGS[4], 4);
        addSpaced(root, categoriesTwo, 8);

        // The first argument registers the card under a key that updateHomePictures also uses, so
        // downloaded frames for that key later replace this static card.
        addSpaced(root, sliderSection("first", promotion("خرید مستقیم از کارخانه",
                "محصولات آجرستان را ببینید  \u2190", YELLOW, INK, () -> showCatalog(""), 1)), 16);
        addSpaced(root, sliderSection("second", promotion("خدمات نمایندگان آجرستان",
                "راهنمای خدمات و ارتباط با کارخانه  \u2190", 0xFFA50920, Color.WHITE,
                () -> openNative("representatives", "خدمات نمایندگان"), 2)), 22);
        // Hidden until renderOffers has live offers or the discount tab asks for the section.
        offers = column(CREAM);
        offers.setVisibility(View.GONE);
        addSpaced(root, offers, 18);
        addSpaced(root, buildFreightBanner(), 10);
        posters = column(CREAM);
        posters.setVisibility(View.GONE);
        addSpaced(root, posters, 18);
        // Opening the notice page also refreshes the home payload, which carries the notice text.
        addSpaced(root, sliderSection("notice",
                promotion("اطلاعیه", "خبرها و اطلاعیه\u200cهای آجرستان  \u2190", 0xFF252525, Color.WHITE, () -> {
                    openNative("factory-notice", "اطلاعیه آجرستان");
                    refreshOffers();
                }, 3)), 16);
        return view;
    }

    /**
     * Builds a 23dp icon centred in a ripple frame; the content description carries the button's
     * meaning for screen readers since it has no text.
     */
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

    /**
     * Places a 44 by 48 dp button against the header's left edge at the given margin in dp.
     */
    private void addHeaderButton(FrameLayout header, View button, int leftMargin) {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(dp(44), dp(48), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        params.leftMargin = dp(leftMargin);
        header.addView(button, params);
    }

    /**
     * Asks for a product name in a dialog. A blank entry opens the full catalog; otherwise the
     * search page opens and the catalog is refreshed, so renderSearch runs once at once and again
     * when the catalog request finishes.
     */
    private void showSearch() {
        EditText input = new EditText(this);
        input.setHint("نام محصول");
        input.setSingleLine(true);
        input.setPadding(dp(20), dp(12), dp(20), dp(12));
        new AlertDialog.Builder(this).setTitle("جست\u200cوجوی محصول").setView(input)
                .setNegativeButton("بستن", null)
                .setPositiveButton("جست\u200cوجو", (dialog, option) -> {
                    searchQuery = input.getText().toString().trim();
                    if (searchQuery.isEmpty()) showCatalog("");
                    else { openNative("search", "نتایج جست\u200cوجو"); refreshCatalog(); }
                }).show();
    }

    // Folds Arabic letter forms and spacing variants so searches match Persian titles.
    private String normalizedSearch(String value) {
        // Arabic yeh and kaf become their Persian forms, zero-width non-joiners become spaces,
        // runs of whitespace collapse to one space and the result is trimmed and lower-cased; two
        // words joined by a non-joiner and an extra space normalize to the same text as the words
        // with one space.
        return value.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9')
                .replace("\u200C", " ").replaceAll("\\s+", " ")
                .trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lists catalog products whose normalized title contains the normalized query, one button per
     * match; without a catalog it shows the loading or failure state. An empty normalized query
     * matches every product, because contains with an empty string is true.
     */
    private void renderSearch() {
        // catalogLoading decides between the loading line and the failure line with its retry
        // button.
        if (catalog == null) {
            addSpaced(nativeContent, label(catalogLoading ? "در حال دریافت محصولات\u2026" : "دریافت محصولات انجام نشد.",
                    15, INK, false), 12);
            if (!catalogLoading) nativeFooter.addView(nativeButton("تلاش دوباره", this::refreshCatalog));
            return;
        }
        String query = normalizedSearch(searchQuery);
        int found = 0;
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject product = catalog.optJSONObject(index);
            // Null entries are skipped; a missing title reads as an empty string and so only
            // matches an empty query.
            if (product != null && normalizedSearch(product.optString("title")).contains(query)) {
                found++;
                addSpaced(nativeContent, nativeButton(product.optString("title"), () -> showProduct(product.optInt("id"))), 8);
            }
        }
        if (found == 0) addSpaced(nativeContent, label("محصولی پیدا نشد.", 15, INK, false), 12);
        nativeFooter.addView(nativeButton("جست\u200cوجوی دوباره", this::showSearch));
    }

    /**
     * Rebuilds the hero slider from scratch and swaps it into the hero column, so callers can pass
     * a new picture list at any time. With more than one picture it adds a row of dots and starts
     * automatic flipping.
     */
    private void renderHero(List<Bitmap> incoming, boolean animate) {
        FrameLayout heroView = new FrameLayout(this) {
            // Keeps the hero at half of its width in height.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // The width spec is kept and the height forced to half of it: a 1080 px wide slot
                // gets a 540 px tall hero.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.round(MeasureSpec.getSize(widthSpec) / 2f), MeasureSpec.EXACTLY));
            }
        };
        heroView.setBackground(surface(0xFFECE4D9, 17));
        heroView.setClipToOutline(true);

        LinearLayout dotsRow = new LinearLayout(this);
        dotsRow.setGravity(Gravity.CENTER);
        ViewFlipper slider = new ViewFlipper(this) {
            // ViewFlipper's timed flips go through showNext, which calls setDisplayedChild, so
            // overriding it here keeps the dots in step with both timed and direct changes.
            @Override public void setDisplayedChild(int child) {
                super.setDisplayedChild(child);
                for (int index = 0; index < dotsRow.getChildCount(); index++) {
                    // The dot at the displayed index turns yellow and the rest white.
                    dotsRow.getChildAt(index).setBackground(surface(index == getDisplayedChild() ? YELLOW : Color.WHITE, 5));
                }
            }
        };
        for (Bitmap photo : incoming) {
            slider.addView(heroImage(photo, false), new FrameLayout.LayoutParams(-1, -1));
        }
        // Without pictures one placeholder slide is shown, carrying the banner drawable only when
        // animate is true.
        if (incoming.isEmpty()) {
            slider.addView(heroImage(null, animate), new FrameLayout.LayoutParams(-1, -1));
        }
        heroView.addView(slider, new FrameLayout.LayoutParams(-1, -1));
        // Dots and timed flipping are set up only for two or more slides; a single picture stays
        // still.
        if (slider.getChildCount() > 1) {
            for (int index = 0; index < slider.getChildCount(); index++) {
                View dot = new View(this);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(7), dp(7));
                dotParams.setMargins(dp(4), 0, dp(4), 0);
                dotsRow.addView(dot, dotParams);
            }
            heroView.addView(dotsRow, new FrameLayout.LayoutParams(-1, dp(24), Gravity.BOTTOM));
            // Selecting the first child here paints the first dot before the flipper starts;
            // slides change every 4000 ms.
            slider.setDisplayedChild(0);
            slider.setFlipInterval(4000);
            slider.setAutoStart(true);
        }
        hero.removeAllViews();
        hero.addView(heroView, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Creates one hero slide: the downloaded bitmap when given, else the bundled banner when
     * prominent is true, else an empty image over the hero background. Every slide opens the full
     * catalog on tap.
     */
    private ImageView heroImage(Bitmap fetchedImage, boolean prominent) {
        ImageView hero = new ImageView(this);
        hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (fetchedImage != null) hero.setImageBitmap(fetchedImage);
        else if (prominent) hero.setImageResource(R.drawable.home_banner);
        hero.setContentDescription("بنر آبنوس، مشاهده محصولات");
        hero.setOnClickListener(v -> showCatalog(""));
        return hero;
    }

    /**
     * Runs the automatic settings check at most once per visit to the foreground: the flag is
     * cleared in onStop, and a check still in flight is left to finish. The notice poll is
     * restarted and offers are refreshed on every resume.
     */
    @Override protected void onResume() {
        super.onResume();
        appInForeground = true;
        if (!checkedSettingsThisOpening && !checkingAppSettings) {
            checkedSettingsThisOpening = true;
            checkAppSettings(false);
        }
        // Removing before posting keeps a single poll chain even if onResume runs twice without
        // onPause; post runs the first poll right away.
        noticeHandler.removeCallbacks(noticePoll);
        noticeHandler.post(noticePoll);
        refreshOffers();
    }

    /**
     * Stopping the poll pairs with its restart in onResume; clearing appInForeground makes late
     * settings results skip their dialogs.
     */
    @Override protected void onPause() {
        appInForeground = false;
        noticeHandler.removeCallbacks(noticePoll);
        super.onPause();
    }

    /**
     * Clearing the flag lets the next return to the foreground run the automatic check again.
     */
    @Override protected void onStop() {
        checkedSettingsThisOpening = false;
        super.onStop();
    }

    /**
     * Fetches the remote app settings on a background thread, then on the main thread chooses
     * between an entry message popup and an update prompt. manual is true for the user's own
     * update-check taps, which never show the entry message popup and report outcomes in toasts.
     */
    private void checkAppSettings(boolean manual) {
        // Only one check runs at a time; a manual tap during a running check just gets a toast.
        if (checkingAppSettings) {
            if (manual) Toast.makeText(this, "در حال بررسی نسخهٔ اپ", Toast.LENGTH_SHORT).show();
            return;
        }
        checkingAppSettings = true;
        new Thread(() -> {
            JSONObject remoteConfig = null;
            try {
                // The response is capped at 32 KiB (32,768 bytes); a missing or unparsable body
                // leaves remoteConfig null.
                byte[] response = readPublicFile("https://shop.example/?rest_route=/abnous-app-settings/v1/config", 32_768);
                if (response != null) remoteConfig = new JSONObject(new String(response, StandardCharsets.UTF_8));
            } catch (JSONException ignored) {}

            final JSONObject config = remoteConfig;
            final JSONObject entryMessage = config == null ? null : config.optJSONObject("entry_message");
            final String messageId = entryMessage == null ? "" : entryMessage.optString("id");
            final String messageBody = entryMessage == null ? "" : entryMessage.optString("body");

            // These preferences hold the id of the last acknowledged message and when a message
            // popup was last shown.
            SharedPreferences preferences = getSharedPreferences("abnous_app_settings", MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long lastShownAt = preferences.getLong("entry_message_shown_at", 0);
            // A message counts as unread when it has an id and that id differs from the
            // acknowledged one; an empty id is never unread.
            final boolean unread = !messageId.isEmpty() && !messageId.equals(preferences.getString("entry_message_read_id", ""));

            // The entry message is only shown on automatic checks, never on a manual version check,
            // and again only once ENTRY_MESSAGE_INTERVAL_MS has passed since it was last shown.
            final boolean showMessage = !manual && unread && now - lastShownAt >= ENTRY_MESSAGE_INTERVAL_MS;
            // The picture is fetched only when the popup will actually be shown, with the extra
            // hosts allowed and a 4 MiB (4,194,304 byte) cap, and decoded to at most 1200 px on
            // its longer side.
            final String imageUrl = showMessage ? entryMessage.optString("image_url") : "";
            final Bitmap messagePicture = imageUrl.isEmpty() ? null : decodePicture(readPublicFile(imageUrl, 4_194_304, true), 1200);
            runOnUiThread(() -> {
                // Cleared before any early return so the next check can start.
                checkingAppSettings = false;
                if (!appInForeground || isFinishing() || isDestroyed()) return;
                // The flag is still clear when onStop ran during this request and the following
                // onResume skipped its own check because this one was busy; the result then counts
                // for the new visit, and if it came from a manual tap the skipped automatic check
                // is started now.
                if (!checkedSettingsThisOpening) {
                    checkedSettingsThisOpening = true;
                    if (manual) checkAppSettings(false);
                }

                // A failed fetch changes nothing; only manual checks report it.
                if (config == null) {
                    if (manual) Toast.makeText(this, "بررسی نسخه ممکن نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject update = config.optJSONObject("android_update");
                // Re-read here rather than reusing the worker's unread value, so an
                // acknowledgement made while the request ran is respected; the pending message
                // ignores the one-hour gap, which only limits the popup.
                pendingManagementMessage = !messageId.isEmpty()
                        && !messageId.equals(preferences.getString("entry_message_read_id", ""))
                        ? entryMessage : null;
                updateUnreadDot();

                // Manual checks go straight to the update prompt and leave any entry message to
                // the notices page.
                if (manual) {
                    showAppUpdate(update, true);
                    return;
                }
                // A popup already on screen is left alone, and no update prompt is stacked over
                // it.
                if (entryMessagePopup != null && entryMessagePopup.isShowing()) return;

                // The popup needs a body or a decoded picture; otherwise the update prompt is
                // considered directly.
                if (showMessage && (!messageBody.isEmpty() || messagePicture != null)) {
                    String title = entryMessage.optString("title").trim();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                            .setTitle(title.isEmpty() ? "پیام آبنوس" : title)
                            .setPositiveButton("متوجه شدم", (ignored, which) -> {
                                preferences.edit().putString("entry_message_read_id", messageId).apply();
                                pendingManagementMessage = null;
                                updateUnreadDot();
                            });
                    // Text alone uses the plain message; with a picture the custom scrolling view
                    // carries both.
                    if (messagePicture == null) dialog.setMessage(messageBody);
                    else dialog.setView(entryMessageContent(messagePicture, messageBody));
                    entryMessagePopup = dialog.create();
                    // The update prompt waits until the popup closes, so the two never overlap.
                    entryMessagePopup.setOnDismissListener(ignored -> {
                        entryMessagePopup = null;
                        showAppUpdate(update, false);
                    });
                    entryMessagePopup.show();
                    // The show time is stored when the popup appears, acknowledged or not, so an
                    // ignored message returns after an hour.
                    preferences.edit().putLong("entry_message_shown_at", System.currentTimeMillis()).apply();
                } else {
                    showAppUpdate(update, false);
                }
            });
        }, "abnous-app-settings").start();
    }

    /**
     * Lays out the popup picture above the optional body text inside a scroll view. The picture
     * keeps its aspect ratio and is capped at 360dp or half the screen height, whichever is
     * smaller; on a 2000 px tall screen at density 3 that is min(1080, 1000) = 1000 px.
     */
    private ScrollView entryMessageContent(Bitmap picture, String body) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int padding = dp(24);
        column.setPadding(padding, dp(12), padding, dp(12));

        ImageView image = new ImageView(this);
        image.setImageBitmap(picture);
        image.setContentDescription("عکس پیام آبنوس");
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(Math.min(dp(360), getResources().getDisplayMetrics().heightPixels / 2));
        column.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        if (!body.isEmpty()) {
            TextView text = new TextView(this);
            text.setText(body);
            text.setTextSize(16);
            text.setPadding(0, dp(12), 0, 0);
            column.addView(text);
        }

        scroll.addView(column);
        return scroll;
    }

    /**
     * Compares the advertised version_code with the installed versionCode and, when it is newer
     * and the download address passes the checks below, shows the update card. pendingUpdate is
     * set from the same comparison before the address check, so the unread dot reflects a newer
     * version even when its address is rejected.
     */
    private void showAppUpdate(JSONObject update, boolean manualCheck) {
        if (!appInForeground || isFinishing() || isDestroyed()) return;
        final int releaseCode;
        try {
            android.content.pm.PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            releaseCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException impossible) {
            // Reading the app's own package info is not expected to fail; if it does, no prompt is
            // shown.
            return;
        }
        // A missing update object or version_code reads as 0, which is not newer than any
        // installed code of 0 or more.
        int available = update == null ? 0 : update.optInt("version_code");
        pendingUpdate = available > releaseCode;
        updateUnreadDot();
        if (available <= releaseCode) {
            if (manualCheck) Toast.makeText(this, "نسخهٔ جدیدی برای دریافت موجود نیست.", Toast.LENGTH_LONG).show();
            return;
        }

        // Only APK files served over HTTPS from the shop's own hosts are accepted.
        final Uri download = Uri.parse(update.optString("download_url"));
        String path = download.getPath();
        // The address must use https, carry no user info, name one of the four listed hosts
        // exactly and have a path ending in .apk after lower-casing, so a path ending in .APK also
        // passes; a rejected address stops silently unless the check was manual.
        if (!"https".equals(download.getScheme())
                || download.getUserInfo() != null
                || !Arrays.asList("shop.example", "shop-alt.example", "www.shop.example", "www.shop-alt.example").contains(download.getHost())
                || path == null
                || !path.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            if (manualCheck) Toast.makeText(this, "لینک دریافت نسخه معتبر نیست.", Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences preferences = getSharedPreferences("abnous_app_settings", MODE_PRIVATE);
        final String versionName = update.optString("version_name").trim();
        // The download starts only from the card's primary button, with the parsed address, the
        // new version code and its trimmed name.
        showUpdateCard(
                versionName,
                update.optString("notes").trim(),
                () -> downloadAppUpdate(download, available, versionName));
        // Records the version that was offered, after the card is shown.
        preferences.edit().putInt("update_version", available).apply();
    }

    /**
     * Shows a dimmed, rounded dialog without a title, holding a gradient header, optional version
     * badge and notes, and download and later buttons. The primary button dismisses the dialog
     * before starting the download.
     */
    private void showUpdateCard(String versionName, String notes, Runnable startDownload) {
        Dialog sheet = new Dialog(this);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = column(0xFFFFFAF3);
        panel.setBackground(surface(0xFFFFFAF3, 26));
        panel.setClipToOutline(true);
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (Build.VERSION.SDK_INT >= 28) {
            panel.setAccessibilityPaneTitle("نسخهٔ جدید آبنوس");
        }

        LinearLayout hero = column(0xFF4F2B20);
        hero.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TR_BL,
                new int[]{0xFF73412D, 0xFF3F221B}));
        hero.setPadding(dp(20), dp(20), dp(20), dp(20));

        LinearLayout brandRow = new LinearLayout(this);
        brandRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.launcher_brand);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brandRow.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView versionBadge = label("نسخهٔ \u2066" + versionName + "\u2069", 14, 0xFF40291A, true);
        versionBadge.setPadding(dp(11), dp(5), dp(11), dp(5));
        versionBadge.setBackground(surface(0xFFFFE9A4, 20));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeParams.setMarginStart(dp(12));
        // The badge is added only for a non-empty version name, so no empty pill is drawn.
        if (!versionName.isEmpty()) brandRow.addView(versionBadge, badgeParams);
        hero.addView(brandRow);

        TextView title = label("نسخهٔ جدید آبنوس", 23, 0xFFFFFAF3, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        addSpaced(hero, title, 14);
        panel.addView(hero);

        LinearLayout body = column(0xFFFFFAF3);
        body.setPadding(dp(20), dp(16), dp(20), dp(14));
        if (!notes.isEmpty()) {
            body.addView(label("تغییرات این نسخه", 15, 0xFF593828, true));
            TextView summary = label(notes, 15, INK, false);
            summary.setLineSpacing(dp(4), 1f);
            addSpaced(body, summary, 6);
        }

        TextView primary = nativeButton("دانلود به‌روزرسانی", () -> {
            sheet.dismiss();
            startDownload.run();
        });
        primary.setGravity(Gravity.CENTER);
        primary.setBackground(touchSurface(YELLOW, 13));
        // Without notes the button is the first child of the body and needs no top gap.
        addSpaced(body, primary, notes.isEmpty() ? 0 : 18);

        TextView later = nativeButton("بعداً", sheet::dismiss);
        later.setGravity(Gravity.CENTER);
        later.setTextColor(0xFF684536);
        later.setBackground(touchSurface(0xFFF2E8DD, 13));
        addSpaced(body, later, 8);
        panel.addView(body);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(surface(0xFFFFFAF3, 26));
        scroll.setClipToOutline(true);
        scroll.addView(panel);
        sheet.setContentView(scroll);
        sheet.show();
        // The window is adjusted after show(); the transparent background lets the rounded panel's
        // corners show, and the width is the smaller of 440dp and the screen minus 36dp, so a
        // 360dp wide screen gets 324dp.
        Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.62f);
            int width = getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(dp(440), width - dp(36)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Hands the download to the system DownloadManager and remembers the download id with its
     * version, so tapping the button again for the same version reports the existing download
     * instead of queuing another.
     */
    private void downloadAppUpdate(Uri uri, int releaseCode, String releaseName) {
        DownloadManager manager = getSystemService(DownloadManager.class);
        if (manager == null) {
            Toast.makeText(this, "مدیریت دانلود گوشی در دسترس نیست.", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences preferences = getSharedPreferences("abnous_app_settings", MODE_PRIVATE);

        try {
            // Reuse a running or finished download of the same version instead of starting another.
            long previous = preferences.getLong("apk_download_id", -1);
            // Only a stored id for the same version code is checked; a different version goes
            // straight to a new download.
            if (previous >= 0 && preferences.getInt("apk_download_version", 0) == releaseCode) {
                try (Cursor status = manager.query(new DownloadManager.Query().setFilterById(previous))) {
                    if (status != null && status.moveToFirst()) {
                        int current = status.getInt(status.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        // Any status except failed (pending, running, paused or successful) counts
                        // as usable; a failed download, or one the manager no longer lists, falls
                        // through to a new request.
                        if (current != DownloadManager.STATUS_FAILED) {
                            Toast.makeText(this,
                                    current == DownloadManager.STATUS_SUCCESSFUL
                                            ? "فایل آماده است. آن را از اعلان دانلود یا پوشهٔ دانلودها باز کنید."
                                            : "دانلود این نسخه در حال انجام است.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }

            String directory = Environment.DIRECTORY_DOWNLOADS;
            // The name carries the version code and the current time, so repeated downloads of the
            // same version get distinct file names.
            String fileName = "Abnous-Update-" + releaseCode + "-" + System.currentTimeMillis() + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(releaseName.isEmpty() ? "به‌روزرسانی آبنوس" : "آبنوس · نسخهٔ " + releaseName)
                    .setDescription("پس از پایان دانلود، برای نصب روی اعلان بزنید.")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes to the public Downloads folder; older releases use the
            // app's own external files directory.
            if (Build.VERSION.SDK_INT >= 29) {
                request.setDestinationInExternalPublicDir(directory, fileName);
            } else {
                request.setDestinationInExternalFilesDir(this, directory, fileName);
            }

            long id = manager.enqueue(request);
            // The id and version are saved only after enqueue returns.
            preferences.edit().putLong("apk_download_id", id).putInt("apk_download_version", releaseCode).apply();
            Toast.makeText(this, "دانلود شروع شد. پس از پایان، اعلان دانلود را باز کنید.", Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException failed) {
            Toast.makeText(this, "شروع دانلود ممکن نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the notice list tied to the current customer session and fetches it in the background.
     * The session key is the cookie string sent to the API endpoint, taken only while signedIn is
     * true; a change of key clears the stored notices before anything else.
     */
    private void refreshNotices() {
        String current = signedIn() ? CookieManager.getInstance().getCookie(API_ENDPOINT) : null;
        if (!Objects.equals(noticeSession, current)) {
            noticeSession = current;
            notices = null;
            noticeAccount = 0;
            noticesFailed = false;
            updateUnreadDot();
            if ("notices".equals(nativePage)) renderNative();
        }
        // With no session: if one existed before, the session is treated as expired; otherwise
        // there is nothing to fetch.
        if (current == null) {
            if (getPreferences(MODE_PRIVATE).getBoolean(HAD_CUSTOMER_SESSION, false)) {
                expireCustomerSession(null);
            }
            return;
        }
        // Remembering that a session existed lets a later disappearance be recognised as expiry.
        getPreferences(MODE_PRIVATE).edit().putBoolean(HAD_CUSTOMER_SESSION, true).apply();
        // One request at a time; a session change found when it returns starts a fresh request.
        if (noticesLoading) return;
        noticesLoading = true;
        final String sessionForRequest = current;
        new Thread(() -> {
            JSONObject result = null;
            try {
                // The captured cookie string is sent as the session, so a login or logout during
                // the request cannot switch accounts mid-flight.
                JSONObject response = postForm(API_ENDPOINT, Collections.singletonMap(
                        "action", "ss_app_order_notices"), null, false, sessionForRequest);
                if (response.optBoolean("success")) result = response.optJSONObject("data");
            } catch (Exception error) {
                result = null;
            }
            final JSONObject fetched = result;
            runOnUiThread(() -> {
                noticesLoading = false;
                if (isFinishing() || isDestroyed()) return;
                // The session changed while loading; start over with the current one.
                String latestSession = CookieManager.getInstance().getCookie(API_ENDPOINT);
                // The result is kept only if its session both matches noticeSession and is still
                // the live cookie; otherwise refreshNotices runs again, which resets state for the
                // new session and fetches anew.
                if (!sessionForRequest.equals(noticeSession) || !sessionForRequest.equals(latestSession)) {
                    refreshNotices();
                    return;
                }
                // A missing response, an account number below 1 or a missing items array counts as
                // failure; on failure the previous notices and account number stay as they were.
                noticesFailed = fetched == null
                        || fetched.optInt("account") < 1
                        || fetched.optJSONArray("items") == null;
                if (!noticesFailed) {
                    noticeAccount = fetched.optInt("account");
                    notices = fetched.optJSONArray("items");
                }
                // An open notices page redraws, which also updates the dot; elsewhere only the dot
                // is updated.
                if ("notices".equals(nativePage)) renderNative();
                else updateUnreadDot();
            });
        }, "abnous-notices").start();
    }

    /**
     * Read flags live in the activity's preferences and default to unread.
     */
    private boolean noticeRead(JSONObject notice) {
        return getPreferences(MODE_PRIVATE).getBoolean(noticeReadKey(notice), false);
    }

    private String noticeReadKey(JSONObject notice) {
        // Keys combine the account number with the notice key, so two accounts on one device keep
        // separate read flags; account 7 and key "a" give notice_read_7_a.
        return "notice_read_" + noticeAccount + "_" + notice.optString("key");
    }

    /**
     * The header dot shows when a newer version is pending, an entry message is unacknowledged, or
     * any loaded notice has no read flag; the loop stops at the first unread notice.
     */
    private void updateUnreadDot() {
        boolean unread = pendingUpdate || pendingManagementMessage != null;
        if (notices != null) {
            for (int index = 0; index < notices.length(); index++) {
                JSONObject notice = notices.optJSONObject(index);
                if (notice != null && !noticeRead(notice)) {
                    unread = true;
                    break;
                }
            }
        }

        if (unreadDot != null) unreadDot.setVisibility(unread ? View.VISIBLE : View.GONE);
    }

    /**
     * Signals that a request needs a customer session. expired marks the case where
     * expireCustomerSession has already been scheduled and will open the login page itself, so
     * showOrderError shows no dialog for it.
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

    /**
     * Fills the notices page: an unacknowledged entry message first, then the update check row,
     * then a sign-in prompt or the notices. Drawing the list marks every listed notice as read, so
     * the highlighted card colour appears on the first view only.
     */
    private void renderNotices() {
        final JSONObject message = pendingManagementMessage;
        if (message != null) {
            addSpaced(nativeContent,
                    label(message.optString("title", "پیام مدیریت"), 17, INK, true), 8);
            addSpaced(nativeContent, label(message.optString("body"), 15, INK, false), 8);
            // Acknowledging here has the same effect as the popup's button: the id is stored and
            // the message leaves the page and the dot.
            addSpaced(nativeContent, nativeButton("متوجه شدم", () -> {
                getSharedPreferences("abnous_app_settings", MODE_PRIVATE).edit()
                        .putString("entry_message_read_id", message.optString("id")).apply();
                pendingManagementMessage = null;
                updateUnreadDot();
                renderNative();
            }), 8);
        }
        accountRow("بررسی به‌روزرسانی", "↻", 0xff795c18, () -> checkAppSettings(true));
        if (!signedIn()) {
            addSpaced(nativeContent,
                    label("برای دیدن اعلان‌های سفارش وارد حساب خود شوید.", 15, INK, false), 12);
            nativeFooter.addView(nativeButton("ورود به حساب",
                    () -> openNative("customer-login", "ورود به شهریار من")));
            return;
        }
        // Failure wins over loading, and loading over an empty list, when picking the status line.
        if (noticesFailed || (notices == null || notices.length() == 0)) {
            final String empty = noticesFailed
                    ? "به‌روزرسانی اعلان‌ها انجام نشد."
                    : notices == null
                    ? "در حال دریافت اعلان‌ها…"
                    : "هنوز اعلانی برای سفارش‌های شما ثبت نشده است.";
            addSpaced(nativeContent,
                    label(empty, 15, INK, false), 12);
        }
        if (notices != null) {
            // Each card's colour uses the read state from before this render, and all new flags
            // are written in one edit after the loop.
            final SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            for (int i = 0; i < notices.length(); i++) {
                final JSONObject notice = notices.optJSONObject(i);
                if (notice == null) continue;
                final boolean read = noticeRead(notice);
                final LinearLayout card = paymentCard(read ? Color.WHITE : 0xfffff4d4);
                card.addView(label("سفارش شماره " + notice.optInt("order"), 15, INK, true));
                addSpaced(card, label(notice.optString("label"), 14, INK, false), 4);
                card.setOnClickListener(view -> showCustomerAccount());
                addSpaced(nativeContent, card, 8);
                editor.putBoolean(noticeReadKey(notice), true);
            }
            editor.apply();
            // Recomputing after the writes clears the dot when these notices were the only unread
            // items.
            updateUnreadDot();
        }
        nativeFooter.addView(nativeButton("تازه‌سازی اعلان‌ها", this::refreshNotices));
    }

    /**
     * Covers the pages with a yellow splash for 950 ms, hiding the home view and switching the
     * system bars to yellow with dark icons, then restores the dark bars and shows home.
     */
    private void showLaunchCover(FrameLayout root) {
        final FrameLayout splash = new FrameLayout(this);
        launchCover = splash;
        splash.setBackgroundColor(YELLOW);
        splash.setClickable(true);
        splash.setContentDescription("شهریار سفال");
        home.setVisibility(View.INVISIBLE);
        final ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.launch_brand);
        splash.addView(brand, new FrameLayout.LayoutParams(dp(256), dp(256), Gravity.CENTER));
        root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        getWindow().setStatusBarColor(YELLOW);
        getWindow().setNavigationBarColor(YELLOW);
        // The light navigation bar flag exists from API 26; on older releases only the status bar
        // icons are darkened.
        getWindow().getDecorView().setSystemUiVisibility((Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        splash.postDelayed(() -> {
            // The delayed removal does nothing if the cover was replaced or cleared (onDestroy
            // sets it to null) or the activity is finishing.
            if (launchCover != splash || isFinishing()) return;
            root.removeView(splash);
            launchCover = null;
            getWindow().setStatusBarColor(INK);
            getWindow().setNavigationBarColor(INK);
            getWindow().getDecorView().setSystemUiVisibility(0);
            showHome();
        }, 950);
    }

    /**
     * Builds a tappable promotion card with a title, detail line and artwork; art 3 uses the
     * megaphone drawable and other values draw BrickArt.
     */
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

    /**
     * Adds a category tile to a row: a BrickArt drawing sits under an empty photo view, so the
     * drawing shows until a category picture is set. The photo is registered under its slug for
     * showHomePictures.
     */
    private void addProduct(LinearLayout row, String title, String category, int art) {
        final LinearLayout card = column(0);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(4), dp(6), dp(4), dp(4));
        card.setBackground(touchSurface(Color.WHITE, 14));
        final FrameLayout imageBox = new FrameLayout(this);
        imageBox.addView(new BrickArt(art), new FrameLayout.LayoutParams(-1, -1));
        final ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        imageBox.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        categoryPhotos.put(category, photo);
        card.addView(imageBox, new LinearLayout.LayoutParams(-1, dp(74)));
        TextView name = label(title, 13, INK, true);
        name.setGravity(Gravity.CENTER);
        name.setPadding(dp(2), dp(3), dp(2), dp(3));
        card.addView(name, new LinearLayout.LayoutParams(-1, -2));
        card.setContentDescription(title);
        card.setOnClickListener(view -> showCatalog(category));
        final LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -1, 1);
        cellParams.setMargins(dp(3), 0, dp(3), 0);
        row.addView(card, cellParams);
    }

    /**
     * Returns to the home screen: clears the native page, hides the discount section when it holds
     * only a status message, updates the account tab, requests offers if they were never
     * requested, and refreshes notices.
     */
    private void showHome() {
        homeTab.setBackground(touchSurface(YELLOW, 15));
        nativePage = "";
        nativePane.setVisibility(View.GONE);
        offersOnly = false;
        // offersMessage is attached only while the section shows a loading or empty message; live
        // offers keep the section visible.
        if (offersMessage != null && offersMessage.getParent() == offers) offers.setVisibility(View.GONE);
        updateAccountTab();
        if (!offersRequested && accountTab != null) refreshOffers();
        home.setVisibility(View.VISIBLE);
        refreshNotices();
    }

    /**
     * Creates an equal-width text tab with its icon above the label; renderPosters reuses it for
     * its previous and next buttons.
     */
    private TextView addTab(LinearLayout bar, String name, int icon, Runnable action) {
        TextView item = label(name, 12, INK, true);
        item.setGravity(Gravity.CENTER);
        item.setMinHeight(dp(58));
        item.setPadding(0, dp(5), 0, dp(4));
        item.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        item.setCompoundDrawablePadding(dp(3));
        item.setBackground(touchSurface(Color.WHITE, 12));
        item.setOnClickListener(view -> action.run());
        bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return item;
    }

    /**
     * Reports a customer session when any cookie stored for HOME has a name starting with the
     * logged-in prefix, after trimming the space that follows each semicolon. It reports false
     * while an expired session is being cleared, so work started in that window sees the user as
     * signed out.
     */
    private boolean signedIn() {
        if (clearingExpiredSession) return false;
        final String cookies = CookieManager.getInstance().getCookie(HOME);
        if (cookies == null) return false;
        for (String cookie : cookies.split(";")) {
            if (cookie.trim().startsWith("wordpress_logged_in_")) return true;
        }
        return false;
    }

    /**
     * Clears a customer session found to be invalid and sends the user to login with an expiry
     * note. With no bound session it acts only when signedIn is already false; with one it acts
     * only if that cookie string is still current, so a 401 from an old session cannot sign out a
     * newer login. It does nothing while registering or logging in, or while a clear is already
     * running.
     */
    private void expireCustomerSession(String boundSession) {
        final CookieManager cookies = CookieManager.getInstance();
        final String currentSession = cookies.getCookie(API_ENDPOINT);
        if (isDestroyed() || isFinishing() || membershipBusy || clearingExpiredSession
                || (boundSession == null ? signedIn()
                : !Objects.equals(boundSession, currentSession))) return;
        // Request counters are bumped so loads still in flight discard their results, and account,
        // profile, notice and order data plus picked receipts are dropped before the cookies go.
        clearingExpiredSession = true;
        getPreferences(MODE_PRIVATE).edit().remove(HAD_CUSTOMER_SESSION).apply();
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
        // Removal is asynchronous; the callback flushes the store, ends the clearing window and
        // opens login, returning to checkout afterwards when the user was there.
        cookies.removeAllCookies(removed -> {
            cookies.flush();
            clearingExpiredSession = false;
            if (isDestroyed() || isFinishing()) return;
            returnToCheckout = "checkout".equals(nativePage);
            showExpiredSessionMessage = true;
            openNative("customer-login", "ورود به حساب مشتری");
        });
    }

    /**
     * Called on worker threads: schedules the session clear on the main thread and returns the
     * exception the caller throws, already marked as expired.
     */
    private CheckoutSignInRequired expiredSession(String boundSession) {
        runOnUiThread(() -> expireCustomerSession(boundSession));
        return new CheckoutSignInRequired(true);
    }

    /**
     * The label follows the session state and the tab is highlighted on any page whose key starts
     * with account.
     */
    private void updateAccountTab() {
        if (accountTab != null) {
            accountTab.setText(signedIn() ? "شهریار من" : "عضویت");
            accountTab.setBackground(touchSurface(nativePage.startsWith("account") ? YELLOW : Color.WHITE, 13));
        }
    }

    /**
     * Shows home in discount mode: the home tab loses its highlight, a loading message is placed
     * if the section is empty, and the view scrolls to the section after layout, since
     * offers.getTop is only meaningful once laid out.
     */
    private void showOffers() {
        showHome();
        offersOnly = true;
        homeTab.setBackground(touchSurface(Color.WHITE, 12));
        if (offers.getChildCount() == 0) {
            offersMessage = label("در حال دریافت تخفیفات…", 15, INK, false);
            offers.addView(offersMessage);
        }
        offers.setVisibility(View.VISIBLE);
        offers.post(() -> home.smoothScrollTo(0, offers.getTop()));
        refreshOffers();
    }

    /**
     * Builds the pane used by every non-home page: a title row with a back label, a scrolling
     * content column and a white footer; renderNative clears and refills content and footer each
     * time.
     */
    private LinearLayout buildNativePane() {
        final LinearLayout pane = column(CREAM);
        pane.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        final LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(14), dp(8), dp(14), dp(8));
        nativeTitle = label("", 19, INK, true);
        header.addView(nativeTitle, new LinearLayout.LayoutParams(0, -2, 1));
        final TextView back = label("بازگشت", 14, INK, true);
        back.setPadding(dp(12), dp(9), dp(12), dp(9));
        back.setOnClickListener(view -> onBackPressed());
        header.addView(back);
        pane.addView(header);
        final ScrollView scroll = new ScrollView(this);
        nativeContent = column(CREAM);
        nativeContent.setPadding(dp(14), dp(8), dp(14), dp(16));
        scroll.addView(nativeContent);
        pane.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        nativeFooter = column(Color.WHITE);
        nativeFooter.setPadding(dp(14), dp(8), dp(14), dp(8));
        pane.addView(nativeFooter);
        return pane;
    }

    private void showCatalog(String category) {
        // The category filter is set before opening, so the first render already uses it.
        activeCategory = category;
        openNative("catalog", "محصولات شهریار");
        refreshCatalog();
    }

    private void showProduct(int id) {
        activeProduct = id;
        openNative("product", "انتخاب تعداد");
        // The catalog is reloaded only when the product is not in the list currently held.
        if (findProduct(id) == null) refreshCatalog();
    }

    /**
     * The cart page needs catalog prices and stock, so it refreshes the catalog each time it
     * opens.
     */
    private void showCart() { openNative("cart", "سبد کالا"); refreshCatalog(); }

    /**
     * Switches to a native page: removes the home tab highlight, records the page key, updates the
     * account tab, hides home and renders the page. Callers that need data start their requests
     * after this, so the first render shows a loading state.
     */
    private void openNative(String page, String title) {
        homeTab.setBackground(touchSurface(Color.WHITE, 12));
        nativePage = page;
        updateAccountTab();
        home.setVisibility(View.GONE);
        nativePane.setVisibility(View.VISIBLE);
        nativeTitle.setText(title);
        renderNative();
    }

    /**
     * Downloads the catalog (at most 1 MiB, 1,048,576 bytes) on a background thread. Only one load
     * runs at a time; when no catalog is held yet the current page is redrawn first so it shows
     * the loading line.
     */
    private void refreshCatalog() {
        if (catalogLoading) return;
        catalogLoading = true;
        if (catalog == null) renderNative();
        new Thread(() -> {
            final byte[] response = readPublicFile("https://shop.example/?rest_route=/shop-app/v1/catalog", 1024 * 1024);
            JSONArray data = null;
            if (response != null) try { data = new JSONArray(new String(response, StandardCharsets.UTF_8)); }
            catch (Exception ignored) {}
            final JSONArray finalData = data;
            runOnUiThread(() -> {
                catalogLoading = false;
                if (isFinishing() || isDestroyed()) return;
                // The result replaces the catalog even when it is null, so a failed fetch puts
                // catalog pages into the failure state with a retry button.
                catalog = finalData;
                // Only pages built from catalog data are redrawn; the product page is redrawn only
                // while it holds two or fewer children, meaning just a loading or not-found
                // message, so a quantity being edited is not wiped.
                if ("catalog".equals(nativePage) || "search".equals(nativePage)
                        || "cart".equals(nativePage)
                        || ("product".equals(nativePage) && nativeContent.getChildCount() <= 2))
                    renderNative();
            });
        }, "shahriar-catalog").start();
    }

    /**
     * Rebuilds the current native page from state. Pages that do not need the catalog are
     * dispatched first; an empty cart is handled before the catalog check, so it shows even while
     * the catalog loads; the remaining pages wait for a catalog.
     */
    private void renderNative() {
        if (nativePage.isEmpty()) return;
        final boolean customerPage = "account".equals(nativePage);
        final boolean freightPage = "freight".equals(nativePage);
        ((View) nativeTitle.getParent()).setVisibility(customerPage || freightPage
                ? View.GONE : View.VISIBLE);
        // Account and freight pages draw their own header, so the shared title row is hidden
        // there; the footer is hidden on the freight page and on every page whose key starts with
        // account.
        nativeFooter.setVisibility(freightPage || nativePage.startsWith("account")
                ? View.GONE : View.VISIBLE);
        // Content and footer are cleared and the scroll reset, so each rebuild starts empty at the
        // top.
        nativeContent.removeAllViews();
        nativeFooter.removeAllViews();
        ((ScrollView) nativeContent.getParent()).scrollTo(0, 0);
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
        if (NATIVE_SUPPORT_TRACK.equals(nativePage)) { renderSupportTracking(); return; }
        if ("customer-login".equals(nativePage)) { renderCustomerLogin(); return; }
        if ("membership".equals(nativePage)) { renderMembership(); return; }
        if ("payment".equals(nativePage)) { renderPayment(); return; }
        if ("orders".equals(nativePage)) { renderOrders(); return; }
        if ("cart".equals(nativePage) && cart.length() == 0) {
            nativeContent.addView(label("سبد کالا خالی است.", 16, INK, false));
            nativeFooter.addView(nativeButton("مشاهده محصولات", () -> showCatalog("")));
            addOrdersButton();
            return;
        }
        if (catalog == null) {
            nativeContent.addView(label(catalogLoading ? "در حال دریافت اطلاعات محصولات…"
                    : "دریافت اطلاعات محصولات ممکن نیست.", 16, INK, false));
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

    /**
     * Opening the account page clears the order filter and reloads dashboard data.
     */
    private void showCustomerAccount() {
        accountFilter = -1;
        openNative("account", "حساب کاربری من");
        loadAccount();
    }

    /**
     * Fetches the customer dashboard with the current cookie string. A new request number
     * supersedes earlier ones, and accountData is cleared first so the order pages show the
     * loading line. On failure accountData stays null with loading off, which shows the failure
     * message and retry button.
     */
    private void loadAccount() {
        String cookies = CookieManager.getInstance().getCookie(API_ENDPOINT);
        int request = ++accountRequest;
        accountData = null;
        accountLoading = true;
        renderNative();
        new Thread(() -> {
            JSONObject decoded = null;
            try {
                JSONObject response = postForm(API_ENDPOINT, Collections.singletonMap("action", "ss_app_customer_dashboard"), null, false, cookies);
                if (response.optBoolean("success")) decoded = response.optJSONObject("data");
            } catch (Exception ignored) {
            }
            JSONObject result = decoded;
            // The result is applied only when this is still the newest request, the activity is
            // alive and the cookie string is unchanged; the three pages that read accountData then
            // redraw if open.
            runOnUiThread(() -> {
                // Drop results of a superseded request or of a session that changed meanwhile.
                if (isDestroyed() || isFinishing() || request != accountRequest || !Objects.equals(cookies, CookieManager.getInstance().getCookie(API_ENDPOINT))) return;
                accountData = result; accountLoading = false;
                if ("account".equals(nativePage) || "account-orders".equals(nativePage) || "account-payments".equals(nativePage)) renderNative();
            });
        }, "shop-account").start();
    }

    /**
     * Adds a tappable row with a coloured badge, title and chevron to the page content. The marks
     * ♧ and ◇ are replaced with white-tinted bell and package drawables; a yellow badge gets dark
     * text and other colours white.
     */
    private void accountRow(String text, String mark, int color, Runnable action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(9), dp(7), dp(13), dp(7));
        row.setMinimumHeight(dp(55)); row.setBackground(touchSurface(Color.WHITE, 17)); row.setElevation(dp(2));
        TextView badge = label(mark, 23, color == YELLOW ? INK : Color.WHITE, true); badge.setGravity(Gravity.CENTER);
        badge.setBackground(surface(color, 11));
        int markRes = "♧".equals(mark) ? R.drawable.header_bell : "◇".equals(mark) ? R.drawable.order_package : 0;
        if (markRes != 0) {
            badge.setText("");
            // mutate gives this drawable its own state, so the white tint does not change the same
            // icon where it is used elsewhere.
            Drawable glyph = getDrawable(markRes).mutate();
            glyph.setTint(Color.WHITE);
            int size = dp(21);
            glyph.setBounds(0, 0, size, size);
            badge.setPadding(dp(10), 0, 0, 0);
            badge.setCompoundDrawables(glyph, null, null, null);
        }
        row.addView(badge, new LinearLayout.LayoutParams(dp(42), dp(39)));
        TextView title = label(text, 16, INK, true); title.setPaddingRelative(dp(12), 0, dp(6), 0);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView chevron = label("‹", 26, INK, false); row.addView(chevron);
        row.setContentDescription(text); row.setFocusable(true); row.setOnClickListener(ignored -> action.run()); addSpaced(nativeContent, row, 8);
    }

    /**
     * Builds the account home: a brand card, a gradient card with the customer's name, phone and
     * edit button, the menu rows and a logout button. Name and phone come from accountData and
     * fall back to a generic line while it is not loaded.
     */
    private void renderCustomerAccount() {
        LinearLayout brand = paymentCard(YELLOW); LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.app_icon); header.addView(logo, new LinearLayout.LayoutParams(dp(45), dp(45)));
        LinearLayout titles = column(0); titles.setPaddingRelative(dp(8), 0, 0, 0);
        titles.addView(label("کارخانه نمونه", 18, INK, true));
        titles.addView(label("تولیدکننده انواع آجر سفال و لفتون", 12, INK, false));
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        brand.addView(header); nativeContent.addView(brand);

        LinearLayout account = paymentCard(0xFFAF2915); GradientDrawable gold = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFD66E42, 0xFFA52012, 0xFFC33815}); gold.setCornerRadius(dp(18)); account.setBackground(gold);
        TextView summaryTitle = label("حساب کاربری من", 22, Color.WHITE, true); summaryTitle.setGravity(Gravity.CENTER); account.addView(summaryTitle);
        TextView hint = label("مدیریت سفارش‌ها، پرداخت‌ها و اطلاعات شخصی", 13, Color.WHITE, false); hint.setGravity(Gravity.CENTER); addSpaced(account, hint, 4);
        LinearLayout identity = paymentCard(Color.WHITE); LinearLayout who = new LinearLayout(this); who.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(this); avatar.setImageResource(R.drawable.nav_account); avatar.setBackground(surface(YELLOW, 30)); avatar.setPadding(dp(11), dp(11), dp(11), dp(11));
        who.addView(avatar, new LinearLayout.LayoutParams(dp(49), dp(49))); LinearLayout personText = column(0); personText.setPaddingRelative(dp(10), 0, 0, 0);
        personText.addView(label(accountData == null ? "اطلاعات حساب مشتری" : accountData.optString("name"), 18, INK, true));
        String phone = accountData == null ? "" : accountData.optString("phone"); if (!phone.isEmpty()) { TextView phoneView = label(phone, 14, INK, true); phoneView.setTextDirection(View.TEXT_DIRECTION_LTR); phoneView.setGravity(Gravity.RIGHT); personText.addView(phoneView); }
        who.addView(personText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); identity.addView(who);
        TextView edit = nativeButton("ویرایش اطلاعات", this::openAccountSettings); edit.setTextColor(0xFFA92119); edit.setBackground(touchSurface(0xFFFFEEE9, 14)); addSpaced(identity, edit, 6);
        addSpaced(account, identity, 10);
        addSpaced(nativeContent, account, 10);
        accountRow("ثبت سفارش جدید", "+", YELLOW, () -> showCatalog(""));
        accountRow("وضعیت سفارش‌های من", "◇", 0xFFB65313, () -> { accountFilter = -1; openNative("account-orders", "وضعیت سفارش‌های من"); });
        accountRow("پرداختی‌ها و فیش‌های من", "▤", 0xFF4B691E, () -> openNative("account-payments", "پرداختی‌ها و فیش‌های من"));
        accountRow("پیام‌ها و اعلان‌ها", "♧", 0xFFBA400A, () -> { openNative("notices", "پیام‌ها و اعلان‌ها"); refreshNotices(); });
        accountRow("تنظیمات حساب کاربری", "⚙", 0xFF7937A2, this::openAccountSettings);
        accountRow("بررسی به‌روزرسانی", "↻", 0xFF795C18, () -> checkAppSettings(true));
        // Logout removes the session flag first, so the missing cookie afterwards is not taken as
        // an expired session; once the cookies are gone the request counters are bumped, cached
        // profile and account data dropped and the home screen shown.
        TextView logout = nativeButton("خروج از حساب کاربری", () -> new AlertDialog.Builder(this).setMessage("از حساب کاربری خارج می‌شوید؟").setNegativeButton("انصراف", null).setPositiveButton("خروج", (dialog, which) -> {
            getPreferences(MODE_PRIVATE).edit().remove(HAD_CUSTOMER_SESSION).apply(); CookieManager store = CookieManager.getInstance(); store.removeAllCookies(ignored -> { store.flush(); accountRequest++; profileRequest++; profileData = null; accountData = null; showHome(); });
        }).show());
        GradientDrawable logoutSurface = surface(CREAM, 15); logoutSurface.setStroke(dp(1), 0xFFB52320); logout.setTextColor(0xFFB52320); logout.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24000000), logoutSurface, null)); addSpaced(nativeContent, logout, 16);
    }

    /**
     * Starts from a clean profile state and requests the profile with no fields, which reads it;
     * the response fills the form.
     */
    private void openAccountSettings() { profileData = null; profileError = ""; profileBusy = false; openNative("account-settings", "تنظیمات حساب کاربری"); requestProfile(Collections.emptyMap(), null, null); }

    /**
     * Shows the profile form once profileData exists, otherwise a loading or error line, with a
     * retry button when not busy. Save requires a non-empty name and sends it with city, address
     * and the nonce that came with the profile.
     */
    private void renderAccountSettings() {
        LinearLayout hero = paymentCard(YELLOW); hero.addView(label("اطلاعات شخصی", 20, INK, true));
        addSpaced(hero, label("مشخصات حساب و نشانی خود را ویرایش کنید.", 14, INK, false), 4); nativeContent.addView(hero);
        if (profileData == null) { addSpaced(nativeContent, label(profileError.isEmpty() ? "در حال دریافت اطلاعات حساب…" : profileError, 15, INK, false), 12); if (!profileBusy && !profileError.isEmpty()) addSpaced(nativeContent, nativeButton("تلاش دوباره", this::openAccountSettings), 8); return; }
        LinearLayout form = paymentCard(Color.WHITE); EditText name = profileField(form, "نام و نام خانوادگی", "name", 100, false);
        addSpaced(form, label("شماره موبایل ورود", 14, INK, true), 12); TextView phone = label(profileData.optString("phone"), 16, INK, true); phone.setTextDirection(View.TEXT_DIRECTION_LTR); phone.setGravity(Gravity.RIGHT); addSpaced(form, phone, 5);
        EditText city = profileField(form, "شهر", "city", 100, false); EditText address = profileField(form, "نشانی", "address", 1000, true);
        TextView status = label("", 14, INK, true); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); addSpaced(form, status, 8);
        TextView save = nativeButton("ذخیره تغییرات", () -> {}); save.setOnClickListener(ignored -> { String full = name.getText().toString().trim(); if (full.isEmpty()) { name.setError("نام و نام خانوادگی را وارد کنید."); return; } Map<String, String> values = new LinkedHashMap<>(); values.put("nonce", profileData.optString("nonce")); values.put("fullname", full); values.put("city", city.getText().toString().trim()); values.put("address", address.getText().toString().trim()); requestProfile(values, save, status); }); addSpaced(form, save, 8);
        addSpaced(nativeContent, form, 12);
    }

    /**
     * Adds a labelled, length-limited field pre-filled from profileData under key; it is called
     * only after profileData is loaded.
     */
    private EditText profileField(LinearLayout parent, String label, String key, int length, boolean area) {
        addSpaced(parent, label(label, 14, INK, true), 12); EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_TEXT | (area ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)}); field.setMinLines(area ? 3 : 1); field.setMinHeight(dp(48)); field.setGravity(Gravity.TOP | Gravity.START); field.setPadding(dp(12), dp(10), dp(12), dp(10)); field.setBackground(surface(CREAM, 12)); field.setText(profileData.optString(key)); addSpaced(parent, field, 5); return field;
    }

    /**
     * Reads or saves the profile. A non-null button marks a save, which disables the button and
     * reports in the status label instead of redrawing the page. The call is skipped while another
     * runs and numbered so a superseded response is dropped.
     */
    private void requestProfile(Map<String, String> values, TextView button, TextView status) {
        if (profileBusy) return; String cookies = CookieManager.getInstance().getCookie(API_ENDPOINT); boolean modal = button != null; int request = ++profileRequest; profileBusy = true;
        if (modal) { button.setEnabled(false); status.setText("در حال ذخیره…"); }
        Map<String, String> fields = new LinkedHashMap<>(values); fields.put("action", "ss_app_customer_profile");
        // A missing session becomes a sign-in message; a server refusal carries the server's text
        // through formError; anything else keeps the generic message.
        new Thread(() -> { String message = "ارتباط با تنظیمات حساب برقرار نشد."; JSONObject decoded = null; try { if (!signedIn() || cookies == null) throw new CheckoutSignInRequired(); JSONObject response = postForm(API_ENDPOINT, fields, null, false, cookies); if (!response.optBoolean("success")) throw new IOException(formError(response)); decoded = response.getJSONObject("data"); message = "ارتباط با تنظیمات حساب برقرار نشد."; } catch (CheckoutSignInRequired e) { message = "برای ویرایش اطلاعات دوباره وارد حساب شوید."; } catch (IOException e) { if (e.getMessage() != null) message = e.getMessage(); } catch (Exception unexpected) { message = "ارتباط با تنظیمات حساب برقرار نشد."; }
            JSONObject result = decoded; String fallback = message;
            // After the number check a changed cookie drops the result; otherwise new data is
            // kept, and on the settings page a save updates its status while a read sets
            // profileError and redraws.
            runOnUiThread(() -> { if (isDestroyed() || isFinishing() || request != profileRequest) return; profileBusy = false; if (!Objects.equals(cookies, CookieManager.getInstance().getCookie(API_ENDPOINT))) return; if (result != null) profileData = result; if (!"account-settings".equals(nativePage)) return; if (modal && button.isAttachedToWindow()) { button.setEnabled(true); status.setText(result != null ? "تغییرات ذخیره شد." : fallback); } else { profileError = result != null ? "" : fallback; renderNative(); } });
        }, "shop-profile").start();
    }

    /**
     * Tints the icon with the status colour and hides it from accessibility, since the tile's
     * description covers it.
     */
    private ImageView orderIcon(int resource, int color) { ImageView icon = new ImageView(this); icon.setImageResource(resource); icon.setColorFilter(color); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return icon; }

    /**
     * Counts orders per group and draws one tile per group with icon, count and label; tapping
     * passes the group index to select. Orders in groups 0, 0, 2 and 7 give counts 2, 0, 1 and 0,
     * since out-of-range groups are ignored.
     */
    private void addOrderStatusTiles(LinearLayout parent, JSONArray orders, IntConsumer select) {
        int[] counts = new int[ACCOUNT_GROUPS.length];
        for (int i = 0; i < orders.length(); i++) { int group = orders.optJSONObject(i) == null ? -1 : orders.optJSONObject(i).optInt("group", -1); if (group >= 0 && group < counts.length) counts[group]++; }
        int[] backgrounds = {0xFFFFF0D9, 0xFFEDF4DE, 0xFFE3F1FB, 0xFFFFE9E6}; int[] foregrounds = {0xFFB65911, 0xFF4A6A24, 0xFF15608C, 0xFFB02125}; int[] icons = {R.drawable.order_clock, R.drawable.order_confirmed, R.drawable.order_truck, R.drawable.order_cancelled};
        LinearLayout row = new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < ACCOUNT_GROUPS.length; i++) {
            LinearLayout tile = column(0); tile.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); tile.setPadding(dp(2), dp(7), dp(2), dp(7)); tile.setMinimumHeight(dp(80)); tile.setBackground(touchSurface(backgrounds[i], 12));
            tile.addView(orderIcon(icons[i], foregrounds[i]), new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView value = label(faNumber(counts[i]), 21, foregrounds[i], true); value.setGravity(Gravity.CENTER); value.setIncludeFontPadding(false); addSpaced(tile, value, 2);
            TextView text = label(ACCOUNT_GROUPS[i], 11, INK, true); text.setGravity(Gravity.CENTER); addSpaced(tile, text, 2);
            tile.setContentDescription(ACCOUNT_GROUPS[i] + "، " + faNumber(counts[i]) + " سفارش"); tile.setFocusable(true);
            // A tile is shown selected only on the orders page when it is the active filter.
            tile.setSelected("account-orders".equals(nativePage) && accountFilter == i);
            if (tile.isSelected()) tile.setElevation(dp(3));
            int filter = i;
            tile.setOnClickListener(ignored -> select.accept(filter));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); if (i > 0) params.setMarginStart(dp(5)); row.addView(tile, params);
        }
        parent.addView(row);
    }
    /**
     * Work that performOrder runs on a background thread; an exception it throws is passed to the
     * error callback.
     */
    private interface OrderTask {
        JSONObject run() throws Exception;
    }

    /**
     * Summarises payments over the loaded orders and lists each with date, total and payment
     * label. The counts line appears only when every valid order has a has_receipt field;
     * otherwise a note says receipt listing depends on the server.
     */
    private void renderPaymentStatement() {
        LinearLayout receipts = paymentCard(YELLOW);
        receipts.addView(label("صورت‌حساب من", 21, INK, true));
        addSpaced(receipts, label("وضعیت پرداخت سفارش‌ها و فیش‌های بارگذاری‌شده", 14, INK, false),
                5);
        nativeContent.addView(receipts);

        JSONArray orders = accountOrders();
        if (orders == null) return;
        int confirmedPayments = 0;
        int receiptCount = 0;
        boolean receiptStatusLoaded = true;
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            if (order == null || order.optInt("id") < 1) continue;
            if (order.optBoolean("payment_confirmed")) confirmedPayments++;
            if (order.optBoolean("has_receipt")) receiptCount++;
            // One order without the field is enough to treat the whole list as lacking receipt
            // data.
            if (!order.has("has_receipt")) receiptStatusLoaded = false;
        }
        if (receiptStatusLoaded) {
            addSpaced(receipts,
                    label(faNumber(confirmedPayments) + " پرداخت تأیید شده  •  "
                            + faNumber(receiptCount) + " سفارش دارای فیش", 14, INK, true),
                    9);
        } else {
            addSpaced(nativeContent,
                    label("فهرست عکس فیش‌ها پس از به‌روزرسانی سرور در دسترس است.", 14,
                            INK, false),
                    10);
        }

        if (orders.length() == 0) {
            addSpaced(nativeContent,
                    label("هنوز پرداخت یا فیشی برای حساب شما ثبت نشده است.", 15, INK,
                            false),
                    12);
        }
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            if (order == null || order.optInt("id") < 1) continue;
            LinearLayout card = paymentCard(Color.WHITE);
            int orderId = order.optInt("id");
            card.addView(label("سفارش شماره " + faNumber(orderId), 16, INK, true));
            addOrderDetailField(card, "تاریخ ثبت سفارش", order.optString("created"));
            addOrderDetailField(card, "مبلغ سفارش", money(order.optLong("total")));
            addOrderDetailField(card, "وضعیت پرداخت", order.optString("payment_label"));
            // With receipts a button opens the order detail page; with the field present and false
            // a note is shown; with no field nothing is added.
            if (order.optBoolean("has_receipt")) {
                addSpaced(card, nativeButton("مشاهده فیش‌های سفارش",
                        () -> showAccountOrder(order)), 10);
            } else if (order.has("has_receipt")) {
                addSpaced(card, label("عکس فیش ثبت نشده است.", 13, INK, false), 8);
            }
            addSpaced(nativeContent, card, 10);
        }
        addSpaced(nativeContent, nativeButton("به‌روزرسانی صورت‌حساب", this::loadAccount), 10);
    }

    /**
     * Fetches one receipt image of an account order and shows it. The page, order object and
     * cookie string are captured, so the image or error is shown only if the user is still on the
     * same order in the same session.
     */
    private void openAccountReceipt(int orderId, int imageIndex) {
        String ownerPage = nativePage;
        JSONObject ownerOrder = activeOrder;
        String ownerSession = CookieManager.getInstance().getCookie(API_ENDPOINT);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "sh_order_receipts");
        fields.put("id", String.valueOf(orderId));
        fields.put("view_receipt", String.valueOf(imageIndex));
        OrderTask task = () -> {
            JSONObject result = requestAccountOrder(API_ENDPOINT, fields, null,
                    ownerSession);
            // Without an image from the receipt endpoint, the first receipt is requested from the order endpoint.
            if (!result.has("image") && imageIndex == 1) {
                // The fallback reuses the same field map with the order action, still carrying
                // view_receipt.
                fields.put("action", "ss_app_customer_order");
                result = requestAccountOrder(API_ENDPOINT, fields, null,
                        ownerSession);
            }
            return result;
        };
        performOrder(task, result -> {
            // activeOrder is compared by identity; a refreshed order object counts as a different
            // order.
            if (ownerPage.equals(nativePage) && activeOrder == ownerOrder
                    && Objects.equals(ownerSession,
                    CookieManager.getInstance().getCookie(API_ENDPOINT))) {
                showReceiptImage(result.optString("image"));
            }
        }, error -> {
            if (ownerPage.equals(nativePage) && activeOrder == ownerOrder
                    && Objects.equals(ownerSession,
                    CookieManager.getInstance().getCookie(API_ENDPOINT))) {
                showOrderError(error);
            }
        });
    }

    /**
     * Returns the dashboard's orders array, or adds a loading or failure message (with a retry
     * button when not loading) and returns null.
     */
    private JSONArray accountOrders() {
        JSONArray orders = accountData == null ? null : accountData.optJSONArray("orders");
        if (orders == null) {
            addSpaced(nativeContent, label(accountLoading
                            ? "در حال دریافت اطلاعات سفارش‌ها…"
                            : "اطلاعات سفارش‌ها از سایت دریافت نشد.", 15, INK,
                    false), 8);
            if (!accountLoading) {
                addSpaced(nativeContent, nativeButton("تلاش دوباره", this::loadAccount), 8);
            }
            return null;
        }
        return orders;
    }

    /**
     * Draws the status tiles and the order cards filtered by accountFilter; tapping the active
     * tile again resets the filter to -1.
     */
    private void renderAccountOrders() {
        JSONArray orders = accountOrders();
        if (orders == null) return;
        addOrderStatusTiles(nativeContent, orders, status -> {
            accountFilter = accountFilter == status ? -1 : status;
            renderNative();
        });
        int visible = 0;
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            // && binds tighter than ||: null orders are skipped, and with a filter set, orders of
            // other groups are skipped.
            if (order == null || accountFilter >= 0
                    && accountFilter != order.optInt("group")) continue;
            int orderId = order.optInt("id");
            if (orderId < 1) continue;
            LinearLayout card = paymentCard(Color.WHITE);
            card.addView(label("سفارش شماره " + faNumber(orderId),
                    16, INK, true));
            addSpaced(card, label(order.optString("label"), 14, INK, false), 5);
            addAccountTimeline(card, order.optInt("step", 1));
            addSpaced(card, nativeButton("جزئیات سفارش",
                    () -> showAccountOrder(order)), 8);
            addSpaced(nativeContent, card, 10);
            visible++;
        }
        if (visible == 0) {
            addSpaced(nativeContent, label("سفارشی برای نمایش وجود ندارد.", 15,
                    INK, false), 12);
        }
    }

    /**
     * Opens an order's detail page with the summary known so far; receipt picks and loaded details
     * are reset before the fetch.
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
     * Loads full order details, first uploading receipts when selectedFiles is given. A plain load
     * shows a loading message; an upload leaves the page as it is. Order, cookie string and page
     * are checked again when the result arrives, and the detail object then replaces activeOrder.
     */
    private void fetchAccountOrder(Uri[] selectedFiles) {
        JSONObject requestOrder = activeOrder;
        if (requestOrder == null || orderBusy) return;
        if (selectedFiles == null) {
            orderDetailsMessage = "در حال دریافت اطلاعات ثبت‌شدهٔ سفارش…";
            renderNative();
        }
        String requestSession = CookieManager.getInstance().getCookie(API_ENDPOINT);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "ss_app_customer_order");
        fields.put("id", requestOrder.optString("id"));

        performOrder(() -> {
            // Receipt state is fetched first: it decides the upload path and is merged into the
            // detail afterwards.
            JSONObject state = receiptState(requestOrder.optInt("id"), requestSession);
            if (selectedFiles != null) {
                // Without a nonce the receipts action cannot take uploads, so one file is sent
                // with the order action and the order's own nonce, and that response becomes the
                // new detail without merging.
                if (!state.has("nonce")) {
                    fields.put("nonce", requestOrder.optString("nonce"));
                    return requestAccountOrder(API_ENDPOINT, fields,
                            singleReceipt(selectedFiles), requestSession);
                }
                state = submitReceipts(requestOrder.optInt("id"), state, selectedFiles,
                        requestSession);
            }
            JSONObject detail = requestAccountOrder(API_ENDPOINT, fields, null,
                    requestSession);
            mergeReceiptState(detail, state);
            // Bank details from the receipt state are used only when uploads are allowed and the
            // order detail has none.
            if (state.optBoolean("can_upload") && detail.isNull("bank")) {
                detail.put("bank", state.optJSONObject("bank"));
            }
            return detail;
        }, detail -> {
            if (activeOrder == requestOrder
                    && "account-order-detail".equals(nativePage)
                    && Objects.equals(requestSession,
                    CookieManager.getInstance().getCookie(API_ENDPOINT))) {
                activeOrder = detail;
                orderDetailsLoaded = true;
                orderDetailsMessage = "";
                // After an upload the local picks are cleared, since they are now on the server.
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
                    CookieManager.getInstance().getCookie(API_ENDPOINT))) {
                boolean signInRequired = error instanceof CheckoutSignInRequired;
                // Sign-in errors get their own line plus the dialog; upload errors show the server
                // message; load errors show a generic retry line.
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

    /**
     * Posts with the given cookie string and returns the data object. No session means sign-in is
     * needed; an unsuccessful response throws with the server's message; a missing data object
     * throws JSONException.
     */
    private JSONObject requestAccountOrder(String url, Map<String, String> fields, Uri file,
            String session) throws Exception {
        if (session == null) throw new CheckoutSignInRequired();
        JSONObject response = postForm(url, fields, file, false, session);
        if (!response.optBoolean("success")) throw new IOException(formError(response));
        return response.getJSONObject("data");
    }

    private Map<String, String> receiptFields(int orderId) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "sh_order_receipts");
        fields.put("id", String.valueOf(orderId));
        return fields;
    }

    /**
     * Queries the receipts action without upload fields, returning counts, slots and, when uploads
     * are possible, a nonce.
     */
    private JSONObject receiptState(int orderId, String session) throws Exception {
        return requestAccountOrder(API_ENDPOINT, receiptFields(orderId), null,
                session);
    }

    private boolean hasSelectedReceipts() {
        for (Uri file : receiptFiles) if (file != null) return true;
        return false;
    }

    /**
     * Returns the one picked file, null when none is picked, and throws when two or more are
     * picked because this path sends a single file; picks null, a, null, null, null return a.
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

    /**
     * Uploads picks through the receipts action. Without batch support in the state a single file
     * goes through the normal form post. With batch support each pick is named after its slot, so
     * picks in slots 1 and 4 go as receipt_1 and receipt_4 with file_count 2 to the batch
     * endpoint.
     */
    private JSONObject submitReceipts(int orderId, JSONObject state, Uri[] files, String session)
            throws Exception {
        Map<String, String> fields = receiptFields(orderId);
        fields.put("nonce", state.getString("nonce"));
        if (!state.optBoolean("batch_receipts")) {
            fields.put("upload", "1");
            return requestAccountOrder(API_ENDPOINT, fields, singleReceipt(files),
                    session);
        }
        Map<String, Uri> batch = new LinkedHashMap<>();
        for (int index = 0; index < files.length; index++) {
            if (files[index] != null) batch.put("receipt_" + (index + 1), files[index]);
        }
        fields.put("upload", "batch");
        fields.put("file_count", String.valueOf(batch.size()));
        JSONObject response = postFiles(
                RECEIPT_ENDPOINT,
                fields, batch, false, session);
        if (!response.optBoolean("success")) throw new IOException(formError(response));
        return response.getJSONObject("data");
    }

    /**
     * Copies receipt count, slots, limit, batch support and upload permission from a receipt state
     * into an order, deriving has_receipt as count above zero. A state without receipt_count is
     * ignored; one with it must carry the other keys or this throws.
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

    /**
     * Shows how many receipts the order has and a button per stored slot. The count falls back to
     * 1 or 0 from has_receipt; with no limit known and zero receipts nothing is shown. An order
     * with a count but no slot list is treated as having slot 1.
     */
    private void addReceiptSummary(JSONObject order) {
        int count = order.optInt("receipt_count", order.optBoolean("has_receipt") ? 1 : 0);
        if (!order.has("receipt_limit") && count == 0) return;
        addSpaced(nativeContent, label(order.has("receipt_limit")
                        ? faNumber(count) + " از " + faNumber(order.optInt("receipt_limit")) + " فیش ثبت شده"
                        : faNumber(count) + " فیش ثبت شده", 15, INK, true),
                10);
        int orderId = order.optInt("id");
        JSONArray slots = order.optJSONArray("receipt_slots");
        if (slots == null && count > 0) {
            slots = new JSONArray().put(1);
        }
        if (slots != null) {
            for (int index = 0; index < slots.length(); index++) {
                int slot = slots.optInt(index);
                // Slot numbers below 1 are not receipt indices and are skipped.
                if (slot < 1) continue;
                addSpaced(nativeContent, nativeButton("مشاهده فیش " + faNumber(slot),
                        () -> openAccountReceipt(orderId, slot)), 6);
            }
        }
    }

    /**
     * Decodes a base64 image and shows it in a dialog. Bounds are read first, then the sample size
     * doubles until the longer side fits 2048 px: a 5000 px image tries 1, 2, then 4 and decodes
     * at about 1250 px. Bad base64 or an undecodable image ends in a toast.
     */
    private void showReceiptImage(String encodedImage) {
        try {
            byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight)
                    / options.inSampleSize > 2048) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // A null bitmap is turned into the same exception as bad base64, so one catch handles
            // both.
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

    /**
     * Shows the order summary, then, once details are loaded, invoice button, items, buyer and
     * delivery fields, note, receipts and upload controls. Orders awaiting approval get the
     * approval notice and no invoice, receipt or upload sections.
     */
    private void renderAccountOrder() {
        if (activeOrder == null) { return; }
        LinearLayout summary = paymentCard(YELLOW);
        summary.addView(label("سفارش شماره " + faNumber(activeOrder.optInt("id")),
                21, INK, true));
        addSpaced(summary, label(activeOrder.optString("label"), 15, INK, false), 4);
        addSpaced(summary, label(money(activeOrder.optLong("total")), 19, INK, true), 6);
        addOrderDetailField(summary, "تاریخ ثبت", activeOrder.optString("created"));
        addAccountTimeline(summary, activeOrder.optInt("step", 1));
        nativeContent.addView(summary);

        if (approvalPending(activeOrder)) { addApprovalNotice(activeOrder); }
        if (orderDetailsLoaded) {
            if (!approvalPending(activeOrder)) {
                addInvoiceButton(activeOrder, activeOrder.optBoolean("payment_confirmed"));
            }
            LinearLayout products = paymentCard(Color.WHITE);
            products.addView(label("محصولات سفارش", 17, INK, true));
            JSONArray items = activeOrder.optJSONArray("items");
            if (items == null || items.length() == 0) {
                addSpaced(products, label("ردیف محصولی برای این سفارش ثبت نشده است.",
                        14, INK, false), 8);
            }
            for (int index = 0; items != null && index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) { continue; }
                int quantity = item.optInt("qty");
                long price = item.optLong("price");
                addSpaced(products, label(item.optString("name"), 15, INK, true), 9);
                addSpaced(products, label(faNumber(quantity) + " قالب  •  "
                                + money(price) + " برای هر قالب", 13, INK, false), 2);
                // The row total multiplies as long, so 3 units at 1,200,000 give 3,600,000 without
                // int overflow.
                addSpaced(products, label("جمع ردیف  " + money(price * quantity), 13, INK, true), 2);
            }
            addSpaced(nativeContent, products, 10);

            LinearLayout buyer = paymentCard(Color.WHITE);
            buyer.addView(label("مشخصات خریدار و تحویل", 17, INK, true));
            addOrderDetailField(buyer, "نام خریدار", activeOrder.optString("name"));
            addOrderDetailField(buyer, "شماره تماس", activeOrder.optString("phone"));
            addOrderDetailField(buyer, "شهر", activeOrder.optString("city"));
            addOrderDetailField(buyer, "نشانی", activeOrder.optString("address"));
            addOrderDetailField(buyer, "روش هماهنگی حمل", activeOrder.optString("transport"));
            // Shown only when the field is present and not JSON null.
            if (!activeOrder.isNull("official_invoice")) {
                addOrderDetailField(buyer, "درخواست فاکتور رسمی",
                        activeOrder.optBoolean("official_invoice") ? "بله" : "خیر");
            }
            addSpaced(nativeContent, buyer, 10);
            String orderNote = activeOrder.optString("note");
            if (!orderNote.isEmpty()) {
                LinearLayout note = paymentCard(Color.WHITE);
                note.addView(label("توضیحات سفارش", 17, INK, true));
                addSpaced(note, label(orderNote, 14, INK, false), 5);
                addSpaced(nativeContent, note, 10);
            }
            if (!approvalPending(activeOrder)) { addReceiptSummary(activeOrder); }
            if (!approvalPending(activeOrder) && activeOrder.optBoolean("can_upload")) {
                addPaymentInstructions(activeOrder.optJSONObject("bank"),
                        () -> fetchAccountOrder(receiptFiles.clone()));
            }
        }
        if (!orderDetailsMessage.isEmpty()) {
            TextView message = label(orderDetailsMessage, 14, INK, false);
            message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addSpaced(nativeContent, message, 10);
        }
        addSpaced(nativeContent, nativeButton("به\u200cروزرسانی جزئیات",
                () -> fetchAccountOrder(null)), 10);
    }

    private void addOrderDetailField(LinearLayout card, String title, String value) {
        // Empty values are skipped so a missing field leaves no orphan title.
        if (value.isEmpty()) { return; }
        addSpaced(card, label(title, 13, INK, true), 8);
        addSpaced(card, label(value, 14, INK, false), 2);
    }

    /**
     * Draws four stages; stages with an index below step get a tick. Step 2 ticks the first two
     * and shows the numbers 3 and 4 on the others; step 0 ticks none and 4 or more ticks all.
     */
    private void addAccountTimeline(LinearLayout parent, int step) {
        String[] labels = {"ثبت سفارش", "تأیید پرداخت", "آماده تحویل", "بارگیری شد"};
        LinearLayout row = new LinearLayout(this);
        for (int index = 0; index < 4; index++) {
            boolean done = index < step;
            int color = done ? 0xFF356321 : 0xFF655C54;
            LinearLayout column = column(0);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView marker = label(done ? "\u2713" : faNumber(index + 1), 14, color, true);
            marker.setGravity(Gravity.CENTER);
            marker.setBackground(surface(done ? 0xFFE4EFD8 : 0xFFEEE9E2, 14));
            column.addView(marker, new LinearLayout.LayoutParams(dp(27), dp(27)));
            TextView caption = label(labels[index], 11, color, true);
            caption.setGravity(Gravity.CENTER);
            addSpaced(column, caption, 4);
            row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addSpaced(parent, row, 12);
    }

    private String faNumber(int value) {
        // Formats with the Persian locale, so the digits follow that locale's digit set.
        return String.format(new Locale("fa", "IR"), "%d", value);
    }

    /**
     * Builds a horizontal category bar and one product row per category that has products,
     * filtered by activeCategory, with a cart summary in the footer when the cart is not empty.
     * The button for all categories keeps the highlighted style; the others turn white unless they
     * are the active category.
     */
    private void renderCatalog() {
        nativeContent.addView(label("دسته\u200cبندی محصولات", 18, INK, true));
        HorizontalScrollView tabs = new HorizontalScrollView(this);
        tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tabs.setHorizontalScrollBarEnabled(false);
        LinearLayout categoryRow = new LinearLayout(this);
        categoryRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        categoryRow.addView(nativeButton("همه", () -> selectCategory("")));
        for (int index = 0; index < CATEGORY_SLUGS.length; index++) {
            String slug = CATEGORY_SLUGS[index];
            TextView button = nativeButton(CATEGORY_NAMES[index],
                    () -> selectCategory(slug));
            if (!slug.equals(activeCategory)) { button.setBackground(touchSurface(Color.WHITE, 12)); }
            categoryRow.addView(button);
        }
        tabs.addView(categoryRow);
        addSpaced(nativeContent, tabs, 8);
        int rendered = 0;
        for (int index = 0; index < CATEGORY_SLUGS.length; index++) {
            if (activeCategory.isEmpty() || activeCategory.equals(CATEGORY_SLUGS[index])) {
                rendered += addCatalogRow(CATEGORY_NAMES[index], CATEGORY_SLUGS[index]);
            }
        }
        // rendered sums the cards added across rows; zero means no matching category had products.
        if (rendered == 0) {
            addSpaced(nativeContent, label("محصولی برای نمایش وجود ندارد.", 15, INK, false), 16);
        }
        if (cart.length() > 0) {
            nativeFooter.addView(label(cartSummary(), 16, INK, true));
            addSpaced(nativeFooter, nativeButton("مشاهده سبد کالا", this::showCart), 6);
        }
    }

    /**
     * Redraws with the new filter at once and refreshes the catalog in the background.
     */
    private void selectCategory(String slug) {
        activeCategory = slug;
        renderNative();
        refreshCatalog();
    }

    /**
     * Adds one horizontal row of products whose categories include slug and returns the card
     * count. The inner loop stops at the first match, so a product listing the same slug twice
     * appears once. An empty row adds nothing, not even its title.
     */
    private int addCatalogRow(String title, String slug) {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout row = new LinearLayout(this);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject product = catalog.optJSONObject(index);
            if (product == null || product.optInt("id") < 1) { continue; }
            JSONArray categories = product.optJSONArray("categories");
            if (categories == null) { continue; }
            for (int category = 0; category < categories.length(); category++) {
                if (slug.equals(categories.optString(category))) {
                    addCatalogCard(row, product);
                    break;
                }
            }
        }
        int count = row.getChildCount();
        if (count > 0) {
            addSpaced(nativeContent, label(title, 18, INK, true), 20);
            scroller.addView(row);
            addSpaced(nativeContent, scroller, 8);
            // Scrolled to the right end after layout so the first cards of the right-to-left row
            // are in view.
            scroller.post(() -> scroller.fullScroll(View.FOCUS_RIGHT));
        }
        return count;
    }

    /**
     * Builds a 126dp wide product card with photo, two-line title and price; out-of-stock products
     * show an out-of-stock label and no plus button, though tapping the card still opens the
     * product page.
     */
    private void addCatalogCard(LinearLayout row, JSONObject product) {
        LinearLayout card = column(0);
        card.setPadding(dp(4), dp(4), dp(4), dp(8));
        card.setBackground(touchSurface(Color.WHITE, 14));
        FrameLayout media = new FrameLayout(this);
        media.addView(productPhoto(product), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView plus = nativeButton("+",
                () -> showProduct(product.optInt("id")));
        plus.setContentDescription("انتخاب تعداد " + product.optString("title"));
        plus.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams plusPlacement = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.BOTTOM | Gravity.RIGHT);
        plusPlacement.setMargins(0, 0, dp(4), dp(4));
        if (product.optBoolean("in_stock")) { media.addView(plus, plusPlacement); }
        card.addView(media, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(118)));
        TextView name = label(product.optString("title"), 14, INK, true);
        name.setGravity(Gravity.CENTER);
        name.setMinLines(2);
        name.setMaxLines(2);
        card.addView(name);
        TextView price = label(product.optBoolean("in_stock") ? unitPrice(product) : "ناموجود",
                13, INK, true);
        price.setGravity(Gravity.CENTER);
        card.addView(price);
        card.setOnClickListener(view -> showProduct(product.optInt("id")));
        LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(dp(126),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        placement.setMarginEnd(dp(8));
        row.addView(card, placement);
    }

    /**
     * Creates a rounded, cropped photo view and starts loading the product's image into it.
     */
    private ImageView productPhoto(JSONObject product) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(surface(0xFFEEE8DF, 12));
        image.setClipToOutline(true);
        loadPicture(image, product.optString("image"));
        return image;
    }

    /**
     * Shows a product's photo, title and price; for products in stock it adds the delay notice,
     * quantity controls, details toggle, description, running total and an add-to-cart button. The
     * quantity starts from the cart's stored amount, or 1.
     */
    private void renderProduct() {
        JSONObject product = findProduct(activeProduct);
        if (product == null) {
            nativeContent.addView(label("این محصول در فهرست فعلی نیست.",
                    16, INK, false));
            return;
        }
        nativeContent.addView(productPhoto(product), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
        addSpaced(nativeContent, label(product.optString("title"), 22, INK, true), 12);
        addSpaced(nativeContent, label(unitPrice(product), 16, INK, true), 5);
        if (!product.optBoolean("in_stock")) {
            addSpaced(nativeContent, label("این محصول ناموجود است و قابل سفارش نیست.",
                    16, 0xFF8B392C, true), 12);
            return;
        }
        addOrderDelayNotice(product, false);
        addSpaced(nativeContent, label("تعداد قالب درخواستی", 16, INK, true), 18);
        LinearLayout controls = new LinearLayout(this);
        EditText quantity = new EditText(this);
        quantity.setGravity(Gravity.CENTER);
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantity.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
        quantity.setContentDescription("تعداد قالب");
        quantity.setText(String.valueOf(Math.max(1, cart.optInt(String.valueOf(activeProduct), 1))));
        controls.addView(nativeButton("+", () -> changeQuantity(quantity, 1)));
        controls.addView(quantity, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(nativeButton("\u2212", () -> changeQuantity(quantity, -1)));
        nativeContent.addView(controls);
        TextView detailsButton = nativeButton("جزئیات و توضیحات محصول", () -> { });
        String dimensions = product.optString("dimensions", "").trim();
        String description = product.optString("description", "").trim();
        // A value that arrives as the text null is treated as missing.
        TextView details = label(dimensions.isEmpty() || "null".equals(dimensions) ? "ابعاد ثبت نشده است."
                : "ابعاد: " + dimensions, 15, INK, false);
        details.setVisibility(View.GONE);
        detailsButton.setOnClickListener(view -> details.setVisibility(
                details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        addSpaced(nativeContent, detailsButton, 12);
        addSpaced(nativeContent, details, 8);
        if (!description.isEmpty() && !"null".equals(description)) {
            TextView productDescription = label(description, 15, INK, false);
            productDescription.setGravity(Gravity.RIGHT);
            addSpaced(nativeContent, productDescription, 12);
        }
        long unitPrice = product.optLong("unit_price");
        TextView total = label("", 17, INK, true);
        nativeFooter.addView(total);
        TextView addToCart = nativeButton("افزودن به سبد کالا", () -> {
            int count = quantityValue(quantity);
            // Taps are ignored while an order call runs, and for invalid quantities, unpriced
            // products or out-of-stock products.
            if (orderBusy || count == 0 || unitPrice <= 0 || !product.optBoolean("in_stock")) { return; }
            try {
                // This sets rather than adds to the product's quantity, since the field started
                // from the cart's value.
                cart.put(String.valueOf(product.optInt("id")), count);
                saveCart();
                showCart();
            } catch (Exception ignored) {
                Toast.makeText(this, "ذخیره سبد ممکن نیست.", Toast.LENGTH_SHORT).show();
            }
        });
        addSpaced(nativeFooter, addToCart, 6);
        // Recomputes the total and the button state; an unpriced product shows the inquiry text
        // and keeps the button disabled.
        Runnable refresh = () -> {
            int count = quantityValue(quantity);
            total.setText(unitPrice > 0 ? "جمع مبلغ: " + money(unitPrice * count)
                    : "قیمت نیاز به استعلام دارد.");
            addToCart.setEnabled(unitPrice > 0 && count > 0);
            addToCart.setAlpha(addToCart.isEnabled() ? 1F : .5F);
        };
        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }

            // The total follows each edit, including those made by the plus and minus buttons
            // through setText.
            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                refresh.run();
            }

            @Override
            public void afterTextChanged(Editable value) { }
        });
        refresh.run();
    }

    /**
     * Steps the quantity and clamps it to 1 through 1,000,000: an empty field reads as 0, so plus
     * gives 1 and minus also gives 1.
     */
    private void changeQuantity(EditText field, int delta) {
        int next = Math.max(1, Math.min(1_000_000, quantityValue(field) + delta));
        field.setText(String.valueOf(next));
    }

    // Returns 0 when the field holds no valid quantity between 1 and 1,000,000.
    private int quantityValue(EditText field) {
        // Text that does not parse, such as an empty field, yields 0, as does any number outside 1
        // to 1,000,000, so 1500000 reads as 0.
        try {
            int value = Integer.parseInt(field.getText().toString());
            return value < 1 || value > 1_000_000 ? 0 : value;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Lists each cart line with title, quantity, line total, stock warnings and change and remove
     * buttons; the footer shows the cart total and a checkout button enabled only when every
     * product is known and in stock.
     */
    private void renderCart() {
        for (Iterator<String> keys = cart.keys(); keys.hasNext();) {
            String id = keys.next();
            // Keys are product id strings written by the product page, so parseInt is expected to
            // succeed.
            JSONObject product = findProduct(Integer.parseInt(id));
            String title = product == null ? "محصول خارج از فهرست"
                    : product.optString("title");
            addSpaced(nativeContent, label(title, 17, INK, true), 12);
            int qty = cart.optInt(id);
            // A missing or unpriced product shows a no-price line instead of a total.
            String rowTotal = product == null || product.optLong("unit_price") <= 0
                    ? "قیمت در دسترس نیست"
                    : money(product.optLong("unit_price") * qty);
            nativeContent.addView(label(qty + " قالب  \u00b7  " + rowTotal,
                    15, INK, false));
            boolean orderable = product != null && product.optBoolean("in_stock");
            if (orderable) {
                addOrderDelayNotice(product, false);
            } else {
                nativeContent.addView(label(product == null
                        ? "موجودی محصول تأیید نشده است."
                        : "ناموجود \u2014 برای ادامه این محصول را از سبد حذف کنید.",
                        14, 0xFF8B392C, true));
            }
            LinearLayout actions = new LinearLayout(this);
            if (orderable) {
                actions.addView(nativeButton("تغییر تعداد",
                        () -> showProduct(product.optInt("id"))));
            }
            actions.addView(nativeButton("حذف", () -> {
                // Removal is blocked while an order call runs, so the cart does not change under a
                // submission.
                if (orderBusy) { return; }
                cart.remove(id);
                saveCart();
                renderNative();
            }));
            nativeContent.addView(actions);
        }
        nativeFooter.addView(label(cartSummary(), 17, INK, true));
        addSpaced(nativeFooter, nativeButton("ادامه مشاهده خرید",
                () -> showCatalog(activeCategory)), 6);
        TextView checkout = nativeButton("ثبت سفارش و پرداخت", this::startCustomerCheckout);
        checkout.setEnabled(canOrderCart());
        checkout.setAlpha(checkout.isEnabled() ? 1F : .5F);
        addSpaced(nativeFooter, checkout, 6);
        addOrdersButton();
    }

    /**
     * Adds a warning card when the product or order carries a non-empty order_delay_notice;
     * includeTitle adds the item's title, as on checkout where several notices can appear.
     */
    private void addOrderDelayNotice(JSONObject order, boolean includeTitle) {
        if (order == null) return;
        String notice = order.optString("order_delay_notice");
        if (notice.isEmpty()) return;

        LinearLayout card = paymentCard(Color.rgb(255, 241, 204));
        GradientDrawable background = surface(Color.rgb(255, 241, 204), 12);
        background.setStroke(dp(2), Color.rgb(170, 69, 21));
        card.setBackground(background);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = label("⚠", 24, Color.rgb(134, 40, 22), true);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleRow.addView(icon);
        TextView title = label("هشدار زمان آماده\u200cسازی سفارش", 17, Color.rgb(134, 40, 22), true);
        title.setPaddingRelative(dp(8), 0, 0, 0);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(titleRow);

        if (includeTitle) addSpaced(card, label(order.optString("title"), 15, INK, true), 4);
        addSpaced(card, label(notice, 15, INK, false), 4);

        // Pulses the warning icon a few times while it is on screen.
        ObjectAnimator flicker = ObjectAnimator.ofFloat(icon, View.ALPHA, 1F, .25F, 1F);
        // 1400 ms per pulse with two repeats plays it three times.
        flicker.setDuration(1400);
        flicker.setRepeatCount(2);
        icon.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // From API 26 the pulse respects the system animator setting; older releases play
                // it unconditionally.
                if (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()) flicker.start();
            }

            @Override public void onViewDetachedFromWindow(View view) {
                // Detaching cancels the pulse and restores full opacity, so a reattached icon is
                // not left faded.
                flicker.cancel();
                icon.setAlpha(1F);
            }
        });
        addSpaced(nativeContent, card, 8);
    }

    private void addOrdersButton() {
        // Shown only when orders were placed from this device.
        if (orders.length() > 0) addSpaced(nativeFooter, nativeButton("پیگیری سفارش\u200cها", () -> openNative("orders", "پیگیری سفارش\u200cها")), 6);
    }

    /**
     * One button per locally stored order; opening one shows its payment page and refreshes its
     * status from the server.
     */
    private void renderOrders() {
        for (Iterator<String> keys = orders.keys(); keys.hasNext(); ) {
            final JSONObject order = orders.optJSONObject(keys.next());
            if (order == null) continue;
            addSpaced(nativeContent, nativeButton("سفارش " + order.optInt("id"), () -> {
                activeOrder = order;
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

    /**
     * Shows the registration form. Validation runs before any request: name and city non-empty,
     * phone of 8 to 15 digits after conversion, password exactly six digits matching its repeat,
     * and consent ticked; a phone typed in Persian digits with a space and a hyphen becomes eleven
     * ASCII digits and passes.
     */
    private void renderMembership() {
        LinearLayout intro = column(YELLOW);
        intro.setBackground(surface(YELLOW, 18));
        intro.setPadding(dp(16), dp(14), dp(16), dp(14));
        intro.addView(label("به فروشگاه نمونه خوش آمدید", 20, INK, true));
        addSpaced(intro, label("برای خرید و پیگیری سفارش\u200cها حساب بسازید. نام کاربری شما همان شماره موبایل است.", 14, INK, false), 5);
        nativeContent.addView(intro);
        accountRow("بررسی به\u200cروزرسانی", "↻", Color.rgb(121, 92, 24), () -> checkAppSettings(true));

        EditText name = membershipField("نام و نام خانوادگی", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80);
        EditText phone = membershipField("شماره موبایل", InputType.TYPE_CLASS_PHONE, 25);
        EditText city = membershipField("شهر", InputType.TYPE_CLASS_TEXT, 70);
        EditText password = membershipField("رمز دلخواه ۶ رقمی", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6);
        EditText confirmPassword = membershipField("تکرار رمز ۶ رقمی", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6);
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        password.setTextDirection(View.TEXT_DIRECTION_LTR);
        confirmPassword.setTextDirection(View.TEXT_DIRECTION_LTR);

        CheckBox consent = new CheckBox(this);
        consent.setText("با ثبت اطلاعات برای ساخت حساب و پیگیری سفارش موافقم.");
        addSpaced(nativeContent, consent, 12);

        TextView message = label("", 14, Color.rgb(139, 57, 44), true);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addSpaced(nativeContent, message, 6);

        TextView submit = nativeButton("عضویت و ورود به حساب", () -> {});
        submit.setOnClickListener(view -> {
            if (membershipBusy || clearingExpiredSession) return;
            String fullName = name.getText().toString().trim();
            // Spaces, parentheses and hyphens are stripped after the digits are converted, so only
            // an optional plus and digits remain to be matched.
            String normalizedPhone = asciiDigits(phone.getText().toString()).replaceAll("[ ()-]", "");
            String cityValue = city.getText().toString().trim();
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

    /**
     * Adds a label and a rounded input; setSaveEnabled(false) stops the framework saving the text
     * into instance state and restoring it after recreation, which matters for password fields.
     */
    private EditText membershipField(String title, int type, int maxLength) {
        addSpaced(nativeContent, label(title, 14, INK, true), 12);
        EditText field = checkoutField(title, type, maxLength);
        field.setBackground(surface(Color.WHITE, 12));
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        field.setMinHeight(dp(48));
        field.setSaveEnabled(false);
        return field;
    }

    // Replaces every Unicode decimal digit (e.g. Persian digits) with its ASCII counterpart.
    private String asciiDigits(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Character.digit gives the value of any Unicode decimal digit and -1 for other
            // characters, so Persian one, Persian two and the letter a become 12a.
            int digit = Character.digit(ch, 10);
            out.append(digit >= 0 ? (char) ('0' + digit) : ch);
        }
        return out.toString();
    }

    /**
     * Registers a customer: fetches a fresh nonce, posts the form with cookie storage on, and
     * reports on the main thread. The field map is cleared in finally so the password does not
     * stay in it. A success that also stored a login cookie finishes sign-in; otherwise the user
     * is told to log in.
     */
    private void registerMember(Map<String, String> fields, TextView submit, TextView message, EditText password, EditText confirm) {
        membershipBusy = true;
        submit.setEnabled(false);
        message.setText("در حال ساخت حساب…");
        new Thread(() -> {
            String error = null;
            try {
                byte[] nonceText = readPublicFile("https://shop.example/wp-admin/admin-ajax.php?action=ss_member_nonce", 8192);
                if (nonceText == null) throw new IOException("فرم عضویت از سرور دریافت نشد.");
                // The nonce response must contain data.nonce; otherwise JSONException leads to the
                // generic error.
                fields.put("nonce", new JSONObject(new String(nonceText, "UTF-8")).getJSONObject("data").getString("nonce"));
                JSONObject response = postForm(API_ENDPOINT, fields, null, true);
                if (!response.optBoolean("success")) throw new IOException(formError(response));
            } catch (Exception exception) {
                error = exception instanceof IOException && exception.getMessage() != null
                        ? exception.getMessage() : "ارتباط با بخش عضویت برقرار نشد.";
            } finally {
                fields.clear();
            }
            String finalError = error;
            runOnUiThread(() -> {
                membershipBusy = false;
                if (isDestroyed() || isFinishing()) return;
                updateAccountTab();
                // If the user left the page or it was rebuilt, only the busy flag and tab label
                // are updated.
                if (!"membership".equals(nativePage) || !submit.isAttachedToWindow()) return;
                submit.setEnabled(true);
                if (finalError != null) {
                    message.setText(finalError);
                } else {
                    password.setText("");
                    confirm.setText("");
                    if (signedIn()) finishCustomerSignIn();
                    else message.setText("حساب ساخته شد. از گزینه\u0654 ورود، وارد حساب شو.");
                }
            });
        }, "shop-membership").start();
    }

    /**
     * True only for a non-empty cart whose every product is in the current catalog and in stock;
     * with no catalog loaded it is false.
     */
    private boolean canOrderCart() {
        if (cart.length() == 0) return false;
        for (Iterator<String> keys = cart.keys(); keys.hasNext(); ) {
            JSONObject product = findProduct(Integer.parseInt(keys.next()));
            if (product == null || !product.optBoolean("in_stock")) return false;
        }
        return true;
    }

    private void startCustomerCheckout() {
        if (!canOrderCart()) return;
        // Guests are sent to login with returnToCheckout set, so a successful login comes back to
        // checkout.
        if (signedIn()) {
            returnToCheckout = false;
            openNative("checkout", "ثبت سفارش و پرداخت");
        } else {
            returnToCheckout = true;
            openNative("customer-login", "ورود به حساب مشتری");
        }
    }

    /**
     * Runs after a confirmed login: records that a session exists, refreshes notices and goes to
     * checkout when that was the goal and the cart still has items, otherwise to the account page.
     */
    private void finishCustomerSignIn() {
        showExpiredSessionMessage = false;
        getPreferences(MODE_PRIVATE).edit().putBoolean(HAD_CUSTOMER_SESSION, true).apply();
        refreshNotices();
        if (returnToCheckout && cart.length() > 0) {
            returnToCheckout = false;
            openNative("checkout", "ثبت سفارش و پرداخت");
        } else {
            returnToCheckout = false;
            showCustomerAccount();
        }
    }

    /**
     * Shows the login form, with the expiry note after a session was cleared. The phone is
     * normalized as in registration and the password must be non-empty. The post stores the
     * returned logged-in cookie, and signedIn is checked afterwards because a success without that
     * cookie is reported as a missing session.
     */
    private void renderCustomerLogin() {
        if (showExpiredSessionMessage) {
            addSpaced(nativeContent, label("اعتبار ورود شما به پایان رسیده است. لطفاً دوباره وارد شوید.", 16, Color.rgb(139, 57, 44), true), 8);
        }
        nativeContent.addView(label("با شماره موبایل و رمز حساب مشتری وارد شوید.", 16, INK, true));
        EditText phone = membershipField("شماره موبایل", InputType.TYPE_CLASS_PHONE, 25);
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
                    JSONObject response = postForm(API_ENDPOINT, fields, null, true);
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

    /**
     * Builds the checkout form: cart total, delay notices, buyer fields, transport choice,
     * official invoice option and a coupon quote. couponQuote is a one-element holder shared by
     * the coupon button, the text watcher and the submit action; any edit to the code clears it,
     * so a stale quote cannot be sent.
     */
    private void renderCheckout() {
        nativeContent.addView(label(cartSummary(), 18, INK, true));
        Iterator<String> keys = cart.keys();
        while (keys.hasNext()) addOrderDelayNotice(findProduct(Integer.parseInt(keys.next())), true);
        EditText name = checkoutField("نام و نام خانوادگی", InputType.TYPE_CLASS_TEXT, 100);
        EditText phone = checkoutField("شماره موبایل", InputType.TYPE_CLASS_PHONE, 16);
        EditText city = checkoutField("شهر", InputType.TYPE_CLASS_TEXT, 100);
        EditText address = checkoutField("آدرس کامل", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1000);
        addSpaced(nativeContent, label("نحوه هماهنگی حمل", 16, INK, true), 12);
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
        addSpaced(nativeContent, label("هزینه حمل پس از هماهنگی جداگانه اعلام می‌شود.", 13, INK, false), 8);
        EditText coupon = checkoutField("کد تخفیف (اختیاری)", InputType.TYPE_CLASS_TEXT, 16);
        coupon.setSingleLine(true);
        coupon.setTextDirection(View.TEXT_DIRECTION_LTR);
        TextView couponResult = label("", 14, INK, true);
        final JSONObject[] couponQuote = new JSONObject[1];
        // Asks the server for a quote on the current cart and code; skipped while an order call
        // runs.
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
            catch (JSONException ignored) {
                couponResult.setText("سبد خرید قابل بررسی نیست.");
                return;
            }
            fields.put("shahriar_coupon", code);
            couponResult.setText("در حال بررسی کد…");
            performOrder(() -> checkoutAjax("shahriar_coupon_quote", fields, null), response -> {
                if (!coupon.isAttachedToWindow()) return;
                // A response for a code the user has since changed is not stored.
                if (!code.equalsIgnoreCase(coupon.getText().toString().trim())) {
                    couponResult.setText("برای اطلاعات جدید دوباره کد را اعمال کنید.");
                    return;
                }
                couponQuote[0] = response;
                couponResult.setText(couponTotals(response)
                    + "\nهزینه فاکتور رسمی، در صورت انتخاب، جداگانه محاسبه می‌شود.");
            }, error -> {
                couponResult.setText("");
                showOrderError(error);
            });
        };
        coupon.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int first, int removed, int added) {}
            @Override public void onTextChanged(CharSequence sequence, int first, int removed, int added) {
                couponQuote[0] = null;
                couponResult.setText("");
            }
            @Override public void afterTextChanged(Editable edited) {}
        });
        addSpaced(nativeContent, nativeButton("اعمال کد تخفیف", applyCoupon), 6);
        addSpaced(nativeContent, couponResult, 6);
        nativeFooter.addView(nativeButton("ثبت سفارش و نمایش شماره حساب‌ها", new CheckoutRunnable(this,
                name, phone, city, address, transport, factory, officialInvoice, coupon, couponQuote, applyCoupon)));
    }

    /**
     * Validates the form and places the order. A coupon code without a quote triggers the quote
     * and stops, so the user taps again. A request id is stored per exact field set before
     * posting, so repeating an identical submission sends the same id. On success the order is
     * saved locally, the cart emptied and the payment page opened.
     */
    void submitCheckout(EditText name, EditText phone, EditText city, EditText address, RadioGroup transport,
            RadioButton factory, CheckBox officialInvoice, EditText coupon, JSONObject[] couponQuote,
            Runnable applyCoupon) {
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
        // All four buyer fields must be non-empty and a transport option chosen.
        if (fields.containsValue("") || transport.getCheckedRadioButtonId() == View.NO_ID) {
            Toast.makeText(this, "مشخصات خریدار و نحوه حمل را کامل کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        fields.put("transport_responsibility", factory.isChecked() ? "factory" : "customer");
        if (officialInvoice.isChecked()) fields.put("official_invoice", "1");
        if (orderBusy) return;
        try {
            fields.put("items", checkoutItems());
            if (!coupon.getText().toString().trim().isEmpty()) {
                // Only a quoted code is sent, together with the quoted total.
                if (couponQuote[0] == null) { applyCoupon.run(); return; }
                fields.put("shahriar_coupon", couponQuote[0].getString("code"));
                fields.put("shahriar_coupon_total", couponQuote[0].getString("total"));
            }
            // Identical submissions reuse the same stored request id.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The key is the Base64 SHA-256 of the field map's text; LinkedHashMap keeps insertion
            // order, so identical inputs give the same key. commit writes synchronously, so the id
            // is stored before the request leaves.
            String signature = "request_"
                + Base64.encodeToString(digest.digest(fields.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            SharedPreferences memory = getPreferences(MODE_PRIVATE);
            String requestToken = memory.getString(signature, null);
            if (requestToken == null) {
                requestToken = UUID.randomUUID().toString();
                if (!memory.edit().putString(signature, requestToken).commit()) throw new IOException("ذخیره شناسه سفارش انجام نشد.");
            }
            fields.put("request", requestToken);
            fields.put("mode", "create");
            performOrder(() -> {
                JSONObject response = orderAjax(fields, null);
                // A coupon that was sent but not echoed back as a discount object makes the call
                // fail for the user.
                if (fields.containsKey("shahriar_coupon") && response.optJSONObject("shahriar_discount") == null)
                    throw new IOException("ثبت تخفیف در سفارش تأیید نشد. پیش از واریز با کارخانه تماس بگیرید.");
                return response;
            }, response -> {
                int orderId = response.optInt("id");
                // An id of at least 1 and a non-empty token are needed to track the order later.
                if (orderId < 1 || response.optString("token").isEmpty()) {
                    Toast.makeText(this, "شناسه سفارش از سرور دریافت نشد.", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    response.put("state", "awaiting");
                    // Orders awaiting approval lose their upload permission and bank details
                    // locally and get the waiting label.
                    if (approvalPending(response)) {
                        response.put("can_upload", false);
                        response.put("label", "در انتظار تأیید شرکت");
                        response.remove("bank");
                    }
                    orders.put(String.valueOf(orderId), response);
                    // The order, the emptied cart and the removal of the request key are written
                    // in one synchronous commit; with the key gone, a later identical cart gets a
                    // new request id.
                    if (!memory.edit()
                        .putString("orders", orders.toString())
                        .putString("cart", "{}")
                        .remove(signature)
                        .commit()) throw new IOException("ذخیره شماره پیگیری انجام نشد.");
                    cart = new JSONObject();
                    updateCartTab();
                    activeOrder = response;
                    Arrays.fill(receiptFiles, null);
                    openNative("payment", "پرداخت و پیگیری سفارش");
                } catch (Exception error) {
                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception error) {
            Toast.makeText(this, "آماده‌سازی سفارش انجام نشد.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Serializes the cart as a JSON array of id and quantity objects: a cart holding 3 of product
     * 12 becomes [{"id":12,"qty":3}].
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
     * Formats a quote's subtotal, discount, optional invoice fee and payable total on separate
     * lines; the fee line appears only above zero.
     */
    private String couponTotals(JSONObject quote) {
        return "جمع کالاها " + money(quote.optLong("subtotal"))
            + "\nتخفیف " + money(quote.optLong("discount"))
            + (quote.optLong("invoice_fee") > 0 ? "\nهزینه فاکتور رسمی " + money(quote.optLong("invoice_fee")) : "")
            + "\nمبلغ قابل پرداخت " + money(quote.optLong("total"));
    }


    /**
     * Shows a local order's payable total, discount, status badge and the controls its state
     * allows. The label comes from the server, or from the state when empty, and pending approval
     * overrides both. Upload is offered when not pending, in the awaiting or receipt state, and
     * can_upload allows it; a missing can_upload counts as true only for awaiting.
     */
    private void renderPayment() {
        if (activeOrder == null) return;
        String state = activeOrder.optString("state");
        boolean pendingApproval = approvalPending(activeOrder);
        String label = pendingApproval ? "در انتظار تأیید شرکت" : activeOrder.optString("label");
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
        boolean awaiting = "awaiting".equals(state) || "receipt".equals(state);
        // Cancelled uses red tones, awaiting or receipt amber, anything else green.
        int statusBackground = cancelled ? Color.rgb(255, 220, 214) : awaiting ? Color.rgb(255, 227, 154) : Color.rgb(206, 238, 219);
        TextView status = label(label, 13, cancelled ? Color.rgb(124, 36, 29) : awaiting ? Color.rgb(99, 66, 7) : Color.rgb(22, 76, 67), true);
        status.setPadding(dp(12), dp(6), dp(12), dp(6));
        status.setBackground(surface(statusBackground, 20));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(12);
        summary.addView(status, statusParams);
        nativeContent.addView(summary);
        if (pendingApproval) addApprovalNotice(activeOrder);
        // In these states the button offers the final invoice, otherwise a pre-invoice.
        boolean revealInvoice = Arrays.asList("confirmed", "preparing", "warehouse", "sent", "shipping", "complete", "completed")
            .contains(state);
        if (!pendingApproval) addInvoiceButton(activeOrder, revealInvoice);
        if (!pendingApproval) addReceiptSummary(activeOrder);
        if (!pendingApproval && awaiting && activeOrder.optBoolean("can_upload", "awaiting".equals(state))) {
            addPaymentInstructions(activeOrder.optJSONObject("bank"), this::sendReceipt);
        }
        TextView refresh = nativeButton("↻  به‌روزرسانی وضعیت سفارش", this::refreshOrder);
        refresh.setBackground(touchSurface(Color.rgb(231, 240, 236), 12));
        refresh.setTextColor(Color.rgb(22, 76, 67));
        addSpaced(nativeFooter, refresh, 4);
    }


    /**
     * An order awaits approval when requires_approval is true, a non-zero number, or the text 1 or
     * yes in any case, or when approval_status is pending or awaiting_approval ignoring case. A
     * missing field reads as the text null, which matches none of these.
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


    /**
     * Adds the approval warning unless dismissed. Dismissal writes a flag into the given order
     * object and saves the local orders map, so it persists for orders kept there.
     */
    private void addApprovalNotice(JSONObject order) {
        if (order.optBoolean("approval_notice_dismissed")) return;
        LinearLayout card = paymentCard(Color.rgb(255, 240, 237));
        GradientDrawable background = surface(Color.rgb(255, 240, 237), 18);
        background.setStroke(dp(2), Color.rgb(176, 0, 32));
        card.setBackground(background);
        card.addView(label("⚠ سفارش شما نیازمند تأیید شرکت است",
            18, Color.rgb(159, 0, 27), true));
        // A missing or blank "approval_message", or one stored as the text "null", falls back to
        // "notice". If both are blank, the default warning is shown.
        String message = order.optString("approval_message", "").trim();
        if (message.isEmpty() || "null".equals(message)) message = order.optString("notice", "").trim();
        addSpaced(card, label(message.isEmpty() || "null".equals(message)
            ? "مشتری گرامی، تا زمان تأیید سفارش توسط شرکت، لطفاً از هرگونه واریز به حساب خودداری نمایید؛ در غیر این صورت مسئولیت آن به عهدهٔ شماست."
            : message, 15, INK, false), 8);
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

    /**
     * Needs an order id above zero; the title depends on whether the final invoice applies.
     */
    private void addInvoiceButton(JSONObject cached, boolean finalInvoice) {
        int orderId = cached.optInt("id");
        if (orderId <= 0) return;
        String title = finalInvoice ? "فاکتور" : "پیش‌فاکتور";
        addSpaced(nativeContent, nativeButton("دریافت " + title,
                () -> showOrderInvoice(orderId, title)), 10);
    }

    /**
     * Opens the invoice page in a WebView inside a dialog; the WebView uses the shared
     * CookieManager, so the customer session goes with it. File and content access are off,
     * caching is disabled, and main-frame navigation away from the invoice address is cancelled.
     * The print button stays disabled until the invoice page has loaded.
     */
    private void showOrderInvoice(int orderId, String title) {
        String invoiceUrl = "https://shop.example/?sscp_invoice=" + orderId;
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
                // Returning true cancels the navigation; subframe requests and the invoice address
                // itself proceed.
                return request.isForMainFrame()
                        && !invoiceUrl.equals(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Printing is enabled only once the invoice page itself has loaded.
                if (!invoice.isShowing() || !invoiceUrl.equals(url)) return;
                // The page title must start with one of the two invoice words, so an error or
                // login page keeps printing disabled.
                String pageTitle = view.getTitle();
                if (pageTitle == null
                        || !(pageTitle.startsWith("فاکتور")
                        || pageTitle.startsWith("پیش‌فاکتور"))) return;
                invoice.setTitle(pageTitle);
                invoice.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        invoice.setOnDismissListener(dialog -> {
            // Stopping and destroying the WebView on dismiss releases it.
            invoiceView.stopLoading();
            invoiceView.destroy();
        });
        invoice.show();
        // Dialog buttons exist only after show, so the button is disabled and given its own
        // listener here; that listener replaces the default one, so the dialog stays open while
        // printing.
        invoice.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        invoice.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
            if (printManager == null) return;
            String pageTitle = invoiceView.getTitle();
            // Prints the loaded page through the system print service on A4, named by the page
            // title.
            printManager.print(pageTitle, invoiceView.createPrintDocumentAdapter(pageTitle),
                    new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        });
        invoiceView.loadUrl(invoiceUrl);
    }

    /**
     * Shows the bank details for payment, a picker per receipt slot the server has not listed, and
     * a send button enabled only when something is picked. Slots are read from activeOrder, not
     * from the bank object.
     */
    private void addPaymentInstructions(JSONObject bank, Runnable upload) {
        LinearLayout info = paymentCard(Color.WHITE);
        info.addView(label("اطلاعات واریز کارخانه", 18, 0xff823d2e, true));
        // Without a card, IBAN or account number a fallback line is shown instead of the bank
        // rows.
        if (bank == null || (bank.optString("card").isEmpty()
                && bank.optString("iban").isEmpty() && bank.optString("account").isEmpty())) {
            addSpaced(info, label("پیش از واریز، شماره حساب را از کارخانه بگیرید.",
                    15, INK, false), 10);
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
                14, INK, false), 6);
        JSONArray slots = activeOrder.optJSONArray("receipt_slots");
        for (int i = 0; i < RECEIPT_LIMIT; i++) {
            // Slots the server already lists are not offered again.
            boolean approved = false;
            // Slots are 1-based on the server: receipt_slots [1, 3] hides slots 1 and 3 and offers
            // 2, 4 and 5.
            for (int j = 0; slots != null && j < slots.length(); j++) {
                if (slots.optInt(j) == i + 1) approved = true;
            }
            if (approved) continue;
            LinearLayout slot = paymentCard(0xfffffaf3);
            int number = i + 1;
            slot.addView(label("فیش " + faNumber(number), 15, INK, true));
            boolean selected = receiptFiles[i] != null;
            int receiptIndex = i;
            TextView pick = nativeButton(selected ? "عکس انتخاب شد · تعویض"
                    : "انتخاب عکس", () -> {
                if (orderBusy) return;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*");
                picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
                // The request code encodes the slot, so the result lands in the right place.
                startActivityForResult(picker, PICK_RECEIPT + receiptIndex);
            });
            // The accessibility label names the slot along with the button text.
            pick.setContentDescription("فیش " + faNumber(number) + "، " + pick.getText());
            pick.setBackground(touchSurface(0xffffe6a2, 12));
            addSpaced(slot, pick, 7);
            if (selected) {
                TextView clear = nativeButton("حذف انتخاب", () -> {
                    if (orderBusy) return;
                    // Only this slot's local choice is cleared.
                    receiptFiles[receiptIndex] = null;
                    renderNative();
                });
                clear.setBackground(touchSurface(0xfff2e8dd, 12));
                addSpaced(slot, clear, 6);
            }
            addSpaced(receipts, slot, 8);
        }
        TextView send = nativeButton("ارسال فیش‌های انتخاب‌شده", upload);
        send.setBackground(touchSurface(0xff20645b, 12));
        send.setTextColor(Color.WHITE);
        // The enabled state and the faded look both follow whether any slot holds a pick.
        send.setEnabled(hasSelectedReceipts());
        if (!hasSelectedReceipts()) send.setAlpha(.55f);
        addSpaced(receipts, send, 12);
        addSpaced(nativeContent, receipts, 12);
    }

    /**
     * Rounded coloured column with standard padding, used for most cards.
     */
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
        // Empty values are skipped; copyable values are laid out left to right, aligned right, and
        // get a button that puts the raw value on the clipboard.
        String value = bankInfo.optString(key);
        if (value.isEmpty()) return;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(7), dp(10), dp(7));
        row.setBackground(surface(0xfff6f3ee, 10));
        LinearLayout text = column(0);
        text.addView(label(title, 12, 0xff665a51, false));
        TextView field = label(value, 14, INK, true);
        if (copyable) {
            field.setTextDirection(View.TEXT_DIRECTION_LTR);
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
                    // From API 33 the system shows its own copy confirmation, so the toast is for
                    // older releases only.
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
     * id and token identify a locally placed order to the public status endpoint without a
     * session.
     */
    private Map<String, String> trackingFields(JSONObject cached) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", cached.optString("id"));
        fields.put("token", cached.optString("token"));
        return fields;
    }

    /**
     * Refreshes a local order from the public status endpoint, adding receipt state when a cookie
     * exists, and writes state, label, approval and receipt fields back into the cached object,
     * then saves and redraws if it is still shown.
     */
    private void refreshOrder() {
        JSONObject cached = activeOrder;
        if (cached == null) return;
        String receiptCookies = CookieManager.getInstance().getCookie(API_ENDPOINT);
        // Refresh status and receipt state together as one snapshot.
        performOrder(() -> {
            // This post goes to a different address with no session, so the session guard in
            // postFiles does not apply.
            JSONObject status = postForm("https://shop.example/?rest_route=/store-app/v1/order-status",
                    trackingFields(cached), null);
            if (receiptCookies != null && !receiptCookies.isEmpty()) {
                mergeReceiptState(status, receiptState(cached.optInt("id"), receiptCookies));
            }
            return status;
        }, result -> {
            try {
                cached.put("state", result.getString("state"))
                        .put("label", result.optString("label"));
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
                // Pending approval overrides whatever the server sent for uploads and bank
                // details.
                if (approvalPending(cached)) {
                    // Receipt submission stays closed while approval is pending.
                    cached.put("can_upload", false);
                    cached.put("label", "در انتظار تأیید شرکت");
                    cached.remove("bank");
                }
                saveOrders();
                // A refresh for an order the user has since left is saved but not drawn.
                if (activeOrder == cached && "payment".equals(nativePage)) renderNative();
            } catch (Exception error) {
                Toast.makeText(this, "وضعیت سفارش دریافت نشد.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uploads the picked receipts for a local order. Picks and cookie are captured at tap time;
     * with a receipts nonce the receipt path is used, otherwise the checkout form's single-file
     * mode. The state becomes the returned state or receipt, and the label is removed so
     * renderPayment derives it from the state.
     */
    private void sendReceipt() {
        JSONObject cached = activeOrder;
        if (cached == null || !hasSelectedReceipts()) return;
        Uri[] selected = receiptFiles.clone();
        String receiptCookies = CookieManager.getInstance().getCookie(API_ENDPOINT);
        performOrder(() -> {
            JSONObject state = receiptState(cached.optInt("id"), receiptCookies);
            if (state.has("nonce")) {
                return submitReceipts(cached.optInt("id"), state, selected, receiptCookies);
            }
            // Without a nonce, fall back to the single-receipt checkout call.
            Map<String, String> fields = trackingFields(cached);
            // fields carries id and token; orderAjax adds nonce and action.
            fields.put("mode", "receipt");
            fields.put("multi_receipts", "1");
            return orderAjax(fields, singleReceipt(selected));
        }, result -> {
            try {
                cached.put("state", result.optString("state", "receipt"))
                        .remove("label");
                mergeReceiptState(cached, result);
                saveOrders();
                // Clear only the local picks.
                if (activeOrder == cached && "payment".equals(nativePage)) {
                    // Picks are cleared only when the same order is still on screen.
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
        // apply writes to disk asynchronously; the in-memory preferences change at once.
        getPreferences(MODE_PRIVATE).edit().putString("orders", orders.toString()).apply();
    }

    private JSONObject orderAjax(Map<String, String> passedFields, Uri receipt) throws Exception {
        // Checkout form calls go through checkoutAjax under the cart action name.
        return checkoutAjax("sso_cart", passedFields, receipt);
    }

    /**
     * Needs a session cookie, then asks the checkout session action for a fresh nonce and posts
     * the action with it. The nonce and action are written into the caller's map, overwriting
     * earlier values, so one map can be reused across calls. A success without a data object
     * returns an empty object.
     */
    private JSONObject checkoutAjax(String action, Map<String, String> passedFields,
                                    Uri receipt) throws Exception {
        String cookies = CookieManager.getInstance().getCookie(API_ENDPOINT);
        if (cookies == null || cookies.isEmpty()) throw new CheckoutSignInRequired();
        JSONObject cartSession = postForm(API_ENDPOINT,
                Collections.singletonMap("action", "ss_app_checkout_session"),
                null, false, cookies);
        if (!cartSession.optBoolean("success")) throw new IOException(formError(cartSession));

        passedFields.put("nonce", cartSession.getJSONObject("data").getString("nonce"));
        passedFields.put("action", action);
        JSONObject ajaxResponse = postForm(API_ENDPOINT,
                passedFields, receipt, false, cookies);
        if (!ajaxResponse.optBoolean("success")) throw new IOException(formError(ajaxResponse));
        JSONObject data = ajaxResponse.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * Convenience overloads: no cookie storage and no session unless given.
     */
    private JSONObject postForm(String url, Map<String, String> passedFields, Uri receipt)
            throws Exception {
        return postForm(url, passedFields, receipt, false);
    }

    private JSONObject postForm(String url, Map<String, String> passedFields, Uri receipt,
                                boolean includeCookies) throws Exception {
        return postForm(url, passedFields, receipt, includeCookies, null);
    }

    private JSONObject postForm(String url, Map<String, String> passedFields, Uri receipt,
                                boolean includeCookies, String cookies) throws Exception {
        // A single receipt is sent under the field name receipt.
        Map<String, Uri> files = receipt == null
                ? Collections.emptyMap()
                : Collections.singletonMap("receipt", receipt);
        return postFiles(url, passedFields, files, includeCookies, cookies);
    }
    /**
     * Session cookies may go only to this endpoint and the batch receipt endpoint; postFiles
     * refuses any other address when given a session.
     */
    private static final String API_ENDPOINT = "https://shop.example/wp-admin/admin-ajax.php";
    private static final String RECEIPT_ENDPOINT = API_ENDPOINT + "?action=sh_order_receipts&receipt_batch=1";
    /**
     * Timeouts in ms: 8 s to connect, 15 s to read, 45 s to read when more than one file is
     * uploaded.
     */
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int UPLOAD_READ_TIMEOUT_MS = 45_000;
    /**
     * Response size caps: 64 KiB (65,536 bytes) for most actions, 2 MiB (2,097,152) for the
     * dashboard and 4,500,000 bytes for order and receipt responses, which can carry base64
     * images.
     */
    private static final int LOGIN_ERROR_RESPONSE_SIZE = 64 * 1024;
    private static final int JSON_RESPONSE_SIZE = 2 * 1024 * 1024;
    private static final int RECEIPT_SUCCESS_RESPONSE_SIZE = 4_500_000;
    /**
     * Receives a successful OrderTask result on the main thread.
     */
    private interface OrderResult { void accept(JSONObject data); }

    /**
     * Sends a multipart form, optionally with files and a session cookie, and returns the parsed
     * JSON. The body is built in memory and then streamed with a fixed length. A 401 with a
     * session schedules expiry; error bodies become exceptions with the server's message; with
     * storeSession, logged-in cookies from a successful response are copied into CookieManager.
     */
    private JSONObject postFiles(String endpoint, Map<String, String> fields, Map<String, Uri> files,
                                 boolean storeSession, String session) throws Exception {
        if (session != null
                && !API_ENDPOINT.equals(endpoint)
                && !RECEIPT_ENDPOINT.equals(endpoint)) {
            throw new IOException("مقصد نشست معتبر نیست.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Redirects are not followed, so the cookie header is not carried to another address.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            if (session != null) connection.setRequestProperty("Cookie", session);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(files.size() > 1 ? UPLOAD_READ_TIMEOUT_MS : READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            // A random boundary makes a clash with field content unlikely.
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
                    // Only JPEG and PNG, as reported by the content resolver, are accepted; the
                    // file name is fixed to match.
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
                        // Each file is capped at 3 MiB (3,145,728 bytes) while it is copied.
                        copyLimited(input, body, 3 * 1_048_576, "عکس فیش حداکثر ۳ مگابایت باشد.");
                    }
                    body.write("\r\n".getBytes("UTF-8"));
                }
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                // The exact length is known because the whole body is already in memory.
                connection.setFixedLengthStreamingMode(body.size());
                try (OutputStream output = connection.getOutputStream()) {
                    body.writeTo(output);
                }
            }
            int status = connection.getResponseCode();
            // Only session requests treat 401 as expiry; expiredSession also starts the clear on
            // the main thread.
            if (session != null && status == 401) throw expiredSession(session);
            if (status == 413) {
                throw new IOException("حجم عکس‌ها زیاد است. عکس‌های کم‌حجم‌تری انتخاب کنید.");
            }
            // Statuses of 400 and above are read from the error stream, which can be null.
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException("پاسخ سرور دریافت نشد.");
                String action = fields.get("action");
                boolean receipts = "sh_order_receipts".equals(action);
                // The cap depends on the action read back from the field map.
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
                JSONObject json = new JSONObject(text);
                // A JSON error body becomes an IOException carrying its message.
                if (status >= 400) throw new IOException(formError(json));
                // Only cookies whose text starts with the logged-in prefix are stored, under HOME,
                // and then flushed to disk.
                if (storeSession && json.optBoolean("success")) {
                    CookieManager manager = CookieManager.getInstance();
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                        for (String cookie : header.getValue()) {
                            if (cookie.startsWith("wordpress_logged_in_")) {
                                manager.setCookie(HOME, cookie);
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
     * Pulls a user message from a response: data.message when data is an object, else data as
     * text, else message, else a default; {"success":false,"data":"x"} gives x.
     */
    private String formError(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) return data.optString("message", "درخواست انجام نشد.");
        return json.optString("data", json.optString("message", "درخواست انجام نشد."));
    }

    /**
     * Copies in 8 KiB chunks and fails once the running total passes limit, before writing that
     * chunk: with limit 10,000 and two full 8192-byte reads, the second brings the total to 16,384
     * and throws.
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
        // Uses showOrderError for failures.
        performOrder(task, result, this::showOrderError);
    }

    /**
     * Runs one order task at a time on a new thread; a call made while another runs is dropped.
     * Both outcomes return on the main thread, clear orderBusy first and are skipped if the
     * activity is finishing or destroyed.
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

    /**
     * Expired sign-in errors are silent because login is already opening; other sign-in errors
     * show a dialog leading to login; IOException messages are shown as toasts and anything else
     * as a generic toast.
     */
    private void showOrderError(Exception error) {
        if (error instanceof CheckoutSignInRequired) {
            CheckoutSignInRequired required = (CheckoutSignInRequired) error;
            if (required.expired) return;
            new AlertDialog.Builder(this)
                    .setTitle("ورود به حساب مشتری")
                    .setMessage(error.getMessage())
                    .setPositiveButton("ورود", (dialog, which) -> {
                        returnToCheckout = "checkout".equals(nativePage);
                        openNative("customer-login", "ورود به حساب مشتری");
                    })
                    .setNegativeButton("بستن", null)
                    .show();
            return;
        }
        Toast.makeText(this, error instanceof IOException
                        ? error.getMessage()
                        : "پاسخ سفارش دریافت نشد.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Totals the cart from catalog prices; any product missing or unpriced turns the whole line
     * into the inquiry text. Three of a 100,000 product and two of a 50,000 one give 400,000.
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

    /**
     * Linear search by id; null when the catalog is not loaded or lacks the product.
     */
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
        // Integer formatting with Persian grouping, followed by the currency word.
        return NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(amount) + " تومان";
    }

    private void saveCart() {
        getPreferences(MODE_PRIVATE).edit().putString("cart", cart.toString()).apply();
        // The badge is updated after each save so it matches the stored cart.
        updateCartTab();
    }

    private void updateCartTab() {
        // The badge counts distinct products, not units; 3 of one product and 5 of another show 2.
        int count = cart.length();
        String formatted = NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(count);
        cartBadge.setText(formatted);
        cartBadge.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        cartTab.setContentDescription(count == 0 ? "سبد کالا" : "سبد کالا، " + formatted + " محصول");
    }

    /**
     * Text button with a 44dp minimum touch height and a yellow ripple background.
     */
    private TextView nativeButton(String value, Runnable action) {
        TextView button = label(value, 14, INK, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(44));
        button.setPadding(dp(10), dp(4), dp(10), dp(4));
        button.setBackground(touchSurface(YELLOW, 12));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Builds the home freight banner: a picture layer, a fading shade shown only once a picture is
     * set, and a row with icon, title and chevron. The row is hidden from accessibility since the
     * banner itself carries the description.
     */
    private View buildFreightBanner() {
        FrameLayout banner = new FrameLayout(this);
        GradientDrawable bannerSurface = surface(0xfffff4c9, 12);
        bannerSurface.setStroke(dp(1), 0xffdbb84b);
        banner.setBackground(bannerSurface);
        banner.setClipToOutline(true);

        freightBannerPhoto = new ImageView(this);
        freightBannerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.addView(freightBannerPhoto, new FrameLayout.LayoutParams(-1, -1));
        freightBannerShade = new View(this);
        freightBannerShade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xfffff4c9, 0xedfff4c9, 0x12fff4c9}));
        freightBannerShade.setVisibility(View.GONE);
        banner.addView(freightBannerShade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout row = new LinearLayout(this);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(9), 0, dp(9), 0);
        ImageView truck = new ImageView(this);
        truck.setImageResource(R.drawable.order_truck);
        truck.setPadding(dp(5), dp(5), dp(5), dp(5));
        truck.setBackground(surface(0xffffe478, 8));
        row.addView(truck, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView title = label("کرایه حمل بار تا مقصد را استعلام بگیر", 13, INK, true);
        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        title.setPadding(dp(5), 0, dp(7), 0);
        title.setMaxLines(2);
        row.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        TextView chevron = label("‹", 23, INK, true);
        chevron.setTextDirection(View.TEXT_DIRECTION_LTR);
        chevron.setGravity(Gravity.CENTER);
        chevron.setBackground(surface(0xfffff4c9, 8));
        row.addView(chevron, new LinearLayout.LayoutParams(dp(25), dp(30)));
        banner.addView(row, new FrameLayout.LayoutParams(-1, dp(48)));
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        banner.setContentDescription("کرایه حمل بار تا مقصد را استعلام بگیر");
        banner.setFocusable(true);
        banner.setOnClickListener(v -> {
            // After a finished successful request the form starts fresh; a request still running
            // or one that failed keeps the draft.
            if (!freightSubmitting && freightSubmitted) {
                freightSubmitted = false;
                freightDraft = null;
                freightRequestId = null;
            }
            openNative("freight", "استعلام کرایه حمل بار");
        });
        return banner;
    }
    /**
     * Freight posts go to the shared endpoint without a session; the nonce comes from a public
     * action on the same endpoint.
     */
    private static final String FREIGHT_AJAX_URL =
            API_ENDPOINT;
    private static final String FREIGHT_NONCE_URL = FREIGHT_AJAX_URL
            + "?action=shahriar_app_freight_nonce";

    /**
     * Page key for the local support message list.
     */
    private static final String NATIVE_SUPPORT_TRACK = "support-track";

    /**
     * Draws the freight inquiry page, or a confirmation once a request has succeeded. Vehicle
     * checkboxes act as a single choice held in selectedVehicle, and the form refills from
     * freightDraft. Submission validates locally, keeps or renews the request id and calls
     * submitFreightEnquiry.
     */
    private void renderFreightEnquiry() {
        LinearLayout header = new LinearLayout(this);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(48));
        header.setPadding(dp(10), dp(7), dp(10), dp(7));
        header.setBackground(surface(Color.WHITE, 12));
        TextView back = label("\u2192", 20, INK, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(touchSurface(0xFFFFF3C5, 8));
        back.setContentDescription("\u0628\u0627\u0632\u06af\u0634\u062a");
        back.setOnClickListener(view -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(38), dp(34)));
        TextView title = label("\u0627\u0633\u062a\u0639\u0644\u0627\u0645 \u06a9\u0631\u0627\u06cc\u0647 \u062d\u0645\u0644 \u0628\u0627\u0631",
                18, INK, true);
        title.setPadding(0, 0, dp(8), 0);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nativeContent.addView(header);

        if (freightSubmitted) {
            LinearLayout done = paymentCard(Color.WHITE);
            done.addView(label("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0633\u062a\u0639\u0644\u0627\u0645 \u062b\u0628\u062a \u0634\u062f.", 17, INK, true));
            addSpaced(done, label("\u0628\u0631\u0627\u06cc \u0627\u0639\u0644\u0627\u0645 \u06a9\u0631\u0627\u06cc\u0647 \u0628\u0627 \u0634\u0645\u0627 \u062a\u0645\u0627\u0633 \u0645\u06cc\u200c\u06af\u06cc\u0631\u06cc\u0645.", 14, INK, false), 6);
            addSpaced(nativeContent, done, 10);
            addSpaced(nativeContent, nativeButton("\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u062e\u0627\u0646\u0647", this::showHome), 10);
            return;
        }

        LinearLayout form = paymentCard(Color.WHITE);
        form.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        addSpaced(nativeContent, form, 10);

        EditText customerName = freightField(form, "\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc",
                "\u0646\u0627\u0645 \u06a9\u0627\u0645\u0644", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100, 0);
        EditText destinationCity = freightField(form, "\u0646\u0627\u0645 \u0634\u0647\u0631 \u0645\u0642\u0635\u062f",
                "\u0645\u062b\u0644\u0627\u064b \u0627\u0647\u0648\u0627\u0632", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80, 10);
        addSpaced(form, label("\u0646\u0648\u0639 \u0645\u0627\u0634\u06cc\u0646 \u0645\u0648\u0631\u062f \u0646\u0638\u0631", 13, INK, true), 10);

        String[] vehicleLabels = new String[]{"\u062e\u0627\u0648\u0631", "\u062a\u06a9", "\u062f\u0647 \u0686\u0631\u062e", "\u062a\u0631\u06cc\u0644\u0631"};
        String[] vehicleValues = new String[]{"khavar", "single", "ten_wheel", "trailer"};
        final CheckBox[] vehicleBoxes = new CheckBox[4];
        final String[] selectedVehicle = new String[]{freightDraft == null ? "" : freightDraft.get("vehicle")};
        for (int index = 0; index < vehicleBoxes.length; index++) {
            final int selectedIndex = index;
            LinearLayout row;
            // Two vehicle choices per row.
            if (index % 2 == 0) {
                // Even indexes start a new row; odd ones reuse the last child of the form, which
                // is the row just added.
                row = new LinearLayout(this);
                row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                addSpaced(form, row, 6);
            } else {
                row = (LinearLayout)form.getChildAt(form.getChildCount() - 1);
            }
            CheckBox box = new CheckBox(this);
            box.setText(vehicleLabels[index]);
            box.setTextColor(INK);
            box.setTextSize(13);
            box.setButtonTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{0xFF936900, 0xFF9F8D74}));
            box.setPadding(dp(4), 0, dp(5), 0);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            vehicleBoxes[index] = box;
            // Restores the previous choice from the draft.
            styleFreightVehicle(box, vehicleValues[index].equals(selectedVehicle[0]));
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                    0, dp(42), 1);
            if (index % 2 == 0) {
                boxParams.setMarginEnd(dp(6));
            }
            row.addView(box, boxParams);
            // Restyling every box sets its checked state explicitly, so tapping the chosen box
            // again leaves it checked instead of toggling it off.
            box.setOnClickListener(view -> {
                selectedVehicle[0] = vehicleValues[selectedIndex];
                for (int item = 0; item < vehicleBoxes.length; item++) {
                    styleFreightVehicle(vehicleBoxes[item], item == selectedIndex);
                }
            });
        }

        EditText phone = freightField(form, "\u0634\u0645\u0627\u0631\u0647 \u0647\u0645\u0631\u0627\u0647", "0912 \u2022\u2022\u2022 \u2022\u2022\u2022\u2022",
                InputType.TYPE_CLASS_PHONE, 11, 10);
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        phone.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        if (freightDraft != null) {
            customerName.setText(freightDraft.get("name"));
            destinationCity.setText(freightDraft.get("city"));
            phone.setText(freightDraft.get("phone"));
        }

        TextView status = label("", 13, 0xFF8E251C, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        addSpaced(nativeContent, status, 4);
        TextView submit = nativeButton("\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0633\u062a\u0639\u0644\u0627\u0645", () -> {});
        addSpaced(nativeContent, submit, 10);
        // A request still running when the page is rebuilt keeps the button disabled.
        if (freightSubmitting) {
            submit.setEnabled(false);
            submit.setText("\u062f\u0631 \u062d\u0627\u0644 \u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u2026");
        }

        submit.setOnClickListener(view -> {
            if (freightSubmitting) return;
            String name = customerName.getText().toString().trim();
            String city = destinationCity.getText().toString().trim();
            String vehicle = selectedVehicle[0];
            String mobile = asciiDigits(phone.getText().toString().trim());
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("name", name);
            fields.put("city", city);
            fields.put("vehicle", vehicle);
            fields.put("phone", mobile);
            // Name and city need at least two characters, a vehicle must be chosen, and the mobile
            // must be 09 followed by nine digits, eleven in all.
            if (name.length() < 2 || city.length() < 2 || vehicle.isEmpty()
                    || !mobile.matches("09[0-9]{9}")) {
                status.setText("\u0646\u0627\u0645\u060c \u0634\u0647\u0631 \u0645\u0642\u0635\u062f\u060c \u0646\u0648\u0639 \u0645\u0627\u0634\u06cc\u0646 \u0648 \u0634\u0645\u0627\u0631\u0647 \u0647\u0645\u0631\u0627\u0647 \u0645\u0639\u062a\u0628\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.");
                status.setVisibility(View.VISIBLE);
                return;
            }
            // A changed request gets a new id; a resubmitted one keeps its id.
            if (!fields.equals(freightDraft)) {
                // Map equality compares entries, so an identical second tap reuses the id; the
                // first submission has no draft and gets a new one.
                freightRequestId = UUID.randomUUID().toString();
            }
            freightDraft = fields;
            status.setVisibility(View.GONE);
            submitFreightEnquiry(submit, status);
        });
    }

    /**
     * Adds a caption linked to its field with setLabelFor, so screen readers announce the caption
     * for the field.
     */
    private EditText freightField(LinearLayout parent, String labelText, String hint,
            int inputType, int maximumLength, int topSpacing) {
        TextView caption = label(labelText, 13, INK, true);
        EditText field = new EditText(this);
        field.setId(View.generateViewId());
        caption.setLabelFor(field.getId());
        addSpaced(parent, caption, topSpacing);
        field.setHint(hint);
        field.setTextSize(14);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        field.setPadding(dp(10), dp(4), dp(10), dp(4));
        field.setMinHeight(dp(44));
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximumLength)});
        GradientDrawable fieldSurface = surface(0xFFFDFBF7, 9);
        fieldSurface.setStroke(dp(1), 0xFFDED5C7);
        field.setBackground(fieldSurface);
        addSpaced(parent, field, 4);
        return field;
    }

    private void styleFreightVehicle(CheckBox box, boolean selected) {
        // The checked state and the background both follow selected.
        box.setChecked(selected);
        GradientDrawable shape = surface(selected ? 0xFFFFF3BC : 0xFFFDFBF7, 8);
        shape.setStroke(dp(1), selected ? 0xFFD6AF41 : 0xFFDED5C7);
        box.setBackground(shape);
    }

    /**
     * Sends the draft with the action and request id after fetching a nonce. Without a usable
     * nonce response nothing is posted and the generic message stays. The main thread records
     * success even if the page has changed, then redraws, toasts when the form was rebuilt
     * meanwhile, or shows the error inline and re-enables the button.
     */
    private void submitFreightEnquiry(TextView submit, TextView status) {
        freightSubmitting = true;
        submit.setEnabled(false);
        submit.setText("\u062f\u0631 \u062d\u0627\u0644 \u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u2026");
        Map<String, String> payload = new LinkedHashMap<String, String>(freightDraft);
        payload.put("action", "shahriar_app_freight");
        payload.put("request_id", freightRequestId);
        new Thread(() -> {
            boolean success = false;
            String message = "\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.";
            try {
                byte[] tokenBytes = readPublicFile(FREIGHT_NONCE_URL, 8192);
                if (tokenBytes != null) {
                    JSONObject token = new JSONObject(new String(tokenBytes, StandardCharsets.UTF_8));
                    JSONObject data = token.optJSONObject("data");
                    if (token.optBoolean("success") && data != null
                            && !data.optString("nonce").isEmpty()) {
                        payload.put("nonce", data.optString("nonce"));
                        JSONObject result = postForm(FREIGHT_AJAX_URL, payload, null, false);
                        success = result.optBoolean("success");
                        message = success ? message : formError(result);
                    }
                }
            } catch (Exception exception) {
                // Fall back to the generic retry message.
            }
            final boolean finalSuccess = success;
            final String finalMessage = message;
            runOnUiThread(() -> {
                freightSubmitting = false;
                if (isFinishing() || isDestroyed()) return;
                freightSubmitted = finalSuccess;
                if (!"freight".equals(nativePage)) return;
                if (finalSuccess) {
                    InputMethodManager input = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if (input != null) input.hideSoftInputFromWindow(submit.getWindowToken(), 0);
                    renderNative();
                } else if (submit.getParent() == null) {
                    renderNative();
                    Toast.makeText(this, finalMessage, Toast.LENGTH_LONG).show();
                } else {
                    status.setText(finalMessage);
                    status.setVisibility(View.VISIBLE);
                    submit.setEnabled(true);
                    submit.setText("\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0633\u062a\u0639\u0644\u0627\u0645");
                }
            });
        }, "shop-freight-enquiry").start();
    }

    private void showSupport() {
        openNative("support", "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0646\u0645\u0648\u0646\u0647");
    }

    /**
     * Shows the support form and stores messages on the device only. The name needs two
     * characters, the text ten, and an optional phone must be 09 and nine digits. A saved message
     * gets a short code and the page switches to the list.
     */
    private void renderSupport() {
        LinearLayout intro = paymentCard(0xFFFFDF60);
        intro.addView(label("\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u0628\u0647 \u0645\u0627", 21, INK, true));
        addSpaced(intro, label("\u067e\u0631\u0633\u0634\u060c \u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u06cc\u0627 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062e\u0648\u062f \u0631\u0627 \u062b\u0628\u062a \u06a9\u0646\u06cc\u062f \u0648 \u0628\u0639\u062f\u0627\u064b \u0627\u0632 \u0647\u0645\u06cc\u0646 \u0628\u062e\u0634 \u0628\u0628\u06cc\u0646\u06cc\u062f.", 14, INK, false), 5);
        nativeContent.addView(intro);
        addSpaced(nativeContent, nativeButton("\u067e\u06cc\u06af\u06cc\u0631\u06cc \u067e\u06cc\u0627\u0645 \u062b\u0628\u062a\u200c\u0634\u062f\u0647",
                () -> openNative(NATIVE_SUPPORT_TRACK, "\u067e\u06cc\u06af\u06cc\u0631\u06cc \u067e\u06cc\u0627\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc")), 12);

        EditText name = supportField("\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc",
                InputType.TYPE_CLASS_TEXT, 100);
        EditText phone = supportField("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 (\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)",
                InputType.TYPE_CLASS_PHONE, 11);
        EditText subject = supportField("\u0645\u0648\u0636\u0648\u0639 \u067e\u06cc\u0627\u0645 (\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)",
                InputType.TYPE_CLASS_TEXT, 150);
        EditText message = supportField("\u0645\u062a\u0646 \u067e\u06cc\u0627\u0645",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 5000);
        message.setMinLines(5);
        message.setGravity(Gravity.TOP | Gravity.RIGHT);
        addSpaced(nativeContent, label("\u067e\u06cc\u0627\u0645\u200c\u0647\u0627 \u0631\u0648\u06cc \u0647\u0645\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f. \u0628\u0631\u0627\u06cc \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc\u060c \u0627\u0632 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u06a9\u0646\u06cc\u062f.", 13, INK, false), 12);

        TextView status = label("", 14, INK, false);
        nativeFooter.addView(status);
        addSpaced(nativeFooter, nativeButton("\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc", this::showSupportPhone), 4);
        addSpaced(nativeFooter, nativeButton("\u062b\u0628\u062a \u067e\u06cc\u0627\u0645", () -> {
            String senderName = name.getText().toString().trim();
            String senderPhone = asciiDigits(phone.getText().toString().trim());
            String text = message.getText().toString().trim();
            if (senderName.length() < 2 || text.length() < 10
                    || (!senderPhone.isEmpty() && !senderPhone.matches("09[0-9]{9}"))) {
                status.setText("\u0646\u0627\u0645 \u0648 \u0645\u062a\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u06a9\u0627\u0645\u0644 \u06a9\u0646\u06cc\u062f \u0648 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f.");
                return;
            }
            // Messages are stored on this device only.
            try {
                JSONObject item = new JSONObject();
                // A UUID string starts with eight hexadecimal characters, so the code is eight
                // upper-case hex characters.
                item.put("code", UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT));
                item.put("created", System.currentTimeMillis());
                item.put("name", senderName);
                item.put("phone", senderPhone);
                item.put("subject", subject.getText().toString().trim());
                item.put("message", text);
                JSONArray messages = readSupportMessages();
                messages.put(item);
                // commit reports failure synchronously, so the user sees it on this screen.
                boolean saved = getPreferences(MODE_PRIVATE).edit()
                        .putString("support_messages", messages.toString())
                        .commit();
                if (!saved) {
                    status.setText("\u0630\u062e\u06cc\u0631\u0647\u0654 \u067e\u06cc\u0627\u0645 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.");
                    return;
                }
                InputMethodManager input =
                        (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard before switching pages.
                input.hideSoftInputFromWindow(message.getWindowToken(), 0);
                openNative(NATIVE_SUPPORT_TRACK, "\u067e\u06cc\u06af\u06cc\u0631\u06cc \u067e\u06cc\u0627\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc");
                Toast.makeText(this, "\u067e\u06cc\u0627\u0645 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u062b\u0628\u062a \u0634\u062f.", Toast.LENGTH_SHORT).show();
            } catch (JSONException exception) {
                status.setText("\u0630\u062e\u06cc\u0631\u0647\u0654 \u067e\u06cc\u0627\u0645 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.");
            }
        }), 8);
    }

    private EditText supportField(String hint, int inputType, int maximumLength) {
        EditText field = membershipField(hint, inputType, maximumLength);
        GradientDrawable shape = surface(Color.WHITE, 12);
        shape.setStroke(dp(1), 0xFFD7C6B8);
        field.setBackground(shape);
        return field;
    }

    private JSONArray readSupportMessages() throws JSONException {
        // Malformed stored text throws, which the list page reports instead of crashing.
        return new JSONArray(getPreferences(MODE_PRIVATE).getString("support_messages", "[]"));
    }

    /**
     * Lists stored support messages newest first, with subject, date and a button that shows the
     * code and full text in a dialog.
     */
    private void renderSupportTracking() {
        LinearLayout intro = paymentCard(0xFF164C43);
        intro.addView(label("\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u062b\u0628\u062a\u200c\u0634\u062f\u0647", 20, Color.WHITE, true));
        addSpaced(intro, label("\u0628\u0631\u0627\u06cc \u062f\u06cc\u062f\u0646 \u0645\u062a\u0646 \u0648 \u06a9\u062f \u067e\u06cc\u06af\u06cc\u0631\u06cc\u060c \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f.", 14, Color.WHITE, false), 5);
        nativeContent.addView(intro);
        JSONArray messages;
        try {
            messages = readSupportMessages();
        } catch (JSONException exception) {
            addSpaced(nativeContent, label("\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0634\u062f\u0646\u062f.", 15, INK, false), 16);
            return;
        }
        if (messages.length() == 0) {
            addSpaced(nativeContent, label("\u0647\u0646\u0648\u0632 \u067e\u06cc\u0627\u0645\u06cc \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u062b\u0628\u062a \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", 15, INK, false), 16);
        }
        // Newest messages first.
        for (int index = messages.length() - 1; index >= 0; index--) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null) continue;
            LinearLayout card = paymentCard(Color.WHITE);
            String subject = item.optString("subject");
            card.addView(label(subject.isEmpty() ? "\u067e\u06cc\u0627\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc" : subject, 17, INK, true));
            addSpaced(card, label("\u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc", 13, 0xFF164C43, true), 6);
            addSpaced(card, label(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                    new Locale("fa", "IR")).format(new Date(item.optLong("created"))),
                    13, INK, false), 5);
            addSpaced(card, nativeButton("\u0645\u0634\u0627\u0647\u062f\u0647 \u067e\u06cc\u0627\u0645", () -> new AlertDialog.Builder(this)
                    .setTitle(subject.isEmpty() ? "\u067e\u06cc\u0627\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc" : subject)
                    .setMessage("\u06a9\u062f \u067e\u06cc\u06af\u06cc\u0631\u06cc: " + item.optString("code")
                            + "\n\n" + item.optString("message"))
                    .setPositiveButton("\u0628\u0633\u062a\u0646", null)
                    .show()), 10);
            addSpaced(nativeContent, card, 12);
        }
        nativeFooter.addView(nativeButton("\u062b\u0628\u062a \u067e\u06cc\u0627\u0645 \u062c\u062f\u06cc\u062f", this::showSupport));
    }
/**
 * Shows a dialog listing the phone numbers and address; each row opens the dialer and closes the
 * dialog. The window is sized after show to the smaller of 440dp and the screen minus 32dp.
 */
private void showSupportPhone() {
        LinearLayout phonePanel = paymentCard(Color.WHITE);
        phonePanel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        phonePanel.setPadding(dp(20), dp(20), dp(20), dp(14));
        TextView phoneTitle = label("تماس با شرکت نمونه", 20, INK, true);
        if (Build.VERSION.SDK_INT >= 28) {
            phoneTitle.setAccessibilityHeading(true);
        }
        phonePanel.addView(phoneTitle);
        addSpaced(phonePanel, label("برای شماره‌گیری روی یکی از شماره‌ها بزنید.", 13, INK, false), 5);
        ScrollView phoneScroll = new ScrollView(this);
        phoneScroll.addView(phonePanel);
        AlertDialog phoneDialog = new AlertDialog.Builder(this).setView(phoneScroll).create();
        addSupportPhoneRow(phonePanel, phoneDialog, "۰۳۱۰۰۰۰۰۰۰۱", "+983100000001");
        addSupportPhoneRow(phonePanel, phoneDialog, "۰۳۱۰۰۰۰۰۰۰۲", "+983100000002");
        addSupportPhoneRow(phonePanel, phoneDialog, "۰۹۱۰۰۰۰۰۰۰۳", "+989100000003");
        LinearLayout addressPanel = paymentCard(CREAM);
        addressPanel.addView(label("آدرس کارخانه", 14, INK, true));
        TextView addressText = label("شهر نمونه، خیابان نمونه، پلاک ۱", 14, INK, false);
        addressText.setLineSpacing(dp(4), 1.0f);
        addSpaced(addressPanel, addressText, 5);
        addSpaced(phonePanel, addressPanel, 14);
        TextView close = nativeButton("بستن", phoneDialog::dismiss);
        close.setBackground(touchSurface(0xfff1eee8, 12));
        addSpaced(phonePanel, close, 12);
        phoneDialog.show();
        Window phoneWindow = phoneDialog.getWindow();
        if (phoneWindow != null) {
            phoneWindow.setBackgroundDrawableResource(android.R.color.transparent);
            phoneWindow.setLayout(Math.min(dp(440), getResources().getDisplayMetrics().widthPixels - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * display is the text shown and dial the number handed to the dialer; ACTION_DIAL only fills
     * in the dialer and needs no call permission. Without a dialer app the number is shown in a
     * toast.
     */
    private void addSupportPhoneRow(LinearLayout parent, AlertDialog dialog, String display, String dial) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(50));
        row.setPadding(dp(12), dp(6), dp(8), dp(6));
        row.setBackground(touchSurface(0xfffff8df, 12));
        TextView number = label(display, 17, INK, true);
        number.setTextDirection(View.TEXT_DIRECTION_LTR);
        number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(number, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView call = label("تماس", 13, INK, true);
        call.setGravity(Gravity.CENTER);
        call.setPadding(dp(12), dp(7), dp(12), dp(7));
        call.setBackground(surface(YELLOW, 8));
        row.addView(call, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setContentDescription("تماس با شمارهٔ " + display);
        row.setFocusable(true);
        row.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dial, null)));
                dialog.dismiss();
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, display, Toast.LENGTH_LONG).show();
            }
        });
        addSpaced(parent, row, 8);
    }
/**
 * A static card with a button that opens the phone dialog.
 */
private void renderRepresentatives() {
LinearLayout card = paymentCard(Color.WHITE);
card.addView(label("ارتباط با واحد فروش نمایندگان", 19, INK, true));
addSpaced(card, label("برای هماهنگی نمایندگی و نوبت بارگیری با کارخانه تماس بگیرید.", 15, INK, false), 7);
addSpaced(card, nativeButton("شماره‌های تماس کارخانه", this::showSupportPhone), 12);
nativeContent.addView(card);
}

/**
 * Shows loading, failed (null), no notice (empty) or the notice text, with a refresh button when
 * no fetch is running.
 */
private void renderFactoryNotice() {
LinearLayout card = paymentCard(Color.WHITE);
card.addView(label("خبرها و اطلاعیه‌ها", 19, INK, true));
String text = offersLoading ? "در حال دریافت اطلاعیه…" : (factoryNotice == null ? "دریافت اطلاعیه ممکن نشد." : (factoryNotice.isEmpty() ? "در حال حاضر اطلاعیهٔ فعالی وجود ندارد." : factoryNotice));
addSpaced(card, label(text, 15, INK, false), 8);
nativeContent.addView(card);
if (!offersLoading) addSpaced(nativeContent, nativeButton("به‌روزرسانی", this::refreshOffers), 10);
}
private void showRecovery() {
// Clearing the ticket returns recovery to its first step.
recoveryTicket = "";
openNative("recovery", "بازیابی رمز عبور");
}

/**
 * Two-step password reset. Without a ticket it asks for a phone of 10 to 14 digits and requests an
 * SMS; the response's ticket then switches to the code step, which needs a six-digit code and a
 * six-digit password typed twice. Success clears the ticket and opens login.
 */
private void renderRecovery() {
LinearLayout card = paymentCard(YELLOW);
card.addView(label("بازیابی پیامکی حساب", 20, INK, true));
boolean needPhone = recoveryTicket.isEmpty();
addSpaced(card, label(needPhone ? "شماره موبایل حساب را وارد کنید." : "کد پیامک و رمز جدید را وارد کنید.", 14, INK, false), 5);
nativeContent.addView(card);
EditText phoneInput = needPhone ? membershipField("شماره موبایل", InputType.TYPE_CLASS_PHONE, 16) : null;
EditText codeInput = needPhone ? null : membershipField("کد پیامک", InputType.TYPE_CLASS_NUMBER, 6);
EditText passwordInput = needPhone ? null : membershipField("رمز جدید ۶ رقمی", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6);
EditText repeatInput = needPhone ? null : membershipField("تکرار رمز جدید", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6);
final TextView message = label("", 14, INK, false);
message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
addSpaced(nativeContent, message, 10);
final TextView action = nativeButton(needPhone ? "ارسال کد پیامکی" : "ذخیره رمز جدید", () -> {});
action.setOnClickListener(view -> {
Map<String, String> fields = new LinkedHashMap<>();
fields.put("action", "ss_app_recover_password");
if (needPhone) {
String phone = asciiDigits(phoneInput.getText().toString()).replaceAll("[ ()-]", "");
if (!phone.matches("[+]?[0-9]{10,14}")) { phoneInput.setError("شماره موبایل معتبر وارد کنید."); return; }
fields.put("phone", phone);
} else {
String code = asciiDigits(codeInput.getText().toString());
String password = asciiDigits(passwordInput.getText().toString());
String repeat = asciiDigits(repeatInput.getText().toString());
if (!code.matches("[0-9]{6}") || !password.matches("[0-9]{6}") || !password.equals(repeat)) {
message.setText("کد و رمز باید ۶ رقمی باشند و تکرار رمز یکسان باشد.");
return;
}
fields.put("ticket", recoveryTicket);
fields.put("code", code);
fields.put("password", password);
}
action.setEnabled(false);
message.setText("در حال ارسال درخواست…");
new Thread(() -> {
JSONObject data = null;
String error = "ارتباط با بخش بازیابی برقرار نشد.";
try {
JSONObject payload = postForm(API_ENDPOINT, fields, null);
if (!payload.optBoolean("success")) throw new IOException(formError(payload));
data = payload.getJSONObject("data");
} catch (IOException exception) {
if (exception.getMessage() != null) error = exception.getMessage();
} catch (Exception ignored) {
// Keep the generic communication error visible below.
} finally {
// Clearing the map drops the password from it once the request is done.
fields.clear();
}
final JSONObject result = data;
final String resultError = error;
runOnUiThread(() -> {
// A detached button means the page changed, so the result is ignored.
if (isDestroyed() || isFinishing() || !action.isAttachedToWindow()) return;
action.setEnabled(true);
if (result == null) {
message.setText(resultError);
} else if (needPhone) {
recoveryTicket = result.optString("ticket");
renderNative();
} else {
recoveryTicket = "";
Toast.makeText(MainActivity.this, "رمز جدید ذخیره شد. وارد حساب شوید.", Toast.LENGTH_LONG).show();
openNative("customer-login", "ورود به حساب مشتری");
}
});
}, "shop-recovery").start();
});
addSpaced(nativeContent, action, 10);
if (!needPhone) addSpaced(nativeContent, nativeButton("درخواست کد جدید", this::showRecovery), 7);
}
/**
 * Fetches the home payload (up to 64 KiB) for offers, notice and picture lists; one fetch runs at
 * a time. The first call also restores cached pictures on the worker before the network request.
 * Offers redraw only when their JSON text changed; after a failure the error state is drawn only
 * if no offers were ever drawn.
 */
private void refreshOffers() {
if (offersLoading) return;
offersLoading = true;
boolean initialLoad = !offersRequested;
offersRequested = true;
if ("factory-notice".equals(nativePage)) renderNative();
new Thread(() -> {
if (initialLoad) {
restoreHomePictures();
}
byte[] response = readPublicFile("https://shop.example/?rest_route=/shop-app/v1/home", 64 * 1024);
JSONObject payload = null;
if (response != null) {
try {
payload = new JSONObject(new String(response, "UTF-8"));
} catch (Exception ignored) {
payload = null;
}
}
final JSONObject home = payload;
runOnUiThread(() -> {
offersLoading = false;
if (isFinishing() || isDestroyed()) return;
if (home != null) {
JSONArray offers = home.optJSONArray("offers");
String fingerprint = offers == null ? "" : offers.toString();
if (!fingerprint.equals(displayedOffers)) {
displayedOffers = fingerprint;
renderOffers(offers);
}
// optString gives an empty notice when the field is missing.
factoryNotice = home.optString("notice");
updateHomePictures(home);
} else if (displayedOffers == null) {
renderOffers(null);
}
if ("factory-notice".equals(nativePage)) renderNative();
});
}, "shop-home-content").start();
}

/**
 * Runs on a worker: reads each slug's cached pictures and posts them to the screen, skipping slugs
 * whose read returns null.
 */
private void restoreHomePictures() {
List<String> slugs = new ArrayList<>();
slugs.add("hero");
slugs.addAll(Arrays.asList("first", "second", "notice", "posters", "freight"));
for (int index = 0; index < CATEGORY_SLUGS.length; index++) {
slugs.add("category-" + index);
}
for (String slug : slugs) {
HomePictureCache cache = HomePictureCache.read(getCacheDir(), slug);
if (cache == null) continue;
runOnUiThread(() -> {
if (!isDestroyed() && !isFinishing()) showHomePictures(slug, cache);
});
}
}

/**
 * Requests at most five pictures per promotion slider, one for freight, up to eight posters when
 * the key is present, and one per category.
 */
private void updateHomePictures(JSONObject home) {
JSONObject sliders = home.optJSONObject("sliders");
if (sliders != null) {
String[] keys = {"hero", "first", "second", "notice"};
for (String key : keys) {
updateHomePictures(key, sliders.optJSONArray(key), 5);
}
updateHomePictures("freight", sliders.optJSONArray("freight"), 1);
}
if (home.has("posters")) {
updateHomePictures("posters", home.optJSONArray("posters"), 8);
}
JSONObject categoryImages = home.optJSONObject("category_images");
if (categoryImages == null) return;
for (int index = 0; index < CATEGORY_SLUGS.length; index++) {
// A missing category entry becomes an empty string, which is not a picture path, so the request is
// empty and clears that tile's photo.
JSONArray paths = new JSONArray().put(categoryImages.optString(CATEGORY_SLUGS[index]));
updateHomePictures("category-" + index, paths, 1);
}
}

/**
 * Downloads the pictures for one slug unless the same list is already pending or displayed. Cached
 * bitmaps are reused by path; others are fetched and decoded to 960 px. Only complete sets are
 * cached, and a partial set is shown only when the slug shows nothing yet.
 */
private void updateHomePictures(String slug, JSONArray rawPaths, int maximum) {
List<String> requested = new ArrayList<>();
if (rawPaths != null) {
for (int index = 0; index < Math.min(maximum, rawPaths.length()); index++) {
String path = rawPaths.optString(index);
// Only site-relative paths are kept; others are dropped.
if (isPicturePath(path)) requested.add(path);
}
}
if (requested.equals(pendingHomePictures.get(slug))) return;
if (requested.equals(displayedHomePictures.get(slug))) {
pendingHomePictures.remove(slug);
return;
}
pendingHomePictures.put(slug, requested);
// The work runs on the three-thread picture pool.
images.execute(() -> {
HomePictureCache cached = HomePictureCache.read(getCacheDir(), slug);
List<String> renderedPaths = new ArrayList<>(requested.size());
List<Bitmap> renderedPictures = new ArrayList<>(requested.size());
for (String path : requested) {
// shutdownNow interrupts the worker, which stops here for an activity that is going away.
if (Thread.currentThread().isInterrupted()) return;
int cachedIndex = cached == null ? -1 : cached.paths.indexOf(path);
Bitmap picture = cachedIndex >= 0 ? cached.pictures.get(cachedIndex)
    : decodePicture(readPublicFile(HOME + path.substring(1), 4 * 1024 * 1024), 960);
if (picture == null) continue;
renderedPaths.add(path);
renderedPictures.add(picture);
}
runOnUiThread(() -> {
// Only the latest request for this slug may update the screen.
if (isDestroyed() || isFinishing() || pendingHomePictures.get(slug) != requested) return;
pendingHomePictures.remove(slug);
// 3 requested and 2 decoded is incomplete, so it is shown only if nothing is displayed and is not
// cached; 0 requested and 0 decoded is complete, so it clears the slot and caches the empty list.
boolean completeDownload = renderedPictures.size() == requested.size();
List<String> displayed = displayedHomePictures.get(slug);
if (!completeDownload && (renderedPictures.isEmpty() || (displayed != null && !displayed.isEmpty())))
    return;
HomePictureCache display = new HomePictureCache(renderedPaths, renderedPictures);
showHomePictures(slug, display);
if (!completeDownload) return;
File cacheDir = getCacheDir();
// The cache write runs on the single writer thread with the directory captured on the main thread.
HOME_PICTURE_WRITES.execute(() -> HomePictureCache.write(cacheDir, slug, display));
});
});
}

/**
 * Applies a picture set to its slot unless the same paths are already shown: freight sets the
 * banner photo and its shade, hero rebuilds the hero, posters the poster area, category-N the tile
 * photo, and other keys the slider host.
 */
private void showHomePictures(String slug, HomePictureCache cache) {
if (cache.paths.equals(displayedHomePictures.get(slug))) return;
if ("freight".equals(slug)) {
displayedHomePictures.put(slug, cache.paths);
boolean available = !cache.pictures.isEmpty();
freightBannerPhoto.setImageBitmap(available ? cache.pictures.get(0) : null);
freightBannerShade.setVisibility(available ? View.VISIBLE : View.GONE);
return;
}
displayedHomePictures.put(slug, cache.paths);
if ("hero".equals(slug)) renderHero(cache.pictures, true);
else if ("posters".equals(slug)) renderPosters(cache.pictures);
else if (slug.startsWith("category-")) {
// The number after category- indexes CATEGORY_SLUGS.
int index = Integer.parseInt(slug.substring("category-".length()));
ImageView photo = categoryPhotos.get(CATEGORY_SLUGS[index]);
if (cache.pictures.isEmpty()) photo.setImageDrawable(null);
else photo.setImageBitmap(cache.pictures.get(0));
}
else renderSlider(sliderHosts.get(slug), cache.pictures);
}
private byte[] readPublicFile(String address, int byteLimit) { return readPublicFile(address, byteLimit, false); }

    /**
     * Downloads a small public file and returns its bytes, or null on any failure. The address
     * must be https on the default or 443 port, with no user info, on the main host or, with
     * allowCdn, one of the listed extra hosts. Redirects are not followed, only status 200 counts,
     * and a body over maxBytes returns null; with an 8192 cap a 9000-byte body fails.
     */
    private byte[] readPublicFile(String url, int maxBytes, boolean allowCdn) {
        HttpURLConnection connection = null;
        try {
            URL parsed = new URL(url);
            String host = parsed.getHost();
            boolean allowed = "shop.example".equals(host)
                    || (allowCdn && ("store.example".equals(host)
                    || "www.store.example".equals(host)
                    || "www.shop.example".equals(host)));
            if (!"https".equals(parsed.getProtocol()) || !allowed || parsed.getUserInfo() != null
                    || parsed.getPort() != -1 && parsed.getPort() != 443) {
                return null;
            }

            connection = (HttpURLConnection) parsed.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so memory use stays within the cap.
                    if (output.size() + read > maxBytes) return null;
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isPicturePath(String value) {
        // A path must start with one slash but not two: /p.jpg passes, while //host/p.jpg and
        // addresses with a scheme fail.
        return value.startsWith("/") && !value.startsWith("//");
    }

    /**
     * Loads a site picture into an image view on the picture pool, decoded to at most 1400 px. The
     * view's tag holds the requested path, so a late result is dropped if the view has since been
     * given another path.
     */
    private void loadPicture(ImageView target, String path) {
        target.setTag(path);
        if (!isPicturePath(path)) return;
        images.execute(() -> {
            Bitmap pixels = decodePicture(
                    readPublicFile(HOME + path.substring(1), 4_194_304), 1400);
            if (pixels == null) return;
            runOnUiThread(() -> {
                if (!isDestroyed() && path.equals(target.getTag())) {
                    target.setImageBitmap(pixels);
                }
            });
        });
    }

    /**
     * Decodes bytes with the longer side at most about maxSize, using power-of-two sampling after
     * reading bounds. A 3000 by 2000 image with maxSize 960 tries 1 (3000), 2 (1500), then 4
     * (750), decoding at 750 by 500. Unreadable data returns null.
     */
    private Bitmap decodePicture(byte[] bytes, int maxSize) {
        if (bytes == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Redraws the discount section from the offers array: a heading and a horizontal row when any
     * item has an id above 0, otherwise a failure or empty message. The section is visible when
     * live or in discount mode, and discount mode scrolls to it.
     */
    private void renderOffers(JSONArray items) {
        offers.removeAllViews();
        offersMessage = null;
        LinearLayout row = new LinearLayout(this);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setBaselineAligned(false);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && item.optInt("id") > 0) addOffer(row, item);
            }
        }

        boolean live = row.getChildCount() > 0;
        if (live) {
            LinearLayout heading = new LinearLayout(this);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            ImageView badge = new ImageView(this);
            badge.setImageResource(R.drawable.offer_tag);
            heading.addView(badge, new LinearLayout.LayoutParams(dp(33), dp(36)));
            TextView title = label("ارزان\u200cتر بخر", 25, 0xff171411, true);
            title.setPadding(dp(4), 0, dp(4), 0);
            title.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.offer_underline);
            heading.addView(title);
            offers.addView(heading);

            HorizontalScrollView scroller = new HorizontalScrollView(this) {
                @Override protected void onMeasure(int w, int h) {
                    // Four cards share the visible width; extra cards scroll.
                    int usable = MeasureSpec.getSize(w);
                    // With 1000 px usable, columns span 0-250, 250-500, 500-750 and 750-1000, so
                    // each card is 250 px minus its margins; a fifth card repeats column 0's width
                    // and scrolls into view.
                    for (int i = 0; i < row.getChildCount(); i++) {
                        LinearLayout.LayoutParams child =
                                (LinearLayout.LayoutParams) row.getChildAt(i).getLayoutParams();
                        int column = i % 4;
                        int left = column * usable / 4;
                        int right = (column + 1) * usable / 4;
                        child.width = Math.max(0, right - left
                                - child.leftMargin - child.rightMargin);
                    }
                    super.onMeasure(w, h);
                }
            };
            scroller.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.addView(row, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addSpaced(offers, scroller, 8);
        } else {
            TextView empty = label(items == null
                            ? "دریافت تخفیفات فعلاً ممکن نیست."
                            : "در حال حاضر محصول تخفیف\u200cدار فعالی وجود ندارد.",
                    15, INK, false);
            offersMessage = empty;
            offers.addView(empty);
        }

        offers.setVisibility(live || offersOnly ? View.VISIBLE : View.GONE);
        if (offersOnly) {
            offers.post(() -> home.smoothScrollTo(0, offers.getTop()));
        }
    }

    /**
     * Builds an offer card: an image no taller than 120dp or its width, a two-line title and a
     * price badge; the discount icon shows until the picture loads. The zero width is replaced
     * during the scroller's measure.
     */
    private void addOffer(LinearLayout parent, JSONObject item) {
        String baseTitle = item.optString("title");
        LinearLayout card = column(Color.TRANSPARENT);
        card.setPadding(dp(4), dp(5), dp(4), dp(6));
        card.setBackground(touchSurface(Color.WHITE, 12));
        ImageView image = new ImageView(this) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                        Math.min(MeasureSpec.getSize(width), dp(120)), MeasureSpec.EXACTLY));
            }
        };
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.nav_discount);
        image.setBackground(surface(0xfff1eee9, 8));
        image.setClipToOutline(true);
        card.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView productTitle = label(baseTitle, 12, INK, true);
        productTitle.setGravity(Gravity.CENTER);
        productTitle.setLines(2);
        productTitle.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(productTitle);
        TextView price = label(item.optString("price"), 11, Color.WHITE, true);
        price.setGravity(Gravity.CENTER);
        price.setPadding(dp(1), dp(3), dp(1), dp(3));
        price.setBackground(surface(0xffa50920, 9));
        addSpaced(card, price, 5);
        card.setOnClickListener(v -> showProduct(item.optInt("id")));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(card, params);
        loadPicture(image, item.optString("image"));
    }

    /**
     * Wraps a static card in a 134dp host column and registers it under its key for later frames.
     */
    private LinearLayout sliderSection(String title, View imageView) {
        LinearLayout container = column(CREAM);
        container.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(134)));
        sliderHosts.put(title, container);
        return container;
    }

    /**
     * Replaces the static card with a flipper of frames that copies its description and click;
     * with two or more frames it slides every 4 s with 280 ms animations. An earlier flipper at
     * index 1 is removed, and with no frames the static card returns.
     */
    private void renderSlider(LinearLayout host, List<Bitmap> frames) {
        View staticFrame = host.getChildAt(0);
        ViewFlipper flipper = new ViewFlipper(this);
        flipper.setBackground(surface(CREAM, 16));
        flipper.setClipToOutline(true);
        flipper.setContentDescription(staticFrame.getContentDescription());
        flipper.setOnClickListener(v -> staticFrame.performClick());
        for (Bitmap frame : frames) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            image.setImageBitmap(frame);
            flipper.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (frames.size() > 1) {
            TranslateAnimation in = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 1.f, Animation.RELATIVE_TO_PARENT, 0.f,
                    Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, 0.f);
            TranslateAnimation out = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, -1.f,
                    Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, 0.f);
            in.setDuration(280);
            out.setDuration(280);
            flipper.setInAnimation(in);
            flipper.setOutAnimation(out);
            flipper.setFlipInterval(4_000);
            flipper.setAutoStart(true);
        }
        if (host.getChildCount() > 1) host.removeViewAt(1);
        staticFrame.setVisibility(frames.isEmpty() ? View.VISIBLE : View.GONE);
        if (!frames.isEmpty()) {
            host.addView(flipper, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(134)));
        }
    }

    /**
     * Rebuilds the poster area from bitmaps; an empty list hides it. More than one poster adds
     * previous and next tabs and a 4.5 s automatic flip.
     */
    private void renderPosters(List<Bitmap> bitmaps) {
        posters.removeAllViews();
        posters.setVisibility(View.GONE);
        if (bitmaps.isEmpty()) return;
        ViewFlipper flipper = new ViewFlipper(this);
        flipper.setBackground(surface(Color.WHITE, 14));
        flipper.setClipToOutline(true);
        for (int i = 0; i < bitmaps.size(); i++) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("پوستر تبلیغاتی " + (i + 1));
            image.setImageBitmap(bitmaps.get(i));
            flipper.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        int pages = flipper.getChildCount();
        if (pages == 0) return;
        TextView title = label("تبلیغات", 19, INK, true);
        posters.addView(title);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(170));
        frameParams.topMargin = dp(8);
        posters.addView(flipper, frameParams);
        if (pages > 1) {
            LinearLayout controls = new LinearLayout(this);
            addTab(controls, "پوستر قبلی", R.drawable.nav_previous,
                    flipper::showPrevious);
            addTab(controls, "پوستر بعدی", R.drawable.nav_next,
                    flipper::showNext);
            posters.addView(controls);
            flipper.setFlipInterval(4_500);
            flipper.setAutoStart(true);
        }
        posters.setVisibility(View.VISIBLE);
    }

    private LinearLayout column(int background) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(background);
        return view;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Adds a child at full width with a top margin given in dp.
     */
    private void addSpaced(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(topDp);
        parent.addView(child, p);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * Ripple over the rounded surface; with no mask layer the ripple is clipped to the surface's
     * shape.
     */
    private RippleDrawable touchSurface(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x24000000),
                surface(color, radius), null);
    }

    private int dp(int value) {
        // Converts dp to rounded pixels: 16dp at density 2.75 is 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Stores a picked receipt in the slot encoded by the request code, only for codes 20 to 24, a
     * successful result with a URI, and while a page with upload controls is open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= PICK_RECEIPT && requestCode < PICK_RECEIPT + RECEIPT_LIMIT && resultCode == RESULT_OK && data != null
                && data.getData() != null
                && ("payment".equals(nativePage) || "account-order-detail".equals(nativePage))) {
            receiptFiles[requestCode - PICK_RECEIPT] = data.getData();
            renderNative();
        }
    }

    /**
     * Back mirrors the page hierarchy: login or membership reached from checkout, checkout and
     * order pages return to the cart; order details go to the order list with a reload; recovery
     * to login; other account pages to the account home; support tracking to support; product to
     * its category; other pages to home; discount mode to the top of home. Only home leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (returnToCheckout && ("customer-login".equals(nativePage)
                || "membership".equals(nativePage))) {
            returnToCheckout = false;
            showCart();
        } else if ("checkout".equals(nativePage) || "payment".equals(nativePage)
                || "orders".equals(nativePage)) {
            showCart();
        } else if ("account-order-detail".equals(nativePage)) {
            openNative("account-orders", "وضعیت سفارش\u200cهای من");
            loadAccount();
        } else if ("recovery".equals(nativePage)) {
            openNative("customer-login", "ورود به حساب مشتری");
        } else if ("account-orders".equals(nativePage)) {
            openNative("account", "حساب کاربری من");
        } else if (nativePage.startsWith("account-")) {
            showCustomerAccount();
        } else if (NATIVE_SUPPORT_TRACK.equals(nativePage)) {
            showSupport();
        } else if ("product".equals(nativePage)) {
            showCatalog(activeCategory);
        } else if (!nativePage.isEmpty()) {
            showHome();
        } else if (offersOnly) {
            showHome();
            home.smoothScrollTo(0, 0);
        } else super.onBackPressed();
    }

    /**
     * Coming back from stopped also refreshes offers; refreshOffers drops the call while
     * onResume's fetch is running.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshOffers();
    }

    /**
     * Interrupts picture workers, detaches the view tree and clears the splash marker so its
     * delayed removal does nothing.
     */
    @Override
    protected void onDestroy() {
        launchCover = null;
        images.shutdownNow();
        setContentView(new FrameLayout(this));
        super.onDestroy();
    }

    /**
     * Draws a simple brick illustration for placeholder tiles: artwork 2, 3 and 4 give a stacked
     * set (3 adds a light strip, 4 changes the top colour), 1 a long studded block, and anything
     * else a larger studded block.
     */
    private final class BrickArt extends View {
        private final int artwork;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BrickArt(int artwork) {
            super(MainActivity.this);
            this.artwork = artwork;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Artwork is drawn on a 100x76 grid, scaled and centred in the view.
            float scale = Math.min(getWidth() / 100f, getHeight() / 76f);
            // A 300 by 152 view gives scale 2 and a 50 px horizontal offset, centring the 200 px
            // wide drawing.
            canvas.save();
            canvas.translate((getWidth() - 100 * scale) / 2f,
                    (getHeight() - 76 * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setColor(0x2229211c);
            // Soft shadow under the bricks.
            canvas.drawOval(10, 58, 90, 68, paint);
            if (artwork == 2 || artwork == 3 || artwork == 4) {
                brick(canvas, 14, 44, 72, 13, 0xffab5038, false, 0);
                brick(canvas, 22, 31, 63, 12, 0xffbf5c41, false, 0);
                brick(canvas, 16, 19, 59, 11, artwork == 4
                        ? 0xffa85842 : 0xffdc7757, false, 0);
                if (artwork == 3) {
                    paint.setColor(0xffe5bc79);
                    canvas.drawRoundRect(43, 12, 53, 58, 2, 2, paint);
                }
            } else if (artwork == 1) {
                brick(canvas, 12, 32, 70, 22, 0xffba603b, true, 4);
            } else {
                brick(canvas, 14, 22, 64, 35, 0xffa94d2f, true, 3);
            }
            canvas.restore();
        }

        /**
         * Draws a back face offset up and right, the front face and a lighter top face, then
         * optional studs 15 units apart from x + 10; three studs at x 14 start at 24, 39 and 54.
         */
        private void brick(Canvas canvas, float x, float y, float width,
                           float height, int color, boolean stud, int studs) {
            paint.setColor(0xff823926);
            canvas.drawRoundRect(x + 5, y - 6, x + width + 8, y + height - 2,
                    4, 4, paint);
            paint.setColor(color);
            canvas.drawRoundRect(x, y, x + width, y + height, 4, 4, paint);
            paint.setColor(0xffed9a68);
            canvas.drawRoundRect(x + 4, y - 8, x + width + 7, y + 3, 4, 4, paint);
            if (stud) {
                paint.setColor(0xff773826);
                for (int index = 0; index < studs; index++) {
                    float left = x + 10 + index * 15;
                    canvas.drawOval(left, y - 6, left + 8, y, paint);
                }
            }
        }
    }
}
