/*
 * Robolectric tests of buying and using vacuum time against the test backend. They cover package
 * choice, card entry, changing the package or card on the confirmation screen, declined payments,
 * the bought code's barcode and balance, and the car wash's switch that hides the feature. The
 * helpers chain the purchase screens in order: openVacuumTime from a menu, confirmationFor through
 * AddVacuumTime and EnterCardDetails, then pay. pay returns the success screen once its barcode is
 * drawn. Shared helpers such as pick, type, text, message and balanceOf come from Screens.
 */
package com.zensarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.zensarel.Screens.CARD_YEAR;
import static com.zensarel.Screens.balanceOf;
import static com.zensarel.Screens.message;
import static com.zensarel.Screens.pick;
import static com.zensarel.Screens.text;
import static com.zensarel.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VacuumTimeJobsTest {

    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Test
    public void vacuumTimeBoughtByCardAfterChangingThePackageShowsItsCodeAsABarcode() throws Exception {
        VacuumTimeActivity mine = openVacuumTime(Session.signInAsNewCustomer("vacuum.buy@example.com", "Secret#123"));
        VacuumTimeConfirmation confirmation = confirmationFor(mine, "10 Minutes Vacuum", "4111111111111111");
        // The 10-minute package costs $3.00. The expiry reads month 12 with the CARD_YEAR typed in
        // confirmationFor.
        assertEquals("$3.00", text(confirmation, R.id.vacuum_plan_amount));
        assertEquals("12/" + CARD_YEAR, text(confirmation, R.id.text_view_expiry_date));

        confirmation.findViewById(R.id.edit_selected_plan).performClick();
        Intent packages = Screens.waitForStarted(confirmation);
        UpdateVacuumTime update = Screens.open(packages);
        pick(update, R.id.recycler_view_update_vacuum_time, "20 Minutes Vacuum");
        update.findViewById(R.id.confirm_button).performClick();
        // The package screen's result is handed back by hand; the confirmation then shows the
        // 20-minute package at $5.00.
        Shadows.shadowOf(confirmation).receiveResult(packages, Shadows.shadowOf(update).getResultCode(), Shadows.shadowOf(update).getResultIntent());
        assertEquals("20 Minutes Vacuum", text(confirmation, R.id.vacuum_plan_name));
        assertEquals("$5.00", text(confirmation, R.id.vacuum_plan_amount));

        VacuumSuccess success = pay(confirmation);
        assertEquals("20 Minutes Vacuum", text(success, R.id.vacuum_plan_name));
        assertEquals("$5.00", text(success, R.id.vacuum_plan_amount));
        String code = text(success, R.id.bar_code_number);
        assertTrue(code.startsWith("V"));
        // A balance of 5 after paying $5.00 for the 20-minute package shows that the changed
        // package is what was sold.
        assertEquals("5", balanceOf(code));
    }

    @Test
    public void aDeclinedCardShowsTheServersMessageAndTheChangedCardPaysTheSaleItOpened() {
        VacuumTimeActivity mine = openVacuumTime(Session.signInAsNewCustomer("vacuum.declined@example.com", "Secret#123"));
        // The backend declines this card number, so Confirm shows the server's message in an
        // alert.
        VacuumTimeConfirmation confirmation = confirmationFor(mine, "10 Minutes Vacuum", "4000000000000002");
        confirmation.findViewById(R.id.button_confirm).performClick();
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your card was declined.", message());

        // Changing the card keeps the same confirmation screen and its open sale, which the paid
        // code below comes from.
        confirmation.findViewById(R.id.edit_credit_card).performClick();
        Intent cardEditor = Screens.waitForStarted(confirmation);
        EditEnteredCardDetails edit = Screens.open(cardEditor);
        type(edit, R.id.credit_card_number, "4242424242424242");
        edit.findViewById(R.id.confirm_button).performClick();
        Shadows.shadowOf(confirmation).receiveResult(cardEditor, Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
        // Only the last four digits are compared.
        assertTrue(text(confirmation, R.id.text_view_cc_card_number).endsWith("4242"));

        VacuumSuccess success = pay(confirmation);
        assertEquals("10 Minutes Vacuum", text(success, R.id.vacuum_plan_name));
        // the code the first PUT reserved (the seed's last is V00001002): a second PUT would reserve another
        assertEquals("V00001003", text(success, R.id.bar_code_number));
    }

    @Test
    public void aGiftLeftOpenByADeclinedCardIsNotPaidByTheVacuumTimeBoughtNext() throws Exception {
        MenuScreen menu = Session.signInAsNewCustomer("vacuum.after.gift@example.com", "Secret#123");
        // GiftJobsTest's helpers take a gift purchase to its confirmation with the card the
        // backend declines.
        GiftConfirmation gift = GiftJobsTest.confirmationFor(menu, GiftJobsTest.giftTab(menu), "$50 Gift Card", "4000000000000002");
        // Clears earlier alerts, so the wait below ends only on the decline's alert.
        ShadowAlertDialog.reset();
        gift.findViewById(R.id.button_confirm).performClick();
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your card was declined.", message());

        // A fresh menu screen on the same signed-in session starts the vacuum purchase apart from
        // the gift screens.
        VacuumTimeActivity vacuum = openVacuumTime(Robolectric.buildActivity(MenuScreen.class).setup().get());
        VacuumSuccess success = pay(confirmationFor(vacuum, "10 Minutes Vacuum", "4111111111111111"));
        String code = text(success, R.id.bar_code_number);
        assertTrue(code.startsWith("V"));
        // Balance 3 matches the $3.00 10-minute package alone, so the $50 gift left open was not
        // paid with it.
        assertEquals("3", balanceOf(code));
    }

    @Test
    public void myVacuumTimeListsWhatWasBoughtAndShowsThePickedOneAfterItsBalanceCheck() {
        MenuScreen menu = Session.signInAsNewCustomer("vacuum.use@example.com", "Secret#123");
        VacuumTimeActivity none = openVacuumTime(menu);
        // A new customer has no vacuum time: the empty notice shows and the use button is hidden.
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_vacuum_plan).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.use_vacuum_time).getVisibility());
        VacuumSuccess success = pay(confirmationFor(none, "10 Minutes Vacuum", "4111111111111111"));
        String code = text(success, R.id.bar_code_number);
        // OK on the success screen starts the screen that is then opened and used as the menu.
        success.findViewById(R.id.ok_button).performClick();

        VacuumTimeActivity mine = openVacuumTime(Screens.open(Screens.waitForStarted(success)));
        assertEquals(View.GONE, mine.findViewById(R.id.no_vacuum_plan).getVisibility());
        mine.findViewById(R.id.use_vacuum_time).performClick();
        // Tapping Use before picking a plan only shows the select_vacuum alert.
        assertEquals(mine.getString(R.string.select_vacuum), message());
        pick(mine, R.id.recycler_view_vacuum_time, "10 Minutes Vacuum");
        mine.findViewById(R.id.use_vacuum_time).performClick();

        UseVacuumTime use = Screens.open(Screens.waitForStarted(mine));
        assertEquals("10 Minutes Vacuum", text(use, R.id.vacuum_time));
        // The use screen shows the same code the purchase produced.
        assertEquals(code, text(use, R.id.bar_code_number));
        Screens.waitUntil(() -> ((ImageView) use.findViewById(R.id.barcode_image)).getDrawable() != null);
    }

    @Test
    public void thePackageListOpenedWithoutAPackageListsThemWithNoneSelected() {
        Session.signInAsNewCustomer("vacuum.packages@example.com", "Secret#123");
        UpdateVacuumTime update = Robolectric.buildActivity(UpdateVacuumTime.class).setup().get();
        // Opened without a package, the list loads three packages with none selected, so an
        // immediate confirm asks the user to pick one.
        Screens.waitUntil(() -> ((RecyclerView) update.findViewById(R.id.recycler_view_update_vacuum_time)).getAdapter().getItemCount() == 3);
        update.findViewById(R.id.confirm_button).performClick();
        assertEquals(update.getString(R.string.select_vacuum), message());
    }

    @Test
    public void homeShowsVacuumTimeOnlyWhenTheCarWashEnablesIt() {
        for (String enabled : new String[]{"true", "false"}) {
            // The flag is written into the stored settings before each menu is built, so each pass
            // sees its own value.
            DRBRememberMePreference.getInstance(RuntimeEnvironment.getApplication()).addValue(PreferenceKeys.ENABLE_VACCUM_TIME, enabled);
            MenuScreen menu = Robolectric.buildActivity(MenuScreen.class).setup().get();
            Screens.waitUntil(() -> menu.findViewById(R.id.button_vacuum_time) != null);
            // The flag value is the assertion's message, naming the pass that failed.
            assertEquals(enabled, enabled.equals("true") ? View.VISIBLE : View.GONE, menu.findViewById(R.id.button_vacuum_time).getVisibility());
        }
    }

    /** From the menu's Home tab to the vacuum time screen, once it shows what it found. */
    private static VacuumTimeActivity openVacuumTime(Activity menu) {
        // The vacuum button may appear only after the menu loads, hence the wait before clicking
        // it.
        Screens.waitUntil(() -> menu.findViewById(R.id.button_vacuum_time) != null);
        menu.findViewById(R.id.button_vacuum_time).performClick();
        VacuumTimeActivity vacuum = Screens.open(Screens.waitForStarted(menu));
        // bottom_layout turns visible once the screen has shown what it found; both an empty
        // result and a list pass this wait.
        Screens.waitUntil(() -> vacuum.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        return vacuum;
    }

    /** Add vacuum time, pick the package, enter the card: the confirmation screen. */
    private static VacuumTimeConfirmation confirmationFor(VacuumTimeActivity vacuum, String title, String cardNumber) {
        vacuum.findViewById(R.id.add_vacuum_time).performClick();
        AddVacuumTime add = Screens.open(Screens.waitForStarted(vacuum));
        // Next before picking a package only shows select_vacuum; the same screen is then used to
        // pick.
        add.findViewById(R.id.next_button).performClick();
        assertEquals(add.getString(R.string.select_vacuum), message());
        pick(add, R.id.recycler_view_vacuum_time, title);
        add.findViewById(R.id.next_button).performClick();
        EnterCardDetails card = Screens.open(Screens.waitForStarted(add));
        type(card, R.id.credit_card_number, cardNumber);
        // Month 12 with CARD_YEAR, CVV 123 and zip 78704 are fixed for every purchase; only the
        // card number varies.
        type(card, R.id.mm, "12");
        type(card, R.id.yy, CARD_YEAR);
        type(card, R.id.cvv, "123");
        type(card, R.id.editText_zip_code, "78704");
        card.findViewById(R.id.next_button).performClick();
        VacuumTimeConfirmation confirmation = Screens.open(Screens.waitForStarted(card));
        assertEquals(title, text(confirmation, R.id.vacuum_plan_name));
        return confirmation;
    }

    private static VacuumSuccess pay(VacuumTimeConfirmation confirmation) {
        confirmation.findViewById(R.id.button_confirm).performClick();
        // The success screen is built from the start that Confirm records on the confirmation
        // screen.
        VacuumSuccess success = Screens.open(Screens.waitForStarted(confirmation));
        // Waiting for the barcode image ensures the code has been drawn before callers read it.
        Screens.waitUntil(() -> ((ImageView) success.findViewById(R.id.barcode_image)).getDrawable() != null);
        return success;
    }
}
