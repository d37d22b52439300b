/*
 * Robolectric tests for checkout and what follows it: coupon quotes, orders needing approval,
 * receipt upload through a document picker, the invoice page, and stored orders. The TitledWebView
 * shadow stands in for WebView titles. The Pictures provider serves files from a cache folder as
 * picker results. The @Before method writes those files and registers the provider. atCheckout,
 * fillBuyer and pickReceipt share the steps that lead to and fill the checkout form. Order data
 * shown after checkout comes from the test server, and stored orders come from the "orders" JSON
 * in the MainActivity preferences.
 */
package ir.melrerio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 10–13: checkout, local order tracking, receipts and the invoice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrderTest.TitledWebView.class)
public class OrderTest {
    /** Robolectric's WebView loads no page; this one reports the title that the test gives. */
    @Implements(WebView.class)
    public static class TitledWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView in the test run. A test sets it before firing
         * onPageFinished, and it stays set for later tests.
         */
        static String title;

        /**
         * Returns the test-set title in place of Robolectric's, since no page is really loaded.
         */
        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    /** The host's document picker: serves the test's files with a type taken from their names. */
    public static class Pictures extends ContentProvider {
        static File folder;

        @Override public boolean onCreate() { return true; }

        /**
         * Chooses the type from the path's ending: .png gives image/png, .jpg gives image/jpeg,
         * and anything else, such as receipt.webp, gives image/webp.
         */
        @Override public String getType(Uri uri) {
            return uri.getPath().endsWith(".png") ? "image/png" : uri.getPath().endsWith(".jpg") ? "image/jpeg" : "image/webp";
        }

