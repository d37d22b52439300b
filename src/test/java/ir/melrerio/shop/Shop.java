package ir.melrerio.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: drives MainActivity the way a person would, against the stand-in shop server. */
final class Shop {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private Shop(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app as its host does and waits until the launch cover is gone and loads settle. */
    static Shop launch() {
        Shop shop = start();
        shop.idleFor(1000);
        return shop;
    }

    /** A fresh start as the app's host makes it, before the launch cover has gone. */
    static Shop start() {
        awaitServer();
        return new Shop(Robolectric.buildActivity(MainActivity.class).setup());
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** The shown view whose content description is this. */
    View described(String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view.isShown()) return view;
        return null;
    }

    static void awaitServer() {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                return;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end) throw new AssertionError("shop server not running");
                sleep(200);
            }
        }
    }

    /** Runs the main looper until background work has stopped posting to it for a while. */
    void settle() {
        long quietSince = System.currentTimeMillis(), end = quietSince + 15_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 600) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            sleep(20);
        }
    }

    void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen shows " + texts());
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        settle();
    }

    /** The texts that are shown, top to bottom as the views are laid out. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out, null);
        return out;
    }

    static void collect(View view, List<String> out, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (out != null) out.add(((TextView) view).getText().toString());
            if (views != null) views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, views);
            }
        }
    }

    static TextView find(View root, String text) {
        List<View> views = new ArrayList<>();
        collect(root, null, views);
        for (View view : views) if (((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (View view : views) if (((TextView) view).getText().toString().contains(text)) return (TextView) view;
        return null;
    }

    TextView find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    boolean shows(String text) {
        return find(text) != null;
    }

    /** Taps the shown view with this text (or containing it), then lets the app settle. */
    void tap(String text) {
        TextView view = find(text);
        if (view == null) throw new AssertionError("no '" + text + "' on screen: " + texts());
        tap(view);
    }

    void tap(View view) {
        if (!view.performClick()) throw new AssertionError("not clickable: " + view);
        settle();
    }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
