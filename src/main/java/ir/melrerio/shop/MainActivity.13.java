package ir.melrerio.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private interface OrderTask {
        JSONObject run() throws Exception;
    }

    private interface OrderResult {
        void accept(JSONObject value);
    }

    /**
     * An IOException subtype so it travels with other I/O failures. expired separates a lapsed
     * session from a missing one.
     */
    private static final class CheckoutSignInRequired extends IOException {
        final boolean expired;

        CheckoutSignInRequired() {
            this(false);
        }

        CheckoutSignInRequired(boolean expired) {
            super("برای ادامه وارد حساب مشتری شوید. سبد خرید شما محفوظ است.");
            this.expired = expired;
        }
    }

    /**
     * Three threads cap how many picture downloads run at once. Further loads wait in the queue.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private final Map<String, LinearLayout> sliderHosts = new HashMap<>();
    private final Uri[] receiptFiles = new Uri[5];

    private ScrollView home;
    private LinearLayout offers;
    private TextView offersMessage;
    private LinearLayout posters;
    private View launchCover;
    private boolean offersOnly;
    private boolean returnToCheckout;
    private String nativePage = "";
    private String activeCategory = "";

    private byte[] readPublicFile(String url, int maxBytes, boolean allowCdn) {
        HttpURLConnection connection = null;
        try {
            URL parsed = new URL(url);
            String host = parsed.getHost();
            // Only HTTPS on the default port and without user info is read. The extra hosts count
            // only when allowCdn is true. Any rejection, failure or exception returns null, never
            // partial data.
            boolean allowed = "shop.example".equals(host)
                    || (allowCdn && ("store.example".equals(host)
                    || "www.store.example".equals(host)
                    || "www.shop.example".equals(host)));
            if (!"https".equals(parsed.getProtocol()) || !allowed || parsed.getUserInfo() != null
                    || parsed.getPort() != -1 && parsed.getPort() != 443) {
                return null;
            }

            connection = (HttpURLConnection) parsed.openConnection();
            // Redirects are not followed, so the bytes always come from a host that passed the
            // check above. A 3xx answer is not HTTP_OK and yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // A body over maxBytes is dropped whole rather than cut short. The check runs
                    // before each write, so the buffer never grows past the cap.
                    if (output.size() + read > maxBytes) return null;
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isPicturePath(String value) {
        return value.startsWith("/") && !value.startsWith("//");
    }

    private void loadPicture(ImageView target, String path) {
        // The tag is set before the path check. A view reused for a non-picture path then also
        // drops any download still in flight for its old path.
        target.setTag(path);
        if (!isPicturePath(path)) return;
        images.execute(() -> {
            Bitmap pixels = decodePicture(
                    readPublicFile("https://shop.example/" + path.substring(1), 4_194_304), 1400);
            if (pixels == null) return;
            runOnUiThread(() -> {
                // The download may finish after the activity is gone or after the view has been
                // given another path. Only a result whose path still matches the tag is shown.
                if (!isDestroyed() && path.equals(target.getTag())) {
                    target.setImageBitmap(pixels);
                }
            });
        });
    }

    private Bitmap decodePicture(byte[] bytes, int maxSize) {
        if (bytes == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // With inJustDecodeBounds only the size is read. Bytes that are not an image leave it
        // non-positive and yield null.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // inSampleSize doubles until the longer side fits. For example, 3000x2000 with maxSize
        // 1400 gives 3000 > 1400 and 1500 > 1400, then stops at 4, which decodes to about 750x500.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private void renderOffers(JSONArray items) {
        offers.removeAllViews();
        // The old message view has just been removed. It is cleared here and set again only when
        // the empty state is shown.
        offersMessage = null;
        LinearLayout row = new LinearLayout(this);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setBaselineAligned(false);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not objects or lack a positive id are skipped, so a list with
                // none of them shows the empty message.
                if (item != null && item.optInt("id") > 0) addOffer(row, item);
            }
        }

        boolean live = row.getChildCount() > 0;
        if (live) {
            LinearLayout heading = new LinearLayout(this);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            ImageView badge = new ImageView(this);
            badge.setImageResource(R.drawable.offer_tag);
            heading.addView(badge, new LinearLayout.LayoutParams(dp(33), dp(36)));
            TextView title = label("ارزان\u200cتر بخر", 25, 0xff171411, true);
            title.setPadding(dp(4), 0, dp(4), 0);
            title.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.offer_underline);
            heading.addView(title);
            offers.addView(heading);

            HorizontalScrollView scroller = new HorizontalScrollView(this) {
                @Override protected void onMeasure(int w, int h) {
                    // Four cards share the visible width; extra cards scroll.
                    int usable = MeasureSpec.getSize(w);
                    for (int i = 0; i < row.getChildCount(); i++) {
                        LinearLayout.LayoutParams child =
                                (LinearLayout.LayoutParams) row.getChildAt(i).getLayoutParams();
                        // Card i takes column i % 4 of the visible width, so every card is the
                        // same width as the first four. Edges are computed per column so rounding
                        // is spread out. With usable 1001 the edges are 0, 250, 500, 750 and 1001,
                        // giving widths 250, 250, 250 and 251 before margins.
                        int column = i % 4;
                        int left = column * usable / 4;
                        int right = (column + 1) * usable / 4;
                        child.width = Math.max(0, right - left
                                - child.leftMargin - child.rightMargin);
                    }
                    super.onMeasure(w, h);
                }
            };
            scroller.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.addView(row, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addSpaced(offers, scroller, 8);
        } else {
            // A null list means the fetch failed. An empty list means there are no current offers.
            // Each gets its own text.
            TextView empty = label(items == null
                            ? "دریافت تخفیفات فعلاً ممکن نیست."
                            : "در حال حاضر محصول تخفیف\u200cدار فعالی وجود ندارد.",
                    15, 0xff29211c, false);
            offersMessage = empty;
            offers.addView(empty);
        }

        // When offers are the only thing shown, the section stays visible even when empty so the
        // message can be read.
        offers.setVisibility(live || offersOnly ? View.VISIBLE : View.GONE);
        if (offersOnly) {
            // Posted so the scroll runs after layout, when offers.getTop() has its real value.
            offers.post(() -> home.smoothScrollTo(0, offers.getTop()));
        }
    }

    private void addOffer(LinearLayout parent, JSONObject item) {
        String baseTitle = item.optString("title");
        LinearLayout card = column(Color.TRANSPARENT);
        card.setPadding(dp(4), dp(5), dp(4), dp(6));
        card.setBackground(touchSurface(0xffffffff, 12));
        ImageView image = new ImageView(this) {
            @Override protected void onMeasure(int width, int height) {
                // The height is forced to the measured width, capped at 120dp, so pictures keep a
                // square slot until the cap applies.
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                        Math.min(MeasureSpec.getSize(width), dp(120)), MeasureSpec.EXACTLY));
            }
        };
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.nav_discount);
        image.setBackground(surface(0xfff1eee9, 8));
        image.setClipToOutline(true);
        card.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView productTitle = label(baseTitle, 12, 0xff29211c, true);
        productTitle.setGravity(Gravity.CENTER);
        productTitle.setLines(2);
        productTitle.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(productTitle);
        TextView price = label(item.optString("price"), 11, Color.WHITE, true);
        price.setGravity(Gravity.CENTER);
        price.setPadding(dp(1), dp(3), dp(1), dp(3));
        price.setBackground(surface(0xffa50920, 9));
        addSpaced(card, price, 5);
        card.setOnClickListener(v -> showProduct(item.optInt("id")));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(card, params);
        loadPicture(image, item.optString("image"));
    }

    private LinearLayout sliderSection(String title, View imageView) {
        LinearLayout container = column(0xfff7f3eb);
        container.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(134)));
        // One host per title. A repeated title replaces the earlier entry in the map.
        sliderHosts.put(title, container);
        return container;
    }

    private void renderSlider(LinearLayout host, List<Bitmap> frames) {
        // Child 0 of the host is always the static frame. A flipper from an earlier render sits at
        // index 1 and is swapped out below.
        View staticFrame = host.getChildAt(0);
        ViewFlipper flipper = new ViewFlipper(this);
        flipper.setBackground(surface(0xfff7f3eb, 16));
        flipper.setClipToOutline(true);
        flipper.setContentDescription(staticFrame.getContentDescription());
        // The flipper forwards taps to the static frame's click listener, so one handler serves
        // both.
        flipper.setOnClickListener(v -> staticFrame.performClick());
        for (Bitmap frame : frames) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            image.setImageBitmap(frame);
            flipper.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Motion and auto-flip are set up only when there is something to flip to. New frames
        // enter from the right while the old one leaves to the left, over 280 ms.
        if (frames.size() > 1) {
            TranslateAnimation in = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 1.f, Animation.RELATIVE_TO_PARENT, 0.f,
                    Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, 0.f);
            TranslateAnimation out = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, -1.f,
                    Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, 0.f);
            in.setDuration(280);
            out.setDuration(280);
            flipper.setInAnimation(in);
            flipper.setOutAnimation(out);
            flipper.setFlipInterval(4_000);
            flipper.setAutoStart(true);
        }
        if (host.getChildCount() > 1) host.removeViewAt(1);
        // The static frame is shown only when there are no frames. Otherwise the flipper takes its
        // place at the same 134dp height.
        staticFrame.setVisibility(frames.isEmpty() ? View.VISIBLE : View.GONE);
        if (!frames.isEmpty()) {
            host.addView(flipper, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(134)));
        }
    }

    private void renderPosters(List<Bitmap> bitmaps) {
        posters.removeAllViews();
        // The section starts hidden and stays hidden when there are no posters.
        posters.setVisibility(View.GONE);
        if (bitmaps.isEmpty()) return;
        ViewFlipper flipper = new ViewFlipper(this);
        flipper.setBackground(surface(0xffffffff, 14));
        flipper.setClipToOutline(true);
        for (int i = 0; i < bitmaps.size(); i++) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("پوستر تبلیغاتی " + (i + 1));
            image.setImageBitmap(bitmaps.get(i));
            flipper.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        int pages = flipper.getChildCount();
        if (pages == 0) return;
        TextView title = label("تبلیغات", 19, 0xff29211c, true);
        posters.addView(title);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(170));
        frameParams.topMargin = dp(8);
        posters.addView(flipper, frameParams);
        // Previous and next buttons and auto-flip are added only for more than one poster.
        if (pages > 1) {
            LinearLayout controls = new LinearLayout(this);
            addTab(controls, "پوستر قبلی", R.drawable.nav_previous,
                    flipper::showPrevious);
            addTab(controls, "پوستر بعدی", R.drawable.nav_next,
                    flipper::showNext);
            posters.addView(controls);
            flipper.setFlipInterval(4_500);
            flipper.setAutoStart(true);
        }
        posters.setVisibility(View.VISIBLE);
    }

    private LinearLayout column(int background) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(background);
        return view;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void addSpaced(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(topDp);
        parent.addView(child, p);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private RippleDrawable touchSurface(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x24000000),
                surface(color, radius), null);
    }

    private int dp(int value) {
        // Rounded to the nearest pixel. For example, 120dp at density 2.75 gives 330px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 20 to 24 map to receipt slots 0 to 4. A result is kept only while a
        // payment or order-detail page is open, so a late result after leaving is dropped.
        if (requestCode >= 20 && requestCode < 25 && resultCode == RESULT_OK && data != null
                && data.getData() != null
                && ("payment".equals(nativePage) || "account-order-detail".equals(nativePage))) {
            receiptFiles[requestCode - 20] = data.getData();
            renderNative();
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters. The return-to-checkout case must come before the generic branches, and
        // the two exact account pages before the "account-" prefix match.
        if (returnToCheckout && ("customer-login".equals(nativePage)
                || "membership".equals(nativePage))) {
            returnToCheckout = false;
            showCart();
        } else if ("checkout".equals(nativePage) || "payment".equals(nativePage)
                || "orders".equals(nativePage)) {
            showCart();
        } else if ("account-order-detail".equals(nativePage)) {
            openNative("account-orders", "وضعیت سفارش\u200cهای من");
            loadAccount();
        } else if ("recovery".equals(nativePage)) {
            openNative("customer-login", "ورود به حساب مشتری");
        } else if ("account-orders".equals(nativePage)) {
            openNative("account", "حساب کاربری من");
        } else if (nativePage.startsWith("account-")) {
            showCustomerAccount();
        } else if ("support-track".equals(nativePage)) {
            showSupport();
        } else if ("product".equals(nativePage)) {
            showCatalog(activeCategory);
        } else if (!nativePage.isEmpty()) {
            showHome();
        } else if (offersOnly) {
            showHome();
            home.smoothScrollTo(0, 0);
        } else super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        refreshOffers();
    }

    @Override
    protected void onDestroy() {
        launchCover = null;
        // Interrupts pending picture loads. Any that still finish are ignored by the isDestroyed
        // check in loadPicture.
        images.shutdownNow();
        setContentView(new FrameLayout(this));
        super.onDestroy();
    }

    private final class BrickArt extends View {
        private final int artwork;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BrickArt(int artwork) {
            super(MainActivity.this);
            this.artwork = artwork;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Artwork is drawn on a 100x76 grid, scaled and centred in the view.
            float scale = Math.min(getWidth() / 100f, getHeight() / 76f);
            canvas.save();
            canvas.translate((getWidth() - 100 * scale) / 2f,
                    (getHeight() - 76 * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setColor(0x2229211c);
            canvas.drawOval(10, 58, 90, 68, paint);
            // Artwork 2, 3 and 4 are a three-brick stack, where 3 adds an upright bar and 4
            // darkens the top brick. Artwork 1 is one wide brick with 4 studs. Any other value
            // draws a brick with 3 studs.
            if (artwork == 2 || artwork == 3 || artwork == 4) {
                brick(canvas, 14, 44, 72, 13, 0xffab5038, false, 0);
                brick(canvas, 22, 31, 63, 12, 0xffbf5c41, false, 0);
                brick(canvas, 16, 19, 59, 11, artwork == 4
                        ? 0xffa85842 : 0xffdc7757, false, 0);
                if (artwork == 3) {
                    paint.setColor(0xffe5bc79);
                    canvas.drawRoundRect(43, 12, 53, 58, 2, 2, paint);
                }
            } else if (artwork == 1) {
                brick(canvas, 12, 32, 70, 22, 0xffba603b, true, 4);
            } else {
                brick(canvas, 14, 22, 64, 35, 0xffa94d2f, true, 3);
            }
            canvas.restore();
        }

        /**
         * Drawn back to front: a shadow offset right and up, then the face, then the top
         * highlight. Studs start 10 units in and are spaced 15 apart.
         */
        private void brick(Canvas canvas, float x, float y, float width,
                           float height, int color, boolean stud, int studs) {
            paint.setColor(0xff823926);
            canvas.drawRoundRect(x + 5, y - 6, x + width + 8, y + height - 2,
                    4, 4, paint);
            paint.setColor(color);
            canvas.drawRoundRect(x, y, x + width, y + height, 4, 4, paint);
            paint.setColor(0xffed9a68);
            canvas.drawRoundRect(x + 4, y - 8, x + width + 7, y + 3, 4, 4, paint);
            if (stud) {
                paint.setColor(0xff773826);
                for (int index = 0; index < studs; index++) {
                    float left = x + 10 + index * 15;
                    canvas.drawOval(left, y - 6, left + 8, y, paint);
                }
            }
        }
    }

}
