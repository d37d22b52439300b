/*
 * Checks the app's start: a colored cover view over the hidden home page, which after one second
 * is replaced by the home page's texts, search control and tabs. The cart tab's badge is counted
 * from the cart stored in preferences before start.
 */
package ir.melrerio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the yellow cover, then the home page; the cart badge comes from the stored cart. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void coverThenHomeWithStoredCartBadge() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("cart", "{\"1\":3,\"3\":10}").commit();
        Shop shop = Shop.start();
        View cover = shop.described("شهریار سفال");
        assertNotNull(cover);
        // The cover must be a ColorDrawable of exactly this opaque color; any other background
        // type fails the cast.
        assertEquals(0xffffcf00, ((ColorDrawable) cover.getBackground()).getColor());
        assertFalse("home hidden under the cover", shop.shows("مشاهده همه"));

        // Advances the clock by 1000 ms, after which the cover must be gone and the home texts
        // present.
        shop.idleFor(1000);
        assertNull(shop.described("شهریار سفال"));
        List<String> texts = shop.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("آجرستان", "مشاهده همه \u2039", "آجر سفال", "آجر لفتون",
                "آجر بسته\u200cبندی", "آجر نما نسوز", "آجر نما نسوز دستی", "کرایه حمل بار تا مقصد را استعلام بگیر",
                "خانه", "تخفیف\u200cها", "سبد کالا", "عضویت", "پشتیبانی")));
        assertNotNull(shop.described("جست\u200cوجوی محصول"));
        assertEquals("سبد کالا، ۲ محصول", shop.described("سبد کالا").getContentDescription());
        assertTrue(texts.contains("۲"));
    }
}
