package ir.melrerio.shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: builds MainActivity as its host does (under Robolectric, against the stand-in
 * shop server) and prints what the home page shows, top to bottom. Run it with the README's start
 * command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Shop shop = Shop.launch();
        System.out.println("---- home page ----");
        for (String text : shop.texts()) System.out.println(text);
    }
}
