/*
 * Robolectric tests that drive the shop activity through the Shop helper and check the results in
 * views, dialogs, shared preferences and shadowed system services. They cover the entry message
 * with its update card and APK download, the install report, the freight enquiry form, saved
 * support messages and the phone dialog, the pages behind the promotion cards, and back
 * navigation. Most tests call Shop.quietSettings() before Shop.launch(). The first test skips that
 * call, because it needs the entry message and update dialogs. The settings() preference file is
 * shared by the tests that read or reset the entry-message and download keys.
 */
package ir.melrerio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 20–25: settings and update, install report, freight, support, representatives, back. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Returns the application-level preference file that holds the entry-message read id and the
     * download id. It is opened from the application context, so it gives the same file the
     * activity writes, and values written before a launch are seen by that launch.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("abnous_app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Covers the full first-launch sequence: the message dialog, then the update card, then
     * exactly one DownloadManager request. The request's id is the one stored under
     * apk_download_id.
     */
    @Test
    public void entryMessageThenUpdateCardAndDownload() {
        // No quietSettings here, so both the entry message and the update card appear on this
        // launch.
        Shop shop = Shop.launch();
        // Cast to AlertDialog because the positive button is pressed below; the message must be
        // the newest dialog at this point.
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(Shop.find(message.getWindow().getDecorView(), "قیمت\u200cهای زمستانی از امروز اعمال شد."));
        assertNotNull(shop.find(message.getWindow().getDecorView(), "پیام آجرستان"));
        // Only the positive button marks the message read. The next test dismisses it instead and
        // expects the read id to stay empty.
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settles before reading the preference and the next dialog, because both depend on what
        // the click triggers.
        shop.settle();
        assertEquals("message-1", settings().getString("entry_message_read_id", ""));
        // Once the message is closed, the newest dialog is the update card, not the message.
        Dialog card = ShadowDialog.getLatestDialog();
        assertNotNull(Shop.find(card.getWindow().getDecorView(), "پیگیری سفارش سریع\u200cتر شد."));
        shop.tapInDialog("دانلود به\u200cروزرسانی");
        // Robolectric's DownloadManager shadow records each enqueued request, so the count and the
        // stored URI can be checked directly.
        DownloadManager downloads = shop.activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The id stored under apk_download_id must select the enqueued request, which links the
        // preference to the download that was actually started.
        assertEquals("https://shop.example/downloads/ajarestan-1.1.apk",
                shadowOf(shadowOf(downloads).getRequest(settings().getLong("apk_download_id", -1))).getUri().toString());

        // The manual check finds the same version; its download is already running.
        shop.tap(shop.described("اعلان\u200cهای سفارش"));
        shop.tap("بررسی به\u200cروزرسانی");
        shop.tapInDialog("دانلود به\u200cروزرسانی");
        // Still one request after the second download press: a running download for the same
        // version is not enqueued again.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    /**
     * The message is closed without its positive button, so it stays unread. A relaunch after
     * quietSettings shows no dialog, yet the notices page still lists the message, and the manual
     * check finds nothing new.
     */
    @Test
    public void anUnreadMessageClosedOtherwiseWaitsAnHourAndTheManualCheckSaysNoUpdate() {
        Shop shop = Shop.launch();
        // The first dismiss closes the entry message; after settling, the second closes the update
        // card that follows it.
        ShadowDialog.getLatestDialog().dismiss();
        shop.settle();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("", settings().getString("entry_message_read_id", ""));
        // The first activity is torn down and ShadowDialog reset, so Shop.dialog() on the relaunch
        // can only see dialogs from the new activity.
        shop.controller.pause().stop().destroy();
        ShadowDialog.reset();
        Shop.quietSettings();
        settings().edit().putString("entry_message_read_id", "").commit();
        Shop again = Shop.launch();
        assertNull(Shop.dialog());
        again.tap(again.described("اعلان\u200cهای سفارش"));
        assertTrue(again.shows("پیام آجرستان"));
        again.tap("بررسی به\u200cروزرسانی");
        // The toast is awaited rather than asserted at once, because the version check finishes
        // after the tap returns.
        again.waitUntil(() -> "نسخهٔ جدیدی برای دریافت موجود نیست.".equals(Shop.toast()));
    }

    /**
     * The install is reported once, with a 32-character id. A report whose flag was reset is sent
     * again and keeps its existing id rather than getting a new one.
     */
    @Test
    public void theInstallIsReportedOnceWithOneId() {
        Shop.quietSettings();
        Shop shop = Shop.launch();
        SharedPreferences report = shop.activity.getSharedPreferences("shop_install_report", Context.MODE_PRIVATE);
        shop.waitUntil(() -> report.getBoolean("reported", false));
        // The generated id is checked only for its length; the replacement id below has the same
        // 32-character shape.
        assertEquals(32, report.getString("id", "").length());

        // An earlier try that was not recorded is sent again with the id it already had.
        report.edit().putString("id", "0123456789abcdef0123456789abcdef").putBoolean("reported", false).commit();
        // Calls the reporter directly instead of relaunching, so only the reset flag decides
        // whether a send happens.
        InstallReporting.report(shop.activity);
        shop.waitUntil(() -> report.getBoolean("reported", false));
        assertEquals("0123456789abcdef0123456789abcdef", report.getString("id", ""));
    }

    /**
     * Submitting the empty form adds exactly one text view and stays on the form. A complete form
     * is accepted, the form is left, and the page's button leads back to the home page.
     */
    @Test
    public void freightEnquiryChecksTheFormThenConfirms() {
        Shop.quietSettings();
        Shop shop = Shop.launch();
        shop.tap(shop.described("کرایه حمل بار تا مقصد را استعلام بگیر"));
        String submit = "\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0633\u062a\u0639\u0644\u0627\u0645";
        // Counts the texts before the empty submit; a count one higher afterwards shows that a
        // single validation text was added.
        int before = shop.texts().size();
        shop.tap(submit);
        assertEquals(before + 1, shop.texts().size());
        shop.type("\u0646\u0627\u0645 \u06a9\u0627\u0645\u0644", "حسن مرادی");
        shop.type("\u0645\u062b\u0644\u0627\u064b \u0627\u0647\u0648\u0627\u0632", "شیراز");
        // The phone is typed in Persian digits, so the form must accept them.
        shop.type("0912 \u2022\u2022\u2022 \u2022\u2022\u2022\u2022", "۰۹۱۷۱۲۳۴۵۶۷");
        shop.tap("\u062a\u0631\u06cc\u0644\u0631");
        shop.tap(submit);
        shop.waitUntil(() -> !shop.shows(submit));
        assertFalse(shop.shows("حسن مرادی"));
        shop.tap("\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u062e\u0627\u0646\u0647");
        assertTrue(shop.shows("مشاهده همه"));
    }

    /**
     * Two support messages end up as a two-element JSON array under support_messages in the
     * MainActivity preferences. The second message's tracking code is eight uppercase hex
     * characters and appears in its detail dialog. The phone dialog then starts ACTION_DIAL.
     */
    @Test
    public void supportMessageIsSavedWithATrackingCodeAndThePhoneDialogDials() throws Exception {
        Shop.quietSettings();
        Shop shop = Shop.launch();
        shop.tap("پشتیبانی");
        shop.type("\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc", "لیلا");
        shop.type("\u0645\u062a\u0646 \u067e\u06cc\u0627\u0645", "پیام اول برای پشتیبانی");
        shop.tap("\u062b\u0628\u062a \u067e\u06cc\u0627\u0645");
        // After the first message is saved, this button opens a fresh form; the name is typed
        // again because the form does not carry it over.
        shop.tap("\u062b\u0628\u062a \u067e\u06cc\u0627\u0645 \u062c\u062f\u06cc\u062f");
        shop.type("\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc", "لیلا");
        shop.type("\u0645\u0648\u0636\u0648\u0639 \u067e\u06cc\u0627\u0645 (\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)", "پیام دوم");
        shop.type("\u0645\u062a\u0646 \u067e\u06cc\u0627\u0645", "پیام دوم برای پشتیبانی");
        shop.tap("\u062b\u0628\u062a \u067e\u06cc\u0627\u0645");
        JSONArray saved = new JSONArray(shop.activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("support_messages", "[]"));
        assertEquals(2, saved.length());
        // Index 1 is the second message saved; its code is matched against the pattern and then
        // looked up in the dialog.
        String code = saved.getJSONObject(1).getString("code");
        assertTrue(code.matches("[0-9A-F]{8}"));
        // Newest first: the second message's subject leads the list.
        assertTrue(shop.texts().indexOf("پیام دوم") >= 0);
        shop.tap("\u0645\u0634\u0627\u0647\u062f\u0647 \u067e\u06cc\u0627\u0645");
        // The code shown in the dialog must be the one saved in preferences, not just any code of
        // the same shape.
        assertNotNull(Shop.find(Shop.dialog(), code));

        shop.tap("\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc");
        shop.tap("\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc");
        shop.tapInDialog("۰۳۱۰۰۰۰۰۰۰۱");
        Intent dial = shadowOf(shop.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+983100000001", dial.getData().getSchemeSpecificPart());
    }

    /**
     * Each promotion card, found by its content description, opens its own page. The
     * representatives page shows a contacts dialog. The notices page shows the same item both on
     * first load and after its refresh button.
     */
    @Test
    public void representativesAndNoticePagesFromThePromotionCards() {
        Shop.quietSettings();
        Shop shop = Shop.launch();
        shop.tap(shop.described("خدمات نمایندگان آجرستان"));
        assertTrue(shop.shows("ارتباط با واحد فروش نمایندگان"));
        shop.tap("شماره\u200cهای تماس کارخانه");
        assertNotNull(Shop.find(Shop.dialog(), "تماس با شرکت نمونه"));
        // The contacts dialog is dismissed before the back button on the page is tapped, because
        // the dialog is on top of the page.
        ShadowDialog.getLatestDialog().dismiss();
        shop.tap("بازگشت");
        shop.tap(shop.described("خبرها و اطلاعیه"));
        shop.waitUntil(() -> shop.shows("کارخانه از یکم تا سوم دی تعطیل است"));
        shop.tap("به\u200cروزرسانی");
        // Waits again after the refresh, because the list is reloaded and may be empty for a
        // moment.
        shop.waitUntil(() -> shop.shows("کارخانه از یکم تا سوم دی تعطیل است"));
    }

    /**
     * Walks through product, recovery, support tracking, account orders, payments, cart and
     * discounts pages, pressing back on each. Each back lands on the page that test expects, not
     * simply the previous screen. From the discounts page, the first back keeps the activity and
     * only the second finishes it.
     */
    @Test
    public void backGoesWhereEachPageSays() {
        Shop.quietSettings();
        Shop shop = Shop.launch();
        shop.tap("مشاهده همه");
        shop.waitUntil(() -> shop.shows("آجر لفتون کارخانه"));
        shop.tap("آجر لفتون کارخانه");
        back(shop);
        assertTrue(shop.shows("محصولات شهریار"));
        back(shop);
        assertTrue(shop.shows("مشاهده همه"));
        shop.tap("عضویت");
        shop.tap("فراموشی رمز عبور");
        back(shop);
        assertTrue(shop.shows("با شماره موبایل و رمز حساب مشتری وارد شوید."));
        shop.tap("پشتیبانی");
        shop.tap("\u067e\u06cc\u06af\u06cc\u0631\u06cc \u067e\u06cc\u0627\u0645 \u062b\u0628\u062a\u200c\u0634\u062f\u0647");
        back(shop);
        assertTrue(shop.shows("\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc"));
        shop.signIn(Shop.MEMBER_PHONE, Shop.MEMBER_PASSWORD);
        shop.waitUntil(() -> shop.shows("وضعیت سفارش\u200cهای من"));
        shop.tap("وضعیت سفارش\u200cهای من");
        back(shop);
        shop.waitUntil(() -> shop.shows("تنظیمات حساب کاربری"));
        shop.tap("پرداختی\u200cها و فیش\u200cهای من");
        back(shop);
        shop.waitUntil(() -> shop.shows("تنظیمات حساب کاربری"));
        shop.tap("سبد کالا");
        back(shop);
        assertTrue(shop.shows("مشاهده همه"));
        shop.tap("تخفیف\u200cها");
        back(shop);
        assertFalse(shop.activity.isFinishing());
        back(shop);
        assertTrue(shop.activity.isFinishing());
    }

    /**
     * Calls onBackPressed directly, as the system back key would, then settles so the next
     * assertion sees the page the press led to.
     */
    private static void back(Shop shop) {
        shop.activity.onBackPressed();
        shop.settle();
    }
}
