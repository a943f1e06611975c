/*
 * Drives the login screen's three fragments (log in, register and forgot password) by finding
 * fields in whichever fragment currently fills the container. Each test starts with `open()`,
 * which builds the activity from the launch Intent and keeps it in `login` for the helpers.
 * Client-side checks are proven by the absence of a request in the server's log, and server
 * answers by their toasts. The forgot-password test also holds the server's backend lock so that
 * an answer arrives only after back has swapped the form out.
 */
package com.garlerix.driver.ui;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.garlerix.driver.AppTest;
import com.garlerix.driver.R;
import com.garlerix.driver.ui.fragment.ForgotPasswordFragment;
import com.garlerix.driver.ui.fragment.LoginFragment;
import com.garlerix.driver.ui.fragment.RegisterFragment;
import com.garlerix.shared.api.API;
import com.garlerix.shared.util.SharedPrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register and forgot password, from the app's start. */
public class LoginTest extends AppTest {

    /**
     * Shared by every helper, so `open()` or a rebuild must assign it before any field is read.
     */
    private LoginActivity login;

    /**
     * The activity is built from the Intent the launch produced, which matches how the app itself
     * reaches this screen.
     */
    private LoginActivity open() {
        return login = Robolectric.buildActivity(LoginActivity.class, launch()).setup().get();
    }

    /** The view of the fragment now shown in the container. */
    private View screen() {
        // Looked up on every call, because tapping register, forgot password or back replaces the
        // fragment and earlier views go stale.
        return login.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private FormEditText field(int id) {
        return screen().findViewById(id);
    }

    private void fill(int id, String text) {
        field(id).setText(text);
    }

    /**
     * `idle()` runs the work the click posted, so validation errors and started requests are in
     * place when the test reads them.
     */
    private void tap(int id) {
        screen().findViewById(id).performClick();
        idle();
    }

    private void logIn(String email, String password) {
        fill(R.id.email_form, email);
        fill(R.id.password_form, password);
        tap(R.id.login_btn);
    }

    @Test
    public void badEmailWrongPasswordAndInactiveAccountAreRefused() {
        open();
        // An empty email and an email without "@" are both refused on the device, and the check
        // below confirms that no login request was sent.
        logIn("", "driver123");
        assertNotNull(field(R.id.email_form).getError());
        logIn("driver.example.com", "driver123");
        assertNotNull(field(R.id.email_form).getError());
        assertFalse(server.requests().contains("POST /user/login"));

        // A wrong password and an inactive account are refused by the server, each with its own
        // toast, and neither stores a token.
        logIn("driver@example.com", "wrong");
        waitForToast("Invalid email or password");
        logIn("inactive@example.com", "inactive123");
        waitForToast(login.getString(R.string.error_account_not_activated));
        assertFalse(SharedPrefsUtil.read(context()).contains("authToken"));
    }

    @Test
    public void rightPasswordStoresTheLoginOpensMainAndTheEmailIsRemembered() {
        open();
        ((CheckBox) screen().findViewById(R.id.chb_remember)).setChecked(true);
        // With "remember" checked, a successful login stores the token and user id 1 and then
        // starts the main screen.
        logIn("driver@example.com", "driver123");
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(SharedPrefsUtil.read(context()).getString("authToken", null));
        assertEquals(1L, SharedPrefsUtil.read(context()).getLong("USER_ID", 0));

        // The new activity is built without the launch Intent, so the form is filled only from
        // what the previous login remembered.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("driver@example.com", field(R.id.email_form).getText().toString());
        assertEquals("", field(R.id.password_form).getText().toString());
        // The password must not be stored under any preference key, while the email and the
        // checkbox state are restored.
        assertFalse(SharedPrefsUtil.read(context()).getAll().containsValue("driver123"));
        assertTrue(((CheckBox) screen().findViewById(R.id.chb_remember)).isChecked());
    }

    @Test
    public void showPasswordUnmasksAndMasksThePassword() {
        open();
        // The checkbox switches the password field between a masking transformation and none, and
        // the field must be masked again when it is unchecked.
        CheckBox show = screen().findViewById(R.id.chb_show_pass);
        TextView password = field(R.id.password_form);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.setChecked(true);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Fills all eight register fields with valid values; a test then clears or changes one of them
     * to test a single refusal.
     */
    private void fillRegisterForm(String email) {
        fill(R.id.first_name_form, "Nina");
        fill(R.id.last_name_form, "New");
        fill(R.id.email_form, email);
        fill(R.id.phone_form, "+8801700000009");
        fill(R.id.password_form, "secret1");
        fill(R.id.car_model_form, "Toyota Prius");
        fill(R.id.plates_form, "DHA-9009");
        fill(R.id.car_type_form, "1");
    }

    @Test
    public void registerCreatesAnInactiveAccountAndRefusesMissingOrUsedData() {
        open();
        tap(R.id.register_btn);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterFragment);
        // Only the plates are emptied, so the error on that field and the missing register request
        // both come from the client-side check.
        fillRegisterForm("nina@example.com");
        fill(R.id.plates_form, "");
        tap(R.id.register_btn);
        assertNotNull(field(R.id.plates_form).getError());
        assertFalse(server.requests().contains("POST /user/register"));

        fill(R.id.plates_form, "DHA-9009");
        tap(R.id.register_btn);
        waitForToast(login.getString(R.string.register_success));
        // Logging in with the new account through the API returns the inactive-account error,
        // which proves that registering does not activate it.
        assertEquals("Your account isnt activated!", API.user().login("nina@example.com", "secret1").getError());

        // After success the screen goes back to the login form, where the register button is
        // tapped again to reach the form.
        waitFor("the login form", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        tap(R.id.register_btn);
        fillRegisterForm("driver@example.com");
        tap(R.id.register_btn);
        // Registering with an email that already exists is refused with the server's message.
        waitForToast("The email has already been taken.");
    }

    @Test
    public void forgotPasswordAnswersForKnownAndUnknownEmails() {
        open();
        tap(R.id.forgot_password_text_btn);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ForgotPasswordFragment);
        // An unknown email still sends the request; the invalid-email toast comes from the
        // server's answer, which the request-log check confirms.
        fill(R.id.email_form, "nobody@example.com");
        tap(R.id.forgot_password_btn);
        waitForToast(login.getString(R.string.forgot_password_invalid_email));
        assertTrue(server.requests().contains("POST /auth/forgot-password"));

        fill(R.id.email_form, "driver@example.com");
        tap(R.id.forgot_password_btn);
        waitForToast(login.getString(R.string.forgot_password_success));
        // A known email shows the success toast and returns to the login form.
        waitFor("the login form", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        // Back before a refused request returns: the answer reaches a detached form.
        tap(R.id.forgot_password_text_btn);
        fill(R.id.email_form, "nobody@example.com");
        // The form is kept so that, after it is detached, the test can still read its task field.
        Object form = login.getSupportFragmentManager().findFragmentById(R.id.container);
        // With the backend lock held, the request cannot be answered, so back replaces the form
        // before the refused answer arrives.
        synchronized (ReflectionHelpers.getField(server, "backend")) {
            tap(R.id.forgot_password_btn);
            login.onBackPressed();
            idle();
        }
        // The task field clears once the late answer is handled; the login form must still be
        // shown, so a detached form's answer does not change the screen.
        waitFor("the refused answer", () -> ReflectionHelpers.getField(form, "mAuthTask") == null);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }
}
