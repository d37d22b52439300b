package ir.melrerio.shop;

import android.app.Activity;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final Uri[] receiptFiles = new Uri[5];
    private JSONObject cart = new JSONObject();
    private JSONArray catalog;
    private String activeCategory = "";
    private int activeProduct;

    private boolean orderBusy;
    private LinearLayout nativeContent;
    private LinearLayout nativeFooter;

    private JSONObject activeOrder;
    private boolean orderDetailsLoaded;
    private String orderDetailsMessage = "";

    /**
     * Nothing is drawn without an active order. The summary and refresh button always appear,
     * while item, buyer and payment cards wait until details are loaded.
     */
    private void renderAccountOrder() {
        if (activeOrder == null) { return; }
        LinearLayout summary = paymentCard(0xFFFFCF00);
        summary.addView(label("سفارش شماره " + faNumber(activeOrder.optInt("id")),
                21, 0xFF29211C, true));
        addSpaced(summary, label(activeOrder.optString("label"), 15, 0xFF29211C, false), 4);
        addSpaced(summary, label(money(activeOrder.optLong("total")), 19, 0xFF29211C, true), 6);
        addOrderDetailField(summary, "تاریخ ثبت", activeOrder.optString("created"));
        // A missing step defaults to 1, so at least the first stage shows as done.
        addAccountTimeline(summary, activeOrder.optInt("step", 1));
        nativeContent.addView(summary);

        // While approval is pending, the invoice button, receipt summary and payment instructions
        // are all withheld.
        if (approvalPending(activeOrder)) { addApprovalNotice(activeOrder); }
        if (orderDetailsLoaded) {
            if (!approvalPending(activeOrder)) {
                addInvoiceButton(activeOrder, activeOrder.optBoolean("payment_confirmed"));
            }
            LinearLayout products = paymentCard(0xFFFFFFFF);
            products.addView(label("محصولات سفارش", 17, 0xFF29211C, true));
            JSONArray items = activeOrder.optJSONArray("items");
            if (items == null || items.length() == 0) {
                addSpaced(products, label("ردیف محصولی برای این سفارش ثبت نشده است.",
                        14, 0xFF29211C, false), 8);
            }
            for (int index = 0; items != null && index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) { continue; }
                int quantity = item.optInt("qty");
                long price = item.optLong("price");
                addSpaced(products, label(item.optString("name"), 15, 0xFF29211C, true), 9);
                addSpaced(products, label(faNumber(quantity) + " قالب  •  "
                                + money(price) + " برای هر قالب", 13, 0xFF29211C, false), 2);
                // price is a long, so the row total is multiplied in long arithmetic.
                addSpaced(products, label("جمع ردیف  " + money(price * quantity), 13, 0xFF29211C, true), 2);
            }
            addSpaced(nativeContent, products, 10);

            LinearLayout buyer = paymentCard(0xFFFFFFFF);
            buyer.addView(label("مشخصات خریدار و تحویل", 17, 0xFF29211C, true));
            addOrderDetailField(buyer, "نام خریدار", activeOrder.optString("name"));
            addOrderDetailField(buyer, "شماره تماس", activeOrder.optString("phone"));
            addOrderDetailField(buyer, "شهر", activeOrder.optString("city"));
            addOrderDetailField(buyer, "نشانی", activeOrder.optString("address"));
            addOrderDetailField(buyer, "روش هماهنگی حمل", activeOrder.optString("transport"));
            // isNull is true for a missing key and for JSON null. In both cases the field is
            // skipped rather than shown as "no".
            if (!activeOrder.isNull("official_invoice")) {
                addOrderDetailField(buyer, "درخواست فاکتور رسمی",
                        activeOrder.optBoolean("official_invoice") ? "بله" : "خیر");
            }
            addSpaced(nativeContent, buyer, 10);
            String orderNote = activeOrder.optString("note");
            if (!orderNote.isEmpty()) {
                LinearLayout note = paymentCard(0xFFFFFFFF);
                note.addView(label("توضیحات سفارش", 17, 0xFF29211C, true));
                addSpaced(note, label(orderNote, 14, 0xFF29211C, false), 5);
                addSpaced(nativeContent, note, 10);
            }
            if (!approvalPending(activeOrder)) { addReceiptSummary(activeOrder); }
            // Payment instructions need both no pending approval and the server's can_upload flag.
            if (!approvalPending(activeOrder) && activeOrder.optBoolean("can_upload")) {
                addPaymentInstructions(activeOrder.optJSONObject("bank"),
                        () -> fetchAccountOrder(receiptFiles.clone()));
            }
        }
        // A polite live region lets screen readers announce the status text without interrupting.
        if (!orderDetailsMessage.isEmpty()) {
            TextView message = label(orderDetailsMessage, 14, 0xFF29211C, false);
            message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addSpaced(nativeContent, message, 10);
        }
        addSpaced(nativeContent, nativeButton("به\u200cروزرسانی جزئیات",
                () -> fetchAccountOrder(null)), 10);
    }

    /**
     * optString returns "" for a missing key, so absent fields add neither a title nor a value.
     */
    private void addOrderDetailField(LinearLayout card, String title, String value) {
        if (value.isEmpty()) { return; }
        addSpaced(card, label(title, 13, 0xFF29211C, true), 8);
        addSpaced(card, label(value, 14, 0xFF29211C, false), 2);
    }

    /**
     * step counts completed stages. Step 2 ticks the first two and shows the numbers 3 and 4 on
     * the rest. Step 4 or more ticks all four, and 0 or less ticks none.
     */
    private void addAccountTimeline(LinearLayout parent, int step) {
        String[] labels = {"ثبت سفارش", "تأیید پرداخت", "آماده تحویل", "بارگیری شد"};
        LinearLayout row = new LinearLayout(this);
        for (int index = 0; index < 4; index++) {
            boolean done = index < step;
            int color = done ? 0xFF356321 : 0xFF655C54;
            LinearLayout column = column(0);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView marker = label(done ? "\u2713" : faNumber(index + 1), 14, color, true);
            marker.setGravity(Gravity.CENTER);
            marker.setBackground(surface(done ? 0xFFE4EFD8 : 0xFFEEE9E2, 14));
            column.addView(marker, new LinearLayout.LayoutParams(dp(27), dp(27)));
            TextView caption = label(labels[index], 11, color, true);
            caption.setGravity(Gravity.CENTER);
            addSpaced(column, caption, 4);
            row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addSpaced(parent, row, 12);
    }

    /**
     * Formats with the fa-IR locale so digits match the Persian interface.
     */
    private String faNumber(int value) {
        return String.format(new Locale("fa", "IR"), "%d", value);
    }

    private void renderCatalog() {
        nativeContent.addView(label("دسته\u200cبندی محصولات", 18, 0xFF29211C, true));
        HorizontalScrollView tabs = new HorizontalScrollView(this);
        tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tabs.setHorizontalScrollBarEnabled(false);
        LinearLayout categoryRow = new LinearLayout(this);
        categoryRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        categoryRow.addView(nativeButton("همه", () -> selectCategory("")));
        for (int index = 0; index < CATEGORY_SLUGS.length; index++) {
            String slug = CATEGORY_SLUGS[index];
            TextView button = nativeButton(CATEGORY_NAMES[index],
                    () -> selectCategory(slug));
            // Only the active category keeps the default button background; the others are drawn
            // white.
            if (!slug.equals(activeCategory)) { button.setBackground(touchSurface(0xFFFFFFFF, 12)); }
            categoryRow.addView(button);
        }
        tabs.addView(categoryRow);
        addSpaced(nativeContent, tabs, 8);
        int rendered = 0;
        for (int index = 0; index < CATEGORY_SLUGS.length; index++) {
            // An empty activeCategory renders every category row, so a product in several
            // categories appears once in each.
            if (activeCategory.isEmpty() || activeCategory.equals(CATEGORY_SLUGS[index])) {
                rendered += addCatalogRow(CATEGORY_NAMES[index], CATEGORY_SLUGS[index]);
            }
        }
        if (rendered == 0) {
            addSpaced(nativeContent, label("محصولی برای نمایش وجود ندارد.", 15, 0xFF29211C, false), 16);
        }
        // The cart summary and cart button appear only when the cart holds at least one entry.
        if (cart.length() > 0) {
            nativeFooter.addView(label(cartSummary(), 16, 0xFF29211C, true));
            addSpaced(nativeFooter, nativeButton("مشاهده سبد کالا", this::showCart), 6);
        }
    }

    private void selectCategory(String slug) {
        activeCategory = slug;
        // The screen is redrawn from the current catalog before refreshCatalog is called.
        renderNative();
        refreshCatalog();
    }

    private int addCatalogRow(String title, String slug) {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout row = new LinearLayout(this);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject product = catalog.optJSONObject(index);
            // Products with an id below 1 or with no category list are never shown.
            if (product == null || product.optInt("id") < 1) { continue; }
            JSONArray categories = product.optJSONArray("categories");
            if (categories == null) { continue; }
            for (int category = 0; category < categories.length(); category++) {
                // The break adds a product at most once per row, even if its category list repeats
                // the slug.
                if (slug.equals(categories.optString(category))) {
                    addCatalogCard(row, product);
                    break;
                }
            }
        }
        int count = row.getChildCount();
        // The heading and row are added only when at least one card matched. The returned count
        // lets the caller detect an empty catalog view.
        if (count > 0) {
            addSpaced(nativeContent, label(title, 18, 0xFF29211C, true), 20);
            scroller.addView(row);
            addSpaced(nativeContent, scroller, 8);
            // The scroll is posted because the row's width is only known after layout. Scrolling
            // to the right edge shows the first card of this right-to-left row.
            scroller.post(() -> scroller.fullScroll(View.FOCUS_RIGHT));
        }
        return count;
    }

    private void addCatalogCard(LinearLayout row, JSONObject product) {
        LinearLayout card = column(0);
        card.setPadding(dp(4), dp(4), dp(4), dp(8));
        card.setBackground(touchSurface(0xFFFFFFFF, 14));
        FrameLayout media = new FrameLayout(this);
        media.addView(productPhoto(product), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView plus = nativeButton("+",
                () -> showProduct(product.optInt("id")));
        plus.setContentDescription("انتخاب تعداد " + product.optString("title"));
        plus.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams plusPlacement = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.BOTTOM | Gravity.RIGHT);
        plusPlacement.setMargins(0, 0, dp(4), dp(4));
        // The quick-add button exists only for in-stock items. Tapping the card opens the product
        // either way.
        if (product.optBoolean("in_stock")) { media.addView(plus, plusPlacement); }
        card.addView(media, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(118)));
        TextView name = label(product.optString("title"), 14, 0xFF29211C, true);
        name.setGravity(Gravity.CENTER);
        name.setMinLines(2);
        name.setMaxLines(2);
        card.addView(name);
        TextView price = label(product.optBoolean("in_stock") ? unitPrice(product) : "ناموجود",
                13, 0xFF29211C, true);
        price.setGravity(Gravity.CENTER);
        card.addView(price);
        card.setOnClickListener(view -> showProduct(product.optInt("id")));
        LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(dp(126),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        placement.setMarginEnd(dp(8));
        row.addView(card, placement);
    }

    private ImageView productPhoto(JSONObject product) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(surface(0xFFEEE8DF, 12));
        image.setClipToOutline(true);
        loadPicture(image, product.optString("image"));
        return image;
    }

    private void renderProduct() {
        JSONObject product = findProduct(activeProduct);
        if (product == null) {
            nativeContent.addView(label("این محصول در فهرست فعلی نیست.",
                    16, 0xFF29211C, false));
            return;
        }
        nativeContent.addView(productPhoto(product), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
        addSpaced(nativeContent, label(product.optString("title"), 22, 0xFF29211C, true), 12);
        addSpaced(nativeContent, label(unitPrice(product), 16, 0xFF29211C, true), 5);
        // Out-of-stock products stop here, with no quantity controls and nothing in the footer.
        if (!product.optBoolean("in_stock")) {
            addSpaced(nativeContent, label("این محصول ناموجود است و قابل سفارش نیست.",
                    16, 0xFF8B392C, true), 12);
            return;
        }
        addOrderDelayNotice(product, false);
        addSpaced(nativeContent, label("تعداد قالب درخواستی", 16, 0xFF29211C, true), 18);
        LinearLayout controls = new LinearLayout(this);
        EditText quantity = new EditText(this);
        quantity.setGravity(Gravity.CENTER);
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Seven digits allow values up to 9,999,999. Anything above 1,000,000 reads as 0 in
        // quantityValue, so the add button is disabled.
        quantity.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
        quantity.setContentDescription("تعداد قالب");
        // The stored cart quantity pre-fills the field, defaulting to 1. A stored 0 or a negative
        // value is raised to 1.
        quantity.setText(String.valueOf(Math.max(1, cart.optInt(String.valueOf(activeProduct), 1))));
        controls.addView(nativeButton("+", () -> changeQuantity(quantity, 1)));
        controls.addView(quantity, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(nativeButton("\u2212", () -> changeQuantity(quantity, -1)));
        nativeContent.addView(controls);
        // The button starts with an empty action because the toggle needs the details view created
        // below. The listener is replaced once that view exists.
        TextView detailsButton = nativeButton("جزئیات و توضیحات محصول", () -> { });
        String dimensions = product.optString("dimensions", "").trim();
        String description = product.optString("description", "").trim();
        TextView details = label(dimensions.isEmpty() ? "ابعاد ثبت نشده است."
                : "ابعاد: " + dimensions, 15, 0xFF29211C, false);
        details.setVisibility(View.GONE);
        detailsButton.setOnClickListener(view -> details.setVisibility(
                details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        addSpaced(nativeContent, detailsButton, 12);
        addSpaced(nativeContent, details, 8);
        // A stored JSON null can arrive as the text "null", so that text is treated as no
        // description.
        if (!description.isEmpty() && !"null".equals(description)) {
            TextView productDescription = label(description, 15, 0xFF29211C, false);
            productDescription.setGravity(Gravity.RIGHT);
            addSpaced(nativeContent, productDescription, 12);
        }
        long unitPrice = product.optLong("unit_price");
        TextView total = label("", 17, 0xFF29211C, true);
        nativeFooter.addView(total);
        TextView addToCart = nativeButton("افزودن به سبد کالا", () -> {
            int count = quantityValue(quantity);
            // These guards are checked again at click time: the enabled state is only refreshed on
            // text changes, while orderBusy and stock can change independently.
            if (orderBusy || count == 0 || unitPrice <= 0 || !product.optBoolean("in_stock")) { return; }
            try {
                // put replaces any earlier quantity for this product; it does not add to it.
                cart.put(String.valueOf(product.optInt("id")), count);
                saveCart();
                showCart();
            } catch (Exception ignored) {
                Toast.makeText(this, "ذخیره سبد ممکن نیست.", Toast.LENGTH_SHORT).show();
            }
        });
        addSpaced(nativeFooter, addToCart, 6);
        // refresh runs on every text change and once after setup. It keeps the total and the add
        // button's enabled state in step with the field.
        Runnable refresh = () -> {
            int count = quantityValue(quantity);
            total.setText(unitPrice > 0 ? "جمع مبلغ: " + money(unitPrice * count)
                    : "قیمت نیاز به استعلام دارد.");
            addToCart.setEnabled(unitPrice > 0 && count > 0);
            addToCart.setAlpha(addToCart.isEnabled() ? 1F : .5F);
        };
        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                refresh.run();
            }

            @Override
            public void afterTextChanged(Editable value) { }
        });
        refresh.run();
    }

    private void changeQuantity(EditText field, int delta) {
        // The result is clamped to 1..1,000,000, so an empty or invalid field (read as 0) gives 1
        // with either button: 0 + 1 = 1 and 0 - 1 = -1, which clamps to 1. At 1,000,000, "+" stays
        // at 1,000,000.
        int next = Math.max(1, Math.min(1_000_000, quantityValue(field) + delta));
        field.setText(String.valueOf(next));
    }

    // Returns 0 when the field holds no valid quantity between 1 and 1,000,000.
    private int quantityValue(EditText field) {
        try {
            int value = Integer.parseInt(field.getText().toString());
            return value < 1 || value > 1_000_000 ? 0 : value;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Keys are parsed as integers, so every cart key must be a numeric product id, as written by
     * String.valueOf in the add action. A non-numeric key throws here.
     */
    private void renderCart() {
        for (Iterator<String> keys = cart.keys(); keys.hasNext();) {
            String id = keys.next();
            // A cart entry whose product is no longer in the catalog is still listed. It gets no
            // price and no "change quantity" button, but it can be removed.
            JSONObject product = findProduct(Integer.parseInt(id));
            String title = product == null ? "محصول خارج از فهرست"
                    : product.optString("title");
            addSpaced(nativeContent, label(title, 17, 0xFF29211C, true), 12);
            int qty = cart.optInt(id);
            String rowTotal = product == null || product.optLong("unit_price") <= 0
                    ? "قیمت در دسترس نیست"
                    : money(product.optLong("unit_price") * qty);
            nativeContent.addView(label(qty + " قالب  \u00b7  " + rowTotal,
                    15, 0xFF29211C, false));
            boolean orderable = product != null && product.optBoolean("in_stock");
            if (orderable) {
                addOrderDelayNotice(product, false);
            } else {
                nativeContent.addView(label(product == null
                        ? "موجودی محصول تأیید نشده است."
                        : "ناموجود \u2014 برای ادامه این محصول را از سبد حذف کنید.",
                        14, 0xFF8B392C, true));
            }
            LinearLayout actions = new LinearLayout(this);
            if (orderable) {
                actions.addView(nativeButton("تغییر تعداد",
                        () -> showProduct(product.optInt("id"))));
            }
            actions.addView(nativeButton("حذف", () -> {
                // Removal is blocked while an order is in progress. Otherwise the entry is
                // deleted, saved, and the screen redrawn.
                if (orderBusy) { return; }
                cart.remove(id);
                saveCart();
                renderNative();
            }));
            nativeContent.addView(actions);
        }
        nativeFooter.addView(label(cartSummary(), 17, 0xFF29211C, true));
        addSpaced(nativeFooter, nativeButton("ادامه مشاهده خرید",
                () -> showCatalog(activeCategory)), 6);
        TextView checkout = nativeButton("ثبت سفارش و پرداخت", this::startCustomerCheckout);
        // Checkout is enabled only when canOrderCart allows it. A disabled button is drawn at half
        // opacity.
        checkout.setEnabled(canOrderCart());
        checkout.setAlpha(checkout.isEnabled() ? 1F : .5F);
        addSpaced(nativeFooter, checkout, 6);
        addOrdersButton();
    }
}
