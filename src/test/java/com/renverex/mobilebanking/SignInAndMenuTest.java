/*
 * Robolectric tests of sign-in against the stub server held in the inherited server field: form
 * errors, a wrong password, a restarted server, repeated wrong answers to the question, reuse and
 * refusal of the bypass token, and the SSO path. The tests also cover the side menu and its tabs
 * across recreation, logout, the session-timeout alarm and the Get a card link. menuFrom turns the
 * intent started by the login screen into a BaseMenuActivity driven by an ActivityController, so a
 * test can pause, resume or recreate it. The shadow AlarmManager returned by alarms() lets tests
 * read, fire and count scheduled alarms. newSessionTimer clears the session timer's static
 * instance before each test.
 */
package com.renverex.mobilebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.fragments.AccountViewFragment;
import com.renverex.mobilebanking.fragments.LoginFragment;
import com.renverex.mobilebanking.fragments.SettingsFragment;
import com.renverex.mobilebanking.fragments.SupportFragment;
import com.renverex.mobilebanking.helpers.logic.PreferencesHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.service.SessionManagerService;
import com.renverex.mobilebanking.virgin.R;
import com.renverex.mobilebanking.widget.ProfileDrawable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.logging.Logger;

import bankstub.StubServer;

/** Sign-in variants, the side menu and its tabs, logout, the session timeout and Get a card. */
public class SignInAndMenuTest extends AppTestBase {

    /** Held as a logging setup holds it, so that a level the app gives it stays set. */
    private static final Logger WIRE_LOG = Logger.getLogger("org.apache.http.wire");

