/*
 * Drives the money flows reached from the accounts screen against the in-process stub server. Each
 * test signs in, opens a screen from a menu button with open(), presses and types through
 * AppTestBase helpers, confirms dialogs, then checks the balances the accounts screen shows once
 * it is resumed. The private helpers keep no state of their own. They work on Robolectric's shadow
 * dialogs and the main looper, which confirm(), assertPages() and flip() idle so posted work and
 * animations finish before the next check. Server-side effects are read from the UI, or from
 * server.checkDeposits() for cheques.
 */
package com.renverex.mobilebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.activities.LoadMoneyActivity;
import com.renverex.mobilebanking.activities.TransferActivity;
import com.renverex.mobilebanking.activities.VirtualCardActivity;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import bankstub.StubServer;

/** Transfers, Airpoints purchase, load money and the virtual card, reached from the accounts screen. */
public class TransfersAndCardsTest extends AppTestBase {

    @Test
    public void transferBetweenOwnAccounts() throws Exception {
        // With a second prepaid account, a prepaid account still sends only to its own savings.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_SEED)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The accounts sit under customer.person.accounts, the path the stub reads at start.
        // Copying accounts[0] and renaming both ids gives a second prepaid account whose savings
        // the stub's account() lookup can tell apart.
        JsonArray accounts = seed.getAsJsonObject("customer").getAsJsonObject("person").getAsJsonArray("accounts");
        JsonObject second = accounts.get(0).getAsJsonObject().deepCopy();
        second.addProperty("id", "acct-2");
        second.getAsJsonObject("savingsAccount").addProperty("id", "savings-2");
        accounts.add(second);
        // The stub resolves its loadMethods templates beside the seed file, so a server seeded
        // from this temporary file serves none; this test never asks for them.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The running server must stop first to free DEFAULT_PORT, which the new one binds. Its
        // in-memory state is dropped and the edited seed is read fresh.
        server.stop();
        server = StubServer.start(StubServer.DEFAULT_PORT, file.toString());

        BaseMenuActivity menu = signIn();
        TransferActivity transfer = open(menu, R.id.transfer, TransferActivity.class);
        click(transfer, R.id.account_transfer);
        // Only one destination is offered, the source's own savings, not the second account or its
        // savings.
        assertEquals(1, ((Spinner) transfer.findViewById(R.id.dest_account)).getAdapter().getCount());
        // An empty amount, and then one holding only a dot, are stopped by the app itself with
        // invalid_transfer_data. Each dialog is dismissed, since shown() would otherwise find the
        // old one still showing.
        click(transfer, R.id.submit);
        shown(transfer.getString(R.string.invalid_transfer_data)).dismiss();
        type(transfer, R.id.amount, ".");
        click(transfer, R.id.submit);
        shown(transfer.getString(R.string.invalid_transfer_data)).dismiss();

        // 9999 passes the app's own checks and reaches a confirmation, so the refusal comes only
        // after confirm(). The expected wording differs from the stub's INSUFFICIENT_FUNDS
        // sampleMessage ("for this transfer"), so the dialog does not show that message verbatim.
        type(transfer, R.id.amount, "9999");
        click(transfer, R.id.submit);
        confirm();
        shown("There are not enough funds for this transaction.").dismiss();

        // Worked numbers: prepaid goes 1,520.75 − 25.50 = 1,495.25, and savings goes from 5,000.00
        // to 5,025.50.
        type(transfer, R.id.amount, "25.50");
        click(transfer, R.id.submit);
        // The confirmation must list the amount, then From Prepaid To Savings in that order, one
        // text per line; (?s) lets .* cross newlines.
        assertTrue(dialogText(), dialogText().matches("(?s)Confirm transfer\n.*25\\.50\nFrom\nPrepaid\nTo\nSavings\n.*"));
        confirm();
        // The transfer screen finishes on success, and only then is the latest toast read.
        waitFor(transfer::isFinishing);
        assertEquals(transfer.getString(R.string.transfer_successful), ShadowToast.getTextOfLatestToast());
        accountsShow(menu, "NZD 1,495.25", "NZD 5,025.50");

        // From savings back to prepaid: the command goes to the prepaid account, direction toChecking.
        TransferActivity back = open(menu, R.id.transfer, TransferActivity.class);
        click(back, R.id.account_transfer);
        ((Spinner) back.findViewById(R.id.source_account)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        type(back, R.id.amount, "5");
        click(back, R.id.submit);
        assertTrue(dialogText(), dialogText().contains("From\nSavings\nTo\nPrepaid\n"));
        confirm();
        waitFor(back::isFinishing);
        // 1,495.25 + 5.00 = 1,500.25 on prepaid, and 5,025.50 − 5.00 = 5,020.50 on savings.
        accountsShow(menu, "NZD 1,500.25", "NZD 5,020.50");

        // A transfer whose answer is lost is not sent again: the money moves once.
        TransferActivity lost = open(menu, R.id.transfer, TransferActivity.class);
        click(lost, R.id.account_transfer);
        type(lost, R.id.amount, "1");
        click(lost, R.id.submit);
        String url;
        // Port 0 lets the system pick a free port. The socket is open only inside this block,
        // while the app is pointed at it and the confirmation is pressed. The wait ends once the
        // dialog shown last is no longer showing.
        try (ServerSocket dropping = new ServerSocket(0)) {
            url = pointAt(lost, dropping);
            dropAnswers(dropping);
            confirm();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // The value pointAt returned earlier is passed back to it, so the refresh in accountsShow
        // reaches the stub again.
        pointAt(lost, url);
        // Exactly one move of 1.00 happened: 1,500.25 → 1,499.25 and 5,020.50 → 5,021.50. A
        // repeated send would have shown 1,498.25 and 5,022.50.
        accountsShow(menu, "NZD 1,499.25", "NZD 5,021.50");
    }

    @Test
    public void sendMoneyToFriend() throws Exception {
        BaseMenuActivity menu = signIn();
        TransferActivity transfer = open(menu, R.id.transfer, TransferActivity.class);
        click(transfer, R.id.friend_transfer);
        type(transfer, R.id.amount, "10");
        // With an amount but no recipient, the app refuses before any confirmation.
        click(transfer, R.id.submit);
        shown(transfer.getString(R.string.invalid_transfer_data)).dismiss();

        click(transfer, R.id.explanation);
        // The explanation button opens the information help, which must page through
        // friend_transfer_info_copy one text per page.
        assertPages(shown(transfer.getString(R.string.information)), R.array.friend_transfer_info_copy);
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) transfer.findViewById(R.id.recipient)).getInputType());

