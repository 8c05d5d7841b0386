/*
 * Drives the wallet screens end to end under Robolectric: signing in, opening the wallet from the
 * menu, adding funds by card, and checking the receipt and the wallet afterwards. The private
 * helpers chain the screens in the order a user meets them. Each taps a control, takes the Intent
 * the screen started through Screens.waitForStarted, and builds the next activity with
 * Screens.open. Results from editor screens are handed back by hand with receiveResult. Dialog
 * messages are read through ShadowAlertDialog, which every reading helper resets before and after
 * it reads.
 */
package com.zensarel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;
import com.zensarel.data.PlanModel;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.IntentKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import static com.zensarel.Screens.CARD_YEAR;
import static com.zensarel.Screens.pick;
import static com.zensarel.Screens.text;
import static com.zensarel.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /**
     * JUnit applies this rule around every test, and rule fields must be public for JUnit to find
     * them.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Test
    public void aNewCustomersWalletIsEmptyAndAddingFundsNeedsAnAmount() {
        // A fresh customer has no money and no wallet code yet, so the balance is zero, the code
        // shows a dash and the barcode section stays hidden.
        MyWallet wallet = openWallet(Session.signInAsNewCustomer("wallet.new@example.com", "Secret#123"));
        assertEquals("$0.00", text(wallet, R.id.wallet_balance));
        assertEquals("-", text(wallet, R.id.bar_code_number));
        assertEquals(View.GONE, wallet.findViewById(R.id.for_using_fund_bar_code_layout).getVisibility());

        wallet.findViewById(R.id.button_add_funds).performClick();
        AddFunds addFunds = Screens.open(Screens.waitForStarted(wallet));
        assertEquals("$0.00", text(addFunds, R.id.wallet_balance));
        // The amount list loads asynchronously, so the test first waits for all three amounts.
        // Only then does it tap next with none picked, which must be refused with the select-fund
        // message.
        Screens.waitUntil(() -> ((RecyclerView) addFunds.findViewById(R.id.recycler_view_add_funds)).getAdapter().getItemCount() == 3);
        assertEquals(addFunds.getString(R.string.select_fund), messageAfter(addFunds, R.id.next_button));
    }

    @Test
    public void fundsAddedByCardAfterChangingTheAmountShowOnTheReceiptAndInTheWallet() {
        // This customer already holds $12.50, and both the receipt and the final balance build on
        // that amount.
        MyWallet wallet = openWallet(Session.signInWithCustomer("wallet.smith@example.com", "Secret#123", "R1002", "1111"));
        FundsConfirmation confirmation = confirmationFor(wallet, "Add $20", "4111111111111111");
        assertEquals("$20.00", text(confirmation, R.id.text_funds_value));
        assertEquals("12/" + CARD_YEAR, text(confirmation, R.id.text_view_expiry_date));

        // Editing the amount starts the amount picker. Robolectric does not run it by itself, so
        // the test opens the started Intent and later delivers its result to the confirmation with
        // receiveResult.
        confirmation.findViewById(R.id.edit_fund_amount).performClick();
        Intent amounts = Shadows.shadowOf(confirmation).getNextStartedActivity();
        UpdateFunds update = Screens.open(amounts);
        // Picking the amount already chosen still leaves confirm asking for a selection. Only the
        // $50 choice with its $5 bonus goes through.
        pick(update, R.id.recycler_view_update_funds, "Add $20");
        assertEquals(update.getString(R.string.select_fund), messageAfter(update, R.id.button_confirm));
        pick(update, R.id.recycler_view_update_funds, "Add $50 (+$5 bonus)");
        update.findViewById(R.id.button_confirm).performClick();
        Shadows.shadowOf(confirmation).receiveResult(amounts, Shadows.shadowOf(update).getResultCode(), Shadows.shadowOf(update).getResultIntent());
        assertEquals("$50.00", text(confirmation, R.id.text_funds_value));

        // Receipt arithmetic: $12.50 held + $50.00 added + $5.00 bonus = $67.50. The same total
        // and wallet code must then reappear in the wallet.
        FundsSuccess receipt = pay(confirmation);
        assertEquals("$12.50", text(receipt, R.id.existing_wallet_bal));
        assertEquals("$50.00", text(receipt, R.id.funds_added_amount));
        assertEquals("$5.00", text(receipt, R.id.bonus_added_amount));
        assertEquals("$67.50", text(receipt, R.id.total_balance_amount));
        assertEquals("W00001002", text(receipt, R.id.bar_code_number));

        receipt.findViewById(R.id.ok_button).performClick();
        // OK on the receipt starts the menu, and the wallet is reopened and reread from there.
        MyWallet after = openWallet(Screens.open(Screens.waitForStarted(receipt)));
        assertEquals("$67.50", text(after, R.id.wallet_balance));
        assertEquals("W00001002", text(after, R.id.bar_code_number));
        assertEquals(View.VISIBLE, after.findViewById(R.id.for_using_fund_bar_code_layout).getVisibility());
        // The barcode image is drawn after its layout becomes visible, so the test polls until the
        // ImageView has a drawable.
        Screens.waitUntil(() -> ((ImageView) after.findViewById(R.id.barcode_image)).getDrawable() != null);
    }

    @Test
    public void aDeclinedCardShowsTheServersMessageAndTheCorrectedCardPaysTheSameSale() {
        MyWallet wallet = openWallet(Session.signInAsNewCustomer("wallet.declined@example.com", "Secret#123"));
        // This card number is one the backend declines. The confirmation stays open and its dialog
        // shows the server's own text.
        FundsConfirmation confirmation = confirmationFor(wallet, "Add $20", "4000000000000002");
        assertEquals("Your card was declined.", messageAfterConfirm(confirmation));
        // The editor shows the entered number grouped by dashes. Replacing it and confirming must
        // let the same confirmation pay.
        correctCard(confirmation, "4000-0000-0000-0002", "4242424242424242");

        FundsSuccess receipt = pay(confirmation);
        // With no prior balance the total is just the $20 added. No bonus comes with this amount,
        // so the bonus row stays hidden.
        assertEquals("$0.00", text(receipt, R.id.existing_wallet_bal));
        assertEquals("$20.00", text(receipt, R.id.total_balance_amount));
        assertEquals(View.GONE, receipt.findViewById(R.id.bonus_added_layout).getVisibility());
        // the code the declined sale reserved: a new sale would have reserved another
        assertEquals("W00001003", text(receipt, R.id.bar_code_number));
    }

    @Test
    public void aSaleStartedElsewhereAfterADeclineIsDroppedAndTheNextConfirmOpensANewOne() throws Exception {
        MyWallet wallet = openWallet(Session.signInWithCustomer("wallet.twice@example.com", "Secret#123", "R1002", "1111"));
        FundsConfirmation confirmation = confirmationFor(wallet, "Add $20", "4000000000000002");
        assertEquals("Your card was declined.", messageAfterConfirm(confirmation));
        // The customer id stored at sign-in tells the request below whose sale to start, as if
        // another device had started one after the decline.
        String customerId = DRBPreference.getInstance(confirmation).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        HttpURLConnection elsewhere = (HttpURLConnection) new URL("http://127.0.0.1:8089/dev/sale").openConnection();
        elsewhere.setRequestMethod("PUT");
        elsewhere.setDoOutput(true);
        // The request starts one item of amount 10 in slot 21 for the same customer. The 200 check
        // makes sure that sale exists before the app confirms again.
        elsewhere.getOutputStream().write(("{\"Customer\":{\"Id\":" + customerId
                + "},\"SaleRequest\":{\"Items\":[{\"SlotNumber\":21,\"Quantity\":1,\"Amount\":10}]}}").getBytes("UTF-8"));
        assertEquals(200, elsewhere.getResponseCode());

        correctCard(confirmation, "4000-0000-0000-0002", "4242424242424242");
        // The first confirm after the card change meets the other sale and reports it. The second
        // confirm, in pay, then goes through to the receipt.
        assertEquals(confirmation.getString(R.string.msg_another_sale), messageAfterConfirm(confirmation));
        FundsSuccess receipt = pay(confirmation);
        // The totals count only the $20 added to the $12.50 held: $12.50 + $20.00 = $32.50.
        assertEquals("$12.50", text(receipt, R.id.existing_wallet_bal));
        assertEquals("$32.50", text(receipt, R.id.total_balance_amount));
    }

    @Test
    public void theAmountListOpenedWithoutAnAmountListsThemWithNoneSelected() {
        Session.signInAsNewCustomer("wallet.amounts@example.com", "Secret#123");
        // The screen is built directly with no amount in its Intent. It must still load all three
        // amounts, with none selected.
        UpdateFunds update = Robolectric.buildActivity(UpdateFunds.class).setup().get();
        Screens.waitUntil(() -> ((RecyclerView) update.findViewById(R.id.recycler_view_update_funds)).getAdapter().getItemCount() == 3);
        assertEquals(update.getString(R.string.select_fund), messageAfter(update, R.id.button_confirm));
    }

    @Test
    public void bothCardFormsWalkTheirMessagesAndHandTheCardOn() {
        // The card form is started as AddFunds would start it, with the add-funds purpose and a
        // $20 plan, so its next button leads to the funds confirmation.
        Intent fromAddFunds = new Intent(RuntimeEnvironment.getApplication(), EnterCardDetails.class)
                .putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.ADD_FUNDS.getKey())
                .putExtra(IntentKeys.PLAN_DETAIL.getKey(), new PlanModel("WALLET 20", "41", "Add $20", "", "", "20", "", true, "0"));
        EnterCardDetails enter = Robolectric.buildActivity(EnterCardDetails.class, fromAddFunds).setup().get();
        walkMessages(enter, R.id.next_button);
        // After the message walk, the form must have started FundsConfirmation with a card map
        // carrying the number and zip that were finally accepted.
        Intent confirm = Shadows.shadowOf(enter).getNextStartedActivity();
        assertEquals(FundsConfirmation.class.getName(), confirm.getComponent().getClassName());
        assertEquals("4111111111111111", card(confirm).get("AcctNum"));
        assertEquals("78704", card(confirm).get("ZipCode"));

        HashMap<String, String> entered = card(confirm);
        // The editor gets that same map and must show it formatted. It is then emptied field by
        // field so the same message walk applies to it.
        Intent fromConfirmation = new Intent(RuntimeEnvironment.getApplication(), EditEnteredCardDetails.class)
                .putExtra(IntentKeys.CARD_DETAIL.getKey(), entered);
        EditEnteredCardDetails edit = Robolectric.buildActivity(EditEnteredCardDetails.class, fromConfirmation).setup().get();
        assertEquals("4111-1111-1111-1111", text(edit, R.id.credit_card_number));
        assertEquals(CARD_YEAR, text(edit, R.id.yy));
        for (int id : new int[]{R.id.credit_card_number, R.id.mm, R.id.yy, R.id.cvv, R.id.editText_zip_code}) {
            type(edit, id, "");
        }
        walkMessages(edit, R.id.confirm_button);
        // The walk ends on the same values the map already holds, so the editor must hand back a
        // map equal to the one it was given, along with its result code.
        assertEquals(102, Shadows.shadowOf(edit).getResultCode());
        assertEquals(entered, card(Shadows.shadowOf(edit).getResultIntent()));
    }

    /** From the menu's Home tab to MyWallet, once it has read the wallet. */
    private static MyWallet openWallet(Activity menu) {
        // The wallet button appears only once the menu's Home content is laid out, so the wait
        // must come before the click.
        Screens.waitUntil(() -> menu.findViewById(R.id.button_wallet) != null);
        menu.findViewById(R.id.button_wallet).performClick();
        MyWallet wallet = Screens.open(Screens.waitForStarted(menu));
        // A non-empty balance is the sign that the wallet has been read, so callers can assert on
        // it at once.
        Screens.waitUntil(() -> ((TextView) wallet.findViewById(R.id.wallet_balance)).length() > 0);
        return wallet;
    }

    /** Add funds, pick the amount, enter the card: the confirmation screen, once it shows them. */
    private static FundsConfirmation confirmationFor(MyWallet wallet, String amount, String cardNumber) {
        wallet.findViewById(R.id.button_add_funds).performClick();
        AddFunds addFunds = Screens.open(Screens.waitForStarted(wallet));
        pick(addFunds, R.id.recycler_view_add_funds, amount);
        addFunds.findViewById(R.id.next_button).performClick();
        EnterCardDetails card = Screens.open(Screens.waitForStarted(addFunds));
        type(card, R.id.credit_card_number, cardNumber);
        type(card, R.id.mm, "12");
        type(card, R.id.yy, CARD_YEAR);
        type(card, R.id.cvv, "123");
        type(card, R.id.editText_zip_code, "78704");
        card.findViewById(R.id.next_button).performClick();
        // The confirmation fills in its amount after it opens, and waiting for that text keeps
        // later assertions from racing the load.
        FundsConfirmation confirmation = Screens.open(Screens.waitForStarted(card));
        Screens.waitUntil(() -> ((TextView) confirmation.findViewById(R.id.text_funds_value)).length() > 0);
        return confirmation;
    }

    /** Confirms and returns the server's message, once it shows. */
    private static String messageAfterConfirm(FundsConfirmation confirmation) {
        // Resetting first keeps a dialog from an earlier step from being taken as this answer. The
        // reply comes from the server, so the method polls until a dialog appears.
        ShadowAlertDialog.reset();
        confirmation.findViewById(R.id.button_confirm).performClick();
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Dismissing and resetting leaves no dialog behind for the next check.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    /** The card editor, opened from the confirmation with the card entered, returns another number. */
    private static void correctCard(FundsConfirmation confirmation, String shown, String cardNumber) {
        confirmation.findViewById(R.id.edit_credit_card).performClick();
        Intent cardEditor = Shadows.shadowOf(confirmation).getNextStartedActivity();
        EditEnteredCardDetails edit = Screens.open(cardEditor);
        // The dash-formatted number shows that the editor received the card already entered.
        assertEquals(shown, text(edit, R.id.credit_card_number));
        type(edit, R.id.credit_card_number, cardNumber);
        edit.findViewById(R.id.confirm_button).performClick();
        Shadows.shadowOf(confirmation).receiveResult(cardEditor, Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
        // For a 16-digit number, substring(12) gives its last four digits, e.g. 4242 for the
        // corrected card, and the confirmation's masked number must end with them. A number
        // shorter than 12 characters would make substring throw.
        assertTrue(text(confirmation, R.id.text_view_cc_card_number).endsWith(cardNumber.substring(12)));
    }

    private static FundsSuccess pay(FundsConfirmation confirmation) {
        // Once the card is acceptable, the confirm tap is expected to start the receipt screen,
        // which is then opened.
        confirmation.findViewById(R.id.button_confirm).performClick();
        return Screens.open(Screens.waitForStarted(confirmation));
    }

    /** Fills an empty card form field by field, checking each message on the way. */
    private static void walkMessages(Activity form, int next) {
        // Order matters here. Each step fixes only the field the last message complained about, so
        // the next tap brings up the form's next check.
        Calendar now = Calendar.getInstance();
        assertEquals(form.getString(R.string.val_enter_card_number), messageAfter(form, next));
        // This 16-digit number fails the card-number check, while the number typed next passes it.
        type(form, R.id.credit_card_number, "4111111111111112");
        assertEquals(form.getString(R.string.val_valid_card_number), messageAfter(form, next));
        type(form, R.id.credit_card_number, "4111111111111111");
        assertEquals(form.getString(R.string.val_month), messageAfter(form, next));
        // 13 is past the last month, so it must be refused as a month.
        type(form, R.id.mm, "13");
        assertEquals(form.getString(R.string.val_card_exp_month), messageAfter(form, next));
        type(form, R.id.mm, "12");
        assertEquals(form.getString(R.string.val_year), messageAfter(form, next));
        // The two-digit form of last year is an expired year.
        type(form, R.id.yy, String.valueOf((now.get(Calendar.YEAR) - 1) % 100));
        assertEquals(form.getString(R.string.val_card_val_year), messageAfter(form, next));
        // Calendar.MONTH counts from 0, so typing its value as a 1-based month gives last month;
        // in March, for example, it types 2. In January it would type 0, which is no month, so the
        // check is skipped.
        if (now.get(Calendar.MONTH) > Calendar.JANUARY) {
            // this year, but last month
            type(form, R.id.mm, String.valueOf(now.get(Calendar.MONTH)));
            type(form, R.id.yy, String.valueOf(now.get(Calendar.YEAR) % 100));
            assertEquals(form.getString(R.string.val_card_val_date), messageAfter(form, next));
            type(form, R.id.mm, "12");
        }
        // CARD_YEAR together with month 12 gets past every date check.
        type(form, R.id.yy, CARD_YEAR);
        assertEquals(form.getString(R.string.val_cvv), messageAfter(form, next));
        // Two digits are too short for a CVV.
        type(form, R.id.cvv, "12");
        assertEquals(form.getString(R.string.val_card_valid_cvv), messageAfter(form, next));
        type(form, R.id.cvv, "123");
        assertEquals(form.getString(R.string.val_zip), messageAfter(form, next));
        // Four digits fail the zip length check, while five digits pass it.
        type(form, R.id.editText_zip_code, "7870");
        assertEquals(form.getString(R.string.val_zip_length), messageAfter(form, next));
        type(form, R.id.editText_zip_code, "78704");
        // With every field valid, the tap must raise no dialog. The screen it starts is left for
        // the caller to read.
        form.findViewById(next).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Unlike messageAfterConfirm, this does not wait. The click must raise the dialog before it
     * returns, as local validation does; otherwise the latest dialog is null and reading it fails.
     */
    private static String messageAfter(Activity form, int next) {
        ShadowAlertDialog.reset();
        form.findViewById(next).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = Shadows.shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    /**
     * getSerializableExtra returns a Serializable, so the map the screens put in is cast back
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, String> card(Intent intent) {
        return (HashMap<String, String>) intent.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
    }
}
