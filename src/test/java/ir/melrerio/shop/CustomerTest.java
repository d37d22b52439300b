/*
 * Robolectric tests for the customer account flows, each driven through the Shop helper against a
 * test server. They cover membership form validation and duplicate phones, sign-in that returns to
 * checkout, password recovery with a code read from the server's SMS log, and the account, orders,
 * payments and settings pages. They also cover notice badges and stale or expired sessions. Every
 * test starts after Shop.quietSettings() from the @Before method. Session changes are made by
 * editing CookieManager cookies directly. Shop.newPhone() gives each registration its own phone,
 * so reruns do not collide with existing accounts.
 */
package ir.melrerio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7–9 and 14–19: membership, sign-in, recovery, the account pages, notices, session expiry. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
    /**
     * Runs before every test, so no launch here shows the entry message or update dialogs.
     */
    @Before
    public void quiet() {
        Shop.quietSettings();
    }

    /**
     * The membership form reports problems in a fixed order: missing fields, then a password
     * mismatch, then missing consent. Only after those does it create and open the account. The
     * account page must show the name, the phone and the account tab, and a second registration
     * with the same phone is refused.
     */
    @Test
    public void membershipChecksTheFormThenMakesTheAccount() {
        Shop shop = Shop.launch();
        shop.tap("عضویت");
        shop.tap("عضویت و ورود به حساب");
        assertTrue(shop.shows("نام، شماره موبایل معتبر و شهر را وارد کنید."));
        shop.type("نام و نام خانوادگی", "رضا کریمی");
        // newPhone returns ASCII digits; the form gets the Persian-digit form and the account page
        // is expected to show the ASCII one.
        String phone = Shop.newPhone();
        shop.type("شماره موبایل", toPersianDigits(phone));
        shop.type("شهر", "یزد");
        shop.type("رمز دلخواه ۶ رقمی", "۲۴۶۸۱۰");
        // The first password is typed as Persian digits and the repeat as ASCII digits that differ
        // in the last digit. This case must fail.
        shop.type("تکرار رمز ۶ رقمی", "246811");
        shop.tap("عضویت و ورود به حساب");
        assertTrue(shop.shows("رمز و تکرار آن باید یکسان و ۶ رقمی باشند."));
        // The repeat now has ASCII digits equal to the Persian-digit password, and only consent is
        // reported next. So the form treats the two digit sets as equal.
        shop.type("تکرار رمز ۶ رقمی", "246810");
        shop.tap("عضویت و ورود به حساب");
        assertTrue(shop.shows("برای ساخت حساب، موافقت با ثبت اطلاعات را انتخاب کنید."));
        shop.tap("با ثبت اطلاعات");
        shop.tap("عضویت و ورود به حساب");
        shop.waitUntil(() -> shop.shows("حساب کاربری من"));
        shop.waitUntil(() -> shop.shows("رضا کریمی"));
        assertTrue(shop.shows(phone));
        assertTrue(shop.shows("شهریار من"));

        // Cookies are cleared so the second registration with the same phone runs without the
        // first account's session.
        CookieManager.getInstance().removeAllCookies(null);
        shop.tap("خانه");
        shop.register("نفر دوم", phone, "135790");
        assertTrue(shop.shows("این شماره موبایل قبلاً ثبت شده است."));
    }

    /**
     * Maps each character by its offset from '0' onto the Persian zero, for example "09" becomes
     * "۰۹". The input must contain only ASCII digits; any other character would map to an
     * unrelated code point.
     */
    private static String toPersianDigits(String ascii) {
        StringBuilder out = new StringBuilder();
        for (char c : ascii.toCharArray()) out.append((char) ('۰' + (c - '0')));
        return out.toString();
    }

    /**
     * A wrong password shows an error and leaves no session. Starting checkout while signed out
     * asks for sign-in, and a successful login returns straight to the checkout form instead of
     * the account page.
     */
    @Test
    public void signInStoresTheSessionAndReturnsToCheckoutWhenStartedThere() {
        Shop shop = Shop.launch();
        // "000000" is a wrong password for the seeded member, so the error text and
        // Shop.signedIn() false are expected.
        shop.signIn(Shop.MEMBER_PHONE, "000000");
        assertTrue(shop.shows("شماره موبایل یا رمز عبور درست نیست."));
        assertFalse(Shop.signedIn());
        shop.tap("خانه");

        shop.tap("تخفیف\u200cها");
        shop.tap("آجر لفتون کارخانه");
        shop.waitUntil(() -> shop.shows("افزودن به سبد کالا"));
        shop.tap("افزودن به سبد کالا");
        shop.tap("ثبت سفارش و پرداخت");
        assertTrue(shop.shows("ورود به حساب مشتری"));
        shop.login(Shop.MEMBER_PHONE, Shop.MEMBER_PASSWORD);
        assertTrue(Shop.signedIn());
        shop.waitUntil(() -> shop.shows("ثبت سفارش و نمایش شماره حساب\u200cها"));
        assertTrue(shop.shows("شهریار من"));
    }

    /**
     * A new account signs out through a confirmation dialog. Recovery rejects a malformed phone
     * with an EditText error, and sends a code for a valid one. The code and a new password then
     * replace the old password, which stops working.
     */
    @Test
    public void recoveryGivesATicketThenTheNewPasswordSignsIn() throws Exception {
        Shop shop = Shop.launch();
        String phone = Shop.newPhone();
        shop.register("سارا نیکو", phone, "111111");
        shop.waitUntil(() -> shop.shows("خروج از حساب کاربری"));
        shop.tap("خروج از حساب کاربری");
        shop.tapInDialog("خروج");
        assertFalse(Shop.signedIn());
        assertTrue(shop.shows("عضویت"));

        shop.tap("عضویت");
        shop.tap("فراموشی رمز عبور");
        shop.type("شماره موبایل", "123");
        shop.tap("ارسال کد پیامکی");
        assertEquals("شماره موبایل معتبر وارد کنید.", shop.field("شماره موبایل").getError().toString());
        shop.type("شماره موبایل", phone);
        shop.tap("ارسال کد پیامکی");
        shop.waitUntil(() -> shop.shows("کد پیامک و رمز جدید را وارد کنید."));
        // The recovery code is read from sms.log in the folder named by the shop.server.dir system
        // property, where the test server records each message it sends.
        List<String> sms = Files.readAllLines(new File(System.getProperty("shop.server.dir"), "sms.log").toPath());
        // Keeps only lines starting with this phone and takes the last one, so the newest code
        // wins if several were sent. The second space-separated token is the code: in a line
        // "phone code", split gives [phone, code].
        String code = sms.stream().filter(line -> line.startsWith(phone)).reduce((a, b) -> b).get().split(" ")[1];
        shop.type("کد پیامک", code);
        shop.type("رمز جدید ۶ رقمی", "222222");
        shop.type("تکرار رمز جدید", "222222");
        shop.tap("ذخیره رمز جدید");
        shop.waitUntil(() -> shop.shows("با شماره موبایل و رمز حساب مشتری وارد شوید."));
        assertEquals("رمز جدید ذخیره شد. وارد حساب شوید.", Shop.toast());
        shop.login(phone, "111111");
        // The old password must fail after the reset, which shows the server replaced it rather
        // than adding a second one.
        assertTrue(shop.shows("شماره موبایل یا رمز عبور درست نیست."));
        shop.login(phone, "222222");
        shop.waitUntil(() -> shop.shows("سارا نیکو"));
    }

    /**
     * The signed-in account page shows the seeded member's name and phone and opens the statement
     * page. Signing out through the confirmation dialog clears the session and swaps the account
     * tab back to the membership tab.
     */
    @Test
    public void accountPageShowsTheMemberAndSignOutClearsTheSession() {
        Shop shop = Shop.launch();
        shop.signIn(Shop.MEMBER_PHONE, Shop.MEMBER_PASSWORD);
        shop.waitUntil(() -> shop.shows("مریم احمدی"));
        assertTrue(shop.shows(Shop.MEMBER_PHONE));
        shop.tap("پرداختی\u200cها و فیش\u200cهای من");
        assertTrue(shop.shows("صورت\u200cحساب من"));
        shop.tap("بازگشت");
        shop.waitUntil(() -> shop.shows("خروج از حساب کاربری"));
        shop.tap("خروج از حساب کاربری");
        shop.tapInDialog("خروج");
        assertFalse(Shop.signedIn());
        assertTrue(shop.shows("عضویت"));
        assertFalse(shop.shows("شهریار من"));
    }

    /**
     * The orders page groups the seeded member's five orders by status. The counts are written in
     * Persian digits inside each group's content description. Tapping a group filters the list and
     * tapping it again restores all five. A chosen order's detail page shows products, buyer,
     * notes and receipt progress.
     */
    @Test
    public void accountOrdersCountGroupsFilterAndOpenDetails() {
        Shop shop = Shop.launch();
        shop.signIn(Shop.MEMBER_PHONE, Shop.MEMBER_PASSWORD);
        shop.waitUntil(() -> shop.shows("وضعیت سفارش\u200cهای من"));
        shop.tap("وضعیت سفارش\u200cهای من");
        // described returns null until the status groups are loaded, so the test waits on it
        // rather than asserting at once.
        shop.waitUntil(() -> shop.described("در حال بررسی، ") != null);
        assertEquals("در حال بررسی، ۲ سفارش", shop.described("در حال بررسی، ").getContentDescription());
        assertEquals("تأیید شده، ۱ سفارش", shop.described("تأیید شده، ").getContentDescription());
        assertEquals("لغو شده، ۱ سفارش", shop.described("لغو شده، ").getContentDescription());
        assertEquals(5, count(shop, "جزئیات سفارش"));
        shop.tap(shop.described("در حال بررسی، "));
        assertEquals(2, count(shop, "جزئیات سفارش"));
        assertTrue(shop.shows("فیش دریافت شد، در انتظار بررسی"));
        // A second tap on the same group clears the filter: the count goes back from 2 to 5 and a
        // row from another status reappears.
        shop.tap(shop.described("در حال بررسی، "));
        assertEquals(5, count(shop, "جزئیات سفارش"));
        assertTrue(shop.shows("بارگیری شد"));

        // Opens the details of the first order listed after an in-review status text, so the
        // detail checks apply to an order in that group.
        shop.tap(nthAfter(shop, "فیش دریافت شد، در انتظار بررسی", "جزئیات سفارش"));
        shop.waitUntil(() -> shop.shows("محصولات سفارش"));
        assertTrue(shop.shows("آجر لفتون کارخانه"));
        assertTrue(shop.shows("مریم احمدی"));
        assertTrue(shop.shows("توضیحات سفارش"));
        assertTrue(shop.shows("۱ از ۵ فیش ثبت شده"));
        assertTrue(shop.shows("مشاهده فیش ۱"));
        shop.tap("بازگشت");
        shop.waitUntil(() -> shop.shows("جزئیات سفارش"));
    }

    /**
     * Counts exact matches only, so a label that merely contains the text is not counted.
     */
    private static int count(Shop shop, String text) {
        return (int) shop.texts().stream().filter(text::equals).count();
    }

    /**
     * Walks the views gathered by Shop.collect in screen order. Once a view with the anchor text
     * has been seen, it returns the next view whose text equals the target. The else branch means
     * the anchor view itself is never returned, even when anchor and target are equal. Every
     * collected view is cast to TextView, so collect with a null filter must yield only TextViews.
     * If no match follows the anchor, it fails with all screen texts, which were captured first
     * only for that message.
     */
    private static View nthAfter(Shop shop, String anchor, String text) {
        List<String> texts = shop.texts();
        List<View> views = new java.util.ArrayList<>();
        Shop.collect(shop.activity.getWindow().getDecorView(), null, views);
        boolean seen = false;
        for (View view : views) {
            String value = ((android.widget.TextView) view).getText().toString();
            if (value.equals(anchor)) seen = true;
            else if (seen && value.equals(text)) return view;
        }
        throw new AssertionError(texts.toString());
    }

    /**
     * The statement summary counts the seeded member's confirmed payments (2) and orders with
     * receipts (3). The page lists 3 receipt buttons and 2 notes for orders with no receipt image.
     */
    @Test
    public void paymentStatementCountsConfirmedPaymentsAndReceipts() {
        Shop shop = Shop.launch();
        shop.signIn(Shop.MEMBER_PHONE, Shop.MEMBER_PASSWORD);
        shop.waitUntil(() -> shop.shows("مریم احمدی"));
        shop.tap("پرداختی\u200cها و فیش\u200cهای من");
        assertTrue(shop.shows("۲ پرداخت تأیید شده  •  ۳ سفارش دارای فیش"));
        assertEquals(3, count(shop, "مشاهده فیش\u200cهای سفارش"));
        assertEquals(2, count(shop, "عکس فیش ثبت نشده است."));
    }

    /**
     * The settings page loads the current name, rejects a name of only whitespace with a field
     * error, and saves a new name. The account page shows the new name, and reopening settings
     * loads it again from the server.
     */
    @Test
    public void settingsLoadRequireANameAndSave() {
        Shop shop = Shop.launch();
        shop.register("امید راد", Shop.newPhone(), "333333");
        shop.waitUntil(() -> shop.shows("ویرایش اطلاعات"));
        shop.tap("ویرایش اطلاعات");
        shop.waitUntil(() -> shop.shows("ذخیره تغییرات"));
        // field(null) is used as the page's only editable field, which holds the name.
        assertEquals("امید راد", shop.field(null).getText().toString());
        // A single space must count as empty, so the name is trimmed before the check.
        shop.field(null).setText(" ");
        shop.tap("ذخیره تغییرات");
        assertEquals("نام و نام خانوادگی را وارد کنید.", shop.field(null).getError().toString());
        shop.field(null).setText("امید رادمنش");
        shop.tap("ذخیره تغییرات");
        shop.waitUntil(() -> shop.shows("تغییرات ذخیره شد."));
        shop.tap("بازگشت");
        shop.waitUntil(() -> shop.shows("امید رادمنش"));
        shop.tap("تنظیمات حساب کاربری");
        shop.waitUntil(() -> shop.shows("ذخیره تغییرات"));
        assertEquals("امید رادمنش", shop.field(null).getText().toString());
    }

    /**
     * A signed-in home page shows a "۱" badge for an unread notice. Opening notices and
     * acknowledging the message stores its id as read and removes the badge. A fresh launch keeps
     * the badge away, so the read state is stored and not only held on screen.
     */
    @Test
    public void noticesClearTheUnreadDotPerAccountAndTheMessageIsMarkedRead() {
        // The read id is cleared and the shown time set to now before launch. The message is then
        // unread, yet this launch shows no entry dialog over the page.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("abnous_app_settings", 0).edit().putString("entry_message_read_id", "")
                .putLong("entry_message_shown_at", System.currentTimeMillis()).commit();
        Shop shop = Shop.launch();
        shop.signIn(Shop.MEMBER_PHONE, Shop.MEMBER_PASSWORD);
        shop.tap("خانه");
        // The badge is the Persian digit one; the wait ends when any view shows it.
        shop.waitUntil(() -> shop.find("۱") != null);
        shop.tap(shop.described("اعلان\u200cهای سفارش"));
        shop.waitUntil(() -> shop.shows("سفارش شماره 1"));
        assertTrue(shop.shows("پیام آجرستان"));
        shop.tap("متوجه شدم");
        assertEquals("message-1", context.getSharedPreferences("abnous_app_settings", 0).getString("entry_message_read_id", ""));
        assertFalse(shop.shows("پیام آجرستان"));
        shop.tap("خانه");
        assertNull(shop.find("۱"));
        // The first activity is destroyed before relaunching, so the badge check below sees only
        // the new activity's views.
        shop.controller.pause().stop().destroy();

        Shop again = Shop.launch();
        again.settle();
        assertNull(again.find("۱"));
    }

    /**
     * A statement reload starts under one session, and the session cookie is replaced before the
     * reply is handled. The page must stay in its loading state rather than show the statement
     * with order rows, so the reply is dropped.
     */
    @Test
    public void aReplyForAnotherSessionIsDropped() {
        Shop shop = Shop.launch();
        shop.signIn(Shop.MEMBER_PHONE, Shop.MEMBER_PASSWORD);
        shop.waitUntil(() -> shop.shows("مریم احمدی"));
        shop.tap("پرداختی\u200cها و فیش\u200cهای من");
        // The reload starts, then the session changes before its reply reaches the page.
        Shop.clickable(shop.find("به\u200cروزرسانی صورت\u200cحساب")).performClick();
        CookieManager.getInstance().setCookie("https://shop.example/", "wordpress_logged_in_5f1c2a=another; path=/");
        // Waits 1.5 seconds in real time so the reload's reply can come back before the page is
        // settled and checked.
        Shop.sleep(1500);
        shop.settle();
        assertTrue(shop.shows("در حال دریافت اطلاعات سفارش\u200cها…"));
        // The statement title and order rows must not both be shown; either alone is allowed.
        assertFalse(shop.shows("صورت\u200cحساب من") && shop.shows("سفارش شماره"));
    }

    /**
     * Checkout is submitted under a session cookie the server does not know. This expires the
     * session, signs the app out and shows the sign-in prompt. The pending request keeps one
     * stored request id, and after logging in again the same submission completes and that id is
     * removed.
     */
    @Test
    public void anUnknownSessionIsExpiredAndSignInReturnsToCheckout() {
        Shop shop = Shop.launch();
        String phone = Shop.newPhone();
        shop.register("مهسا طاهری", phone, "555555");
        shop.tap("تخفیف\u200cها");
        shop.tap("آجر لفتون کارخانه");
        shop.waitUntil(() -> shop.shows("افزودن به سبد کالا"));
        shop.tap("افزودن به سبد کالا");
        shop.tap("ثبت سفارش و پرداخت");
        shop.waitUntil(() -> shop.shows("ثبت سفارش و نمایش شماره حساب\u200cها"));
        // The session cookie is replaced with an unknown value after the checkout form has opened,
        // so it is the order submission that meets the expired session.
        CookieManager.getInstance().setCookie("https://shop.example/", "wordpress_logged_in_5f1c2a=ended; path=/");
        shop.type("نام و نام خانوادگی", "مریم احمدی");
        shop.type("شماره موبایل", Shop.MEMBER_PHONE);
        shop.type("شهر", "اصفهان");
        shop.type("آدرس کامل", "خیابان نمونه");
        shop.tap("کارخانه هماهنگ کند");
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        shop.waitUntil(() -> shop.shows("اعتبار ورود شما به پایان رسیده است. لطفاً دوباره وارد شوید."));
        assertFalse(Shop.signedIn());
        // The request id was stored before the request went out, so the retry reuses it.
        android.content.SharedPreferences memory = shop.activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Counts the keys with the request_ prefix: exactly one after the failed submission.
        assertEquals(1, memory.getAll().keySet().stream().filter(key -> key.startsWith("request_")).count());
        shop.login(phone, "555555");
        shop.waitUntil(() -> shop.shows("ثبت سفارش و نمایش شماره حساب\u200cها"));
        shop.type("نام و نام خانوادگی", "مریم احمدی");
        shop.type("شماره موبایل", Shop.MEMBER_PHONE);
        shop.type("شهر", "اصفهان");
        shop.type("آدرس کامل", "خیابان نمونه");
        shop.tap("کارخانه هماهنگ کند");
        shop.tap("ثبت سفارش و نمایش شماره حساب\u200cها");
        shop.waitUntil(() -> shop.shows("اطلاعات واریز کارخانه"));
        // None remain once the order is made, so the stored id is cleared only on success.
        assertEquals(0, memory.getAll().keySet().stream().filter(key -> key.startsWith("request_")).count());
    }
}
