/*
 * Edits the signed-in driver's profile. onViewCreated fills six fields from UserUtil.getUser when
 * it returns a user. attemptUpdate validates them and sends them, with the id from
 * SharedPrefsUtil, through API.user().updateById on an UpdateTask. mUpdateTask blocks a second
 * save while one runs and is cleared on completion or cancel. A response carrying an id goes to
 * UserUtil.init; otherwise a toast reports a network error or the server's error text.
 */
package com.garlerix.driver.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.andreabaccega.widget.FormEditText;
import com.garlerix.driver.R;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.common.APIConstants;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.ui.BaseProgressBarFragment;
import com.garlerix.shared.ui.util.FormValidationUtil;
import com.garlerix.shared.ui.util.ToastUtils;
import com.garlerix.shared.util.LogUtil;
import com.garlerix.shared.util.SharedPrefsUtil;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's profile form, filled from the cached user. Saving refreshes the cache.
 */
public class UpdateFragment extends BaseProgressBarFragment {

    public final static String TAG = "UpdateFragment";

    private FormEditText firstNameForm;
    private FormEditText lastNameForm;
    private FormEditText emailForm;
    private FormEditText phoneForm;
    private FormEditText carModelForm;
    private FormEditText platesForm;
    /**
     * Fields checked by FormValidationUtil before sending, in form order.
     */
    private List<FormEditText> formFields = new ArrayList<FormEditText>();
    /**
     * Non-null while a save is running; attemptUpdate checks it to refuse a second tap.
     */
    private UpdateTask mUpdateTask = null;

    public static UpdateFragment newInstance() {
        return new UpdateFragment();
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public UpdateFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_update, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        firstNameForm = (FormEditText)view.findViewById(R.id.first_name_form);
        lastNameForm = (FormEditText)view.findViewById(R.id.last_name_form);
        emailForm = (FormEditText)view.findViewById(R.id.email_form);
        phoneForm = (FormEditText)view.findViewById(R.id.phone_form);
        carModelForm = (FormEditText)view.findViewById(R.id.car_model_form);
        platesForm = (FormEditText)view.findViewById(R.id.plates_form);
        // Cleared first because onViewCreated can run again on the same instance, and the list
        // would otherwise keep the old view's fields.
        formFields.clear();
        formFields.add(firstNameForm);
        formFields.add(lastNameForm);
        formFields.add(emailForm);
        formFields.add(phoneForm);
        formFields.add(carModelForm);
        formFields.add(platesForm);

        // With no user from UserUtil the fields are left empty.
        UserJSON user = UserUtil.getUser();
        if (user != null) {
            firstNameForm.setText(user.getFirstName());
            lastNameForm.setText(user.getLastName());
            emailForm.setText(user.getEmail());
            phoneForm.setText(user.getPhone());
            carModelForm.setText(user.getCarModel());
            platesForm.setText(user.getPlates());
        }

        Button saveBtn = (Button)view.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptUpdate();
            }
        });
    }

    public void attemptUpdate()
    {
        // Invalid input or a save already in flight makes the tap a no-op.
        if(!FormValidationUtil.isValid(formFields) || mUpdateTask != null) return;

        // Only these six fields are sent; password and car type are not part of this form.
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add(APIConstants.User.PARAM_FIRST_NAME, firstNameForm.getText().toString());
        formData.add(APIConstants.User.PARAM_LAST_NAME, lastNameForm.getText().toString());
        formData.add(APIConstants.User.PARAM_EMAIL, emailForm.getText().toString());
        formData.add(APIConstants.User.PARAM_PHONE, phoneForm.getText().toString());
        formData.add(APIConstants.User.PARAM_CAR_MODEL, carModelForm.getText().toString());
        formData.add(APIConstants.User.PARAM_CAR_PLATES, platesForm.getText().toString());

        // The user id is read on the main thread at submit time and carried into the task.
        mUpdateTask = new UpdateTask(SharedPrefsUtil.getUserId(getActivity()), formData);
        mUpdateTask.execute();
    }

    public class UpdateTask extends AsyncTask<Void, Void, UserJSON> {

        private final Long userId;
        private final MultiValueMap<String, Object> formData;

        UpdateTask(Long userId, MultiValueMap<String, Object> formData)
        {
            this.userId = userId;
            this.formData = formData;
        }

        @Override
        protected UserJSON doInBackground(Void... params) {
            UserJSON userJSON = null;
            try {
                // Any exception is logged and becomes a null result, reported as an internet
                // error.
                userJSON = API.user().updateById(userId, formData);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }

            return userJSON;
        }

        @Override
        protected void onPostExecute(UserJSON json) {
            // Cleared before the detached check so a later save is allowed whatever the outcome.
            mUpdateTask = null;
            // getActivity is null if the fragment was detached during the request; then nothing is
            // shown.
            if (getActivity() == null) return;

            if (json == null) {
                ToastUtils.showToast(getActivity(), R.string.internet_error);
            } else if (json.getId() != null) {
                // Hands the server's copy of the user to UserUtil.init, the same source this form
                // was filled from.
                UserUtil.init(json);
                ToastUtils.showToast(getActivity(), getString(R.string.update_success));
            } else {
                // No id in the response: the server's error text is shown as is.
                ToastUtils.showToast(getActivity(), json.getError());
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the guard has to be cleared here too.
            mUpdateTask = null;
        }
    }

}
