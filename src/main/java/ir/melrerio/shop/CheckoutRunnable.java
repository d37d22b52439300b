/*
 * Defers a checkout submission: it captures the form widgets, the coupon quote array and a coupon
 * callback when built, and when run passes them all unchanged to MainActivity.submitCheckout.
 */
package ir.melrerio.shop;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONObject;

public final class CheckoutRunnable implements Runnable {

    public final MainActivity activity;

    public final EditText name;

    public final EditText phone;

    public final EditText city;

    public final EditText address;

    public final RadioGroup transport;

    public final RadioButton factory;

    public final CheckBox officialInvoice;

    public final EditText coupon;

    /**
     * An array, so whatever another holder of the same array stores in it after construction is
     * what run passes on.
     */
    public final JSONObject[] couponQuote;

    public final Runnable applyCoupon;

    public CheckoutRunnable(MainActivity activity, EditText name, EditText phone, EditText city, EditText address, RadioGroup transport, RadioButton factory, CheckBox officialInvoice, EditText coupon, JSONObject[] couponQuote, Runnable applyCoupon) {
        this.activity = activity;
        this.name = name;
        this.phone = phone;
        this.city = city;
        this.address = address;
        this.transport = transport;
        this.factory = factory;
        this.officialInvoice = officialInvoice;
        this.coupon = coupon;
        this.couponQuote = couponQuote;
        this.applyCoupon = applyCoupon;
    }

    @Override
    public final void run() {
        // The widgets themselves are passed, not their text, so their contents are read inside
        // submitCheckout rather than fixed when this object was built.
        this.activity.submitCheckout(this.name, this.phone, this.city, this.address, this.transport, this.factory, this.officialInvoice, this.coupon, this.couponQuote, this.applyCoupon);
    }
}
