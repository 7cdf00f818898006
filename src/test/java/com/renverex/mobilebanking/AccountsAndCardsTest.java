/*
 * Runs the banking screens under Robolectric against a StubServer started from a JSON seed. A test
 * signs in through AppTestBase and opens a screen from the home pager. It acts through clicks,
 * typed text and dialog buttons, then waits for the server's answers to appear. The home and
 * card-screen controllers are kept in fields so a test can pause, resume or recreate those
 * activities. reseed restarts the server from an edited copy of the seed before signing in.
 * Failures come from serverDown or a stalled socket, and pointAt restores the address afterwards.
 */
package com.renverex.mobilebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.mobeta.android.dslv.DragSortListView;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.activities.ExchangeActivity;
import com.renverex.mobilebanking.activities.LoadMoneyActivity;
import com.renverex.mobilebanking.activities.ManageAccountActivity;
import com.renverex.mobilebanking.activities.TransferActivity;
import com.renverex.mobilebanking.activities.VirtualCardActivity;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Year;
import java.util.Arrays;
import java.util.Locale;

import bankstub.StubServer;

/** Accounts home, account history, currencies, exchange and the card security screens. */
public class AccountsAndCardsTest extends AppTestBase {

    /**
     * Set by signIn, so the pause and resume in the exchange test act on the menu that signIn
     * returned.
     */
    private ActivityController<BaseMenuActivity> home;
    /**
     * Set by openCard only; the card tests recreate through it and reassign their local variable
     * to what recreate returns.
     */
    private ActivityController<ManageAccountActivity> manageCtl;

    @Test
    public void homeShowsAccountCardsAdsAlertsTileAndOpensActions() throws Exception {
        BaseMenuActivity menu = signIn();
        ViewPager pager = (ViewPager) menu.findViewById(R.id.view_pager);
        waitFor(() -> texts(pager).contains("Opening deposit"));
        shot(menu, "issue5-home");
        // Travel card, savings card, two ads (the second only while not enrolled), alerts tile.
        assertEquals(5, pager.getAdapter().getCount());
        // The string itself is the assertion message, so a failure names the text that was
        // missing.
        for (String s : new String[] {"NZD 1,520.75", "New Zealand Dollar", "US Dollar", "450.00", "Japanese Yen", "20,000",
                "NZD 5,000.00", "Savings balance", "Transfer from prepaid", "Spend in many currencies", "Text alerts",
                "Transaction alerts"}) {
            assertTrue(s, texts(pager).contains(s));
        }
        // Each action button is followed by next, given the activity class that the click should
        // have started.
        click(menu, R.id.add_money);
        next(menu, LoadMoneyActivity.class);
        click(menu, R.id.transfer);
        next(menu, TransferActivity.class);
        click(menu, R.id.virtual_card);
        next(menu, VirtualCardActivity.class);
    }

    @Test
    public void enrolledPersonGetsNoAlertsTileNorAlertsAd() throws Exception {
        // Marking the person as accepted drops the alerts tile and the second ad, so five pages
        // fall to three.
        reseed("\"mobileRegistrationStatus\": \"INITIAL\"", "\"mobileRegistrationStatus\": \"ACCEPTED\"");
        BaseMenuActivity menu = signIn();
        ViewPager pager = (ViewPager) menu.findViewById(R.id.view_pager);
        waitFor(() -> texts(pager).contains("Opening deposit"));
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(texts(pager).contains("Transaction alerts"));
        assertFalse(texts(pager).contains("Text alerts"));
    }

