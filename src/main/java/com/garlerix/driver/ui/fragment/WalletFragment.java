/*
 * Shows the driver's credit balance from the cached user and lets the driver add credit by
 * entering a bKash transaction ID. Tapping the add container disables it and opens a dialog that
 * cannot be cancelled, so only its OK or Cancel button turns the container clickable again. A
 * non-empty ID shows a progress dialog and starts BKashPayment. Its background call ends in
 * onPostExecute, which closes the progress dialog and shows a success or error dialog. On success
 * it adds the returned amount to both the label and the cached user.
 */
package com.garlerix.driver.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.garlerix.driver.R;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.BKashJSON;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.ui.util.ToastUtils;
import com.garlerix.shared.util.SharedPrefsUtil;

public class WalletFragment extends Fragment {

    public static final String TAG = WalletFragment.class.getSimpleName();

    /**
     * Set in onAttach and used as the context for every dialog, toast and shared-preferences read
     * in this fragment, including those inside BKashPayment.
     */
    private Activity mActivity;
    private RelativeLayout addBKashCreditsContainer;
    /**
     * Written by showIndeterminateProgressDialog and cancelled by BKashPayment.onPostExecute on
     * every outcome, so the two must run in that order for the progress dialog to close.
     */
    private MaterialDialog progressDialog;
    /**
     * Filled in onViewCreated and updated again in onPostExecute after a successful payment.
     */
    private TextView creditsLabel;


    public static WalletFragment newInstance() {
        return new WalletFragment();
    }

    public WalletFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        creditsLabel = (TextView) view.findViewById(R.id.credits_count);
        // With no cached user, or with a credit value or currency missing, the label keeps
        // whatever the layout defines.
        if (UserUtil.getUser() != null) {
            UserJSON user = UserUtil.getUser();
            if (user.getCreditValue() != null && user.getCreditCurrency() != null) {
                creditsLabel.setText(getResources()
                                .getString(R.string.credits_label_value, (float) user.getCreditValue())
                                + " " + user.getCreditCurrency()
                );
            }
        }

