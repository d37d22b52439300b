package ir.melrerio.shop;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String FREIGHT_AJAX_URL =
            "https://shop.example/wp-admin/admin-ajax.php";
    private static final String FREIGHT_NONCE_URL = FREIGHT_AJAX_URL
            + "?action=shahriar_app_freight_nonce";

    /**
     * The same page key is used both when opening tracking from the support page and after a
     * message is saved.
     */
    private static final String NATIVE_SUPPORT_TRACK = "support-track";

    private String nativePage = "";

    private LinearLayout nativeContent;

    private LinearLayout nativeFooter;

    private Map<String, String> freightDraft;

    private String freightRequestId;

    private boolean freightSubmitting;

    private boolean freightSubmitted;

    /**
     * Builds the freight enquiry page. It shows the form, or a confirmation once freightSubmitted
     * is set. Its state survives re-renders through freightDraft, freightSubmitting and
     * freightSubmitted.
     */
    private void renderFreightEnquiry() {
        LinearLayout header = new LinearLayout(this);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(48));
        header.setPadding(dp(10), dp(7), dp(10), dp(7));
        header.setBackground(surface(0xFFFFFFFF, 12));
        TextView back = label("\u2192", 20, 0xFF29211C, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(touchSurface(0xFFFFF3C5, 8));
        back.setContentDescription("\u0628\u0627\u0632\u06af\u0634\u062a");
        back.setOnClickListener(view -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(38), dp(34)));
        TextView title = label("\u0627\u0633\u062a\u0639\u0644\u0627\u0645 \u06a9\u0631\u0627\u06cc\u0647 \u062d\u0645\u0644 \u0628\u0627\u0631",
                18, 0xFF29211C, true);
        title.setPadding(0, 0, dp(8), 0);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nativeContent.addView(header);

        if (freightSubmitted) {
            LinearLayout done = paymentCard(0xFFFFFFFF);
            done.addView(label("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0633\u062a\u0639\u0644\u0627\u0645 \u062b\u0628\u062a \u0634\u062f.", 17, 0xFF29211C, true));
            addSpaced(done, label("\u0628\u0631\u0627\u06cc \u0627\u0639\u0644\u0627\u0645 \u06a9\u0631\u0627\u06cc\u0647 \u0628\u0627 \u0634\u0645\u0627 \u062a\u0645\u0627\u0633 \u0645\u06cc\u200c\u06af\u06cc\u0631\u06cc\u0645.", 14, 0xFF29211C, false), 6);
            addSpaced(nativeContent, done, 10);
            addSpaced(nativeContent, nativeButton("\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u062e\u0627\u0646\u0647", this::showHome), 10);
            return;
        }

        LinearLayout form = paymentCard(0xFFFFFFFF);
        form.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        addSpaced(nativeContent, form, 10);

        EditText customerName = freightField(form, "\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc",
                "\u0646\u0627\u0645 \u06a9\u0627\u0645\u0644", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100, 0);
        EditText destinationCity = freightField(form, "\u0646\u0627\u0645 \u0634\u0647\u0631 \u0645\u0642\u0635\u062f",
                "\u0645\u062b\u0644\u0627\u064b \u0627\u0647\u0648\u0627\u0632", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80, 10);
        addSpaced(form, label("\u0646\u0648\u0639 \u0645\u0627\u0634\u06cc\u0646 \u0645\u0648\u0631\u062f \u0646\u0638\u0631", 13, 0xFF29211C, true), 10);

        String[] vehicleLabels = new String[]{"\u062e\u0627\u0648\u0631", "\u062a\u06a9", "\u062f\u0647 \u0686\u0631\u062e", "\u062a\u0631\u06cc\u0644\u0631"};
        String[] vehicleValues = new String[]{"khavar", "single", "ten_wheel", "trailer"};
        final CheckBox[] vehicleBoxes = new CheckBox[4];
        // The one-element array lets the click lambdas change the selection. A non-null draft
        // always holds a non-empty vehicle, because drafts are saved only after validation.
        final String[] selectedVehicle = new String[]{freightDraft == null ? "" : freightDraft.get("vehicle")};
        for (int index = 0; index < vehicleBoxes.length; index++) {
            final int selectedIndex = index;
            LinearLayout row;
            // Two vehicle choices per row.
            if (index % 2 == 0) {
                row = new LinearLayout(this);
                row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                addSpaced(form, row, 6);
            } else {
                // The odd box reuses the row its even partner just appended. This holds only while
                // nothing else is added to the form between the two boxes of a pair.
                row = (LinearLayout)form.getChildAt(form.getChildCount() - 1);
            }
            CheckBox box = new CheckBox(this);
            box.setText(vehicleLabels[index]);
            box.setTextColor(0xFF29211C);
            box.setTextSize(13);
            box.setButtonTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{0xFF936900, 0xFF9F8D74}));
            box.setPadding(dp(4), 0, dp(5), 0);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            vehicleBoxes[index] = box;
            // The saved draft's vehicle is restored when the form is rebuilt.
            styleFreightVehicle(box, vehicleValues[index].equals(selectedVehicle[0]));
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                    0, dp(42), 1);
            if (index % 2 == 0) {
                boxParams.setMarginEnd(dp(6));
            }
            row.addView(box, boxParams);
            box.setOnClickListener(view -> {
                selectedVehicle[0] = vehicleValues[selectedIndex];
                // The boxes act as single-choice buttons. Tapping the already selected box
                // re-checks it, so a vehicle can't be cleared once chosen.
                for (int item = 0; item < vehicleBoxes.length; item++) {
                    styleFreightVehicle(vehicleBoxes[item], item == selectedIndex);
                }
            });
        }

        EditText phone = freightField(form, "\u0634\u0645\u0627\u0631\u0647 \u0647\u0645\u0631\u0627\u0647", "0912 \u2022\u2022\u2022 \u2022\u2022\u2022\u2022",
                InputType.TYPE_CLASS_PHONE, 11, 10);
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        phone.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // The typed values from the last submission are restored after a re-render, for example
        // after a failed send or a rebuild while the request was in flight.
        if (freightDraft != null) {
            customerName.setText(freightDraft.get("name"));
            destinationCity.setText(freightDraft.get("city"));
            phone.setText(freightDraft.get("phone"));
        }

        TextView status = label("", 13, 0xFF8E251C, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        addSpaced(nativeContent, status, 4);
        // This no-op action is a placeholder. The real listener is set below, once the status
        // label exists.
        TextView submit = nativeButton("\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0633\u062a\u0639\u0644\u0627\u0645", () -> {});
        addSpaced(nativeContent, submit, 10);
        // When the page is re-rendered while a request is in flight, the button keeps its busy
        // state. The listener is still attached, and its first check ignores taps.
        if (freightSubmitting) {
            submit.setEnabled(false);
            submit.setText("\u062f\u0631 \u062d\u0627\u0644 \u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u2026");
        }

        submit.setOnClickListener(view -> {
            if (freightSubmitting) return;
            String name = customerName.getText().toString().trim();
            String city = destinationCity.getText().toString().trim();
            String vehicle = selectedVehicle[0];
            String mobile = asciiDigits(phone.getText().toString().trim());
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("name", name);
            fields.put("city", city);
            fields.put("vehicle", vehicle);
            fields.put("phone", mobile);
            if (name.length() < 2 || city.length() < 2 || vehicle.isEmpty()
                    || !mobile.matches("09[0-9]{9}")) {
                status.setText("\u0646\u0627\u0645\u060c \u0634\u0647\u0631 \u0645\u0642\u0635\u062f\u060c \u0646\u0648\u0639 \u0645\u0627\u0634\u06cc\u0646 \u0648 \u0634\u0645\u0627\u0631\u0647 \u0647\u0645\u0631\u0627\u0647 \u0645\u0639\u062a\u0628\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.");
                status.setVisibility(View.VISIBLE);
                return;
            }
            // A changed request gets a new id; a resubmitted one keeps its id.
            if (!fields.equals(freightDraft)) {
                freightRequestId = UUID.randomUUID().toString();
            }
            freightDraft = fields;
            status.setVisibility(View.GONE);
            submitFreightEnquiry(submit, status);
        });
    }

    private EditText freightField(LinearLayout parent, String labelText, String hint,
            int inputType, int maximumLength, int topSpacing) {
        TextView caption = label(labelText, 13, 0xFF29211C, true);
        EditText field = new EditText(this);
        // setLabelFor needs a real view id, so each field gets a generated one.
        field.setId(View.generateViewId());
        caption.setLabelFor(field.getId());
        addSpaced(parent, caption, topSpacing);
        field.setHint(hint);
        field.setTextSize(14);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        field.setPadding(dp(10), dp(4), dp(10), dp(4));
        field.setMinHeight(dp(44));
        // This replaces any input filters the field already has with a single length cap.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximumLength)});
        GradientDrawable fieldSurface = surface(0xFFFDFBF7, 9);
        fieldSurface.setStroke(dp(1), 0xFFDED5C7);
        field.setBackground(fieldSurface);
        addSpaced(parent, field, 4);
        return field;
    }

    private void styleFreightVehicle(CheckBox box, boolean selected) {
        box.setChecked(selected);
        GradientDrawable shape = surface(selected ? 0xFFFFF3BC : 0xFFFDFBF7, 8);
        shape.setStroke(dp(1), selected ? 0xFFD6AF41 : 0xFFDED5C7);
        box.setBackground(shape);
    }

    /**
     * Runs the submission off the UI thread. The result is applied through runOnUiThread, because
     * the page's fields and views are changed only there.
     */
    private void submitFreightEnquiry(TextView submit, TextView status) {
        freightSubmitting = true;
        submit.setEnabled(false);
        submit.setText("\u062f\u0631 \u062d\u0627\u0644 \u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u2026");
        // The payload is a copy, so the action, request_id and nonce keys never reach
        // freightDraft. If they did, the equality check in the click handler would never match,
        // and every retry would get a new request id.
        Map<String, String> payload = new LinkedHashMap<String, String>(freightDraft);
        payload.put("action", "shahriar_app_freight");
        // The request id is reused when identical fields are resubmitted, so a retry after an
        // unclear failure carries the same id as the first attempt.
        payload.put("request_id", freightRequestId);
        new Thread(() -> {
            boolean success = false;
            String message = "\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.";
            try {
                // A nonce is fetched fresh for every submission attempt. If it is missing, or its
                // response lacks success or a non-empty data.nonce, the form is never posted and
                // the generic retry message stays.
                byte[] tokenBytes = readPublicFile(FREIGHT_NONCE_URL, 8192);
                if (tokenBytes != null) {
                    JSONObject token = new JSONObject(new String(tokenBytes, StandardCharsets.UTF_8));
                    JSONObject data = token.optJSONObject("data");
                    if (token.optBoolean("success") && data != null
                            && !data.optString("nonce").isEmpty()) {
                        payload.put("nonce", data.optString("nonce"));
                        JSONObject result = postForm(FREIGHT_AJAX_URL, payload, null, false);
                        success = result.optBoolean("success");
                        // On success the message is not shown. On failure the server's error text
                        // replaces the generic one.
                        message = success ? message : formError(result);
                    }
                }
            } catch (Exception exception) {
                // Fall back to the generic retry message.
            }
            final boolean finalSuccess = success;
            final String finalMessage = message;
            runOnUiThread(() -> {
                // This is cleared before the lifecycle check, so the flag never stays stuck at
                // true.
                freightSubmitting = false;
                if (isFinishing() || isDestroyed()) return;
                // This is stored even when the user has left the freight page, so the next render
                // of that page shows the confirmation card rather than the form.
                freightSubmitted = finalSuccess;
                // Views are touched only while the freight page is still the current native page.
                if (!"freight".equals(nativePage)) return;
                if (finalSuccess) {
                    InputMethodManager input = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if (input != null) input.hideSoftInputFromWindow(submit.getWindowToken(), 0);
                    renderNative();
                } else if (submit.getParent() == null) {
                    renderNative();
                    Toast.makeText(this, finalMessage, Toast.LENGTH_LONG).show();
                } else {
                    status.setText(finalMessage);
                    status.setVisibility(View.VISIBLE);
                    submit.setEnabled(true);
                    submit.setText("\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0633\u062a\u0639\u0644\u0627\u0645");
                }
            });
        }, "shop-freight-enquiry").start();
    }

    private void showSupport() {
        openNative("support", "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0646\u0645\u0648\u0646\u0647");
    }

    private void renderSupport() {
        LinearLayout intro = paymentCard(0xFFFFDF60);
        intro.addView(label("\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u0628\u0647 \u0645\u0627", 21, 0xFF29211C, true));
        addSpaced(intro, label("\u067e\u0631\u0633\u0634\u060c \u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u06cc\u0627 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062e\u0648\u062f \u0631\u0627 \u062b\u0628\u062a \u06a9\u0646\u06cc\u062f \u0648 \u0628\u0639\u062f\u0627\u064b \u0627\u0632 \u0647\u0645\u06cc\u0646 \u0628\u062e\u0634 \u0628\u0628\u06cc\u0646\u06cc\u062f.", 14, 0xFF29211C, false), 5);
        nativeContent.addView(intro);
        addSpaced(nativeContent, nativeButton("\u067e\u06cc\u06af\u06cc\u0631\u06cc \u067e\u06cc\u0627\u0645 \u062b\u0628\u062a\u200c\u0634\u062f\u0647",
                () -> openNative(NATIVE_SUPPORT_TRACK, "\u067e\u06cc\u06af\u06cc\u0631\u06cc \u067e\u06cc\u0627\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc")), 12);

        EditText name = supportField("\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc",
                InputType.TYPE_CLASS_TEXT, 100);
        EditText phone = supportField("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 (\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)",
                InputType.TYPE_CLASS_PHONE, 11);
        EditText subject = supportField("\u0645\u0648\u0636\u0648\u0639 \u067e\u06cc\u0627\u0645 (\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)",
                InputType.TYPE_CLASS_TEXT, 150);
        EditText message = supportField("\u0645\u062a\u0646 \u067e\u06cc\u0627\u0645",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 5000);
        message.setMinLines(5);
        message.setGravity(Gravity.TOP | Gravity.RIGHT);
        addSpaced(nativeContent, label("\u067e\u06cc\u0627\u0645\u200c\u0647\u0627 \u0631\u0648\u06cc \u0647\u0645\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f. \u0628\u0631\u0627\u06cc \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc\u060c \u0627\u0632 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u06a9\u0646\u06cc\u062f.", 13, 0xFF29211C, false), 12);

        TextView status = label("", 14, 0xFF29211C, false);
        nativeFooter.addView(status);
        addSpaced(nativeFooter, nativeButton("\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc", this::showSupportPhone), 4);
        addSpaced(nativeFooter, nativeButton("\u062b\u0628\u062a \u067e\u06cc\u0627\u0645", () -> {
            String senderName = name.getText().toString().trim();
            String senderPhone = asciiDigits(phone.getText().toString().trim());
            String text = message.getText().toString().trim();
            // The phone is optional. An empty value passes, but a non-empty one must match the
            // same 09 plus nine digits pattern.
            if (senderName.length() < 2 || text.length() < 10
                    || (!senderPhone.isEmpty() && !senderPhone.matches("09[0-9]{9}"))) {
                status.setText("\u0646\u0627\u0645 \u0648 \u0645\u062a\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u06a9\u0627\u0645\u0644 \u06a9\u0646\u06cc\u062f \u0648 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f.");
                return;
            }
            // Messages are stored on this device only.
            try {
                JSONObject item = new JSONObject();
                // The tracking code is the first 8 hex characters of a random UUID in upper case,
                // for example 3F2A9C1B. Nothing here checks it against earlier codes.
                item.put("code", UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT));
                item.put("created", System.currentTimeMillis());
                item.put("name", senderName);
                item.put("phone", senderPhone);
                item.put("subject", subject.getText().toString().trim());
                item.put("message", text);
                // This reads the whole list, appends and writes it back. If the stored JSON can't
                // be parsed, the catch below reports failure and the stored value is left
                // unchanged.
                JSONArray messages = readSupportMessages();
                messages.put(item);
                // commit() writes synchronously and reports success, so a failed write keeps the
                // user on the form with an error.
                boolean saved = getPreferences(MODE_PRIVATE).edit()
                        .putString("support_messages", messages.toString())
                        .commit();
                if (!saved) {
                    status.setText("\u0630\u062e\u06cc\u0631\u0647\u0654 \u067e\u06cc\u0627\u0645 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.");
                    return;
                }
                InputMethodManager input =
                        (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(message.getWindowToken(), 0);
                openNative(NATIVE_SUPPORT_TRACK, "\u067e\u06cc\u06af\u06cc\u0631\u06cc \u067e\u06cc\u0627\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc");
                Toast.makeText(this, "\u067e\u06cc\u0627\u0645 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u062b\u0628\u062a \u0634\u062f.", Toast.LENGTH_SHORT).show();
            } catch (JSONException exception) {
                status.setText("\u0630\u062e\u06cc\u0631\u0647\u0654 \u067e\u06cc\u0627\u0645 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.");
            }
        }), 8);
    }

    private EditText supportField(String hint, int inputType, int maximumLength) {
        EditText field = membershipField(hint, inputType, maximumLength);
        GradientDrawable shape = surface(0xFFFFFFFF, 12);
        shape.setStroke(dp(1), 0xFFD7C6B8);
        field.setBackground(shape);
        return field;
    }

    /**
     * Messages live in this activity's private preferences under one key. An absent key reads as
     * an empty array.
     */
    private JSONArray readSupportMessages() throws JSONException {
        return new JSONArray(getPreferences(MODE_PRIVATE).getString("support_messages", "[]"));
    }

    private void renderSupportTracking() {
        LinearLayout intro = paymentCard(0xFF164C43);
        intro.addView(label("\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u062b\u0628\u062a\u200c\u0634\u062f\u0647", 20, 0xFFFFFFFF, true));
        addSpaced(intro, label("\u0628\u0631\u0627\u06cc \u062f\u06cc\u062f\u0646 \u0645\u062a\u0646 \u0648 \u06a9\u062f \u067e\u06cc\u06af\u06cc\u0631\u06cc\u060c \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f.", 14, 0xFFFFFFFF, false), 5);
        nativeContent.addView(intro);
        JSONArray messages;
        try {
            messages = readSupportMessages();
        } catch (JSONException exception) {
            addSpaced(nativeContent, label("\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0634\u062f\u0646\u062f.", 15, 0xFF29211C, false), 16);
            return;
        }
        // The empty-list note is shown, and the footer button is still added below.
        if (messages.length() == 0) {
            addSpaced(nativeContent, label("\u0647\u0646\u0648\u0632 \u067e\u06cc\u0627\u0645\u06cc \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u062b\u0628\u062a \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", 15, 0xFF29211C, false), 16);
        }
        // Newest messages first.
        for (int index = messages.length() - 1; index >= 0; index--) {
            JSONObject item = messages.optJSONObject(index);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (item == null) continue;
            LinearLayout card = paymentCard(0xFFFFFFFF);
            String subject = item.optString("subject");
            card.addView(label(subject.isEmpty() ? "\u067e\u06cc\u0627\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc" : subject, 17, 0xFF29211C, true));
            addSpaced(card, label("\u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc", 13, 0xFF164C43, true), 6);
            // A missing created value reads as 0 and is shown as the epoch.
            addSpaced(card, label(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                    new Locale("fa", "IR")).format(new Date(item.optLong("created"))),
                    13, 0xFF29211C, false), 5);
            addSpaced(card, nativeButton("\u0645\u0634\u0627\u0647\u062f\u0647 \u067e\u06cc\u0627\u0645", () -> new AlertDialog.Builder(this)
                    .setTitle(subject.isEmpty() ? "\u067e\u06cc\u0627\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc" : subject)
                    .setMessage("\u06a9\u062f \u067e\u06cc\u06af\u06cc\u0631\u06cc: " + item.optString("code")
                            + "\n\n" + item.optString("message"))
                    .setPositiveButton("\u0628\u0633\u062a\u0646", null)
                    .show()), 10);
            addSpaced(nativeContent, card, 12);
        }
        nativeFooter.addView(nativeButton("\u062b\u0628\u062a \u067e\u06cc\u0627\u0645 \u062c\u062f\u06cc\u062f", this::showSupport));
    }
}