    @Test
    public void historySortsFiltersOpensDetailAndReloadsWithoutDoubling() throws Exception {
        ActivityController<ManageAccountActivity> ctl = openManageAccount(signIn());
        ManageAccountActivity manage = ctl.get();
        // The seed account has eight transactions; every later count is checked against that
        // number.
        waitFor(() -> history(manage).getCount() == 8);
        // firsts holds the expected top row for the first three sorts; the date sort comes last
        // and is checked by its bottom row instead.
        int[] sorts = {R.id.sort_amount, R.id.sort_merchant, R.id.sort_currency, R.id.sort_date};
        String[] firsts = {"Salary Direct deposit", "City Books Books", "Station Kiosk Food"};
        for (int i = 0; i < sorts.length; i++) {
            assertTrue(shadowOf(manage).clickMenuItem(sorts[i]));
            // Trace: for i = 0 to 2, row 0 is compared with firsts[i]; for i = 3, the date sort,
            // row 7 is compared with "ATM fee Fee".
            assertEquals(i < 3 ? firsts[i] : "ATM fee Fee", history(manage).getItem(i < 3 ? 0 : 7).toString());
        }
        // The search view is a private field of the fragment in the container and is reached by
        // reflection through field.
        SearchView search = (SearchView) field(manage.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "mSearchView");
        // false sets the text without submitting it; the list filters on the text alone, from
        // eight rows to one.
        search.setQuery("cafe", false);
        waitFor(() -> history(manage).getCount() == 1);
        assertEquals("Corner Cafe Cafe", history(manage).getItem(0).toString());
        search.setQuery("", false);
        waitFor(() -> history(manage).getCount() == 8);

        ListView list = (ListView) manage.findViewById(android.R.id.list);
        // Searched for rather than fixed, because the row order is whatever the date sort left.
        int salary = 0;
        while (!history(manage).getItem(salary).toString().startsWith("Salary")) {
            salary++;
        }
        // performItemClick with a null view still reaches the list's item click listener with this
        // position.
        list.performItemClick(null, salary, 0);
        waitFor(() -> manage.findViewById(R.id.memo) != null);
        String detail = texts(manage.findViewById(R.id.fragment_container));
        shot(manage, "issue5-transaction-detail");
        // The lines are date and time, sign, amount, description and merchant; the date part is
        // matched by pattern, not as literal text.
        assertTrue(detail, detail.matches("[A-Z][a-z]+ \\d+, \\d{4} - \\d\\d:\\d\\d [AP]M\n\\+\nNZD 2,000.00\nDirect deposit\nSalary\n"));
        manage.onBackPressed();
        waitFor(() -> manage.findViewById(android.R.id.list) != null && history(manage).getCount() == 8);

        // A rotation on the detail returns to the history.
        ((ListView) manage.findViewById(android.R.id.list)).performItemClick(null, salary, 0);
        waitFor(() -> manage.findViewById(R.id.memo) != null);
        // recreate returns a new activity from the same controller; the old manage reference is
        // not used after this.
        ManageAccountActivity rotated = ctl.recreate().get();
        waitFor(() -> rotated.findViewById(android.R.id.list) != null && history(rotated).getCount() == 8);

        // Leaving the screen and coming back loads the history again into the same list.
        Object before = history(rotated).getItem(0);
        // A stop and restart of the same activity, not a recreation; a new item object at row 0
        // shows the rows were loaded again.
        ctl.pause().stop().restart().start().resume();
        waitFor(() -> history(rotated).getCount() > 0 && history(rotated).getItem(0) != before);
        // Eight, not sixteen: the reload replaced the rows instead of adding to them.
        assertEquals(8, history(rotated).getCount());
    }