        addBKashCreditsContainer = (RelativeLayout) view.findViewById(R.id.add_bkash_credit_container);
        addBKashCreditsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks repeated taps from stacking several dialogs; both button callbacks turn
                // it clickable again.
                addBKashCreditsContainer.setClickable(false);
                openAddBKashCreditsDialog();
            }
        });
    }

    private void openAddBKashCreditsDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                .typeface("SourceSansPro-Semibold.otf", "SourceSansPro-Regular.otf")
                .theme(Theme.LIGHT)
                .iconRes(R.drawable.ic_bkash)
                .titleColorRes(R.color.theme_joyride_blue)
                .title(R.string.add_bkash_credit_label)
                .customView(R.layout.dialog_bkash, true)
                .positiveColorRes(R.color.dark_text)
                .positiveText(R.string.ok)
                .negativeColorRes(R.color.dark_text)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        addBKashCreditsContainer.setClickable(true);
                        EditText transactionId = (EditText) dialog.getCustomView().findViewById(R.id.transactionId);
                        // Only the exact empty string is rejected, so an ID of spaces still goes
                        // to the server.
                        if (!transactionId.getText().toString().equals("")) {
                            showIndeterminateProgressDialog();
                            // The user ID may be null here; BKashPayment then skips the network
                            // call and reports the service as unavailable.
                            new BKashPayment(SharedPrefsUtil.getUserId(mActivity), transactionId.getText().toString()).execute();
                            super.onPositive(dialog);
                        } else {
                            ToastUtils.showToast(mActivity, getString(R.string.transaction_id_missing));
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        addBKashCreditsContainer.setClickable(true);
                        super.onNegative(dialog);
                    }
                })
                .cancelable(false)
                .buttonsGravity(GravityEnum.CENTER)
                .build();
        // The isFinishing check keeps a dialog from being shown on an activity that is closing.
        if (!mActivity.isFinishing() && dialog != null) {
            dialog.show();
        }
    }

    private void showIndeterminateProgressDialog() {
        progressDialog = new MaterialDialog.Builder(mActivity)
                .typeface("SourceSansPro-Semibold.otf", "SourceSansPro-Regular.otf")
                .theme(Theme.LIGHT)
                .title("Transaction in progress")
                .customView(R.layout.progress_circle_dialog, true)
                .cancelable(false)
                .build();

        if (!mActivity.isFinishing() && progressDialog != null) {
            progressDialog.show();
        }
    }


    /**
     * Non-static inner class, so it reads the fragment's fields directly: mActivity,
     * progressDialog and creditsLabel.
     */
    public class BKashPayment extends AsyncTask<Void, Void, BKashJSON> {

        private Long userId;
        private String transactionId;

        public BKashPayment(Long userId, String transactionId) {
            this.userId = userId;
            this.transactionId = transactionId;
        }

        @Override
        protected BKashJSON doInBackground(Void... params) {
            // Any exception from the API, as well as a missing user ID, becomes a null result,
            // which onPostExecute reports as service unavailable.
            try {
                if (userId != null) {
                    return API.payment().bKashPayment(userId, transactionId);
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(BKashJSON returnValue) {
            // Three failure outcomes: null result gives service_unavailable, a null success flag
            // gives problem_with_transaction, and false shows the server's own message.
            if (returnValue != null) {
                if (returnValue.getSuccess() != null) {
                    if (returnValue.getSuccess()) {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                                .typeface("SourceSansPro-Semibold.otf", "SourceSansPro-Regular.otf")
                                .theme(Theme.LIGHT)
                                .titleColorRes(R.color.theme_joyride_blue)
                                .title(getString(R.string.success))
                                .content(returnValue.getMessage())
                                .positiveColorRes(R.color.dark_text)
                                .positiveText(R.string.ok)
                                .cancelable(false)
                                .buttonsGravity(GravityEnum.CENTER)
                                .build();
                        if (!mActivity.isFinishing() && dialog != null) {
                            dialog.show();
                        }
                        // A success without an amount still shows the success dialog but leaves
                        // the balance unchanged.
                        if (returnValue.getAmount() != null) {
                            // A cached user without a credit value counts as 0.
                            Integer currentCredits = UserUtil.getUser().getCreditValue() != null
                                    ? UserUtil.getUser().getCreditValue() : 0;
                            // The amount arrives as text and its fraction is truncated, e.g.
                            // "150.75" gives 150; with a current credit of 200 the label is
                            // formatted with 350.0.
                            Integer addCredits = (int) Float.parseFloat(returnValue.getAmount());
                            creditsLabel.setText(getResources()
                                            .getString(R.string.credits_label_value, (float) (currentCredits + addCredits))
                                            + " " + UserUtil.getUser().getCreditCurrency()
                            );
                            // Writes the new total back to the cached user, so later reads,
                            // including onViewCreated after the view is rebuilt, show the updated
                            // balance.
                            UserUtil.getUser().setCreditValue(currentCredits + addCredits);
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                                .typeface("SourceSansPro-Semibold.otf", "SourceSansPro-Regular.otf")
                                .theme(Theme.LIGHT)
                                .titleColorRes(android.R.color.holo_red_light)
                                .title(getString(R.string.error))
                                .content(returnValue.getMessage())
                                .positiveColorRes(R.color.dark_text)
                                .positiveText(R.string.ok)
                                .cancelable(false)
                                .buttonsGravity(GravityEnum.CENTER)
                                .build();
                        if (!mActivity.isFinishing() && dialog != null) {
                            dialog.show();
                        }
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                            .typeface("SourceSansPro-Semibold.otf", "SourceSansPro-Regular.otf")
                            .theme(Theme.LIGHT)
                            .titleColorRes(android.R.color.holo_red_light)
                            .title(getString(R.string.error))
                            .content(getString(R.string.problem_with_transaction))
                            .positiveColorRes(R.color.dark_text)
                            .positiveText(R.string.ok)
                            .cancelable(false)
                            .buttonsGravity(GravityEnum.CENTER)
                            .build();
                    if (!mActivity.isFinishing() && dialog != null) {
                        dialog.show();
                    }
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                        .typeface("SourceSansPro-Semibold.otf", "SourceSansPro-Regular.otf")
                        .theme(Theme.LIGHT)
                        .titleColorRes(android.R.color.holo_red_light)
                        .title(getString(R.string.error))
                        .content(getString(R.string.service_unavailable))
                        .positiveColorRes(R.color.dark_text)
                        .positiveText(R.string.ok)
                        .cancelable(false)
                        .buttonsGravity(GravityEnum.CENTER)
                        .build();
                if (!mActivity.isFinishing() && dialog != null) {
                    dialog.show();
                }
            }
        }
    }
}
