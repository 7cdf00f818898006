/*
 * Robolectric tests that sign in, then open the Settings and Help tabs of the side menu, or the
 * accounts pager's alerts tile, and drive each screen they lead to through its local checks and
 * the server's answers. Messages the screen raises by itself are asserted straight after the
 * click. Messages that depend on a server answer are polled with waitFor. The private helpers at
 * the end handle menu navigation, form filling and dialog buttons, and each one idles the main
 * looper after acting so that queued UI work has run before the next assertion. signIn stores the
 * login activity in a field so that signOutAndIn can type into it again after logging out.
 */
package com.renverex.mobilebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.activities.OtherSettingsActivity;
import com.renverex.mobilebanking.fragments.AirnzYAPEnrollmentFragment;
import com.renverex.mobilebanking.helpers.adapters.CardPagerAdapter;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Settings and Help tabs of the side menu, and the screens they open. */
public class SettingsAndHelpTest extends AppTestBase {

    /**
     * Set by signIn and read by signOutAndIn, so signOutAndIn only works in a test that called
     * signIn first.
     */
    private AuthorizationActivity login;

    /** Lets answers still on their way arrive while the server runs, not in the next test. */
    @After
    public void letRequestsFinish() {
        settle();
    }

    @Test
    public void contactInfoIsEditedAndReadBack() throws Exception {
        BaseMenuActivity menu = signIn();
        OtherSettingsActivity screen = openSetting(menu, R.id.settings_contact_info);
        EditText email = (EditText) screen.findViewById(R.id.contact_info_edit_text_mail);
        // The contact screen opens filled with the signed-in person's address, and its fields stay
        // disabled until the edit button is pressed.
        assertEquals("anna.smith@example.com", email.getText().toString());
        assertFalse(email.isEnabled());

        // The same button first enables the fields and, pressed again, submits them, so every
        // round below starts with a click that reopens editing.
        click(screen, R.id.contact_info_button_for_edit);
        assertTrue(email.isEnabled());
        type(screen, R.id.contact_info_edit_text_mail, "");
        click(screen, R.id.contact_info_button_for_edit);
        // An empty field is caught on the device before any request, so the dialog is already
        // showing and no wait is needed.
        assertTrue(dialogText().contains("Please fill in all fields."));

        // The server refuses a malformed address.
        click(screen, R.id.contact_info_button_for_edit);
        type(screen, R.id.contact_info_edit_text_mail, "anna");
        click(screen, R.id.contact_info_button_for_edit);
        // This message only comes back with the server's answer, so it is polled rather than
        // asserted at once.
        waitFor(() -> dialogText().contains("The email address is not valid."));

        click(screen, R.id.contact_info_button_for_edit);
        type(screen, R.id.contact_info_edit_text_mail, "anna@example.org");
        type(screen, R.id.contact_info_edit_text_mobile_phone, "0229876543");
        click(screen, R.id.contact_info_button_for_edit);
        waitFor(() -> dialogText().contains("Your contact information has been updated."));

        // The person was read again from /v1/me: a new contact screen shows the new values.
        OtherSettingsActivity again = openSetting(menu, R.id.settings_contact_info);
        // A fresh activity is read here rather than the one that was edited, so the values must
        // come from the person held by the app, not from the old fields.
        assertEquals("anna@example.org", text(again, R.id.contact_info_edit_text_mail));
        assertEquals("0229876543", text(again, R.id.contact_info_edit_text_mobile_phone));
        screenshot(again.getWindow().getDecorView(), "settings_contact_info");
    }

    @Test
    public void mailingAddressShowsAddressLinesAndSupport() throws Exception {
        BaseMenuActivity menu = signIn();
        openTab(menu, BaseMenuActivity.MENU_SETTINGS);
        click(menu, R.id.settings_mailing_address);
        // The address view shows one part per line, joined by newlines in the order the six parts
        // appear here.
        assertEquals("PO Box 1234\nTe Aro\nWellington\nWellington\n6142\nNZ", text(menu, R.id.address));
        assertEquals("To change your mailing address, call customer support on 0800 123 456.",
                text(menu, R.id.mailing_secondary_information));
        screenshot(menu.getWindow().getDecorView(), "settings_mailing_address");
    }