        /**
         * Serves the file named by the last path segment, read-only whatever mode is asked for. A
         * missing file throws FileNotFoundException from ParcelFileDescriptor.open.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The picker only needs types and file contents, so the other provider methods return
         * empty results.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Rebuilds the picture folder before each test. It holds a real 40×30 PNG and a three-byte
     * .webp file that only the type check has to reject. The provider is registered under the
     * authority that pickReceipt's URIs use.
     */
    @Before
    public void quiet() throws Exception {
        Shop.quietSettings();
        Pictures.folder = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        Pictures.folder.mkdirs();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(Pictures.folder, "receipt.png"))) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(Pictures.folder, "receipt.webp").toPath(), new byte[]{1, 2, 3});
        Robolectric.setupContentProvider(Pictures.class, "receipts.test");
    }

    /** A new member with one product in the cart, on the checkout form. */
    private static Shop atCheckout(String productTitle) {
        Shop shop = Shop.launch();
        shop.register("خریدار آزمون", Shop.newPhone(), "444444");
        shop.waitUntil(() -> shop.shows("ثبت سفارش جدید"));
        shop.tap("ثبت سفارش جدید");
        shop.waitUntil(() -> shop.shows(productTitle));
        shop.tap(productTitle);
        shop.field(null).setText("2");
        shop.tap("افزودن به سبد کالا");
        shop.tap("ثبت سفارش و پرداخت");
        shop.waitUntil(() -> shop.shows("ثبت سفارش و نمایش شماره حساب\u200cها"));
        return shop;
    }

    /**
     * Fills every buyer field and picks self-collection as the freight option, so the form passes
     * its completeness check.
     */
    private static void fillBuyer(Shop shop) {
        shop.type("نام و نام خانوادگی", "خریدار آزمون");
        shop.type("شماره موبایل", "09130000000");
        shop.type("شهر", "قم");
        shop.type("آدرس کامل", "بلوار نمونه");
        shop.tap("خودم ماشین می\u200cفرستم");
    }

    /**
     * Checks that the tap started ACTION_OPEN_DOCUMENT for a result, then answers it with a
     * content URI for the named file from the Pictures provider. It settles so the chosen picture
     * appears on the page.
     */
    private static void pickReceipt(Shop shop, String file) {
        shop.tap("انتخاب عکس");
        ShadowActivity.IntentForResult picker = shadowOf(shop.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(shop.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://receipts.test/" + file)));
        shop.settle();
    }

    /**
     * Checks that an empty coupon is refused, an incomplete buyer blocks ordering, and an unknown
     * code is rejected. A valid code gives a quote: a discount of 840 and 7,560 to pay, so 8,400
     * before the discount, with 840 a tenth of it. A code differing only in case gives the same
     * quote. After ordering, the bank details appear, the cart badge loses its count, one order is
     * stored and the cart is "{}".
     */
    @Test
    public void checkoutWithACouponMakesTheOrderAndEmptiesTheCart() throws Exception {
        Shop shop = atCheckout("آجر لفتون کارخانه");
        shop.tap("اعمال کد تخفیف");
        assertTrue(shop.shows("کد تخفیف را وارد کنید."));
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        assertEquals("مشخصات خریدار و نحوه حمل را کامل کنید.", Shop.toast());
        fillBuyer(shop);
        shop.type("کد تخفیف (اختیاری)", "nope");
        shop.tap("اعمال کد تخفیف");
        shop.waitUntil(() -> "کد تخفیف معتبر نیست.".equals(Shop.toast()));
        shop.type("کد تخفیف (اختیاری)", "ajor10");
        // A typed code without a quote makes the order button fetch the quote first.
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        shop.waitUntil(() -> shop.shows("مبلغ قابل پرداخت ۷٬۵۶۰ تومان"));
        assertTrue(shop.shows("تخفیف ۸۴۰ تومان"));
        // Editing the code drops the quote; the next press fetches it again before ordering.
        shop.type("کد تخفیف (اختیاری)", "AJOR10");
        // Retyping the code removes the shown quote at once, before any request.
        assertFalse(shop.shows("مبلغ قابل پرداخت ۷٬۵۶۰ تومان"));
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        shop.waitUntil(() -> shop.shows("مبلغ قابل پرداخت ۷٬۵۶۰ تومان"));
        // The order button is still showing after the re-quote, so that press fetched the quote
        // and made no order.
        assertTrue(shop.shows("ثبت سفارش و نمایش شماره حساب\u200cها"));
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        shop.waitUntil(() -> shop.shows("اطلاعات واریز کارخانه"));
        assertTrue(shop.shows("۷٬۵۶۰ تومان"));
        assertTrue(shop.shows("6037000000000001"));
        assertEquals("سبد کالا", shop.described("سبد کالا").getContentDescription());
        JSONObject orders = new JSONObject(shop.activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("orders", "{}"));
        assertEquals(1, orders.length());
        assertEquals("{}", shop.activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("cart", ""));
    }

    /**
     * A product that needs approval gets a notice and a pending status but no bank details. After
     * the notice is closed, the locally tracked order reopens and refreshes without bringing the
     * notice back.
     */
    @Test
    public void anOrderThatNeedsApprovalShowsTheNoticeAndNoBankDetails() {
        Shop shop = atCheckout("آجر دست\u200cساز کهنه");
        fillBuyer(shop);
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        shop.waitUntil(() -> shop.shows("⚠ سفارش شما نیازمند تأیید شرکت است"));
        assertTrue(shop.shows("سفارش آجر دست\u200cساز پس از بررسی ظرفیت کوره تأیید می\u200cشود"));
        assertFalse(shop.shows("اطلاعات واریز کارخانه"));
        assertTrue(shop.shows("در انتظار تأیید شرکت"));

        // Local tracking: the stored order opens again, refreshes, and the dismissed notice stays away.
        shop.tap("بستن پیام");
        assertFalse(shop.shows("⚠ سفارش شما نیازمند تأیید شرکت است"));
        shop.tap("بازگشت");
        shop.tap("پیگیری سفارش\u200cها");
        shop.tap("سفارش ");
        shop.tap("به\u200cروزرسانی وضعیت سفارش");
        shop.waitUntil(() -> shop.shows("در انتظار تأیید شرکت"));
        assertFalse(shop.shows("⚠ سفارش شما نیازمند تأیید شرکت است"));
    }

    /**
     * The receipt send button is disabled until a picture is chosen. A WebP picture is refused by
     * type, and a PNG is accepted. The progress text counts up out of five, and the first receipt
     * opens in a dialog. The account's order page sends a second one, and the tracked order's card
     * number copies to the clipboard.
     */
    @Test
    public void receiptsArePickedSentCountedAndShown() {
        Shop shop = atCheckout("آجر نما نسوز قرمز");
        fillBuyer(shop);
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        shop.waitUntil(() -> shop.shows("فیش\u200cهای واریزی"));
        // Disabled before any picture is chosen, so an empty send is never possible.
        assertFalse(shop.find("ارسال فیش\u200cهای انتخاب\u200cشده").isEnabled());

        pickReceipt(shop, "receipt.webp");
        shop.tap("ارسال فیش\u200cهای انتخاب\u200cشده");
        // The type check happens on send: the .webp file is selected and only refused when sent.
        shop.waitUntil(() -> "فقط عکس JPG یا PNG انتخاب کنید.".equals(Shop.toast()));
        shop.tap("حذف انتخاب");
        pickReceipt(shop, "receipt.png");
        assertTrue(shop.shows("عکس انتخاب شد · تعویض"));
        shop.tap("ارسال فیش\u200cهای انتخاب\u200cشده");
        shop.waitUntil(() -> shop.shows("۱ از ۵ فیش ثبت شده"));
        assertEquals("فیش\u200cهای انتخاب\u200cشده ثبت شدند.", Shop.toast());
        // Either status text is accepted, since only one of them has to be on screen after the
        // first receipt.
        assertTrue(shop.shows("فیش دریافت شد، در انتظار بررسی") || shop.shows("فیش ۲"));
        shop.tap("مشاهده فیش ۱");
        shop.waitUntil(() -> ShadowDialog.getLatestDialog() != null && Shop.find(Shop.dialog(), "فیش واریزی") != null);

        // The account's order page sends further receipts the same way.
        shop.tap("شهریار من");
        shop.waitUntil(() -> shop.shows("وضعیت سفارش\u200cهای من"));
        shop.tap("وضعیت سفارش\u200cهای من");
        shop.waitUntil(() -> shop.shows("جزئیات سفارش"));
        shop.tap("جزئیات سفارش");
        shop.waitUntil(() -> shop.shows("۱ از ۵ فیش ثبت شده"));
        pickReceipt(shop, "receipt.png");
        shop.tap("ارسال فیش\u200cهای انتخاب\u200cشده");
        shop.waitUntil(() -> shop.shows("۲ از ۵ فیش ثبت شده"));
        assertTrue(shop.shows("مشاهده فیش ۲"));
        shop.tap("سبد کالا");
        shop.tap("پیگیری سفارش\u200cها");
        shop.tap("سفارش ");
        shop.waitUntil(() -> shop.shows("شماره کارت"));
        shop.tap(shop.described("کپی شماره کارت"));
        ClipboardManager clipboard = (ClipboardManager) shop.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("6037000000000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * The invoice opens in a dialog's WebView with its print button disabled. Only when the loaded
     * page's title carries the invoice token is the button enabled. Without a session, the same
     * button shows a sign-in prompt instead.
     */
    @Test
    public void invoiceAsksToSignInThenOpensThePageAndEnablesPrint() {
        Shop shop = atCheckout("آجر لفتون کارخانه");
        fillBuyer(shop);
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        shop.waitUntil(() -> shop.shows("دریافت پیش\u200cفاکتور"));
        shop.tap("دریافت پیش\u200cفاکتور");
        AlertDialog invoice = (AlertDialog) ShadowDialog.getLatestDialog();
        // ShopContentTest.find looks up the WebView by class inside the dialog.
        WebView page = (WebView) ShopContentTest.find(invoice.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://shop.example/?sscp_invoice="));
        assertFalse(invoice.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Builds the title from the query value after the first '=' in the loaded URL, so the
        // title names the same invoice as the URL.
        TitledWebView.title = "پیش\u200cفاکتور " + url.substring(url.indexOf('=') + 1);
        // Calls the page-finished callback by hand; the button becomes enabled only after this
        // title check.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(invoice.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        invoice.dismiss();

        // Clearing cookies removes the session, so the second request for the invoice must ask for
        // sign-in first.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        shop.tap("دریافت پیش\u200cفاکتور");
        assertNotNull(Shop.find(Shop.dialog(), "برای ادامه وارد حساب مشتری شوید."));
    }

    /**
     * Stores five orders, 901 to 905, each marking approval in a different way, and opens each
     * from local tracking. The first four must count as awaiting approval and show the notice.
     * Only the fifth, with requires_approval "0" and status approved, shows the invoice button.
     */
    @Test
    public void approvalIsPendingForEachFormTheAppAccepts() {
        // Repeats the @Before call; quietSettings is the only setup the stored orders need.
        Shop.quietSettings();
        String[] forms = {"\"requires_approval\":\"YES\"", "\"requires_approval\":1", "\"requires_approval\":true",
                "\"approval_status\":\"awaiting_approval\"", "\"requires_approval\":\"0\",\"approval_status\":\"approved\""};
        // Builds one JSON object keyed by order id. For i = 0 the first entry is
        // "901":{"id":901,"token":"t","state":"awaiting","total":1000,"requires_approval":"YES"},
        // and later entries follow after a comma.
        StringBuilder stored = new StringBuilder("{");
        for (int i = 0; i < forms.length; i++) {
            stored.append(i == 0 ? "" : ",").append("\"").append(901 + i).append("\":{\"id\":").append(901 + i)
                    .append(",\"token\":\"t\",\"state\":\"awaiting\",\"total\":1000,").append(forms[i]).append("}");
        }
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("orders", stored.append("}").toString()).commit();
        Shop shop = Shop.launch();
        for (int i = 0; i < forms.length; i++) {
            shop.tap("سبد کالا");
            shop.tap("پیگیری سفارش\u200cها");
            shop.tap("سفارش " + (901 + i));
            // Each opened order is waited on until the lookup toast appears, so the page has
            // settled before the notice and invoice button are checked.
            shop.waitUntil(() -> "سفارش پیدا نشد.".equals(Shop.toast()));
            // The form string is the assertion message, so a failure names the approval form that
            // was misread.
            assertEquals(forms[i], i < 4, shop.shows("⚠ سفارش شما نیازمند تأیید شرکت است"));
            assertEquals(forms[i], i == 4, shop.shows("دریافت پیش\u200cفاکتور"));
            // Clears the toast so the next order's wait cannot be satisfied by the toast left from
            // the previous one.
            org.robolectric.shadows.ShadowToast.reset();
        }
    }
}
