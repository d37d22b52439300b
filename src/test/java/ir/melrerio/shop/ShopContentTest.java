/*
 * Robolectric tests that start MainActivity through the Shop helper against the local shop server
 * and check what the home, discounts, search, catalog, product and cart screens show. Each test
 * finds views by their visible text or content description. Because content arrives from
 * background loads, the tests poll with waitUntil instead of asserting at once. The restart tests
 * destroy the first controller and launch a second Shop in the same test, so anything the app kept
 * in its cache folder or storage is read back by the new activity.
 */
package ir.melrerio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2–6: home content and picture cache, discounts, search, catalog, product and cart. */
@RunWith(RobolectricTestRunner.class)
public class ShopContentTest {
    /**
     * This runs before every test, so the entry message and the update popup never cover the views
     * that the taps search for.
     */
    @Before
    public void quiet() {
        Shop.quietSettings();
    }

    @Test
    public void homeContentIsCachedAndShownFromTheCacheOnTheNextStart() throws Exception {
        Shop shop = Shop.launch();
        assertTrue(shop.shows("ارزان\u200cتر بخر"));
        assertTrue(shop.shows("آجر سفال ده سانتی"));
        File cache = shop.activity.getCacheDir();
        // The picture cache is written some time after the home texts appear, so the test waits
        // for both keys before it reads them.
        shop.waitUntil(() -> HomePictureCache.read(cache, "category-0") != null && HomePictureCache.read(cache, "hero") != null);
        assertEquals(List.of("/wp-content/uploads/hero-1.png", "/wp-content/uploads/hero-2.png"), HomePictureCache.read(cache, "hero").paths);
        // This walks the whole window for the first shown ViewFlipper; its two children match the
        // two hero paths that were just read from the cache.
        ViewFlipper hero = (ViewFlipper) find(shop.activity.getWindow().getDecorView(), ViewFlipper.class);
        assertEquals(2, hero.getChildCount());

        // A cached picture for a path the server still lists is shown, not fetched again.
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The green bitmap is stored under a path that the server still lists, so the pixel check
        // after the restart can tell the cached bitmap from a fetched one.
        green.eraseColor(Color.GREEN);
        HomePictureCache.write(cache, "category-0", new HomePictureCache(List.of("/wp-content/uploads/clay-10.png"), List.of(green)));
        // This takes the first activity through pause, stop and destroy before the second launch.
        // The cache folder belongs to the application, so it is still there for the new activity.
        shop.controller.pause().stop().destroy();
        Shop again = Shop.launch();
        ImageView photo = categoryPhoto(again, "آجر سفال");
        int pixel = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(4, 4);
        // The ranges (green above 240, red below 16) leave room for scaling or filtering instead
        // of requiring an exact pixel value.
        assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16);

