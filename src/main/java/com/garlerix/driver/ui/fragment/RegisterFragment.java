/*
 * Collects the driver's sign-up fields, checks them with FormValidationUtil and sends them as form
 * data through API.user().register on a background RegisterTask. mRegisterTask guards against
 * double submission: attemptRegister returns while it is non-null, and onPostExecute or
 * onCancelled clear it. The activity's app_progress_bar is shown before the request, and the task
 * calls disableProcessingCheck when it ends. A response with an id counts as success and leaves
 * the form; a response without one shows its error text.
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
import com.garlerix.shared.api.common.APIConstants;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.ui.BaseProgressBarFragment;
import com.garlerix.shared.ui.util.FormValidationUtil;
import com.garlerix.shared.ui.util.ToastUtils;
import com.garlerix.shared.util.LogUtil;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver sign-up form. A new account stays inactive until the backend activates it.
 */
public class RegisterFragment extends BaseProgressBarFragment {

    public final static String TAG = "RegisterFragment";

    private FormEditText firstNameForm;
    private FormEditText lastNameForm;
    private FormEditText emailForm;
    private FormEditText phoneForm;
    private FormEditText passwordForm;
    private FormEditText carModelForm;
    private FormEditText platesForm;
    private FormEditText carTypeForm;
    /**
     * Fields checked by FormValidationUtil, in form order.
     */
    private List<FormEditText> formFields = new ArrayList<FormEditText>();
    /**
     * Found on the host activity rather than in the fragment view, so the activity's layout must
     * contain app_progress_bar.
     */
    private ProgressBar appProgressBar;
    /**
     * Non-null while a request is running; attemptRegister checks it to refuse a second submit.
     */
    private RegisterTask mRegisterTask = null;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public RegisterFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        appProgressBar = (ProgressBar)getActivity().findViewById(R.id.app_progress_bar);
        firstNameForm = (FormEditText)view.findViewById(R.id.first_name_form);
        lastNameForm = (FormEditText)view.findViewById(R.id.last_name_form);
        emailForm = (FormEditText)view.findViewById(R.id.email_form);
        phoneForm = (FormEditText)view.findViewById(R.id.phone_form);
        passwordForm = (FormEditText)view.findViewById(R.id.password_form);
        carModelForm = (FormEditText)view.findViewById(R.id.car_model_form);
        platesForm = (FormEditText)view.findViewById(R.id.plates_form);
        carTypeForm = (FormEditText)view.findViewById(R.id.car_type_form);
        // Cleared first because onViewCreated can run again on the same instance when the view is
        // recreated; the list would otherwise hold both old and new fields.
        formFields.clear();
        formFields.add(firstNameForm);
        formFields.add(lastNameForm);
        formFields.add(emailForm);
        formFields.add(phoneForm);
        formFields.add(passwordForm);
        formFields.add(carModelForm);
        formFields.add(platesForm);
        formFields.add(carTypeForm);

        Button registerBtn = (Button)view.findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }

    public void attemptRegister()
    {
        // Invalid input or a request already in flight makes the tap a no-op.
        if(!FormValidationUtil.isValid(formFields) || mRegisterTask != null) return;

        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add(APIConstants.User.PARAM_FIRST_NAME, firstNameForm.getText().toString());
        formData.add(APIConstants.User.PARAM_LAST_NAME, lastNameForm.getText().toString());
        formData.add(APIConstants.User.PARAM_EMAIL, emailForm.getText().toString());
        formData.add(APIConstants.User.PARAM_PHONE, phoneForm.getText().toString());
        formData.add(APIConstants.User.PARAM_PASSWORD, passwordForm.getText().toString());
        formData.add(APIConstants.User.PARAM_CAR_MODEL, carModelForm.getText().toString());
        formData.add(APIConstants.User.PARAM_CAR_PLATES, platesForm.getText().toString());
        formData.add(APIConstants.User.PARAM_CAR_TYPE, carTypeForm.getText().toString());
        // The device type is fixed and not read from the form.
        formData.add(APIConstants.User.PARAM_DEVICE_TYPE, "android");

        // Shown here; the task's callbacks call disableProcessingCheck when the request ends.
        appProgressBar.setVisibility(View.VISIBLE);
        mRegisterTask = new RegisterTask(formData);
        // execute runs doInBackground off the main thread and onPostExecute back on it.
        mRegisterTask.execute();
    }

    public class RegisterTask extends AsyncTask<Void, Void, UserJSON> {

        private final MultiValueMap<String, Object> formData;

        RegisterTask(MultiValueMap<String, Object> formData)
        {
            this.formData = formData;
        }

        @Override
        protected UserJSON doInBackground(Void... params) {
            UserJSON userJSON = null;
            try {
                // Any exception, whether network or parsing, is logged and becomes a null result,
                // which onPostExecute reports as an internet error.
                userJSON = API.user().register(formData);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }

            return userJSON;
        }

        @Override
        protected void onPostExecute(UserJSON json) {
            // Cleared before the detached check so a later attempt is allowed whatever the
            // outcome.
            mRegisterTask = null;
            disableProcessingCheck();
            // getActivity is null if the fragment was detached while the request ran; then there
            // is nothing to show.
            if (getActivity() == null) return;

            if (json == null) {
                ToastUtils.showToast(getActivity(), R.string.internet_error);
            } else if (json.getId() != null) {
                ToastUtils.showToast(getActivity(), getString(R.string.register_success));
                getActivity().onBackPressed();
            } else {
                // No id in the response: the server's error text is shown as is.
                ToastUtils.showToast(getActivity(), json.getError());
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the guard has to be cleared here as well.
            mRegisterTask = null;
            disableProcessingCheck();
        }
    }

}
