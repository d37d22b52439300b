package ir.melrerio.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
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
        tapIn(activity.getWindow().getDecorView(), text);
    }

    void tapInDialog(String text) {
        tapIn(dialog(), text);
    }

    private void tapIn(View root, String text) {
        List<View> views = new ArrayList<>();
        collect(root, null, views);
        for (boolean exact : new boolean[]{true, false}) {
            for (View view : views) {
                String value = ((TextView) view).getText().toString();
                View target = clickable(view);
                if (target != null && (exact ? value.equals(text) : value.contains(text))) {
                    target.performClick();
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("nothing to tap for '" + text + "': " + texts());
    }

    /** A tap lands on the nearest clickable view that holds the one touched. */
    static View clickable(View view) {
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view == null || view.getParent() == null || !(view.getParent() instanceof View) ? null : view;
    }

    void tap(View view) {
        View target = clickable(view);
        if (target == null) throw new AssertionError("not clickable: " + view);
        target.performClick();
        settle();
    }

    /** The newest dialog's views, or null when none is showing. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The shown field whose hint is this, in the dialog when one shows, else on the page. */
    EditText field(String hint) {
        for (View root : new View[]{dialog(), activity.getWindow().getDecorView()}) {
            List<View> views = new ArrayList<>();
            collectFields(root, views);
            for (View view : views) if (java.util.Objects.equals(hint, ((EditText) view).getHint() == null ? null : ((EditText) view).getHint().toString())) return (EditText) view;
        }
        throw new AssertionError("no field '" + hint + "': " + texts());
    }

    private static void collectFields(View view, List<View> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), out);
        }
    }

    void type(String hint, String text) {
        field(hint).setText(text);
    }

    /** A fresh mobile number that no member has yet. */
    static String newPhone() {
        return String.format("0935%07d", (System.nanoTime() / 1000) % 10_000_000);
    }

    /** Signs in from the account tab with the login form, as a customer would. */
    void signIn(String phone, String password) {
        tap("عضویت");
        tap("قبلاً عضو شده\u200cام · ورود");
        login(phone, password);
    }

    /** Fills and sends the sign-in form that is showing. */
    void login(String phone, String password) {
        type("شماره موبایل", phone);
        type("رمز عبور", password);
        tap("ورود به حساب مشتری");
        waitUntil(() -> !shows("در حال ورود"));
    }

    /** Makes a new member with the membership form; the stand-in signs the new member in. */
    void register(String name, String phone, String password) {
        tap("عضویت");
        type("نام و نام خانوادگی", name);
        type("شماره موبایل", phone);
        type("شهر", "کاشان");
        type("رمز دلخواه ۶ رقمی", password);
        type("تکرار رمز ۶ رقمی", password);
        tap("با ثبت اطلاعات");
        tap("عضویت و ورود به حساب");
        waitUntil(() -> !shows("در حال ساخت حساب"));
    }

    static boolean signedIn() {
        String cookies = android.webkit.CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php");
        return cookies != null && cookies.contains("wordpress_logged_in_");
    }

    static final String MEMBER_PHONE = "09120000001";
    static final String MEMBER_PASSWORD = "123456";

    /** Marks the server's entry message read and makes this build the newest, so no popup shows. */
    static void quietSettings() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("abnous_app_settings", 0).edit().putString("entry_message_read_id", "message-1").commit();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 9;
    }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