    @Test
    public void changeUsernameChecksFieldsAndNewNameSignsIn() throws Exception {
        BaseMenuActivity menu = signIn();
        OtherSettingsActivity screen = openSetting(menu, R.id.settings_change_username);
        // Submitting with every field empty fails locally with the fill-in message.
        click(screen, R.id.submit);
        assertTrue(dialogText().contains("Please fill in all fields."));

        // fill takes the current password first, then the new value and its confirmation; here the
        // two new values differ, which is checked without a request.
        fill(screen, PASSWORD, "anna2", "anna3");
        assertTrue(dialogText().contains("The usernames do not match."));

        // A matching pair with a wrong current password gets past the local checks, so its
        // rejection is awaited from the server.
        fill(screen, "wrong", "anna2", "anna2");
        waitFor(() -> dialogText().contains("The current password is not correct."));

        fill(screen, PASSWORD, "anna2", "anna2");
        waitFor(() -> dialogText().contains("Your username has been changed."));
        // Once pending work has finished, the success dialog is still the latest one and the
        // settings screen has not been closed behind it.
        settle();
        assertTrue(dialogText().contains("Your username has been changed."));
        assertFalse("Other settings shows beneath the dialog", screen.isFinishing());
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "settings_change_username");

        // Signing in with the new username proves the change took effect on the server.
        signOutAndIn(menu, "anna2", PASSWORD);
    }

    @Test
    public void changePasswordChecksFieldsAndNewPasswordSignsIn() throws Exception {
        BaseMenuActivity menu = signIn();
        OtherSettingsActivity screen = openSetting(menu, R.id.settings_change_password);
        // The local checks run in the order asserted: empty fields, then length ("Short" has 5
        // characters, under the 6 required), then a mismatch.
        fill(screen, PASSWORD, "", "");
        assertTrue(dialogText().contains("Please fill in all fields."));
        fill(screen, PASSWORD, "Short", "Short");
        assertTrue(dialogText().contains("The password must be at least 6 characters."));
        fill(screen, PASSWORD, "Password2", "Password3");
        assertTrue(dialogText().contains("The passwords do not match."));

        fill(screen, "wrong", "Password2", "Password2");
        waitFor(() -> dialogText().contains("The current password is not correct."));

        fill(screen, PASSWORD, "Password2", "Password2");
        waitFor(() -> dialogText().contains("Your password has been changed."));
        assertFalse("Other settings shows beneath the dialog", screen.isFinishing());
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "settings_change_password");

        // The old password would no longer pass, so signing in with "Password2" shows the change
        // was saved.
        signOutAndIn(menu, USERNAME, "Password2");
    }

    @Test
    public void otherSettingsSetAlertsAndTimeZone() throws Exception {
        BaseMenuActivity menu = signIn();
        final OtherSettingsActivity screen = openSetting(menu, R.id.settings_other_settings);
        // The YAP button stays hidden while the person is not enrolled in mobile alerts.
        assertEquals(View.GONE, screen.findViewById(R.id.yap).getVisibility());

        click(screen, R.id.alerts);
        click(screen, R.id.email);
        // The checkbox alone does not prove the change, so the wait reads the alert type held on
        // the person's first account after the server answered.
        waitFor(() -> "EMAIL".equals(person(screen).accounts[0].alertType));
        assertTrue(((CheckBox) screen.findViewById(R.id.email)).isChecked());

        // SMS alerts need YAP enrolment first: the box stays off and enrolment is offered.
        click(screen, R.id.sms);
        // The box is turned back off at once because SMS needs enrolment first.
        assertFalse(((CheckBox) screen.findViewById(R.id.sms)).isChecked());
        assertTrue(dialogText().contains("You need to enrol in mobile alerts first."));
        screenshot(screen.getWindow().getDecorView(), "settings_alerts");
        // Accepting the offer leads to the enrolment form, which enrol fills and submits.
        pressDialogButton();
        enrol(screen);
        // Enrolment returns to the alerts screen; opened again from Other settings, SMS can be chosen.
        screen.onBackPressed();
        // Idling lets the back navigation finish before the wait polls for the YAP button.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> screen.findViewById(R.id.yap).getVisibility() == View.VISIBLE);
        click(screen, R.id.alerts);
        click(screen, R.id.sms);
        waitFor(() -> "SMS".equals(person(screen).accounts[0].alertType));
        // Email and SMS are exclusive: choosing SMS clears the email box.
        assertFalse(((CheckBox) screen.findViewById(R.id.email)).isChecked());
        // With no server answering, each box's request closes its spinner and tells so.
        String url = serverDown(screen);
        // Each box is clicked once; its generic error dialog is closed before the next box is
        // tried.
        for (int box : new int[] {R.id.email, R.id.sms}) {
            click(screen, box);
            waitFor(() -> dialogText().contains(screen.getString(R.string.alert_message_generic_error)));
            pressDialogButton();
        }
        // The server address is restored before the timezone steps and the settle that runs after
        // the test.
        pointAt(screen, url);

        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(screen, R.id.timezone);
        CheckBox time = (CheckBox) screen.findViewById(R.id.time);
        // Local time is on by default.
        assertTrue(time.isChecked());
        click(screen, R.id.time);
        // Passing true as the default means the assertion only holds if false was actually stored
        // under display_local_time.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("display_local_time", true));
        screenshot(screen.getWindow().getDecorView(), "settings_timezone");
    }

    @Test
    public void yapEnrolFromAccountsTile() throws Exception {
        BaseMenuActivity menu = signIn();
        // Without carriers, for no server answered, enrolment asks for one.
        String url = serverDown(menu);
        OtherSettingsActivity unloaded = openAlertsTile(menu);
        type(unloaded, R.id.pin, "12345");
        type(unloaded, R.id.confirm_pin, "12345");
        click(unloaded, R.id.submit);
        assertTrue(dialogText().contains("Choose your mobile carrier."));
        // The server address is restored, so the next alerts screen can load its carriers.
        pointAt(menu, url);

        OtherSettingsActivity screen = openAlertsTile(menu);
        final Spinner carriers = (Spinner) screen.findViewById(R.id.carrier);
        // The stub server's carrier list has three entries; waiting for them makes sure a carrier
        // is selected before submitting.
        waitFor(() -> carriers.getAdapter() != null && carriers.getAdapter().getCount() == 3);
        type(screen, R.id.phone, "0211234567");
        type(screen, R.id.pin, "12345");
        // "12345" against "12346" fails on the mismatch check before any length check.
        type(screen, R.id.confirm_pin, "12346");
        click(screen, R.id.submit);
        assertTrue(dialogText().contains("The PINs do not match."));
        // Matching four-digit PINs fail the five-digit rule, which is also local.
        type(screen, R.id.pin, "1234");
        type(screen, R.id.confirm_pin, "1234");
        click(screen, R.id.submit);
        assertTrue(dialogText().contains("The PIN must be 5 digits."));
        // The server refuses a short number.
        type(screen, R.id.phone, "021");
        type(screen, R.id.pin, "12345");
        type(screen, R.id.confirm_pin, "12345");
        click(screen, R.id.submit);
        waitFor(() -> dialogText().contains("The phone number is not valid."));
        screenshot(screen.getWindow().getDecorView(), "yap_enroll");

        enrol(screen);
        // Enrolling from the tile closes the YAP screen, unlike enrolling from Other settings,
        // which returns to the alerts page.
        assertTrue(screen.isFinishing());
        // Registration status is read from the shared person once the server has accepted it.
        waitFor(() -> person(screen).getMobileRegistrationStatus() == Person.MobileRegistrationStatus.ACCEPTED);
        // Other settings now offer the YAP button.
        OtherSettingsActivity other = openSetting(menu, R.id.settings_other_settings);
        assertEquals(View.VISIBLE, other.findViewById(R.id.yap).getVisibility());
    }

    @Test
    public void yapSettingsChangePinAndUnenrol() throws Exception {
        BaseMenuActivity menu = signIn();
        // Enrolling through the tile first is what lets the YAP button appear in Other settings.
        enrol(openAlertsTile(menu));
        final OtherSettingsActivity screen = openSetting(menu, R.id.settings_other_settings);
        // The button's visibility follows the server's answer, so it is awaited.
        waitFor(() -> screen.findViewById(R.id.yap).getVisibility() == View.VISIBLE);
        click(screen, R.id.yap);

        click(screen, R.id.change_pin);
        final TextView question = (TextView) screen.findViewById(R.id.question);
        // The security question is loaded from the server, so the wait lasts until the view shows
        // non-empty text.
        waitFor(() -> question.getText().length() > 0);
        String answer = yapAnswer(screen, question);
        // Prefixing "not " makes sure the answer cannot match.
        type(screen, R.id.answer, "not " + answer);
        click(screen, R.id.continue_button);
        changePin(screen);
        // The wrong answer is only reported after the new PIN is submitted.
        waitFor(() -> dialogText().contains("The answer is incorrect."));

        // Back on the question screen a new question is asked.
        screen.onBackPressed();
        // Idling finishes the back navigation before a new question is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        // The question view is looked up again rather than reused, so the wait reads the view now
        // on screen.
        final TextView newQuestion = (TextView) screen.findViewById(R.id.question);
        waitFor(() -> newQuestion.getText().length() > 0);
        type(screen, R.id.answer, yapAnswer(screen, newQuestion));
        screenshot(screen.getWindow().getDecorView(), "yap_security_question");
        click(screen, R.id.continue_button);
        changePin(screen);
        // A successful change shows the YAP settings page again, where the unenroll button is
        // found, and raises a toast.
        waitFor(() -> screen.findViewById(R.id.unenroll) != null);
        assertEquals("PIN changed", ShadowToast.getTextOfLatestToast());

        click(screen, R.id.unenroll);
        assertTrue(dialogText().contains("Stop mobile alerts for this account?"));
        pressDialogButton();
        // The null check covers the moment when the YAP button is not in the layout while the
        // screens change; the wait ends once it is present and hidden again.
        waitFor(() -> screen.findViewById(R.id.yap) != null
                && screen.findViewById(R.id.yap).getVisibility() == View.GONE);
    }

    @Test
    public void helpShowsSupportNumberAndAbout() throws Exception {
        BaseMenuActivity menu = signIn();
        openTab(menu, BaseMenuActivity.MENU_HELP);
        // The support number may be in any text view of the Help tab, so all texts of the window
        // are searched.
        assertTrue(texts(menu.getWindow().getDecorView()).contains("0800 123 456"));
        screenshot(menu.getWindow().getDecorView(), "help");

        click(menu, R.id.support_about);
        assertEquals("Version 1.0", text(menu, R.id.version));
        screenshot(menu.getWindow().getDecorView(), "help_about");
        // links and urls are parallel arrays: the link at index i must open the URL at index i.
        int[] links = {R.id.terms_conditions, R.id.privacy_policy, R.id.app_terms};
        String[] urls = {"https://www.example.com/legal/terms.html", "https://www.example.com/legal/privacy.html",
                "https://www.example.com/legal/appTerms.html"};
        for (int i = 0; i < links.length; i++) {
            click(menu, links[i]);
            // getNextStartedActivity takes the intent off the queue, so each round sees only the
            // intent its own click started.
            Intent view = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }

    // ------------------------------------------------------------------------------------------

    private BaseMenuActivity signIn() {
        // The login activity is kept for signOutAndIn; the menu activity it started is returned.
        login = signInThroughQuestion();
        return next(login, BaseMenuActivity.class);
    }

    /** Opens the side menu and clicks its row, as a user would. */
    private static void openTab(BaseMenuActivity menu, int position) {
        // toggle opens the sliding menu so its list is laid out before the row is clicked.
        menu.toggle();
        ListView list = (ListView) menu.findViewById(R.id.menu_list);
        // A row view built fresh by the adapter is passed together with its position and item id,
        // as a real tap would supply them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Idling commits the fragment change that the click queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Going through the Settings tab each time lets this work whichever tab is showing; the
     * started OtherSettingsActivity is returned.
     */
    private static OtherSettingsActivity openSetting(BaseMenuActivity menu, int row) {
        openTab(menu, BaseMenuActivity.MENU_SETTINGS);
        click(menu, row);
        return next(menu, OtherSettingsActivity.class);
    }

    /** Swipes the accounts pager to the alerts tile and presses its button. */
    private static OtherSettingsActivity openAlertsTile(BaseMenuActivity menu) {
        // The alerts tile is found by its fragment type rather than a fixed index, so its place in
        // the pager can change.
        ViewPager pager = (ViewPager) menu.findViewById(R.id.view_pager);
        CardPagerAdapter cards = (CardPagerAdapter) pager.getAdapter();
        for (int i = 0; i < cards.getCount(); i++) {
            Fragment card = cards.getItem(i);
            if (card instanceof AirnzYAPEnrollmentFragment) {
                pager.setCurrentItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                // performClick returns true only when the button has a click listener, so a tile
                // without one fails here.
                assertTrue(card.getView().findViewById(R.id.button).performClick());
                return next(menu, OtherSettingsActivity.class);
            }
        }
        // Reached only when no page of the pager is an enrolment fragment.
        throw new AssertionError("no alerts tile");
    }

    /** Enrols on the YAP screen that shows, and waits for the server's answer. */
    private static void enrol(final Activity screen) {
        final Spinner carriers = (Spinner) screen.findViewById(R.id.carrier);
        // The carrier spinner must have entries before submitting; otherwise the local check asks
        // for a carrier.
        waitFor(() -> carriers.getAdapter() != null && carriers.getAdapter().getCount() > 0);
        type(screen, R.id.phone, "0211234567");
        type(screen, R.id.pin, "12345");
        type(screen, R.id.confirm_pin, "12345");
        click(screen, R.id.submit);
        // Enrolment ends in one of two ways: the tile's screen finishes, or the form is replaced
        // and its carrier view is gone.
        waitFor(() -> screen.isFinishing() || screen.findViewById(R.id.carrier) == null);
    }

    /** Presses the positive button of the alert dialog shown last. */
    private static void pressDialogButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button queued, such as dismissing the dialog or opening the next
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Submits the same new PIN twice, used after the security question has been answered.
     */
    private static void changePin(Activity screen) {
        type(screen, R.id.pin, "54321");
        type(screen, R.id.confirm_pin, "54321");
        click(screen, R.id.submit);
    }

    private static String yapAnswer(Activity screen, TextView question) {
        // The entries line up with the positions of the securityQuestions array; the answer is
        // chosen by finding the asked question's text in that array.
        String[] answers = {"Rex", null, "Wellington", "Kelburn", null};
        return answers[Arrays.asList(screen.getResources().getStringArray(R.array.securityQuestions)).indexOf(question.getText().toString())];
    }

    /** Fills the three fields of the username or password screen and submits. */
    private static void fill(Activity screen, String password, String value, String confirm) {
        // Current password, new value, then confirmation, in the order the screen's fields are
        // laid out.
        type(screen, R.id.edit_text_header, password);
        type(screen, R.id.edit_text_new, value);
        type(screen, R.id.edit_text_confirm, confirm);
        click(screen, R.id.submit);
    }

    /** Logs out from the side menu and signs in again on the login screen with new details. */
    private void signOutAndIn(BaseMenuActivity menu, String username, String password) {
        // Logging out finishes the menu and starts AuthorizationActivity; the test then types into
        // the login activity kept from signIn.
        openTab(menu, BaseMenuActivity.MENU_LOGOUT);
        assertTrue(menu.isFinishing());
        assertEquals(AuthorizationActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        type(login, R.id.login_edit_text_for_username, username);
        type(login, R.id.login_edit_text_for_password, password);
        click(login, R.id.login_button_for_login);
        // A returning user may be let in on the bypass token without a question.
        waitFor(() -> login.findViewById(R.id.security_question_edit_text_for_answer) != null
                || shadowOf(login).peekNextStartedActivity() != null);
        // No started activity means the question screen appeared, so it is answered before waiting
        // again.
        if (shadowOf(login).peekNextStartedActivity() == null) {
            answerQuestion(login);
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        }
        final BaseMenuActivity again = next(login, BaseMenuActivity.class);
        // The balance appears once the accounts have loaded on the new menu screen.
        waitFor(() -> texts(again.getWindow().getDecorView()).contains("1,520.75"));
    }

    /** Writes the screen as it stands once the fragment transitions have ended. */
    private static Person person(Activity activity) {
        // The person is held by the application and obtained by asking its context for the
        // "REV_Person" service.
        return (Person) activity.getApplicationContext().getSystemService("REV_Person");
    }

    private static String text(Activity activity, int id) {
        // Reads a view's current text as a string; the id must belong to a TextView or one of its
        // subclasses.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