        // The button is found by its content description. The notice comes from the server, so the
        // test polls for it instead of asserting at once.
        again.tap(again.described("خبرها و اطلاعیه"));
        again.waitUntil(() -> again.shows("کارخانه از یکم تا سوم دی تعطیل است"));
    }

    @Test
    public void corruptPictureCacheReadsAsNothing() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // Both files are malformed in different ways; each must read as null instead of throwing.
        Files.write(new File(folder, "home-pictures-hero").toPath(), new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 47, 0, 0, 0, 4, 1, 2, 3, 4});
        assertNull(HomePictureCache.read(folder, "hero"));
        Files.write(new File(folder, "home-pictures-hero").toPath(), new byte[]{0, 0, 0, 1, 0, 0, 0, 9});
        assertNull(HomePictureCache.read(folder, "hero"));
    }

    @Test
    public void discountsTabShowsTheOffers() {
        Shop shop = Shop.launch();
        shop.tap("تخفیف\u200cها");
        assertTrue(shop.shows("ارزان\u200cتر بخر"));
        assertTrue(shop.shows("۴٬۲۰۰ تومان"));
        shop.tap("آجر لفتون کارخانه");
        assertTrue(shop.shows("انتخاب تعداد"));
        // The offers row shows the price that the product page charges.
        assertTrue(shop.shows("جمع مبلغ: ۴٬۲۰۰ تومان"));
    }

    @Test
    public void searchFoldsArabicLettersAndBlankOpensTheCatalog() {
        Shop shop = Shop.launch();
        // The query uses Arabic letters where the product title uses Persian ones, so finding the
        // product shows that search treats the two as the same.
        search(shop, "سفال ده سانتي");
        shop.waitUntil(() -> shop.shows("آجر سفال ده سانتی"));
        assertTrue(shop.shows("نتایج جست\u200cوجو"));
        shop.tap("جست‌وجوی دوباره");
        shop.type("نام محصول", "کاشي");
        shop.tapInDialog("جست‌وجو");
        shop.waitUntil(() -> shop.shows("محصولی پیدا نشد."));
        shop.tap("بازگشت");
        // A query of only spaces opens the catalog instead of search results.
        search(shop, "  ");
        shop.waitUntil(() -> shop.shows("محصولات شهریار"));
        assertTrue(shop.shows("آجر نما نسوز قرمز"));
    }

    private static void search(Shop shop, String query) {
        shop.tap(shop.described("جست\u200cوجوی محصول"));
        shop.type("نام محصول", query);
        shop.tapInDialog("جست\u200cوجو");
    }

    @Test
    public void catalogRowsPerCategoryAndChipsFilter() {
        Shop shop = Shop.launch();
        shop.tap("مشاهده همه");
        shop.waitUntil(() -> shop.shows("آجر لفتون نیمه"));
        List<String> texts = shop.texts();
        assertTrue(texts.contains("ناموجود"));
        assertTrue(texts.contains("۴٬۲۰۰ تومان / قالب"));
        assertTrue(texts.contains("استعلام قیمت"));
        // The hand-made brick is in two categories, so it is listed in both rows.
        assertEquals(2, texts.stream().filter("آجر دست\u200cساز کهنه"::equals).count());
        // Shop.tap tries exact matches before partial ones, so this taps the filter chip titled
        // exactly so rather than a product whose title only contains the words.
        shop.tap("آجر لفتون");
        assertTrue(shop.shows("آجر لفتون کارخانه"));
        assertFalse(shop.shows("آجر سفال ده سانتی"));
        // Tapping an out-of-stock product opens a page that refuses orders.
        shop.tap("آجر لفتون نیمه");
        assertTrue(shop.shows("این محصول ناموجود است و قابل سفارش نیست."));
    }

    @Test
    public void productQuantityAndCartKeptAcrossRestarts() {
        Shop shop = Shop.launch();
        // The exact match goes first here too, so the category card is tapped rather than the
        // product titled with more words.
        shop.tap("آجر سفال");
        shop.waitUntil(() -> shop.shows("آجر سفال ده سانتی"));
        shop.tap("آجر سفال ده سانتی");
        // Worked example: the quantity goes from 1 to 2 and the total is 70,000, so the unit price
        // is 35,000; at 10 the total becomes 350,000.
        shop.tap("+");
        // field(null) finds the first shown EditText without a hint, which is the quantity box.
        assertEquals("2", shop.field(null).getText().toString());
        assertTrue(shop.shows("جمع مبلغ: ۷۰٬۰۰۰ تومان"));
        shop.field(null).setText("10");
        assertTrue(shop.shows("جمع مبلغ: ۳۵۰٬۰۰۰ تومان"));
        // The details are hidden until the details row is tapped.
        assertFalse(shop.shows("ابعاد: ۲۰ × ۲۰ × ۱۰ سانتی\u200cمتر"));
        shop.tap("جزئیات و توضیحات محصول");
        assertTrue(shop.shows("ابعاد: ۲۰ × ۲۰ × ۱۰ سانتی\u200cمتر"));
        shop.tap("افزودن به سبد کالا");
        // The cart row shows the quantity in Latin digits, while prices use Persian digits.
        shop.waitUntil(() -> shop.shows("10 قالب"));
        assertTrue(shop.shows("۳۵۰٬۰۰۰ تومان"));
        // The cart button's content description counts distinct products, not units, so it stays
        // at 1 after the quantity changes.
        assertEquals("سبد کالا، ۱ محصول", shop.described("سبد کالا").getContentDescription());

        // Adding again replaces the quantity instead of adding to it.
        shop.tap("تغییر تعداد");
        shop.field(null).setText("4");
        shop.tap("افزودن به سبد کالا");
        shop.waitUntil(() -> shop.shows("4 قالب"));
        // 4 × 35,000 = 140,000, which shows that the second add replaced the quantity of 10.
        assertTrue(shop.shows("جمع سبد: ۱۴۰٬۰۰۰ تومان"));
        shop.controller.pause().stop().destroy();

        Shop again = Shop.launch();
        // The cart survived the restart, because the new activity reads it back.
        assertEquals("سبد کالا، ۱ محصول", again.described("سبد کالا").getContentDescription());
        again.tap("سبد کالا");
        again.waitUntil(() -> again.shows("4 قالب"));
        again.tap("حذف");
        assertTrue(again.shows("سبد کالا خالی است."));
        // With the cart empty, the description drops the count.
        assertEquals("سبد کالا", again.described("سبد کالا").getContentDescription());
    }

    @Test
    public void quantityStaysWithinItsBounds() {
        Shop shop = Shop.launch();
        shop.tap("تخفیف\u200cها");
        shop.tap("آجر لفتون کارخانه");
        shop.waitUntil(() -> shop.shows("افزودن به سبد کالا"));
        // The minus sign (U+2212) leaves the quantity at 1, the lower bound.
        shop.tap("\u2212");
        assertEquals("1", shop.field(null).getText().toString());
        // Both 0 and 1,000,001 disable the add button, so the accepted range is 1 to 1,000,000.
        shop.field(null).setText("0");
        assertFalse(shop.find("افزودن به سبد کالا").isEnabled());
        shop.field(null).setText("1000001");
        assertFalse(shop.find("افزودن به سبد کالا").isEnabled());
        // Pressing + on the invalid value 1,000,001 resets it to 1 instead of giving 1,000,002.
        shop.tap("+");
        assertEquals("1", shop.field(null).getText().toString());
        shop.field(null).setText("1000000");
        // At the upper bound of 1,000,000, + leaves the value unchanged.
        shop.tap("+");
        assertEquals("1000000", shop.field(null).getText().toString());
        assertTrue(shop.find("افزودن به سبد کالا").isEnabled());
    }

    /**
     * This depends on the card's layout: the image is the second child of the card's first child.
     */
    static ImageView categoryPhoto(Shop shop, String title) {
        View card = shop.described(title);
        assertNotNull(card);
        return (ImageView) ((android.view.ViewGroup) ((android.view.ViewGroup) card).getChildAt(0)).getChildAt(1);
    }

    /**
     * This is a depth-first search in child order and returns the first match. isShown also checks
     * the view's ancestors, so anything inside a hidden container is skipped.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
