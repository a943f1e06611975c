/*
 * The login screen. It validates email and password, then a background task logs in, installs the
 * token and fetches the full user record. Back on the main thread it stores the token and user id
 * in shared preferences and asks LoginActivity to open the main screen, or shows an error toast.
 * It also opens the registration and forgot-password screens, toggles password masking, and
 * remembers the email if asked. mActivity, captured in onAttach, serves the preference calls and
 * the final hand-off; mAuthTask blocks a second login while one is running.
 */
package com.garlerix.driver.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.garlerix.driver.R;
import com.garlerix.driver.ui.LoginActivity;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.ui.BaseProgressBarFragment;
import com.garlerix.shared.ui.util.FormValidationUtil;
import com.garlerix.shared.ui.util.ToastUtils;
import com.garlerix.shared.util.AuthTokenUtil;
import com.garlerix.shared.util.LogUtil;
import com.garlerix.shared.util.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends BaseProgressBarFragment {
	public final static String TAG = "LoginFragment";

	private Button loginBtn;
	private Button registerBtn;
	private TextView forgotPassword;
	private CheckBox chbRemember;
	private CheckBox chbShowPass;
	private FormEditText loginEmailForm;
	private FormEditText loginPasswordForm;
	private ProgressBar progress;
	/**
	 * Passed to FormValidationUtil as the set of fields to check; cleared and refilled on each
	 * view creation.
	 */
	private List<FormEditText> formFields = new ArrayList<FormEditText>();
	private UserLoginTask mAuthTask = null;
	protected Activity mActivity;
	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	public LoginFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		loginEmailForm = (FormEditText)view.findViewById(R.id.email_form);
		loginPasswordForm = (FormEditText)view.findViewById(R.id.password_form);
		// Prevents duplicate fields when the view is recreated after returning from the back
		// stack.
		formFields.clear();
		formFields.add(loginEmailForm);
		formFields.add(loginPasswordForm);

		loginBtn = (Button)view.findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		// Registration replaces the container and is added to the back stack, so Back returns
		// here.
		registerBtn = (Button) view.findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegisterClick();
			}
		});

		progress = (ProgressBar)view.findViewById(R.id.progressBar2);

		forgotPassword = (TextView) view.findViewById(R.id.forgot_password_text_btn);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openForgotPassword();
			}
		});

		chbShowPass= (CheckBox) view.findViewById(R.id.chb_show_pass);
		chbShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked sets the text class together with the password variation, which masks
				// input; checked sets the variation value alone, without TYPE_CLASS_TEXT.
				if(!isChecked){
					loginPasswordForm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}else{
					loginPasswordForm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		chbRemember= (CheckBox) view.findViewById(R.id.chb_remember);

		// Only the email is remembered; the password is not stored.
		if (SharedPrefsUtil.read(mActivity).contains("REM_EMAIL")){
			// The checkbox reflects only whether the REM_EMAIL key exists, not its value.
			chbRemember.setChecked(true);
		}

		// With the empty default, the null check always passes; when nothing is saved, the field
		// is set to empty text.
		String savedEmail = SharedPrefsUtil.read(mActivity).getString("REM_EMAIL", "");
		if (savedEmail != null){
			loginEmailForm.setText(savedEmail);
		}


	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here because onViewCreated runs after onAttach and reads preferences through
		// mActivity.
		mActivity = activity;

	}


	public void onRegisterClick()
	{
		getFragmentManager().beginTransaction()
				.replace(R.id.container, RegisterFragment.newInstance(), "RegisterFragment")
				.addToBackStack(null)
				.commit();
	}


	public void attemptLogin()
	{
		// While the base class reports work in progress, a toast asks the user to wait. Otherwise
		// an invalid form or a pending task returns silently.
		if(!isProcessing()) {
			if (!FormValidationUtil.isValid(formFields) || mAuthTask != null) return;

			String email = loginEmailForm.getText().toString();
			String pass = loginPasswordForm.getText().toString();

			// Hidden again in onPostExecute or onCancelled.
			progress.setVisibility(View.VISIBLE);
			mAuthTask = new UserLoginTask(email, pass);
			mAuthTask.execute();


			// The remember choice is saved when the request starts, before the result is known, so
			// a failed login still saves or clears the email.
			if (chbRemember.isChecked()) {
				SharedPrefsUtil.write(mActivity).putString("REM_EMAIL", email).commit();
				// Drops a password that an earlier version kept in plain text.
				SharedPrefsUtil.write(mActivity).remove("REM_PASS").commit();
			}else{
				// Unchecked clears both keys, so nothing from an earlier session stays.
				SharedPrefsUtil.write(mActivity).remove("REM_EMAIL").commit();
				SharedPrefsUtil.write(mActivity).remove("REM_PASS").commit();
			}
		}else{
			Toast.makeText(mActivity,getResources().getString(R.string.please_wait_until_processed), Toast.LENGTH_SHORT).show();
		}
	}

	public void openForgotPassword() {
		// Slides in with custom animations and is pushed on the back stack, so Back returns to
		// this login screen.
		getFragmentManager().beginTransaction().setCustomAnimations(R.anim.translate_back_in, R.anim.translate_back_out)
				.replace(R.id.container, ForgotPasswordFragment.newInstance(), ForgotPasswordFragment.TAG)
				.addToBackStack("RegisterFragment")
				.commit();
	}


	public class UserLoginTask extends AsyncTask<Void, Void, UserJSON> {

		private final String email;
		private final String password;

		UserLoginTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		protected UserJSON doInBackground(Void... params) {
			UserJSON userJSON = null;
			try {
				// Both calls run on the background thread. The token is installed before the user
				// lookup, and onPostExecute receives the login response, not the fetched user.
				userJSON = API.user().login(email, password);
				if (userJSON != null) {
					AuthTokenUtil.setAuthToken(userJSON.getAccessToken());
					// If the lookup fails or throws, UserUtil stays unset, but userJSON is already
					// assigned and is still returned. A valid token therefore still leads to the
					// main screen.
					if (userJSON.getId() != null) {
						UserJSON user = API.user().getById(userJSON.getId());
						if (user != null) {
							UserUtil.init(user);
						}
					}
				}
			} catch (Exception e) {
				LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
			}

			// Null only when the login call itself threw or returned null.
			return userJSON;
		}

		@Override
		protected void onPostExecute(UserJSON json) {
			mAuthTask = null;
			progress.setVisibility(View.INVISIBLE);

			if (json != null) {
				// An access token means success. Token and id are saved for later launches;
				// LoadingActivity reads the same "authToken" key at startup.
				if (json.getAccessToken() != null) {
					SharedPrefsUtil.write(getActivity()).putString("authToken", json.getAccessToken()).commit();
					SharedPrefsUtil.write(getActivity()).putLong("USER_ID", json.getId()).commit();
					((LoginActivity) mActivity).startMainActivity();
				} else if (json.getError() != null && "Your account isnt activated!".equals(json.getError())) {
					// This one exact server message is replaced by a localized string.
					ToastUtils.showToast(getActivity(), getString(R.string.error_account_not_activated));
				} else {
					// Any other server error text is shown as it was received.
					ToastUtils.showToast(getActivity(), json.getError());
				}
			} else {
				// A null response comes from an exception or an empty reply, and is reported as a
				// connection problem.
				ToastUtils.showToast(getActivity(), R.string.internet_error);
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the guard and the progress bar are reset
			// here.
			mAuthTask = null;
			progress.setVisibility(View.INVISIBLE);
		}
	}

}
