/*
 * Builds and shows a modal, untitled dialog on a transparent window with a fare, a currency and a
 * payment method; its one button closes it. Each showDialog call creates a new Dialog and looks up
 * its views; addListeners depends on that lookup, so it must run after showDialog has found the
 * button.
 */
package com.garlerix.driver.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garlerix.driver.R;
import com.garlerix.shared.ui.views.CustomTextViewRobotoBold;
import com.garlerix.shared.ui.views.CustomTextViewRobotoRegular;

public class PriceDialog {
    private static final String TAG = "PriceDialog";

    Button rateButton;
    Dialog dialog;
    String price;
    CustomTextViewRobotoBold priceValue;
    CustomTextViewRobotoRegular txtCurrency;
    TextView txtMethod;

    private Activity activity;

    public void showDialog(Activity parent, String price, String currency, String payment_method){

        this.activity = parent;
        this.price=price;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside touches do not close the dialog; only the button's cancel()
        // does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_price);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        priceValue = (CustomTextViewRobotoBold) dialog.findViewById(R.id.price_value);
        txtCurrency = (CustomTextViewRobotoRegular) dialog.findViewById(R.id.currency);
        txtMethod = (TextView) dialog.findViewById(R.id.txtMethod);

            if(price!=null)
            {
                // Parses to double and casts, which truncates toward zero: "12.75" shows "12" and
                // "-3.9" shows "-3". A non-numeric string throws NumberFormatException before the
                // dialog is shown.
                int newPrice = (int) Double.parseDouble(price);
                priceValue.setText(String.valueOf(newPrice));
            }
            if(currency!=null)
            {
                txtCurrency.setText(currency);
            }
            if(payment_method!=null)
            {
                txtMethod.setText(payment_method);
                txtMethod.setAllCaps(true);
            }

        rateButton = (Button) dialog.findViewById(R.id.dialog_rate_driver_rate_button);


        // The click listener is attached before show, so the button works from the first frame.
        addListeners();
        dialog.show();
    }

    public void addListeners(){
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }
}