    @Test
    public void currenciesAddRemoveAndReorderReadBackFromServer() throws Exception {
        ActivityController<ManageAccountActivity> ctl = openManageAccount(signIn());
        ManageAccountActivity manage = ctl.get();
        // Without the program (maximum number of currencies), for no server answered, adding is
        // refused; without a server, adding a currency closes its spinner and says so.
        String url = serverDown(manage);
        click(manage, R.id.currencies);
        click(manage, R.id.add_currency);
        waitFor(() -> dialogText().contains(manage.getString(R.string.alert_message_generic_error)));
        closeDialog();
        // pointAt restores the address that serverDown returned; switching to history and back
        // reloads the currencies while the server answers.
        pointAt(manage, url);
        click(manage, R.id.history);
        click(manage, R.id.currencies);
        DragSortListView list = (DragSortListView) manage.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        settle(); // the program arrives
        // This time the add gets as far as the picker and fails on the request itself.
        serverDown(manage);
        click(manage, R.id.add_currency);
        pick("British Pound");
        waitFor(() -> dialogText().contains(manage.getString(R.string.error)));
        closeDialog();
        pointAt(manage, url);
        // This remove ends at the currency_has_funds refusal before any picker value is chosen.
        click(manage, R.id.remove_currency);
        waitFor(() -> dialogText().contains(manage.getString(R.string.currency_has_funds)));
        closeDialog();

        click(manage, R.id.add_currency);
        pick("British Pound");
        waitFor(() -> list.getAdapter().getCount() == 5);
        click(manage, R.id.add_currency);
        pick("Euro");
        waitFor(() -> list.getAdapter().getCount() == 6);
        shot(manage, "issue5-currencies");
        click(manage, R.id.add_currency);
        // Six currencies is the program's maximum, so a seventh add is refused.
        waitFor(() -> dialogText().contains(manage.getString(R.string.max_currencies_reached)));
        closeDialog();

        click(manage, R.id.remove_currency);
        pick("British Pound");
        // GBP must leave both the count and the row texts.
        waitFor(() -> list.getAdapter().getCount() == 5 && !texts(list).contains("GBP"));
        serverDown(manage);
        click(manage, R.id.remove_currency);
        pick("Euro");
        waitFor(() -> dialogText().contains(manage.getString(R.string.error)));
        closeDialog();
        pointAt(manage, url);

        // change_order turns on reordering and shows the confirm button that sends the new order.
        click(manage, R.id.change_order);
        assertEquals(View.VISIBLE, manage.findViewById(R.id.confirm).getVisibility());
        list.moveItem(1, 3); // what a finished drag of the USD row onto the fourth row calls
        // Trace: starting from NZD, USD, AUD, JPY, EUR, USD leaves index 1 and lands at index 3,
        // which gives NZD, AUD, JPY, USD, EUR, the order checked below.
        click(manage, R.id.confirm);
        // The person the app fetches again after the change carries the saved order.
        waitFor(() -> Arrays.asList("NZD", "AUD", "JPY", "USD", "EUR").equals(
                Arrays.asList(((Person) manage.getApplicationContext().getSystemService("REV_Person")).accounts[0].drawdownOrder)));
        // A rotation on the currencies returns to the screen's first tab.
        assertTrue(ctl.recreate().get().findViewById(R.id.fragment_container).isShown());
    }

    @Test
    public void currenciesOfAnAccountWithoutPurses() throws Exception {
        // Renaming the purseAccounts key leaves the account without purses as the app reads it;
        // the list still shows one row, and removing it is refused.
        reseed("\"purseAccounts\": [", "\"closedPurses\": [");
        ManageAccountActivity manage = openManageAccount(signIn()).get();
        click(manage, R.id.currencies);
        assertEquals(1, ((DragSortListView) manage.findViewById(R.id.list)).getAdapter().getCount());
        click(manage, R.id.remove_currency);
        waitFor(() -> dialogText().contains(manage.getString(R.string.currency_has_funds)));
    }

    @Test
    public void exchangeConvertsBothWaysAndMovesExactCents() throws Exception {
        BaseMenuActivity menu = signIn();
        ViewPager pager = (ViewPager) menu.findViewById(R.id.view_pager);
        waitFor(() -> texts(pager).contains("NZD 1,520.75"));
        // The view with the sliding menu's left id inside the pager is the button that starts
        // ExchangeActivity.
        assertTrue(pager.findViewById(com.slidingmenu.lib.R.id.left).performClick());
        // Paused while the exchange is in front and resumed later, so that the new balances show.
        home.pause();
        ExchangeActivity exchange = next(menu, ExchangeActivity.class);
        click(exchange, R.id.source_account);
        chooseRow(0); // NZD 1,520.75
        click(exchange, R.id.dest_account);
        chooseRow(0); // USD 450.00
        TextView rate = (TextView) exchange.findViewById(R.id.exchange_rate);
        // The rate these traces use is 1 NZD = 0.6039 USD.
        waitFor(() -> rate.getText().toString().equals("NZD 1.00 = USD 0.60390"));
        // Amounts keep their decimal point where the locale writes a comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            type(exchange, R.id.amount_received, "61.00");
            // Trace: 61.00 / 0.6039 = 101.0101..., shown to the cent as 101.01 NZD.
            assertEquals("101.01", text(exchange, R.id.amount_sent));
            type(exchange, R.id.amount_sent, "19.99");
            // Trace: 19.99 x 0.6039 = 12.071961, shown as 12.07 USD.
            assertEquals("12.07", text(exchange, R.id.amount_received));
        } finally {
            // Restored in finally so a failed assertion cannot leave the German locale in place
            // for later tests.
            Locale.setDefault(locale);
        }
        shot(exchange, "issue5-exchange");

