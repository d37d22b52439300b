package ir.melrerio.shop;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONObject;

/**
 * Holds the checkout form views and forwards them unchanged to activity.submitCheckout when run.
 * All fields are final, so the arguments are fixed at construction.
 */
public final class CheckoutRunnable implements Runnable {

    public final MainActivity activity;

    public final EditText firstText;

    public final EditText secondText;

    public final EditText thirdText;

    public final EditText fourthText;

    public final RadioGroup group;

    public final RadioButton button;

    public final CheckBox box;

    public final EditText fifthText;

    public final JSONObject[] results;

    public final Runnable onDone;

    public CheckoutRunnable(MainActivity activity, EditText firstText, EditText secondText, EditText thirdText, EditText fourthText, RadioGroup group, RadioButton button, CheckBox box, EditText fifthText, JSONObject[] results, Runnable onDone) {
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.group = group;
        this.button = button;
        this.box = box;
        this.fifthText = fifthText;
        // The caller's array is kept, not copied, so whatever is stored into it is visible to the
        // caller.
        this.results = results;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        this.activity.submitCheckout(this.firstText, this.secondText, this.thirdText, this.fourthText, this.group, this.button, this.box, this.fifthText, this.results, this.onDone);
    }
}
