/*
 * Lets the user request a password reset by email. A tap validates the single field and, if no
 * request is pending, shows the activity's progress bar and sends the address to the API on a
 * background task. On success it shows a toast and leaves the screen through the activity's back
 * handling. Any other outcome, network errors included, shows the invalid-email toast. mAuthTask
 * guards against duplicate requests: it is set when a task starts and cleared when the task
 * finishes or is cancelled.
 */
package com.garlerix.driver.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.andreabaccega.widget.FormEditText;
import com.garlerix.driver.R;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.SuccessJSON;
import com.garlerix.shared.ui.BaseProgressBarFragment;
import com.garlerix.shared.ui.util.FormValidationUtil;
import com.garlerix.shared.ui.util.ToastUtils;
import com.garlerix.shared.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ForgotPasswordFragment extends BaseProgressBarFragment {

    public final static String TAG = "ForgotPasswordFragment";

    private Button forgotPasswordBtn;
    private FormEditText loginEmailForm;
    private List<FormEditText> formFields = new ArrayList<FormEditText>();
    private ProgressBar appProgressBar;
    private SendPasswordTask mAuthTask = null;


    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    public ForgotPasswordFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The progress bar is looked up in the host activity, not in this fragment's view, so the
        // activity layout must contain app_progress_bar.
        appProgressBar = (ProgressBar)getActivity().findViewById(R.id.app_progress_bar);
        loginEmailForm = (FormEditText)view.findViewById(R.id.email_form);
        // formFields outlives the view, so it is cleared before refilling; otherwise a recreated
        // view would add a second, stale field.
        formFields.clear();
        formFields.add(loginEmailForm);

        forgotPasswordBtn = (Button)view.findViewById(R.id.forgot_password_btn);
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendPassword();
            }
        });
    }

    public void attemptSendPassword()
    {
        // Returns silently on an invalid form or a pending task, so repeated taps start only one
        // request.
        if(!FormValidationUtil.isValid(formFields) || mAuthTask != null) return;

        String email = loginEmailForm.getText().toString();

        appProgressBar.setVisibility(View.VISIBLE);
        mAuthTask = new SendPasswordTask(email);
        mAuthTask.execute();
    }

    public class SendPasswordTask extends AsyncTask<Void, Void, SuccessJSON> {

        private final String email;

        SendPasswordTask(String email)
        {
            this.email = email;
        }

        @Override
        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON successJSON = null;
            try {
                // Exceptions are logged and leave the result null, which onPostExecute treats as
                // failure.
                successJSON = API.user().forgotPassowrd(email);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }

            return successJSON;
        }

        @Override
        protected void onPostExecute(SuccessJSON json) {
            // Cleared first, so the user can retry straight after any outcome.
            mAuthTask = null;
            disableProcessingCheck();

            // Success requires a non-null Boolean that is true; a null response, a null flag or
            // false all go to the invalid-email toast.
            if (json != null && json.getSuccess() != null && json.getSuccess()) {
                // getActivity() is null if the fragment was detached while the request ran;
                // nothing is shown then.
                if(getActivity() != null) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.forgot_password_success));
                    getActivity().onBackPressed();
                }
            } else if (getActivity() != null) {
                ToastUtils.showToast(getActivity(), getResources().getString(R.string.forgot_password_invalid_email));
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the guard must be cleared here as
            // well.
            mAuthTask = null;
            disableProcessingCheck();
        }
    }

}