        click(exchange, R.id.submit);
        // 200 ms of looper time opens the confirmation without letting its countdown run far.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The countdown runs from 0:20 and the dialog repeats the amounts.
        assertTrue(dialogText(), dialogText().matches("(?s).*\n0:(20|19)\n.*") && dialogText().contains("19.99\n"));
        shot(confirm, "issue5-exchange-confirm");
        // Confirming sends the exchange; on success the activity closes and a toast is shown.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(exchange::isFinishing);
        assertEquals(exchange.getString(R.string.exchange_successful), ShadowToast.getTextOfLatestToast());

        // Balances after the move: 1,520.75 - 19.99 = 1,500.76 NZD and 450.00 + 12.07 = 462.07
        // USD.
        home.resume();
        // 19.99 NZD leave as 1999 cents; 19.99 x 0.6039 = 12.07 USD arrive.
        waitFor(() -> texts(pager).contains("NZD 1,500.76") && texts(pager).contains("462.07"));
    }

    @Test
    public void reportLostCardThenOrderReplacement() throws Exception {
        // The person's updates then carry an account without its number.
        reseed("\"accountNumber\": \"1000234567\",", "");
        // The seed edit removes the number line together with its comma, so the JSON stays valid.
        ManageAccountActivity first = openCard(signIn(), "************1001");
        // A report that fails after a rotation leaves the rotated screen working.
        String url;
        // A bound socket that is never read keeps the report request waiting; closing it at the
        // end of try makes that request fail after the activity has been recreated.
        try (ServerSocket stalled = new ServerSocket(0)) {
            // pointAt returns the address that was in use before, and it is restored once the
            // failure has settled.
            url = pointAt(first, stalled);
            reportLost(first);
            // first now names the recreated activity, on which the rest of the test runs.
            first = manageCtl.recreate().get();
        }
        settle();
        pointAt(first, url);
        ManageAccountActivity manage = showCard(first, "************1001");
        reportLost(manage);
        // reportLost chose the lost option; this dialog asks to confirm it.
        waitFor(() -> dialogText().contains(manage.getString(R.string.security_dialog_button_for_yes)));
        clickInDialog(manage.getString(R.string.security_dialog_button_for_yes));
        waitFor(() -> dialogText().contains(manage.getString(R.string.alert_message_successful_information_for_report)));
        closeDialog();
        // The reported card leaves the list and the replacement, still to be activated, joins it.
        ListView cards = (ListView) manage.findViewById(android.R.id.list);
        waitFor(() -> cards.getAdapter().getCount() == 2 && !texts(cards).contains("1001") && texts(cards).contains("8842"));
        shot(manage, "issue5-cards-after-replacement");
    }

    @Test
    public void activateCardChecksBlankAndWrongDetails() throws Exception {
        ManageAccountActivity first = openCard(signIn(), "************8842");
        // A card that is still to be activated has no report button.
        assertEquals(View.GONE, first.findViewById(R.id.report_card_button_for_report).getVisibility());
        // A refusal that arrives after a rotation leaves the rotated screen working.
        String url;
        try (ServerSocket stalled = new ServerSocket(0)) {
            url = pointAt(first, stalled);
            openActivation(first);
            // 999 is the wrong CVC for this card; 456, typed later, is accepted.
            fillActivation(first, "999");
            click(first, R.id.registration_step_one_button_for_continue);
            first = manageCtl.recreate().get();
            release(stalled);
        }
        settle();
        pointAt(first, url);
        ManageAccountActivity manage = showCard(first, "************8842");
        openActivation(manage);
        // Nothing is typed in the fresh activation screen, so the blank-fields check answers.
        click(manage, R.id.registration_step_one_button_for_continue);
        waitFor(() -> dialogText().contains(manage.getString(R.string.alert_message_blank_fields_error)));
        closeDialog();
        fillActivation(manage, "999");
        shot(manage, "issue5-activate");
        click(manage, R.id.registration_step_one_button_for_continue);
        waitFor(() -> dialogText().contains(manage.getString(R.string.error_msg_card_details_mismatch)));
        closeDialog();
        // Only the CVC is retyped; the number and expiry stay as filled.
        type(manage, R.id.registration_step_one_edit_text_for_cvc, "456");
        click(manage, R.id.registration_step_one_button_for_continue);
        waitFor(() -> manage.getString(R.string.activated_card).equals(ShadowToast.getTextOfLatestToast()));
        // Back on the card's screen, which reads the activated card back: report and PIN, no activation.
        waitFor(() -> manage.findViewById(R.id.report_card_button_for_report).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, manage.findViewById(R.id.report_card_button_for_activate).getVisibility());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.report_card_button_for_change_pin).getVisibility());
    }

    @Test
    public void changePinChecksFieldsAndOldPin() throws Exception {
        ManageAccountActivity manage = openCard(signIn(), "************1001");
        click(manage, R.id.report_card_button_for_change_pin);
        waitFor(() -> manage.findViewById(R.id.edit_text_confirm) != null);
        shot(manage, "issue5-change-pin");
        // Each row holds the old PIN, new PIN, confirmation and expected message. The rows test
        // blank fields, a two-digit PIN, a mismatched confirmation and the wrong old PIN, then
        // succeed with old PIN 1234.
        String[][] cases = {{"", "", "", manage.getString(R.string.alert_message_blank_fields_error)},
                {"1234", "12", "12", "The PIN must be 4 digits."},
                {"1234", "4321", "4322", manage.getString(R.string.alert_message_failed_information_for_different_pin_error)},
                {"9999", "4321", "4321", manage.getString(R.string.error_msg_auth_error_incorrect_oldpin)},
                {"1234", "4321", "4321", manage.getString(R.string.alert_message_successful_information_for_change_pin)}};
        for (String[] c : cases) {
            type(manage, R.id.edit_text_header, c[0]);
            type(manage, R.id.edit_text_new, c[1]);
            type(manage, R.id.edit_text_confirm, c[2]);
            click(manage, R.id.submit);
            // c is new on each pass of the loop and effectively final, so the lambda can capture
            // it.
            waitFor(() -> dialogText().contains(c[3]));
            closeDialog();
        }
        // Success goes back to the card's screen.
        waitFor(() -> manage.findViewById(R.id.edit_text_confirm) == null);
        assertEquals(View.VISIBLE, manage.findViewById(R.id.report_card_button_for_change_pin).getVisibility());
    }

    // ---------------------------------------------------------------------------------------

    private BaseMenuActivity signIn() {
        // signInThroughQuestion ends on the login activity; the intent that activity started next
        // builds the home, which is kept in home.
        Activity login = signInThroughQuestion();
        home = Robolectric.buildActivity(BaseMenuActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        return home.get();
    }

    /** The travel card's Manage account button; the activity is kept as a controller. */
    private ActivityController<ManageAccountActivity> openManageAccount(BaseMenuActivity menu) {
        ViewPager pager = (ViewPager) menu.findViewById(R.id.view_pager);
        waitFor(() -> texts(pager).contains("NZD 1,520.75"));
        assertTrue(pager.findViewById(R.id.exchange_manage_right).performClick());
        // Robolectric records the started intent without launching it, so the test builds the
        // activity from that intent itself.
        ActivityController<ManageAccountActivity> ctl = Robolectric.buildActivity(ManageAccountActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ctl;
    }

    /** Cards tab, then the card's row: the card's security screen. */
    private ManageAccountActivity openCard(BaseMenuActivity menu, String maskedPan) {
        manageCtl = openManageAccount(menu);
        return showCard(manageCtl.get(), maskedPan);
    }

    private static ManageAccountActivity showCard(ManageAccountActivity manage, String maskedPan) {
        click(manage, R.id.cards);
        ListView cards = (ListView) manage.findViewById(android.R.id.list);
        // Only laid-out children are searched, so the card row must be visible without scrolling;
        // every matching row is clicked.
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView row = (TextView) cards.getChildAt(i).findViewById(R.id.button);
            if (row.getText().toString().equals(maskedPan)) {
                row.performClick();
            }
        }
        waitFor(() -> manage.findViewById(R.id.report_card_button_for_report) != null);
        return manage;
    }

    private static void openActivation(ManageAccountActivity manage) {
        click(manage, R.id.report_card_button_for_activate);
        waitFor(() -> manage.findViewById(R.id.registration_step_one_edit_text_for_cvc) != null);
    }

    /** The seed card's number and expiry, 2034/12, with the CVC. */
    private static void fillActivation(ManageAccountActivity manage, String cvc) {
        // Month index 11 is the twelfth entry, December in a list that starts at January.
        int year = 2034;
        type(manage, R.id.registration_step_one_edit_text_for_card_number, "4263970055558842");
        type(manage, R.id.registration_step_one_edit_text_for_cvc, cvc);
        ((Spinner) manage.findViewById(R.id.registration_step_one_spinner_for_month_expiration)).setSelection(11);
        Spinner years = (Spinner) manage.findViewById(R.id.registration_step_one_edit_text_for_year_expiration);
        // The index 2034 - Y + 1, for current year Y, assumes the year list starts at Y - 1; the
        // assertion below confirms that the selection landed on 2034.
        years.setSelection(year - Year.now().getValue() + 1);
        assertEquals("" + year, years.getSelectedItem());
    }

    private static void reportLost(ManageAccountActivity manage) {
        // Opens the report dialog and picks the lost option; the confirmation that follows is left
        // to the caller.
        click(manage, R.id.report_card_button_for_report);
        waitFor(() -> dialogText().contains(manage.getString(R.string.security_dialog_button_for_report_lost)));
        clickInDialog(manage.getString(R.string.security_dialog_button_for_report_lost));
    }

    /** Writes the window to target/screens once its animations have run. */
    private static void shot(Object window, String name) throws Exception {
        // The decor view covers the whole window, so the same capture works for an activity or a
        // dialog.
        View root = window instanceof Activity ? ((Activity) window).getWindow().getDecorView() : ((Dialog) window).getWindow().getDecorView();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(root, name);
    }

    private static Adapter history(Activity manage) {
        // Looked up on each call because the list is replaced when the fragment or the activity is
        // recreated.
        return ((ListView) manage.findViewById(android.R.id.list)).getAdapter();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Restarts the stub server from the seed with one change. */
    private void reseed(String from, String to) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_SEED)), StandardCharsets.UTF_8);
        // The text to replace must occur in the seed, so an edited seed that lost it fails here
        // instead of changing nothing; replace changes every occurrence.
        assertTrue(from, seed.contains(from));
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The running server is stopped before a new one starts on the default port from the temp
        // file.
        server.stop();
        server = StubServer.start(StubServer.DEFAULT_PORT, file.toString());
    }

    /** Chooses a row of the list dialog shown last. */
    private static void chooseRow(int row) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both the row, and the looper is idled so the effects of the choice
        // land.
        dialog.getListView().performItemClick(null, row, row);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Turns the picker of the dialog shown last to the value and confirms. */
    private static void pick(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        // The picker value is the index of the displayed text, which holds while the picker's
        // minimum is 0.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(value));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void clickInDialog(String label) {
        View button = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        // performClick returns false when the view has no click listener, and that also fails the
        // assertion.
        assertTrue(label, button != null && button.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Every dialog closed this way must carry the app's continue button.
        assertTrue(dialog.findViewById(R.id.dialog_button_continue).performClick());
        waitFor(() -> !dialog.isShowing());
    }

    private static View findText(View view, String text) {
        // Depth-first: the view itself is checked, then each child in order, and the first exact
        // text match wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // The instanceof test ends the loop at once for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