    /**
     * Clearing the static sInstance field through reflection keeps an instance left by an earlier
     * test from being reused, so the alarms checked here are the ones this test scheduled.
     */
    @Before
    public void newSessionTimer() throws Exception {
        // The session timer is a process-wide instance holding the AlarmManager of its process.
        Field instance = SessionManagerService.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void loginFormErrorsWrongPasswordAndBlockedQuestion() throws Exception {
        final AuthorizationActivity activity = launch();
        // The number of dialogs shown so far is recorded, so the check below can prove the empty
        // form raised no loading dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(activity, R.id.login_button_for_login);
        settle();
        // An empty form puts errors on the fields themselves instead of sending a request.
        assertEquals("Please enter your username.", edit(activity, R.id.login_edit_text_for_username).getError().toString());
        assertEquals("Please enter your password.", edit(activity, R.id.login_edit_text_for_password).getError().toString());
        assertEquals("no request, no loading dialog", dialogs, ShadowDialog.getShownDialogs().size());

        type(activity, R.id.login_edit_text_for_username, USERNAME);
        type(activity, R.id.login_edit_text_for_password, "Wrong1");
        click(activity, R.id.login_button_for_login);
        waitFor(() -> dialogText().contains("The username or password is incorrect."));
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "signin-wrong-password");
        // After a wrong password the password field is cleared.
        assertEquals("", edit(activity, R.id.login_edit_text_for_password).getText().toString());
        closeDialog();

        // A restarted server has closed the kept-alive connection; the first tap still signs in.
        server.stop();
        // Starting on the same port and seed gives the app the same address and data, while its
        // earlier connection is gone.
        server = StubServer.start(StubServer.DEFAULT_PORT, StubServer.DEFAULT_SEED);
        type(activity, R.id.login_edit_text_for_password, PASSWORD);
        click(activity, R.id.login_button_for_login);
        // The wait also ends on a failure dialog; the assertion then shows that dialog's text as
        // its message.
        waitFor(() -> activity.findViewById(R.id.security_question_edit_text_for_answer) != null || dialogText().contains("could not"));
        assertNotNull(dialogText(), activity.findViewById(R.id.security_question_edit_text_for_answer));
        // An answer that fails after a rotation leaves the rotated question screen as it is.
        final AuthorizationActivity asked;
        String url;
        // A socket on a free port accepts connections but never answers, so the answer request
        // stays pending across the rotation; closing the socket at the end of the try block ends
        // that request after the rotation.
        try (ServerSocket stalled = new ServerSocket(0)) {
            url = pointAt(activity, stalled);
            click(activity, R.id.security_question_button_for_continue);
            asked = rotate(activity);
        }
        settle();
        // The URL returned by the first pointAt is restored, so the later answers reach the stub
        // server.
        pointAt(asked, url);
        // Five wrong answers each come back from the server as incorrect.
        for (int attempt = 1; attempt <= 5; attempt++) {
            type(asked, R.id.security_question_edit_text_for_answer, "wrong");
            click(asked, R.id.security_question_button_for_continue);
            waitFor(() -> dialogText().contains("The answer is incorrect."));
            closeDialog();
        }
        // The sixth try uses the correct answer, so any request that were sent would sign in;
        // instead the block message shows at once.
        type(asked, R.id.security_question_edit_text_for_answer, answerFor(asked));
        click(asked, R.id.security_question_button_for_continue);
        assertTrue(dialogText().contains("Temporarily blocked from authentication"));
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "signin-blocked");
        settle();
        // No activity was started, which shows the sixth answer never reached the server.
        assertNull("the sixth answer is not sent", shadowOf(asked).peekNextStartedActivity());
    }

    @Test
    public void signInAgainUsesBypassTokenAndAsksWhenServerRefusesIt() throws Exception {
        signIn();
        // The first sign-in stored a bypass token in the preferences.
        String token = new PreferencesHelper(RuntimeEnvironment.getApplication()).getString("bypassToken");
        assertFalse(token.isEmpty());

        final AuthorizationActivity again = launch();
        // The username from the last sign-in is filled in already.
        assertEquals(USERNAME, edit(again, R.id.login_edit_text_for_username).getText().toString());
        type(again, R.id.login_edit_text_for_password, PASSWORD);
        click(again, R.id.login_button_for_login);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // With a valid token, the password alone leads to the menu without a question.
        assertNull("no question", again.findViewById(R.id.security_question_edit_text_for_answer));
        next(again, BaseMenuActivity.class);

        // A token the server does not accept forces the question again.
        new PreferencesHelper(again).setString("bypassToken", "expired-token");
        final AuthorizationActivity third = launch();
        type(third, R.id.login_edit_text_for_password, PASSWORD);
        click(third, R.id.login_button_for_login);
        waitFor(() -> third.findViewById(R.id.security_question_edit_text_for_answer) != null);
        screenshot(third.getWindow().getDecorView(), "signin-6007-question");
        answerQuestion(third);
        waitFor(() -> shadowOf(third).peekNextStartedActivity() != null);
        final BaseMenuActivity menu = next(third, BaseMenuActivity.class);
        waitFor(() -> texts(menu.getWindow().getDecorView()).contains("1,520.75"));
        String renewed = new PreferencesHelper(third).getString("bypassToken");
        // After answering, the stored token is replaced by a new one.
        assertFalse(renewed.isEmpty() || renewed.equals("expired-token"));
    }

    @Test
    public void ssoTokenThenAuthenticateSsoSignsIn() throws Exception {
        final AuthorizationActivity activity = launch();
        type(activity, R.id.login_edit_text_for_username, USERNAME);
        type(activity, R.id.login_edit_text_for_password, PASSWORD);
        // The request manager is held by the application under the REQUEST_MANAGER name.
        RequestManager requests = (RequestManager) activity.getApplicationContext().getSystemService(RevMobileApplication.REQUEST_MANAGER);
        // A one-element array lets the handler store the token; it stays null until a successful
        // answer arrives, which the wait below depends on.
        final String[] token = new String[1];
        requests.requestSSOAccessToken(USERNAME, PASSWORD, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                token[0] = response.optString("access_token");
            }
        });
        waitFor(() -> token[0] != null);
        LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.authentication_secondary_fragment_container);
        // The token is passed to the login fragment directly instead of through the form, and the
        // question follows as in a normal sign-in.
        login.sendAuthenticationSSORequest(token[0]);
        answerQuestion(activity);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final BaseMenuActivity menu = next(activity, BaseMenuActivity.class);
        waitFor(() -> texts(menu.getWindow().getDecorView()).contains("1,520.75"));
        screenshot(menu.getWindow().getDecorView(), "signin-sso");
    }

    @Test
    public void sideMenuShowsPersonRowsAndOneFragmentPerTab() throws Exception {
        // The controller is kept so that the menu can be recreated at the end.
        ActivityController<BaseMenuActivity> controller = signIn();
        final BaseMenuActivity menu = controller.get();
        assertEquals("Anna Smith", ((TextView) menu.findViewById(R.id.menu_user_name)).getText().toString());
        // The photo is loaded later, so the wait lasts until the view holds a ProfileDrawable.
        waitFor(() -> ((ImageView) menu.findViewById(R.id.menu_user_photo)).getDrawable() instanceof ProfileDrawable);

        assertFalse(menu.getSlidingMenu().isMenuShowing());
        // The home button opens the menu, and pressing it again closes it.
        shadowOf(menu).clickMenuItem(android.R.id.home);
        assertTrue(menu.getSlidingMenu().isMenuShowing());
        ListView list = (ListView) menu.findViewById(R.id.menu_list);
        String[] labels = {"Accounts", "Settings", "Help", "Log out"};
        int[] icons = {R.drawable.icn_menu_accounts, R.drawable.icn_menu_settings, R.drawable.icn_menu_help, R.drawable.icn_menu_logout};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
            // Each icon is matched by the drawable resource it was created from.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
            // Only the first row, Accounts, is activated at the start.
            assertEquals(i == 0, row.isActivated());
        }
        screenshot(menu.getWindow().getDecorView(), "menu-open");
        shadowOf(menu).clickMenuItem(android.R.id.home);
        assertFalse(menu.getSlidingMenu().isMenuShowing());

        // Switching between tabs repeatedly checks that each switch replaces the fragment instead
        // of adding another.
        showsOnly(menu, 0, AccountViewFragment.class);
        pick(menu, BaseMenuActivity.MENU_SETTINGS);
        screenshot(menu.getWindow().getDecorView(), "tab-settings");
        showsOnly(menu, 1, SettingsFragment.class);
        pick(menu, BaseMenuActivity.MENU_ACCOUNTS);
        screenshot(menu.getWindow().getDecorView(), "tab-accounts-again");
        showsOnly(menu, 0, AccountViewFragment.class);
        pick(menu, BaseMenuActivity.MENU_SETTINGS);
        showsOnly(menu, 1, SettingsFragment.class);
        pick(menu, BaseMenuActivity.MENU_HELP);
        screenshot(menu.getWindow().getDecorView(), "tab-help");
        showsOnly(menu, 2, SupportFragment.class);
        // Recreating the activity keeps the Help tab and its marked row.
        BaseMenuActivity rotated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        showsOnly(rotated, 2, SupportFragment.class);
    }

    @Test
    public void logoutReturnsToLoginAndStopsTimer() throws Exception {
        BaseMenuActivity menu = signIn().get();
        // Signing in scheduled the session alarm, and logging out must remove it.
        assertTrue(alarms().peekNextScheduledAlarm() != null);
        pick(menu, BaseMenuActivity.MENU_LOGOUT);
        assertTrue(menu.isFinishing());
        AuthorizationActivity login = next(menu, AuthorizationActivity.class);
        assertTrue(login.findViewById(R.id.login_button_for_login).isShown());
        // A normal logout shows no sign-out message.
        assertFalse(dialogText().contains("signed out"));
        assertNull(alarms().peekNextScheduledAlarm());
        screenshot(login.getWindow().getDecorView(), "logout");
    }

    @Test
    public void sessionTimeoutSignsOutNowOrOnNextResume() throws Exception {
        ActivityController<BaseMenuActivity> controller = signIn();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        // The alarm is due five minutes after scheduling: 300000 ms, allowing up to 10 s to pass
        // before this line runs.
        assertTrue("five minutes: " + delay, delay > 290000 && delay <= 300000);
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-out screen is started from the application context, so its intent is read from
        // the application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from that intent is what makes it show the sign-out dialog.
        AuthorizationActivity login = Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("You have been signed out."));
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "timeout-visible");

        // Not visible: the alarm only flags the sign-out; the next screen that resumes performs it.
        final AuthorizationActivity again = launch();
        // The bypass token from the first sign-in lets this one go straight to the menu.
        type(again, R.id.login_edit_text_for_password, PASSWORD);
        click(again, R.id.login_button_for_login);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        controller = menuFrom(again);
        controller.pause();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // While the menu is paused, firing the alarm starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        controller.resume();
        // Resuming performs the sign-out that the alarm flagged, so the menu finishes and opens
        // login.
        assertTrue(controller.get().isFinishing());
        next(controller.get(), AuthorizationActivity.class);
        assertTrue(dialogText().contains("You have been signed out."));
    }

    @Test
    public void getCardOpensEnrolmentLink() throws Exception {
        AuthorizationActivity activity = launch();
        screenshot(activity.getWindow().getDecorView(), "get-card");
        click(activity, R.id.get_card);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link is read from the app's own string resource, so the check follows any change to
        // that URL.
        assertEquals(activity.getString(R.string.program_features_mobile_enrollment_url), intent.getDataString());
    }

    /** Signs in through the question and brings up the accounts screen, keeping its lifecycle. */
    private ActivityController<BaseMenuActivity> signIn() {
        // The login activity is not kept here; only the menu's controller is returned.
        return menuFrom(signInThroughQuestion());
    }

    private static ActivityController<BaseMenuActivity> menuFrom(AuthorizationActivity login) {
        // The intent the login screen started is read and replayed, so the menu gets the same
        // extras the app gave it.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(BaseMenuActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BaseMenuActivity> controller = Robolectric.buildActivity(BaseMenuActivity.class, intent).setup();
        // Idling runs the work the menu queued while it was set up.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the side menu with the home button and clicks the row. */
    private static void pick(BaseMenuActivity menu, int position) {
        shadowOf(menu).clickMenuItem(android.R.id.home);
        ListView list = (ListView) menu.findViewById(R.id.menu_list);
        // Here the item id passed is the position itself.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab's fragment is the only view in the container, its row is marked and the menu closed. */
    private static void showsOnly(BaseMenuActivity menu, int row, Class<? extends Fragment> type) {
        ViewGroup container = (ViewGroup) menu.findViewById(R.id.fragment_container);
        Fragment shown = menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(type, shown.getClass());
        // A single child that is the shown fragment's own view means no earlier tab's view is left
        // in the container.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) == shown.getView());
        ListView list = (ListView) menu.findViewById(R.id.menu_list);
        // The tab's row is activated, and the menu has closed after the choice.
        assertTrue(list.getAdapter().getView(row, null, list).isActivated());
        assertFalse(menu.getSlidingMenu().isMenuShowing());
    }


    private static ShadowAlarmManager alarms() {
        // A shadow of the application's AlarmManager, used to read, fire and check the session
        // alarm.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static EditText edit(AuthorizationActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app's dialogs use their own continue button, so it is found by id rather than as an
        // AlertDialog button.
        dialog.findViewById(R.id.dialog_button_continue).performClick();
        // Idling lets the dialog close before the next attempt.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