        type(transfer, R.id.recipient, "0219876543");
        type(transfer, R.id.amount, ".");
        click(transfer, R.id.submit);
        shown(transfer.getString(R.string.invalid_transfer_data)).dismiss();
        // 99999 is refused only after confirmation, with the same app wording as the transfer
        // test; the stub's own message here says "for this payment".
        type(transfer, R.id.amount, "99999");
        click(transfer, R.id.submit);
        confirm();
        shown("There are not enough funds for this transaction.").dismiss();

        type(transfer, R.id.amount, "10");
        click(transfer, R.id.submit);
        // The confirmation writes the amount as NZD10.00 with no space, unlike the "NZD 1,510.75"
        // form on the accounts screen.
        assertTrue(dialogText(), dialogText().contains("NZD10.00\nFrom\nPrepaid\nTo\n0219876543\n"));
        confirm();
        waitFor(transfer::isFinishing);
        // 1,520.75 − 10.00 = 1,510.75 on prepaid.
        accountsShow(menu, "NZD 1,510.75");
    }

    @Test
    public void buyAirpointsForSelfAndForAnotherMember() throws Exception {
        BaseMenuActivity menu = signIn();
        TransferActivity transfer = open(menu, R.id.transfer, TransferActivity.class);
        click(transfer, R.id.airpoints_purchase);
        // Eleven digits go past the largest amount the app accepts. Submit must then open no
        // dialog at all, so the latest dialog is still the same object as before the click.
        type(transfer, R.id.airpoints_amount, "12345678901");
        Dialog none = ShadowDialog.getLatestDialog();
        click(transfer, R.id.submit);
        assertTrue("beyond the largest amount, no confirmation", ShadowDialog.getLatestDialog() == none);
        type(transfer, R.id.airpoints_amount, "100");
        click(transfer, R.id.submit);
        // 100.00 NZD must be confirmed as 100 points.
        assertTrue(dialogText(), dialogText().matches("(?s)Buy points\n100\\.00\nNZD\n100 points\n.*"));
        confirm();
        // Pressing continue on the success dialog finishes the transfer screen, which is checked
        // at once without waiting.
        shown("100 Airpoints purchased.").findViewById(R.id.dialog_button_continue).performClick();
        assertTrue(transfer.isFinishing());
        // 1,520.75 − 100.00 = 1,420.75.
        accountsShow(menu, "NZD 1,420.75");

        // The stored person is read again, so Between accounts offers the balance after the purchase.
        waitFor(() -> ((Person) menu.getApplicationContext().getSystemService("REV_Person"))
                .accounts[0].availableBalance.getValue().doubleValue() == 1420.75);
        // Waiting on the stored person first means the Between accounts source spinner reads
        // 1,420.75 and not the balance from sign-in.
        TransferActivity other = open(menu, R.id.transfer, TransferActivity.class);
        click(other, R.id.account_transfer);
        assertTrue(texts(other.findViewById(R.id.source_account)).contains("1,420.75"));
        // Back leaves the Between accounts form. The same activity is then used to pick Airpoints
        // purchase, and idling runs the posted view change in between.
        other.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(other, R.id.airpoints_purchase);
        type(other, R.id.airpoints_amount, "20");
        // After this click, the test fills in the other member's number and surname fields.
        click(other, R.id.airpoints_purchase_choice);
        type(other, R.id.purchase_other_number, "12345678");
        Dialog before = ShadowDialog.getLatestDialog();
        click(other, R.id.submit);
        assertTrue("no surname, no confirmation", ShadowDialog.getLatestDialog() == before);
        type(other, R.id.purchase_other_surname, "Jones");
        click(other, R.id.submit);
        // For another member, the confirmation adds a member number line after the points.
        assertTrue(dialogText(), dialogText().contains("Buy points for another member\n20.00\nNZD\n20 points\nMember number 12345678\n"));
        confirm();
        // Points bought for another member still come out of prepaid: 1,420.75 − 20.00 = 1,400.75.
        shown("20 Airpoints purchased.");
        accountsShow(menu, "NZD 1,400.75");
    }

    @Test
    public void loadMoneyMethodsAndCheque() throws Exception {
        BaseMenuActivity menu = signIn();
        LoadMoneyActivity load = open(menu, R.id.add_money, LoadMoneyActivity.class);
        ListView list = (ListView) load.findViewById(android.R.id.list);
        // Expected rows: the cheque row first, then one row per name in the load_methods JSON
        // array. Each ends in a newline, the way texts() writes them.
        StringBuilder rows = new StringBuilder(load.getString(R.string.check) + "\n");
        JSONArray methods = new JSONArray(load.getString(R.string.load_methods));
        for (int i = 0; i < methods.length(); i++) {
            rows.append(methods.getJSONObject(i).getString("name")).append('\n');
        }
        assertEquals(rows.toString(), texts(list));

        // The cheque row: no camera app, then one.
        list.getChildAt(0).findViewById(R.id.button).performClick();
        shown(load.getString(R.string.no_camera_available)).dismiss();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registering one resolver for that action makes the next press start it for a result,
        // which is read back from the shadow activity.
        shadowOf(load.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        list.getChildAt(0).findViewById(R.id.button).performClick();
        Intent capture = shadowOf(load).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera's photo goes to the bank as a deposit into this account, held for review.
        Bitmap photo = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        shadowOf(load).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        shown(load.getString(R.string.alert_message_successful_information_for_check_deposit));
        ShadowDialog.getLatestDialog().dismiss();
        // Exactly one deposit reached the stub. Its recorded width of 320 shows the photo was
        // decoded at the width it was sent.
        assertEquals(1, server.checkDeposits().size());
        JsonObject deposit = server.checkDeposits().get(0);
        assertEquals("[acct-1, PENDING_REVIEW, 320]", Arrays.asList(deposit.get("accountId").getAsString(),
                deposit.get("status").getAsString(), deposit.get("width").getAsInt()).toString());

        // The last method row: its template from the stub, filled in by the app.
        list.getChildAt(methods.length()).findViewById(R.id.button).performClick();
        // Idling lets the web view be added before find() looks for it. Its page content comes
        // later, hence the wait for a load.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowWebView web = shadowOf(find(load.getWindow().getDecorView(), WebView.class));
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals(load.getString(R.string.supported_load_methods_base_url), page.baseUrl);
        for (String s : new String[] {"Bank transfer", "38-9001-0234567-00", "389001",
                load.getString(R.string.program_data_program_name), load.getString(R.string.program_data_bank_name)}) {
            assertTrue(s, page.data.contains(s));
        }
        // No "{{" left means every placeholder in the template was filled.
        assertFalse(page.data.contains("{{"));
    }

    @Test
    public void virtualCardFlipCancelAndCreate() throws Exception {
        BaseMenuActivity menu = signIn();
        // A rotation while the card list is not loaded, here because no server answered, loads it.
        // The help dialog shown then is shown again with its pages.
        String url = serverDown(menu);
        VirtualCardActivity unloaded = open(menu, R.id.virtual_card, VirtualCardActivity.class);
        waitFor(() -> dialogText().contains(menu.getString(R.string.alert_title_failed_operation)));
        pointAt(menu, url);
        // The help is opened before the rotation, and the recreated activity must show it again.
        click(unloaded, R.id.vc_btn_help);
        // rotate returns the new activity, which loads the cards now that the stub answers again.
        final VirtualCardActivity card = rotate(unloaded);
        waitFor(() -> card.findViewById(R.id.virtual_card_image_view_pan) != null);
        // The first card's PAN image is kept to compare with the card created later.
        Bitmap first = cardImages(card);
        assertPages(shown(card.getString(R.string.virtual_card_dialog_tittle)), R.array.virtual_card_dialog_pages_information);

        // Three flips: the back side (no PAN view), the front again, then the back again before
        // delete is pressed.
        flip(card);
        assertNull(card.findViewById(R.id.virtual_card_image_view_pan));
        flip(card);
        assertNotNull(card.findViewById(R.id.virtual_card_image_view_pan));
        flip(card);

        click(card, R.id.btn_delete_vcard);
        // Child 1 of the confirm-delete dialog's button container confirms, as the cancellation
        // success dialog that follows shows.
        ViewGroup buttons = (ViewGroup) shown(card.getString(R.string.virtual_card_dialog_label_confirm_delete)).findViewById(R.id.btn_container);
        buttons.getChildAt(1).performClick();
        shown(card.getString(R.string.alert_message_successful_information_for_virtual_card_cancellation)).dismiss();
        // The stub's CancelVirtualCardCommand marks the card DEACTIVATED and not visible. The
        // screen then switches to the no-card view with its create link.
        waitFor(() -> card.findViewById(R.id.virtual_card_text_view_create) != null
                && card.findViewById(R.id.virtual_card_none_container).isShown());
        card.onBackPressed();
        assertTrue("Back leaves the no-card screen", card.isFinishing());

        // A fresh card screen opens on the no-card view. Create sends the creation command, after
        // which the card list shows again.
        final VirtualCardActivity again = open(menu, R.id.virtual_card, VirtualCardActivity.class);
        waitFor(() -> again.findViewById(R.id.virtual_card_text_view_create) != null);
        click(again, R.id.virtual_card_text_view_create);
        shown(again.getString(R.string.alert_message_successful_information_for_virtual_card_creation)).dismiss();
        waitFor(() -> again.findViewById(R.id.virtual_card_image_view_pan) != null
                && again.findViewById(R.id.virtual_card_list_content_container).isShown());
        // The stub's newCard draws random digits after a fixed prefix, so the new PAN image
        // differs from the first card's.
        assertFalse("the new card's own number", cardImages(again).sameAs(first));
    }

    // ---------------------------------------------------------------------------------------

    private BaseMenuActivity signIn() {
        return next(signInThroughQuestion(), BaseMenuActivity.class);
    }

    /**
     * Clicks a button on one screen and returns the activity it started, cast to the given type.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        click(from, button);
        return next(from, type);
    }

    /** Back on the accounts screen (paused while the other screen showed), its cards show these texts. */
    private static void accountsShow(final Activity menu, final String... balances) {
        // Pausing and then resuming by hand runs the menu's resume-time work again before the
        // texts are checked. The check polls because any answer it waits for arrives later.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        waitFor(() -> {
            for (String b : balances) {
                // A balance must end a text, so "NZD 1,495.25" is not matched inside a longer text
                // that merely starts with it.
                if (!texts(menu.getWindow().getDecorView()).contains(b + "\n")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Presses the positive button of the alert dialog shown last. */
    private static void confirm() {
        // performClick returns true only if a click listener ran, so a dialog without a
        // positive-button listener fails here. Idling then runs whatever that listener posted.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a showing dialog whose texts contain the given text. */
    private static Dialog shown(final String text) {
        // A one-element array lets the lambda hand its result out.
        final Dialog[] found = new Dialog[1];
        waitFor(() -> {
            // Every dialog ever shown is scanned, but only showing ones count, and the last match
            // in that list wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A help dialog shows one page per text of the array, turned with its pager. */
    private static void assertPages(Dialog help, int texts) {
        String[] pages = help.getContext().getResources().getStringArray(texts);
        ViewPager pager = (ViewPager) help.findViewById(R.id.vc_dialog_fragment_container);
        assertEquals(pages.length, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            // Jumping without animation and then idling settles the pager on page i.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            View page = null;
            // The page in view is the child whose left edge equals the pager's scroll offset. For
            // example, in a 480-px-wide pager, page 2 sits at left 960 once scrollX is 960.
            for (int k = 0; k < pager.getChildCount(); k++) {
                if (pager.getChildAt(k).getLeft() == pager.getScrollX()) {
                    page = pager.getChildAt(k);
                }
            }
            assertEquals(pages[i] + "\n", texts(page));
        }
        // The help is dismissed so that later shown() calls skip it.
        help.dismiss();
    }

    /** The card front shows its expiry, CVV2 and number images; returns the number's. */
    private static Bitmap cardImages(Activity card) {
        Bitmap image = null;
        for (int id : new int[] {R.id.virtual_card_image_view_expiration_date, R.id.virtual_card_image_view_ccv2,
                R.id.virtual_card_image_view_pan}) {
            // Each image must be a bitmap wider than zero. The loop ends on the PAN, whose bitmap
            // is returned.
            image = ((BitmapDrawable) ((ImageView) card.findViewById(id)).getDrawable()).getBitmap();
            assertTrue(image.getWidth() > 0);
        }
        return image;
    }

    /** Presses the info button of the card side showing and lets the flip animation end. */
    private static void flip(Activity card) {
        click(card, R.id.virtual_card_info);
        // One second of main-looper time lets the flip animation finish before the next view
        // lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
