package ir.melrerio.shop;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final Handler noticeHandler = new Handler(Looper.getMainLooper());
    private final Runnable noticePoll = new Runnable() {
        @Override public void run() {
            InstallReporting.report(MainActivity.this);
            refreshNotices();
            // This reschedules itself every 30 seconds on the main thread until onPause removes
            // it. Each run reports the install first, then refreshes notices.
            noticeHandler.postDelayed(this, 30000L);
        }
    };

    private String noticeSession;
    private JSONArray notices;
    private boolean noticesLoading;
    private boolean noticesFailed;
    private int noticeAccount;
    private TextView unreadDot;
    private String nativePage = "";

    private AlertDialog entryMessagePopup;
    private boolean appInForeground;
    private boolean checkingAppSettings;
    private boolean checkedSettingsThisOpening;
    private JSONObject pendingManagementMessage;
    private boolean pendingUpdate;

    /**
     * A fetched image always wins. Without one, only a prominent hero falls back to the bundled
     * banner, and any other stays blank. A tap opens the catalog with an empty argument.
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

    @Override protected void onResume() {
        super.onResume();
        appInForeground = true;
        if (!checkedSettingsThisOpening && !checkingAppSettings) {
            checkedSettingsThisOpening = true;
            checkAppSettings(false);
        }
        // Removing before posting keeps a single polling chain even if onResume runs again without
        // an onPause between.
        noticeHandler.removeCallbacks(noticePoll);
        noticeHandler.post(noticePoll);
        refreshOffers();
    }

    @Override protected void onPause() {
        appInForeground = false;
        noticeHandler.removeCallbacks(noticePoll);
        super.onPause();
    }

    @Override protected void onStop() {
        // Clearing this lets the next return from the background run one automatic settings check.
        checkedSettingsThisOpening = false;
        super.onStop();
    }

    private void checkAppSettings(boolean manual) {
        if (checkingAppSettings) {
            if (manual) Toast.makeText(this, "در حال بررسی نسخهٔ اپ", Toast.LENGTH_SHORT).show();
            return;
        }
        checkingAppSettings = true;
        new Thread(() -> {
            JSONObject remoteConfig = null;
            try {
                // A null read or invalid JSON leaves config null, which the UI thread reports only
                // on a manual check.
                byte[] response = readPublicFile("https://shop.example/?rest_route=/abnous-app-settings/v1/config", 32_768);
                if (response != null) remoteConfig = new JSONObject(new String(response, StandardCharsets.UTF_8));
            } catch (JSONException ignored) {}

            final JSONObject config = remoteConfig;
            final JSONObject read = config == null ? null : config.optJSONObject("entry_message");
            final String messageId = read == null ? "" : read.optString("id");
            final String messageBody = read == null ? "" : read.optString("body");

            SharedPreferences preferences = getSharedPreferences("abnous_app_settings", MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long lastShownAt = preferences.getLong("entry_message_shown_at", 0);
            final boolean unread = !messageId.isEmpty() && !messageId.equals(preferences.getString("entry_message_read_id", ""));

            // The entry message is only shown on automatic checks, never on a manual version check.
            final boolean showMessage = !manual && unread;
            final String imageUrl = showMessage ? read.optString("image_url") : "";
            // The picture is fetched on this background thread, and only for a message that will
            // actually be shown.
            final Bitmap messagePicture = imageUrl.isEmpty() ? null : decodePicture(readPublicFile(imageUrl, 4_194_304, true), 1200);
            runOnUiThread(() -> {
                // This is cleared before the foreground check, so a result that arrives while
                // paused never blocks later checks.
                checkingAppSettings = false;
                if (!appInForeground || isFinishing() || isDestroyed()) return;
                // Reaching here with the flag cleared means onStop ran during the request. The
                // next onResume then skipped its automatic check because one was still running. An
                // automatic result counts for this opening. A manual one starts the automatic
                // check so the entry message still gets shown.
                if (!checkedSettingsThisOpening) {
                    checkedSettingsThisOpening = true;
                    if (manual) checkAppSettings(false);
                }

                if (config == null) {
                    if (manual) Toast.makeText(this, "بررسی نسخه ممکن نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject update = config.optJSONObject("android_update");
                // This is read again from preferences on the main thread and set on manual checks
                // too, so the unread dot follows the message whether or not a popup appears.
                pendingManagementMessage = !messageId.isEmpty()
                        && !messageId.equals(preferences.getString("entry_message_read_id", ""))
                        ? read : null;
                updateUnreadDot();

                if (manual) {
                    showAppUpdate(update, true);
                    return;
                }
                // An entry message still open from an earlier check is left alone, and its dismiss
                // listener shows the update card.
                if (entryMessagePopup != null && entryMessagePopup.isShowing()) return;

                // A message with neither body nor picture gets no popup and goes straight to the
                // update check, though it still counts as unread for the dot.
                if (showMessage && (!messageBody.isEmpty() || messagePicture != null)) {
                    String title = read.optString("title").trim();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                            .setTitle(title.isEmpty() ? "پیام آبنوس" : title)
                            .setPositiveButton("متوجه شدم", (ignored, which) -> {
                                preferences.edit().putString("entry_message_read_id", messageId).apply();
                                pendingManagementMessage = null;
                                updateUnreadDot();
                            });
                    if (messagePicture == null) dialog.setMessage(messageBody);
                    else dialog.setView(entryMessageContent(messagePicture, messageBody));
                    entryMessagePopup = dialog.create();
                    // The update card waits until the entry message closes, so the two dialogs
                    // never stack. Closing it any way other than the button leaves the message
                    // unread, and it appears again on a later opening.
                    entryMessagePopup.setOnDismissListener(ignored -> {
                        entryMessagePopup = null;
                        showAppUpdate(update, false);
                    });
                    entryMessagePopup.show();
                    preferences.edit().putLong("entry_message_shown_at", System.currentTimeMillis()).apply();
                } else {
                    showAppUpdate(update, false);
                }
            });
        }, "abnous-app-settings").start();
    }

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

    private void showAppUpdate(JSONObject update, boolean manualCheck) {
        if (!appInForeground || isFinishing() || isDestroyed()) return;
        final int releaseCode;
        try {
            android.content.pm.PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            releaseCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException impossible) {
            return;
        }
        // A missing update object or version_code gives 0, which is never newer than the installed
        // build.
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
        // A rejected link stays silent on automatic checks. pendingUpdate is already set by this
        // point, so the unread dot still shows.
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
        showUpdateCard(
                versionName,
                update.optString("notes").trim(),
                () -> downloadAppUpdate(download, available, versionName));
        preferences.edit().putInt("update_version", available).apply();
    }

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
        // The version name is wrapped in Unicode LRI/PDI isolates so a Latin name such as 2.3.1
        // keeps its order inside right-to-left text. The badge is added only when a name exists.
        TextView versionBadge = label("نسخهٔ \u2066" + versionName + "\u2069", 14, 0xFF40291A, true);
        versionBadge.setPadding(dp(11), dp(5), dp(11), dp(5));
        versionBadge.setBackground(surface(0xFFFFE9A4, 20));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeParams.setMarginStart(dp(12));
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
            TextView summary = label(notes, 15, 0xFF29211C, false);
            summary.setLineSpacing(dp(4), 1f);
            addSpaced(body, summary, 6);
        }

        TextView primary = nativeButton("دانلود به‌روزرسانی", () -> {
            sheet.dismiss();
            startDownload.run();
        });
        primary.setGravity(Gravity.CENTER);
        primary.setBackground(touchSurface(0xFFFFCF00, 13));
        // With no notes, the button follows the hero directly without a gap.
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
        Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.62f);
            int width = getResources().getDisplayMetrics().widthPixels;
            // The card is at most 440 dp wide and keeps 18 dp on each side on narrow screens. For
            // example, a 360 dp screen gives 360 − 36 = 324 dp.
            window.setLayout(Math.min(dp(440), width - dp(36)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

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
            // A stored download is reused only for the same release code. A different release, or
            // a download that failed or is no longer listed, starts a new one.
            if (previous >= 0 && preferences.getInt("apk_download_version", 0) == releaseCode) {
                try (Cursor status = manager.query(new DownloadManager.Query().setFilterById(previous))) {
                    if (status != null && status.moveToFirst()) {
                        int current = status.getInt(status.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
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
            // The timestamp keeps each file name distinct from earlier downloads of the same
            // release.
            String fileName = "Abnous-Update-" + releaseCode + "-" + System.currentTimeMillis() + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(releaseName.isEmpty() ? "به‌روزرسانی آبنوس" : "آبنوس · نسخهٔ " + releaseName)
                    .setDescription("پس از پایان دانلود، برای نصب روی اعلان بزنید.")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes to the public Downloads folder. Older versions use the
            // app's own external files folder, which needs no storage permission.
            if (Build.VERSION.SDK_INT >= 29) {
                request.setDestinationInExternalPublicDir(directory, fileName);
            } else {
                request.setDestinationInExternalFilesDir(this, directory, fileName);
            }

            long id = manager.enqueue(request);
            // This is saved only after enqueue succeeds, so a request that throws leaves the
            // previous id and version in place.
            preferences.edit().putLong("apk_download_id", id).putInt("apk_download_version", releaseCode).apply();
            Toast.makeText(this, "دانلود شروع شد. پس از پایان، اعلان دانلود را باز کنید.", Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException failed) {
            Toast.makeText(this, "شروع دانلود ممکن نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show();
        }
    }

    private void refreshNotices() {
        String current = signedIn() ? CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php") : null;
        // Any session change, including signing out, discards the previous account's notices and
        // account number before anything reads them again.
        if (!Objects.equals(noticeSession, current)) {
            noticeSession = current;
            notices = null;
            noticeAccount = 0;
            noticesFailed = false;
            updateUnreadDot();
            if ("notices".equals(nativePage)) renderNative();
        }
        if (current == null) {
            // Expiry runs only if a customer session was seen earlier, not for someone who never
            // signed in.
            if (getPreferences(MODE_PRIVATE).getBoolean("had_customer_session", false)) {
                expireCustomerSession(null);
            }
            return;
        }
        getPreferences(MODE_PRIVATE).edit().putBoolean("had_customer_session", true).apply();
        // Only one request runs at a time. A poll that arrives during loading is skipped, and a
        // later one tries again.
        if (noticesLoading) return;
        noticesLoading = true;
        final String sessionForRequest = current;
        new Thread(() -> {
            JSONObject result = null;
            try {
                JSONObject response = postForm("https://shop.example/wp-admin/admin-ajax.php", Collections.singletonMap(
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
                String latestSession = CookieManager.getInstance().getCookie("https://shop.example/wp-admin/admin-ajax.php");
                // The result is dropped if the session changed while loading. It is compared with
                // both the field and the live cookie, so one account's notices never land under
                // another account. refreshNotices then starts over with the current session.
                if (!sessionForRequest.equals(noticeSession) || !sessionForRequest.equals(latestSession)) {
                    refreshNotices();
                    return;
                }
                // On failure, notices and noticeAccount keep their last values from this session,
                // so a failed poll does not empty the list.
                noticesFailed = fetched == null
                        || fetched.optInt("account") < 1
                        || fetched.optJSONArray("items") == null;
                if (!noticesFailed) {
                    noticeAccount = fetched.optInt("account");
                    notices = fetched.optJSONArray("items");
                }
                if ("notices".equals(nativePage)) renderNative();
                else updateUnreadDot();
            });
        }, "abnous-notices").start();
    }

    private boolean noticeRead(JSONObject notice) {
        return getPreferences(MODE_PRIVATE).getBoolean(noticeReadKey(notice), false);
    }

    private String noticeReadKey(JSONObject notice) {
        // Read state is kept per account. For example, account 7 and key "a1" give
        // "notice_read_7_a1". noticeAccount stays 0 until a load succeeds.
        return "notice_read_" + noticeAccount + "_" + notice.optString("key");
    }

    private void updateUnreadDot() {
        // The dot shows for a newer release, an unread management message, or any notice not yet
        // marked read.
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

        // unreadDot can be null before its view exists. The state is recomputed in full on every
        // call, so nothing is lost.
        if (unreadDot != null) unreadDot.setVisibility(unread ? View.VISIBLE : View.GONE);
    }
}
