/*
 * Robolectric tests of the login screen's side paths against the stub server: password reset, card
 * registration and the hidden test-mode screen that sets the server URL. Each test launches the
 * login activity, opens the next screen with click() and next() and rotates it once to show that
 * it survives recreation. It then drives each form with wrong input before right input, closing
 * every error dialog through expectDialog(). Each test ends by signing in with the credentials it
 * just set, or through the server it just chose, which shows the change took effect.
 */
package com.renverex.mobilebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.activities.CardRegistrationActivity;
import com.renverex.mobilebanking.activities.ResetPasswordActivity;
import com.renverex.mobilebanking.activities.TestModePreferencesActivity;
import com.renverex.mobilebanking.virgin.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;

import bankstub.StubServer;

/** Forgot password, card registration and the test-mode server URL, from the login screen. */
public class ResetRegisterAndServerUrlTest extends AppTestBase {
    /** The seed's answers by question id, as in AppTestBase. */
    private static final String[] ANSWERS = {"Rex", null, "Wellington", "Kelburn", null};

    @Test
    public void forgotPasswordResetsWithTheServersTokenAndTheNewPasswordSignsIn() {
        AuthorizationActivity login = launch();
        click(login, R.id.login_button_for_forgot_password);
        // A rotation keeps the screen and its step.
        ResetPasswordActivity reset = rotate(next(login, ResetPasswordActivity.class));

        // An unknown username must be refused with the invalid-user dialog before the demo
        // username is tried.
        type(reset, R.id.valid_username_edit_text_for_username, "nobody");
        click(reset, R.id.valid_username_button_for_continue);
        expectDialog(reset.getString(R.string.error_msg_auth_error_invalid_user));

        type(reset, R.id.valid_username_edit_text_for_username, USERNAME);
        click(reset, R.id.valid_username_button_for_continue);
        // The question screen appears only after the server has answered the username check.
        waitFor(() -> reset.findViewById(R.id.reset_password_text_view_security_question) != null);
        String question = ((TextView) reset.findViewById(R.id.reset_password_text_view_security_question)).getText().toString();
        // Looks the answer up by the question's position in securityQuestions, as answerFor() does
        // for the login screen.
        String answer = ANSWERS[Arrays.asList(reset.getResources().getStringArray(R.array.securityQuestions)).indexOf(question)];

        click(reset, R.id.reset_password_button_for_submit);
        // Submitting with every field blank hits the blank-fields check first.
        expectDialog(reset.getString(R.string.alert_message_blank_fields_error));
        pickDate(reset, R.id.reset_password_edit_text_for_date, 12);
        // The field shows the picked date formatted, with month index 3 shown as April.
        assertEquals("Apr 12, 1985", ((EditText) reset.findViewById(R.id.reset_password_edit_text_for_date)).getText().toString());
        type(reset, R.id.reset_password_edit_text_for_answer, "wrong");
        submitReset(reset, "abc", "abc");
        // The length error's text takes the minimum length as a format argument, 6 here, so a
        // three-letter password fails this check.
        expectDialog(String.format(reset.getString(R.string.alert_message_password_length_error), 6));
        submitReset(reset, "NewPass1", "NewPass2");
        expectDialog(reset.getString(R.string.alert_message_different_password_error));
        // The server checks the reset token it gave with the question before the answer and date.
        submitReset(reset, "NewPass1", "NewPass1");
        // With the wrong answer and the right date, the wrong-answer error comes back.
        expectDialog(reset.getString(R.string.error_msg_auth_error_wrong_answer));
        type(reset, R.id.reset_password_edit_text_for_answer, answer);
        pickDate(reset, R.id.reset_password_edit_text_for_date, 13);
        submitReset(reset, "NewPass1", "NewPass1");
        // With the right answer and day 13, the date-of-birth mismatch comes back, so the answer
        // and the date are judged on their own.
        expectDialog(reset.getString(R.string.error_msg_date_of_birth_mismatch));
        pickDate(reset, R.id.reset_password_edit_text_for_date, 12);
        submitReset(reset, "NewPass1", "NewPass1");
        // The success dialog's button closes the reset screen, which the isFinishing check
        // confirms.
        waitFor(() -> dialogText().contains(reset.getString(R.string.alert_message_successful_information_for_reset_password)));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_continue).performClick());
        assertTrue(reset.isFinishing());

        // The new password is used on the same login screen, which stayed open under the reset
        // screen.
        signIn(login, USERNAME, "NewPass1");
    }

    @Test
    public void cardRegistrationChecksEachStepAndTheNewUsernameSignsIn() {
        AuthorizationActivity login = launch();
        click(login, R.id.register);
        // Only the first attempt is rotated; later attempts each open a fresh registration screen
        // from login.
        CardRegistrationActivity first = rotate(next(login, CardRegistrationActivity.class));
        click(first, R.id.registration_step_one_button_for_continue);
        expectDialog(first.getString(R.string.alert_message_blank_fields_error));
        // This card number with day 12 reaches step three, and the final submit is then refused
        // because the card does not match.
        registerUpToStepThree(first, "4263970012341002", 12);
        click(first, R.id.registration_step_three_button_for_submit);
        expectDialog(first.getString(R.string.alert_message_blank_fields_error));
        submitRegistration(first, "newdemo", "abc", "abc");
        expectDialog(String.format(first.getString(R.string.alert_message_password_length_error), 6));
        submitRegistration(first, "newdemo", "Secret12", "Secret13");
        expectDialog(first.getString(R.string.alert_message_different_password_error));
        submitRegistration(first, "newdemo", "Secret12", "Secret12");
        expectDialog(first.getString(R.string.alert_message_failed_information_for_registration_card_match));

        CardRegistrationActivity second = openRegistration(login);
        // The other card number with day 13 fails on the date of birth instead.
        registerUpToStepThree(second, "4263970012341001", 13);
        submitRegistration(second, "newdemo", "Secret12", "Secret12");
        expectDialog(second.getString(R.string.alert_message_failed_information_for_registration_date_of_birth));

        CardRegistrationActivity third = openRegistration(login);
        // The same card number with day 12 succeeds, and the new username then signs in with its
        // password.
        registerUpToStepThree(third, "4263970012341001", 12);
        submitRegistration(third, "newdemo", "Secret12", "Secret12");
        waitFor(() -> dialogText().contains(third.getString(R.string.alert_message_successful_information_for_registration)));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_continue).performClick());
        assertTrue(third.isFinishing());

        signIn(login, "newdemo", "Secret12");
    }

    @Test
    public void longPressOnAnAdSetsTheServerUrlThatTheNextSignInUses() throws Exception {
        AuthorizationActivity login = launch();
        RevMobileApplication app = (RevMobileApplication) login.getApplication();
        TestModePreferencesActivity prefs = rotate(openTestMode(login));
        // The test-mode screen starts out showing the default stub server's address.
        assertEquals("http://localhost:" + StubServer.DEFAULT_PORT, urlField(prefs).getText().toString());

        int port;
        // Binding port 0 and closing the socket yields a free port number, on which a second stub
        // server with the same seed is started.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StubServer other = StubServer.start(port, StubServer.DEFAULT_SEED);
        try {
            String url = "http://localhost:" + port;
            urlField(prefs).setText(url);
            // Pressing back stores the field's URL in the application and closes the screen.
            prefs.onBackPressed();
            assertTrue(prefs.isFinishing());
            assertEquals(url, app.getServerURL());

            // The screen shows the stored URL; leaving it empty keeps that URL.
            prefs = openTestMode(login);
            assertEquals(url, urlField(prefs).getText().toString());
            urlField(prefs).setText("");
            prefs.onBackPressed();
            assertEquals(url, app.getServerURL());

            // With the default server stopped, the sign-in can only succeed through the server at
            // the stored URL.
            server.stop();
            signIn(login, USERNAME, PASSWORD);
        } finally {
            // The second server is stopped even when an assertion fails, so its port is freed.
            other.stop();
        }
    }

    private static TestModePreferencesActivity openTestMode(AuthorizationActivity login) {
        ViewPager ads = (ViewPager) login.findViewById(R.id.view_pager_for_ads);
        // The long-pressed view is the first child of the ad pager's first page; performLongClick
        // returns true only when a listener handled the press.
        assertTrue(((ViewGroup) ads.getChildAt(0)).getChildAt(0).performLongClick());
        return next(login, TestModePreferencesActivity.class);
    }

    private static EditText urlField(Activity prefs) {
        return (EditText) prefs.findViewById(R.id.test_mode_preferences_edit_text_api_url);
    }

    /** Waits for a dialog showing the text and closes it with its button. */
    private static void expectDialog(String text) {
        waitFor(() -> dialogText().contains(text));
        // Closing the dialog with its button and then idling lets the screen take input again for
        // the next step.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_continue).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a day of April 1985 through the field's date picker. */
    private static void pickDate(Activity activity, int field, int day) {
        click(activity, field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 3 is April; the positive button applies the date
        // to the field.
        picker.updateDate(1985, 3, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void submitReset(Activity reset, String password, String confirmation) {
        type(reset, R.id.reset_password_edit_text_for_password, password);
        type(reset, R.id.reset_password_edit_text_for_confirmation, confirmation);
        click(reset, R.id.reset_password_button_for_submit);
    }

    private static CardRegistrationActivity openRegistration(AuthorizationActivity login) {
        click(login, R.id.register);
        return next(login, CardRegistrationActivity.class);
    }

    /** Step one with the seed card's CVC and expiry 2035/09 and the given number, step two with a day of April 1985. */
    @SuppressWarnings("unchecked")
    private static void registerUpToStepThree(Activity reg, String pan, int day) {
        type(reg, R.id.registration_step_one_edit_text_for_card_number, pan);
        type(reg, R.id.registration_step_one_edit_text_for_cvc, "123");
        ((Spinner) reg.findViewById(R.id.registration_step_one_spinner_for_month_expiration)).setSelection(9);
        Spinner years = (Spinner) reg.findViewById(R.id.registration_step_one_edit_text_for_year_expiration);
        // The year spinner's position is looked up from its adapter by the text "2035" rather than
        // given as a fixed index.
        years.setSelection(((ArrayAdapter<String>) years.getAdapter()).getPosition("2035"));
        // Continue on step one leads to step two's date field, and continue on step two leads to
        // step three.
        click(reg, R.id.registration_step_one_button_for_continue);
        pickDate(reg, R.id.registration_step_two_edit_text_for_date_of_birth, day);
        click(reg, R.id.registration_step_two_button_for_continue);
    }

    private static void submitRegistration(Activity reg, String username, String password, String confirmation) {
        type(reg, R.id.registration_step_three_edit_text_for_username, username);
        type(reg, R.id.registration_step_three_edit_text_for_password, password);
        type(reg, R.id.registration_step_three_edit_text_for_confirmation, confirmation);
        click(reg, R.id.registration_step_three_button_for_submit);
    }

    /** Signs in from the login screen that is already open and waits for the accounts screen. */
    private static void signIn(AuthorizationActivity login, String username, String password) {
        type(login, R.id.login_edit_text_for_username, username);
        type(login, R.id.login_edit_text_for_password, password);
        click(login, R.id.login_button_for_login);
        answerQuestion(login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The login screen then starts the menu activity, and the sign-in counts as done once that
        // screen's texts include 1,520.75.
        BaseMenuActivity menu = next(login, BaseMenuActivity.class);
        waitFor(() -> texts(menu.getWindow().getDecorView()).contains("1,520.75"));
    }
}
