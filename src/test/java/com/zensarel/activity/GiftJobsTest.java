/*
 * Robolectric tests for buying a gift wash. They cover the recipient form's validation messages
 * and clean-up, and a full purchase from the menu's Gift tab through the recipient, card,
 * confirmation and success screens. After a declined card they also change the gift, recipient and
 * card through the confirmation's edit screens. The confirmationFor and giftTab helpers are shared
 * by the purchase tests. The edit round trips go through editFrom, which starts the edit screen,
 * and returnResult, which carries the edit screen's result back to the confirmation.
 */
package com.zensarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;
import com.zensarel.data.PlanModel;
import com.zensarel.fragment.LandingScreen;
import com.zensarel.utility.IntentKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static com.zensarel.Screens.CARD_YEAR;
import static com.zensarel.Screens.balanceOf;
import static com.zensarel.Screens.message;
import static com.zensarel.Screens.text;
import static com.zensarel.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {

    /**
     * A fresh backend for every test; the gift sale, its decline and the balance look-up all go
     * through it.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    /**
     * The recipient form is opened on its own, with no sign-in, and submitted after each fix.
     * Every message shown is the next rule that fails, until the cleaned values reach the card
     * screen.
     */
    @Test
    public void recipientFormWalksItsMessagesAndHandsTheGiftToTheCardScreen() {
        // The extras match what the Gift tab sends: COMING_FOR set to the gift key, and a
        // PlanModel whose slot number "21" is checked later on the card intent.
        Intent fromGiftTab = new Intent(RuntimeEnvironment.getApplication(), RecipientDetail.class)
                .putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.GIFT.getKey())
                .putExtra(IntentKeys.PLAN_DETAIL.getKey(), new PlanModel("GIFT 10", "21", "$10 Gift Card", "", "", "10", "", true, "0"));
        RecipientDetail form = Robolectric.buildActivity(RecipientDetail.class, fromGiftTab).setup().get();

        assertEquals(form.getString(R.string.val_recipient_name), messageAfterNext(form));
        type(form, R.id.editText_recipient_name, "12345");
        assertEquals(form.getString(R.string.val_recipient_name_only_numbers), messageAfterNext(form));
        // Leading, trailing and doubled spaces are accepted here; the name reaches the card screen
        // as "Ann Lee".
        type(form, R.id.editText_recipient_name, "  Ann   Lee ");
        assertEquals(form.getString(R.string.val_recipient_phone), messageAfterNext(form));
        type(form, R.id.editText_recipient_phone, "55512");
        // The phone field reformats while the user types, inserting a hyphen after the third
        // digit.
        assertEquals("555-12", text(form, R.id.editText_recipient_phone));
        assertEquals(form.getString(R.string.val_phone_digits), messageAfterNext(form));

        // After switching delivery to email, the five-digit phone is no longer checked; the next
        // message asks for the email instead.
        form.findViewById(R.id.email_button).performClick();
        assertEquals(form.getString(R.string.val_recipient_email), messageAfterNext(form));
        // An email with doubled dots is rejected, and so is one with no dot after the "@".
        type(form, R.id.editText_recipient_email, "ann..lee@example.com");
        assertEquals(form.getString(R.string.val_email_not_valid), messageAfterNext(form));
        type(form, R.id.editText_recipient_email, "ann.lee@example");
        assertEquals(form.getString(R.string.val_email_not_valid), messageAfterNext(form));
        type(form, R.id.editText_recipient_email, "ann.lee@example.com");
        assertEquals(form.getString(R.string.val_recipient_message), messageAfterNext(form));
        // Runs of spaces inside the message are collapsed, which gives "Happy birthday!" on the
        // card intent.
        type(form, R.id.editText_recipient_message, "Happy   birthday!");
        form.findViewById(R.id.button_confirm).performClick();

        Intent card = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(EnterCardDetails.class.getName(), card.getComponent().getClassName());
        assertEquals(IntentKeys.GIFT.getKey(), card.getStringExtra(IntentKeys.COMING_FOR.getKey()));
        assertEquals("Ann Lee", card.getStringExtra(IntentKeys.RECIPIENT_NAME.getKey()));
        assertEquals("EMAIL", card.getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey()));
        assertEquals("ann.lee@example.com", card.getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey()));
        assertEquals("Happy birthday!", card.getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey()));
        // The plan model passes through to the card screen, carrying the same slot number.
        assertEquals("21", ((PlanModel) card.getParcelableExtra(IntentKeys.PLAN_DETAIL.getKey())).getSlotNumber());
    }

    /**
     * A card that the backend accepts produces a success screen with a G-prefixed eight-digit code
     * and a barcode image.
     */
    @Test
    public void giftWashIsPaidByCardAndItsBarcodeShown() {
        MenuScreen menu = Session.signInAsNewCustomer("gift.sender@example.com", "Secret#123");
        View gifts = giftTab(menu);
        // Pressing Next before any gift is selected only shows the select-gift message.
        gifts.findViewById(R.id.next_button).performClick();
        assertEquals(menu.getString(R.string.select_gift), message());

        GiftConfirmation confirmation = confirmationFor(menu, gifts, "$25 Gift Card", "4242424242424242");
        List<String> shown = Screens.texts(confirmation.getWindow().getDecorView());
        // The confirmation shows the card masked down to its last four digits, and the phone typed
        // as "5125550199" formatted as "512-555-0199".
        assertTrue(shown.containsAll(Arrays.asList("$25 Gift Card", "$25.00", "Ann Lee", "512-555-0199",
                "Happy birthday!", "XXXX-XXXX-XXXX-4242", "12/" + CARD_YEAR, "78701")));
        confirmation.findViewById(R.id.button_confirm).performClick();

        GiftSuccess success = Screens.open(Screens.waitForStarted(confirmation));
        shown = Screens.texts(success.getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("$25 Gift Card", "$25.00", "Ann Lee", "512-555-0199")));
        assertTrue(((TextView) success.findViewById(R.id.bar_code_number)).getText().toString().matches("G\\d{8}"));
        // The barcode image is filled in asynchronously, so the test waits for the drawable
        // instead of asserting right away.
        Screens.waitUntil(() -> ((ImageView) success.findViewById(R.id.barcode_image)).getDrawable() != null);
    }

    @Test
    public void afterADeclineTheGiftRecipientAndCardAreChangedOnTheConfirmation() throws Exception {
        MenuScreen menu = Session.signInAsNewCustomer("gift.sender@example.com", "Secret#123");
        // The backend declines this card number; its message is shown in an alert.
        GiftConfirmation confirmation = confirmationFor(menu, giftTab(menu), "$10 Gift Card", "4000000000000002");
        // The dialog shadow is cleared so that the wait below can only be satisfied by the alert
        // from this confirm.
        ShadowAlertDialog.reset();
        confirmation.findViewById(R.id.button_confirm).performClick();
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your card was declined.", message());

        confirmation.findViewById(R.id.edit_gift_detail).performClick();
        ShadowActivity.IntentForResult edit = editFrom(confirmation);
        EditSelectedPlan plans = Screens.open(edit.intent);
        RecyclerView list = plans.findViewById(R.id.recycler_view_plans);
        // The edit list offers three gifts; the test waits for all of them before it picks "$50
        // Gift Card".
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        rowOf(list, "$50 Gift Card").findViewById(R.id.card_view).performClick();
        plans.findViewById(R.id.confirm_button).performClick();
        returnResult(confirmation, edit, plans);

        confirmation.findViewById(R.id.edit_recipient_detail).performClick();
        edit = editFrom(confirmation);
        RecipientDetail recipient = Screens.open(edit.intent);
        // The recipient editor opens with the values already entered. Only the delivery method and
        // the email are changed.
        assertEquals("512-555-0199", text(recipient, R.id.editText_recipient_phone));
        assertEquals("Happy birthday!", text(recipient, R.id.editText_recipient_message));
        recipient.findViewById(R.id.email_button).performClick();
        type(recipient, R.id.editText_recipient_email, "ann.lee@example.com");
        recipient.findViewById(R.id.button_confirm).performClick();
        returnResult(confirmation, edit, recipient);

        confirmation.findViewById(R.id.edit_credit_card).performClick();
        edit = editFrom(confirmation);
        EditEnteredCardDetails card = Screens.open(edit.intent);
        // Only the card number is replaced on the card editor before it confirms.
        type(card, R.id.credit_card_number, "4242424242424242");
        card.findViewById(R.id.confirm_button).performClick();
        returnResult(confirmation, edit, card);

        List<String> shown = Screens.texts(confirmation.getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("$50 Gift Card", "$50.00", "Ann Lee", "ann.lee@example.com",
                "XXXX-XXXX-XXXX-4242")));
        confirmation.findViewById(R.id.button_confirm).performClick();
        GiftSuccess success = Screens.open(Screens.waitForStarted(confirmation));
        shown = Screens.texts(success.getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("$50 Gift Card", "$50.00", "ann.lee@example.com")));
        // the gift sold is the one changed to, not the one of the declined sale
        String code = ((TextView) success.findViewById(R.id.bar_code_number)).getText().toString();
        // balanceOf looks up the issued code; "50" shows the $50 gift was sold, not the $10 from
        // the declined attempt.
        assertEquals("50", balanceOf(code));
    }

    /**
     * A second menu is built after sign-in and switched to the Gift tab. It is then destroyed
     * while the gift list may still be loading.
     */
    @Test
    public void leavingTheMenuBeforeTheGiftsLoadDoesNotCrash() {
        Session.signInAsNewCustomer("gift.leaver@example.com", "Secret#123");
        ActivityController<MenuScreen> menu = Robolectric.buildActivity(MenuScreen.class).setup();
        LandingScreen landing = (LandingScreen) menu.get().getSupportFragmentManager().findFragmentByTag("landing");
        landing.getTabHost().setCurrentTab(2);
        // Running the pending transactions creates the Gift fragment now, so its load starts
        // before the menu goes away.
        landing.getChildFragmentManager().executePendingTransactions();
        // Back right after the tap: the items come after the menu is gone
        menu.pause().stop().destroy();
        final long end = System.currentTimeMillis() + 1500;
        // 1.5 s of wall time is waited out so that a late response reaches the destroyed screen.
        // The test passes as long as nothing throws.
        Screens.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Picks the gift on the Gift tab and walks the recipient and card screens to the confirmation. */
    static GiftConfirmation confirmationFor(MenuScreen menu, View gifts, String gift, String cardNumber) {
        RecyclerView list = gifts.findViewById(R.id.recycler_view_plans);
        // Rows exist only after the gift list has loaded.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        rowOf(list, gift).findViewById(R.id.card_view).performClick();
        gifts.findViewById(R.id.next_button).performClick();

        RecipientDetail recipient = Screens.open(Screens.waitForStarted(menu));
        type(recipient, R.id.editText_recipient_name, "Ann Lee");
        // The phone is typed as ten bare digits; the confirmation shows it formatted.
        type(recipient, R.id.editText_recipient_phone, "5125550199");
        type(recipient, R.id.editText_recipient_message, "Happy birthday!");
        recipient.findViewById(R.id.button_confirm).performClick();

        EnterCardDetails card = Screens.open(Screens.waitForStarted(recipient));
        type(card, R.id.credit_card_number, cardNumber);
        type(card, R.id.mm, "12");
        // CARD_YEAR from Screens is also what the confirmation's expiry text "12/" + CARD_YEAR is
        // checked against.
        type(card, R.id.yy, CARD_YEAR);
        type(card, R.id.cvv, "123");
        type(card, R.id.editText_zip_code, "78701");
        card.findViewById(R.id.next_button).performClick();
        return Screens.open(Screens.waitForStarted(card));
    }

    /** Opens the Gift tab as a tap on it does (TabHost is shadowed: its tabs are not views), and returns its view. */
    static View giftTab(MenuScreen menu) {
        // The landing fragment is added after the menu starts, so the method waits for it before
        // switching tabs.
        Screens.waitUntil(() -> menu.getSupportFragmentManager().findFragmentByTag("landing") != null);
        final LandingScreen landing = (LandingScreen) menu.getSupportFragmentManager().findFragmentByTag("landing");
        // Tab index 2 is the Gift tab, whose child fragment carries the tag "GIFT".
        landing.getTabHost().setCurrentTab(2);
        Screens.waitUntil(() -> landing.getChildFragmentManager().findFragmentByTag("GIFT") != null);
        return landing.getChildFragmentManager().findFragmentByTag("GIFT").getView();
    }

    /** The list's row that shows this title (the list is laid out first, as a frame would). */
    private static View rowOf(RecyclerView list, String title) {
        // A RecyclerView creates no child rows until it is measured and laid out. A 1080×4000 px
        // box is used, and a title whose row falls outside it is reported as not listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** The edit screen the confirmation started for a result (taken from both of the shadow's lists). */
    private static ShadowActivity.IntentForResult editFrom(Activity caller) {
        // A start for a result is recorded in both the plain list and the for-result list. Taking
        // it from the plain list stops a later getNextStartedActivity from returning this edit
        // screen again.
        Shadows.shadowOf(caller).getNextStartedActivity();
        return Shadows.shadowOf(caller).getNextStartedActivityForResult();
    }

    private static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity edit) {
        // The original started intent identifies the request, and the edit screen's code and data
        // become the confirmation's result.
        Shadows.shadowOf(caller).receiveResult(started.intent, Shadows.shadowOf(edit).getResultCode(),
                Shadows.shadowOf(edit).getResultIntent());
    }

    private static String messageAfterNext(RecipientDetail form) {
        form.findViewById(R.id.button_confirm).performClick();
        return message();
    }
}
