package ir.melrerio.shop;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * One thread shared by every instance of the activity, so cache writes for the same slug run
     * one after another and never overlap.
     */
    private static final ExecutorService HOME_PICTURE_WRITES = Executors.newSingleThreadExecutor();

    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private final Map<String, LinearLayout> sliderHosts = new HashMap<>();
    private final Map<String, List<String>> displayedHomePictures = new HashMap<>();
    private final Map<String, List<String>> pendingHomePictures = new HashMap<>();
    private final Map<String, ImageView> categoryPhotos = new HashMap<>();
    private LinearLayout nativeContent;
    private ImageView freightBannerPhoto;
    private View freightBannerShade;
    private String nativePage = "";
    private String displayedOffers;
    private String factoryNotice;
    private boolean offersRequested;
    private boolean offersLoading;
    private String recoveryTicket = "";
private void showSupportPhone() {
        LinearLayout phonePanel = paymentCard(Color.WHITE);
        phonePanel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        phonePanel.setPadding(dp(20), dp(20), dp(20), dp(14));
        TextView phoneTitle = label("تماس با شرکت نمونه", 20, 0xff29211c, true);
        if (Build.VERSION.SDK_INT >= 28) {
            phoneTitle.setAccessibilityHeading(true);
        }
        phonePanel.addView(phoneTitle);
        addSpaced(phonePanel, label("برای شماره‌گیری روی یکی از شماره‌ها بزنید.", 13, 0xff29211c, false), 5);
        ScrollView phoneScroll = new ScrollView(this);
        phoneScroll.addView(phonePanel);
        // The dialog is created before the rows so that each row can dismiss it.
        AlertDialog phoneDialog = new AlertDialog.Builder(this).setView(phoneScroll).create();
        addSupportPhoneRow(phonePanel, phoneDialog, "۰۳۱۰۰۰۰۰۰۰۱", "+983100000001");
        addSupportPhoneRow(phonePanel, phoneDialog, "۰۳۱۰۰۰۰۰۰۰۲", "+983100000002");
        addSupportPhoneRow(phonePanel, phoneDialog, "۰۹۱۰۰۰۰۰۰۰۳", "+989100000003");
        LinearLayout addressPanel = paymentCard(0xfff7f3eb);
        addressPanel.addView(label("آدرس کارخانه", 14, 0xff29211c, true));
        TextView addressText = label("شهر نمونه، خیابان نمونه، پلاک ۱", 14, 0xff29211c, false);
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
            // The window is sized after show(). Its width is at most 440dp, with a 16dp margin on
            // each side. For example, a 360dp-wide screen gives a 328dp dialog.
            phoneWindow.setLayout(Math.min(dp(440), getResources().getDisplayMetrics().widthPixels - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void addSupportPhoneRow(LinearLayout parent, AlertDialog dialog, String display, String dial) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(50));
        row.setPadding(dp(12), dp(6), dp(8), dp(6));
        row.setBackground(touchSurface(0xfffff8df, 12));
        TextView number = label(display, 17, 0xff29211c, true);
        // Keeps the digits left to right inside the RTL panel.
        number.setTextDirection(View.TEXT_DIRECTION_LTR);
        number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(number, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView call = label("تماس", 13, 0xff29211c, true);
        call.setGravity(Gravity.CENTER);
        call.setPadding(dp(12), dp(7), dp(12), dp(7));
        call.setBackground(surface(0xffffcf00, 8));
        row.addView(call, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setContentDescription("تماس با شمارهٔ " + display);
        row.setFocusable(true);
        row.setOnClickListener(view -> {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. Without a dialer, the number is shown in a toast and the
                // dialog stays open.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dial, null)));
                dialog.dismiss();
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, display, Toast.LENGTH_LONG).show();
            }
        });
        addSpaced(parent, row, 8);
    }
private void renderRepresentatives() {
LinearLayout card = paymentCard(Color.WHITE);
card.addView(label("ارتباط با واحد فروش نمایندگان", 19, 0xff29211c, true));
addSpaced(card, label("برای هماهنگی نمایندگی و نوبت بارگیری با کارخانه تماس بگیرید.", 15, 0xff29211c, false), 7);
addSpaced(card, nativeButton("شماره‌های تماس کارخانه", this::showSupportPhone), 12);
nativeContent.addView(card);
}

private void renderFactoryNotice() {
LinearLayout card = paymentCard(Color.WHITE);
card.addView(label("خبرها و اطلاعیه‌ها", 19, 0xff29211c, true));
// A null notice means the fetch failed. An empty one means the server reported no active notice.
String text = offersLoading ? "در حال دریافت اطلاعیه…" : (factoryNotice == null ? "دریافت اطلاعیه ممکن نشد." : (factoryNotice.isEmpty() ? "در حال حاضر اطلاعیهٔ فعالی وجود ندارد." : factoryNotice));
addSpaced(card, label(text, 15, 0xff29211c, false), 8);
nativeContent.addView(card);
if (!offersLoading) addSpaced(nativeContent, nativeButton("به‌روزرسانی", this::refreshOffers), 10);
}
private void showRecovery() {
recoveryTicket = "";
openNative("recovery", "بازیابی رمز عبور");
}

private void renderRecovery() {
LinearLayout card = paymentCard(0xffffcf00);
card.addView(label("بازیابی پیامکی حساب", 20, 0xff29211c, true));
// An empty ticket means the first step, asking for the phone number. A ticket from the server
// moves the page to the code step.
boolean needPhone = recoveryTicket.isEmpty();
addSpaced(card, label(needPhone ? "شماره موبایل حساب را وارد کنید." : "کد پیامک و رمز جدید را وارد کنید.", 14, 0xff29211c, false), 5);
nativeContent.addView(card);
EditText phoneInput = needPhone ? membershipField("شماره موبایل", InputType.TYPE_CLASS_PHONE, 16) : null;
EditText codeInput = needPhone ? null : membershipField("کد پیامک", InputType.TYPE_CLASS_NUMBER, 6);
EditText passwordInput = needPhone ? null : membershipField("رمز جدید ۶ رقمی", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6);
EditText repeatInput = needPhone ? null : membershipField("تکرار رمز جدید", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 6);
final TextView message = label("", 14, 0xff29211c, false);
message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
addSpaced(nativeContent, message, 10);
// This no-op action is replaced below, because the real listener needs a reference to the button.
final TextView action = nativeButton(needPhone ? "ارسال کد پیامکی" : "ذخیره رمز جدید", () -> {});
action.setOnClickListener(view -> {
Map<String, String> fields = new LinkedHashMap<>();
fields.put("action", "ss_app_recover_password");
if (needPhone) {
// Digits are converted to ASCII, and spaces, parentheses and hyphens are removed. An optional '+'
// followed by 10 to 14 digits is accepted.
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
JSONObject payload = postForm("https://shop.example/wp-admin/admin-ajax.php", fields, null);
// The server's failure text is wrapped in an IOException so the handler below shows it to the
// user.
if (!payload.optBoolean("success")) throw new IOException(formError(payload));
data = payload.getJSONObject("data");
} catch (IOException exception) {
if (exception.getMessage() != null) error = exception.getMessage();
} catch (Exception ignored) {
// Keep the generic communication error visible below.
} finally {
// Clears the code and password from the request map once the request has finished.
fields.clear();
}
final JSONObject result = data;
final String resultError = error;
runOnUiThread(() -> {
// The page may have been left while the request was running.
if (isDestroyed() || isFinishing() || !action.isAttachedToWindow()) return;
action.setEnabled(true);
if (result == null) {
message.setText(resultError);
} else if (needPhone) {
// A reply without a ticket yields "", which keeps the phone step.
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
private void refreshOffers() {
if (offersLoading) return;
offersLoading = true;
boolean initialLoad = !offersRequested;
offersRequested = true;
// Re-renders so the notice page switches to its loading text.
if ("factory-notice".equals(nativePage)) renderNative();
new Thread(() -> {
if (initialLoad) {
// Cached pictures are restored only on the first load, on this background thread, before the
// network reply. Each one is posted to the UI thread separately.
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
// The flag is reset before the lifecycle check so that a later refresh is never blocked.
offersLoading = false;
if (isFinishing() || isDestroyed()) return;
if (home != null) {
JSONArray offers = home.optJSONArray("offers");
// Missing offers give an empty fingerprint. Because displayedOffers starts as null, the first
// successful reply always renders.
String fingerprint = offers == null ? "" : offers.toString();
if (!fingerprint.equals(displayedOffers)) {
displayedOffers = fingerprint;
renderOffers(offers);
}
factoryNotice = home.optString("notice");
updateHomePictures(home);
} else if (displayedOffers == null) {
renderOffers(null);
}
if ("factory-notice".equals(nativePage)) renderNative();
});
}, "shop-home-content").start();
}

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

private void updateHomePictures(JSONObject home) {
JSONObject sliders = home.optJSONObject("sliders");
if (sliders != null) {
String[] keys = {"hero", "first", "second", "notice"};
for (String key : keys) {
updateHomePictures(key, sliders.optJSONArray(key), 5);
}
updateHomePictures("freight", sliders.optJSONArray("freight"), 1);
}
// Posters are touched only when the key exists. A missing key keeps the current posters, while a
// null or non-array value clears them.
if (home.has("posters")) {
updateHomePictures("posters", home.optJSONArray("posters"), 8);
}
JSONObject categoryImages = home.optJSONObject("category_images");
if (categoryImages == null) return;
for (int index = 0; index < CATEGORY_SLUGS.length; index++) {
// Each category takes exactly one path, looked up by its slug in CATEGORY_SLUGS.
JSONArray paths = new JSONArray().put(categoryImages.optString(CATEGORY_SLUGS[index]));
updateHomePictures("category-" + index, paths, 1);
}
}

private void updateHomePictures(String slug, JSONArray rawPaths, int maximum) {
List<String> requested = new ArrayList<>();
if (rawPaths != null) {
for (int index = 0; index < Math.min(maximum, rawPaths.length()); index++) {
String path = rawPaths.optString(index);
if (isPicturePath(path)) requested.add(path);
}
}
// The same list is already being fetched, so a second job is not started.
if (requested.equals(pendingHomePictures.get(slug))) return;
// The list is already on screen. Dropping the pending entry also makes any older job still running
// fail the identity check below, so it cannot overwrite the screen.
if (requested.equals(displayedHomePictures.get(slug))) {
pendingHomePictures.remove(slug);
return;
}
pendingHomePictures.put(slug, requested);
images.execute(() -> {
HomePictureCache cached = HomePictureCache.read(getCacheDir(), slug);
List<String> renderedPaths = new ArrayList<>(requested.size());
List<Bitmap> renderedPictures = new ArrayList<>(requested.size());
for (String path : requested) {
// Returning here posts nothing to the UI thread, so the screen keeps what it had.
if (Thread.currentThread().isInterrupted()) return;
int cachedIndex = cached == null ? -1 : cached.paths.indexOf(path);
Bitmap picture = cachedIndex >= 0 ? cached.pictures.get(cachedIndex)
    : decodePicture(readPublicFile("https://shop.example/" + path.substring(1), 4 * 1024 * 1024), 960);
if (picture == null) continue;
renderedPaths.add(path);
renderedPictures.add(picture);
}
runOnUiThread(() -> {
// Only the latest request for this slug may update the screen.
if (isDestroyed() || isFinishing() || pendingHomePictures.get(slug) != requested) return;
pendingHomePictures.remove(slug);
// A partial result is shown only when nothing is displayed yet and at least one picture arrived.
// It is never written to the cache, so the next load retries the missing pictures.
boolean completeDownload = renderedPictures.size() == requested.size();
List<String> displayed = displayedHomePictures.get(slug);
if (!completeDownload && (renderedPictures.isEmpty() || (displayed != null && !displayed.isEmpty())))
    return;
HomePictureCache display = new HomePictureCache(renderedPaths, renderedPictures);
showHomePictures(slug, display);
if (!completeDownload) return;
File cacheDir = getCacheDir();
HOME_PICTURE_WRITES.execute(() -> HomePictureCache.write(cacheDir, slug, display));
});
});
}

private void showHomePictures(String slug, HomePictureCache cache) {
// Identical paths mean the same pictures are already shown, so the views are not rebuilt.
if (cache.paths.equals(displayedHomePictures.get(slug))) return;
if ("freight".equals(slug)) {
displayedHomePictures.put(slug, cache.paths);
boolean available = !cache.pictures.isEmpty();
// With no picture, the banner is cleared and its shade is hidden.
freightBannerPhoto.setImageBitmap(available ? cache.pictures.get(0) : null);
freightBannerShade.setVisibility(available ? View.VISIBLE : View.GONE);
return;
}
displayedHomePictures.put(slug, cache.paths);
if ("hero".equals(slug)) renderHero(cache.pictures, true);
else if ("posters".equals(slug)) renderPosters(cache.pictures);
else if (slug.startsWith("category-")) {
int index = Integer.parseInt(slug.substring("category-".length()));
ImageView photo = categoryPhotos.get(CATEGORY_SLUGS[index]);
if (cache.pictures.isEmpty()) photo.setImageDrawable(null);
else photo.setImageBitmap(cache.pictures.get(0));
}
else renderSlider(sliderHosts.get(slug), cache.pictures);
}
private byte[] readPublicFile(String address, int byteLimit) { return readPublicFile(address, byteLimit, false); }
}
