/*
 * Drives the wash-plan screens end to end under Robolectric. It covers the menu's bottom tabs;
 * buying club, free and pass plans; cancelling, upgrading, switching and changing plans; and
 * editing the plan, card and personal details on the confirmation. Each test signs in through
 * Session, then the private helpers walk the real screens. They tap a control, take the started
 * Intent with Screens.waitForStarted, open the next activity with Screens.open, and poll with
 * Screens.waitUntil until asynchronously loaded content arrives. Plan cards are found by title in
 * RecyclerViews, tabs are reached through the landing fragment's FragmentTabHost, and editor
 * results are delivered back by hand with receiveResult.
 */
package com.zensarel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.fragment.GiftFragment;
import com.zensarel.fragment.HomeFragment;
import com.zensarel.fragment.LandingScreen;
import com.zensarel.fragment.MyPlanFragment;
import com.zensarel.fragment.WashPlan;
import com.zensarel.utility.IntentKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WashPlanJobsTest {

    /**
     * JUnit applies this rule around each test, and rule fields must be public.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Test
    public void bottomTabsSwitchAndHighlight() {
        MenuScreen menu = Session.signInAsNewCustomer("tabs@example.com", "Secret#123");
        // These are parallel arrays: index i is the tab position, its fragment class and its tab
        // tag.
        Class<?>[] fragments = {HomeFragment.class, WashPlan.class, GiftFragment.class, MyPlanFragment.class};
        String[] tags = {"HOME", "WASH PLAN", "GIFT", "MY PLAN"};
        // Every tab is visited in an order where each move changes tab, ending on Home so the
        // return to it is checked as well.
        for (int position : new int[]{2, 1, 3, 0}) {
            assertTrue(fragments[position].isInstance(tab(menu, position)));
            for (int other = 0; other < tags.length; other++) {
                // Only the current tab's indicator takes the text colour, and every other
                // indicator must show the background colour.
                assertEquals(menu.getResources().getColor(other == position ? R.color.bottom_nav_text_color
                        : R.color.bottom_nav_bg_color), tabColour(menu, tags[other]));
            }
        }
    }

    @Test
    public void newCustomerBuysAPaidClubPlanAndSeesItInBothPlanTabs() {
        MenuScreen menu = Session.signInAsNewCustomer("club@example.com", "Secret#123");
        // A paid club plan passes through the card screen. Its confirmation shows the card masked
        // to its last four digits and asks for no terms.
        PlanConfirmation confirm = confirmation(choose(menu, "5 Basic Washes", IntentKeys.CLUB_PLAN));
        assertEquals(View.GONE, confirm.findViewById(R.id.layout_terms_of_service).getVisibility());
        assertEquals("XXXX-XXXX-XXXX-1111", text(confirm, R.id.text_view_cc_card_number));
        PlanSuccess success = confirmAndSucceed(confirm);
        // The success screen must show the customer code stored at sign-in, and a club plan shows
        // no next billing date.
        String code = DRBPreference.getInstance(menu).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        assertEquals(code, text(success, R.id.bar_code_number));
        assertEquals(View.GONE, success.findViewById(R.id.next_billing_date).getVisibility());

        MenuScreen again = backToMenu(success);
        View myPlan = tab(again, 3).getView();
        assertEquals("5 Basic Washes", text(myPlan, R.id.text_view_plan_name));
        assertEquals(again.getString(R.string.plan_status_active), text(myPlan, R.id.text_view_plan_status));
        assertEquals(View.VISIBLE, myPlan.findViewById(R.id.button_upgrade_plan).getVisibility());
        // Wash Plan loads the customer's plan after it opens, so the test polls until the
        // already-purchased notice is visible.
        View washPlan = tab(again, 1).getView();
        Screens.waitUntil(() -> washPlan.findViewById(R.id.already_purchased).getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.already_have_active_club_plan), text(washPlan, R.id.already_purchased));
    }

    @Test
    public void aPlanPickedAfterGoingBackFromAnotherKindIsBoughtAsItsOwnKind() {
        MenuScreen menu = Session.signInAsNewCustomer("again@example.com", "Secret#123");
        // The screen started by going on from a pass plan is never opened. The next choice is
        // still checked as CLUB_PLAN, and its confirmation shows no terms, so it does not inherit
        // the earlier kind.
        pick(menu, tab(menu, 1).getView(), "Basic Unlimited", R.id.next_button);
        PlanConfirmation confirm = confirmation(choose(menu, "5 Basic Washes", IntentKeys.CLUB_PLAN));
        assertEquals(View.GONE, confirm.findViewById(R.id.layout_terms_of_service).getVisibility());
        View myPlan = tab(backToMenu(confirmAndSucceed(confirm)), 3).getView();
        assertEquals("5 Basic Washes", text(myPlan, R.id.text_view_plan_name));
    }

    @Test
    public void newCustomerJoinsTheFreeClubWithoutACard() {
        MenuScreen menu = Session.signInAsNewCustomer("free@example.com", "Secret#123");
        // The free club skips the card screen, because choose returns its Intent unopened, and its
        // confirmation hides the card section.
        PlanConfirmation confirm = confirmation(choose(menu, "Free Club", IntentKeys.CLUB_PLAN_ZERO));
        assertEquals(View.GONE, confirm.findViewById(R.id.credit_card_layout).getVisibility());
        View myPlan = tab(backToMenu(confirmAndSucceed(confirm)), 3).getView();
        assertEquals("Free Club", text(myPlan, R.id.text_view_plan_name));
    }

    @Test
    public void newCustomerBuysAPassPlanOnlyWithTheTermsTicked() {
        MenuScreen menu = Session.signInAsNewCustomer("pass@example.com", "Secret#123");
        PlanConfirmation confirm = confirmation(choose(menu, "Basic Unlimited", IntentKeys.PASS_PLAN));
        // Without the terms ticked, confirm must be refused with the check_plan_terms message.
        assertEquals(confirm.getString(R.string.check_plan_terms), messageAfter(confirm, R.id.button_confirm));
        ((CheckBox) confirm.findViewById(R.id.checkbox_terms)).setChecked(true);
        PlanSuccess success = confirmAndSucceed(confirm);
        // After a pass purchase only the masked number is kept, and the CVV is stored as an empty
        // string.
        assertEquals("XXXX-XXXX-XXXX-1111", DRBPreference.getInstance(success).getValue(PreferenceKeys.CC_CARD_NUM));
        assertEquals("", DRBPreference.getInstance(success).getValue(PreferenceKeys.CC_CVV));
        assertEquals(View.VISIBLE, success.findViewById(R.id.next_billing_date).getVisibility());
        // A pass plan bills again one month from today, computed in UTC through shownDate.
        assertEquals(shownDate(Calendar.MONTH, 1), text(success, R.id.text_view_next_billing_date));

        View myPlan = tab(backToMenu(success), 3).getView();
        assertEquals("Basic Unlimited", text(myPlan, R.id.text_view_plan_name));
        // A held pass plan offers cancel but not switch.
        assertEquals(View.VISIBLE, myPlan.findViewById(R.id.button_cancel_plan).getVisibility());
        assertEquals(View.GONE, myPlan.findViewById(R.id.button_switch_plan).getVisibility());
    }

    @Test
    public void passPlanHolderCancelsAndMyPlanShowsItDeActivated() {
        MenuScreen menu = Session.signInWithCustomer("smith@example.com", "Secret#123", "R1002", "1111");
        View myPlan = tab(menu, 3).getView();
        // This holder's pass plan shows no washes-left line and a next billing date 20 days ahead.
        assertEquals(View.GONE, myPlan.findViewById(R.id.text_view_washes_left).getVisibility());
        assertEquals(menu.getString(R.string.my_plan_next_billing_date, shownDate(Calendar.DAY_OF_MONTH, 20)), text(myPlan, R.id.text_view_plan_date));
        MenuScreen again = cancelDeluxeUnlimited(menu);
        View after = tab(again, 3).getView();
        // After cancelling, My Plan shows the plan de-activated and no longer offers to cancel it.
        assertEquals(again.getString(R.string.plan_status_de_activated), text(after, R.id.text_view_plan_status));
        assertEquals(View.GONE, after.findViewById(R.id.button_cancel_plan).getVisibility());
    }

    @Test
    public void cancelPlanWithNoPlanOnFileShowsNothingToCancel() {
        Session.signInAsNewCustomer("noplan@example.com", "Secret#123");
        // Built directly for a customer with no plan, the screen gets 300 ms of main-looper time
        // to load. It must leave the plan name empty, and confirm must then raise no dialog.
        CancelPlan cancel = Robolectric.buildActivity(CancelPlan.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("", text(cancel, R.id.text_view_plan_name));
        ShadowAlertDialog.reset();
        cancel.findViewById(R.id.button_confirm).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCancelledPassPlanPastItsDateLetsTheHolderBuyAPassPlanAfresh() {
        MenuScreen menu = Session.signInWithCustomer("wong@example.com", "Secret#123", "R1005", "1111");
        MenuScreen again = cancelDeluxeUnlimited(menu);
        // After cancelling, picking Deluxe Unlimited again must start a fresh PASS_PLAN purchase
        // rather than be refused.
        Intent next = pick(again, tab(again, 1).getView(), "Deluxe Unlimited", R.id.next_button);
        assertEquals(IntentKeys.PASS_PLAN.getKey(), next.getStringExtra(IntentKeys.COMING_FOR.getKey()));
    }

    @Test
    public void passPlanHolderUpdatesTheCardOnFile() {
        MenuScreen menu = Session.signInWithCustomer("smith2@example.com", "Secret#123", "R1002", "1111");
        tab(menu, 3).getView().findViewById(R.id.button_update_card).performClick();
        Intent update = Screens.waitForStarted(menu);
        // Update card starts the card editor with the CC_UPDATE purpose, and the editor shows its
        // card section.
        assertEquals(IntentKeys.CC_UPDATE.getKey(), update.getStringExtra(IntentKeys.COMING_FOR.getKey()));
        EditEnteredCardDetails edit = Screens.open(update);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.cc_layout).getVisibility());
        fillCard(edit, "4242424242424242");
        // The server's confirmation dialog names the new card's last four digits. The stored card
        // becomes the masked new number, with the CVV cleared.
        AlertDialog done = dialogAfter(edit, R.id.confirm_button);
        assertTrue(Shadows.shadowOf(done).getMessage().toString().contains("4242"));
        assertEquals("XXXX-XXXX-XXXX-4242", DRBPreference.getInstance(edit).getValue(PreferenceKeys.CC_CARD_NUM));
        assertEquals("", DRBPreference.getInstance(edit).getValue(PreferenceKeys.CC_CVV));
        // OK on that dialog must leave the editor finishing once the main looper has run for 500
        // ms.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void clubPlanHolderUpgradesOnlyToABiggerPlanThenSwitchesToAPassPlan() {
        MenuScreen menu = Session.signInWithCustomer("doe@example.com", "Secret#123", "C1001", "Doe");
        View held = tab(menu, 3).getView();
        // This club holder has 3 washes left and an expiry date 180 days ahead.
        assertEquals(menu.getString(R.string.my_plan_washes_left, "3"), text(held, R.id.text_view_washes_left));
        assertEquals(menu.getString(R.string.my_plan_expiry_date, shownDate(Calendar.DAY_OF_MONTH, 180)), text(held, R.id.text_view_plan_date));
        UpdateSelectedPlan upgrade = fromMyPlan(menu, R.id.button_upgrade_plan);
        View plans = upgrade.findViewById(R.id.fragment_container);
        // The plan list fills in after the screen opens, so the card must both exist and be shown
        // before next is tapped.
        Screens.waitUntil(() -> card(plans, "5 Basic Washes") != null && card(plans, "5 Basic Washes").isShown());
        // The refusals are checked in turn: next with the list as loaded, then with 5 Basic
        // Washes, then with Free Club. Only 10 Deluxe Washes goes on, as UPGRADE_CLUB_PLAN.
        assertEquals(upgrade.getString(R.string.message_already_purchased), messageAfter(upgrade, R.id.next_button));
        card(plans, "5 Basic Washes").performClick();
        assertEquals(upgrade.getString(R.string.select_pass_plan), messageAfter(upgrade, R.id.next_button));
        card(plans, "Free Club").performClick();
        assertEquals(upgrade.getString(R.string.club_plan_small_upgrade_plan), messageAfter(upgrade, R.id.next_button));
        Intent enterCard = pick(upgrade, plans, "10 Deluxe Washes", R.id.next_button);
        assertEquals(IntentKeys.UPGRADE_CLUB_PLAN.getKey(), enterCard.getStringExtra(IntentKeys.COMING_FOR.getKey()));
        PlanConfirmation confirm = confirmation(pay(enterCard));
        // An upgrade stays a club plan, so no terms are asked for.
        assertEquals(View.GONE, confirm.findViewById(R.id.layout_terms_of_service).getVisibility());
        MenuScreen upgraded = backToMenu(confirmAndSucceed(confirm));
        assertEquals("10 Deluxe Washes", text(tab(upgraded, 3).getView(), R.id.text_view_plan_name));

        // Switching from the upgraded club plan to a pass plan goes through SwitchPassPlan. Its
        // continue button leads to the card screen and then to a confirmation that needs the terms
        // ticked.
        UpdateSelectedPlan switchPlan = fromMyPlan(upgraded, R.id.button_switch_plan);
        Intent toSwitch = pick(switchPlan, switchPlan.findViewById(R.id.fragment_container), "Basic Unlimited", R.id.next_button);
        SwitchPassPlan switchPassPlan = Screens.open(toSwitch);
        switchPassPlan.findViewById(R.id.button_continue).performClick();
        PlanConfirmation switchConfirm = confirmation(pay(Screens.waitForStarted(switchPassPlan)));
        ((CheckBox) switchConfirm.findViewById(R.id.checkbox_terms)).setChecked(true);
        View myPlan = tab(backToMenu(confirmAndSucceed(switchConfirm)), 3).getView();
        assertEquals("Basic Unlimited", text(myPlan, R.id.text_view_plan_name));
        // Once the holder has a pass plan, My Plan offers change plan.
        assertEquals(View.VISIBLE, myPlan.findViewById(R.id.button_change_plan).getVisibility());
    }

    @Test
    public void passPlanHolderChangesTheirPassPlan() {
        MenuScreen menu = Session.signInWithCustomer("smith3@example.com", "Secret#123", "R1002", "1111");
        UpdateSelectedPlan change = fromMyPlan(menu, R.id.button_change_plan);
        Intent enterCard = pick(change, change.findViewById(R.id.fragment_container), "Ultimate Unlimited", R.id.next_button);
        // Changing a pass plan starts the card screen with the CHANGE_MY_PASS_PLAN purpose.
        assertEquals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey(), enterCard.getStringExtra(IntentKeys.COMING_FOR.getKey()));
        PlanConfirmation confirm = confirmation(pay(enterCard));
        // on the confirmation, the change goes to another pass plan
        Intent editPlan = startedForResult(confirm, R.id.edit_selected_plan);
        EditSelectedPlan plans = Screens.open(editPlan);
        // EditSelectedPlan's list is searched from the activity's content view rather than from a
        // fragment container.
        View list = plans.findViewById(android.R.id.content);
        Screens.waitUntil(() -> card(list, "Deluxe Unlimited") != null);
        card(list, "Deluxe Unlimited").performClick();
        // Picking the held Deluxe Unlimited is refused as already purchased. Basic Unlimited is
        // accepted, and the editor finishes.
        assertEquals(plans.getString(R.string.message_already_purchased), messageAfter(plans, R.id.confirm_button));
        pickAndReturn(plans, list, "Basic Unlimited", R.id.confirm_button);
        // The edit result is delivered by hand, after which the confirmation asks for the terms
        // again for the new pass plan.
        Shadows.shadowOf(confirm).receiveResult(editPlan, Shadows.shadowOf(plans).getResultCode(), Shadows.shadowOf(plans).getResultIntent());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.layout_terms_of_service).getVisibility());
        ((CheckBox) confirm.findViewById(R.id.checkbox_terms)).setChecked(true);
        PlanSuccess success = confirmAndSucceed(confirm);
        assertEquals("Basic Unlimited", text(success, R.id.text_view_plan_name));
        View myPlan = tab(backToMenu(success), 3).getView();
        assertEquals("Basic Unlimited", text(myPlan, R.id.text_view_plan_name));
        assertEquals(menu.getString(R.string.plan_status_active), text(myPlan, R.id.text_view_plan_status));
    }

    @Test
    public void freeClubPickedAgainOnTheConfirmationIsConfirmedWithoutCardOrTerms() {
        MenuScreen menu = Session.signInAsNewCustomer("free2@example.com", "Secret#123");
        PlanConfirmation confirm = confirmation(choose(menu, "Free Club", IntentKeys.CLUB_PLAN_ZERO));
        Intent editPlan = startedForResult(confirm, R.id.edit_selected_plan);
        UpdateWashPlan plans = Screens.open(editPlan);
        Screens.waitUntil(() -> card(plans.findViewById(android.R.id.content), "Free Club") != null);
        // Tapping next with Free Club left as it is brings up a dialog, and its positive button
        // hands the plan back.
        dialogAfter(plans, R.id.next_button).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click finish the screen and set its result before that result
        // is delivered.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Shadows.shadowOf(confirm).receiveResult(editPlan, Shadows.shadowOf(plans).getResultCode(), Shadows.shadowOf(plans).getResultIntent());
        assertEquals("Free Club", text(confirmAndSucceed(confirm), R.id.text_view_plan_name));
    }

    @Test
    public void switchPlanScreenRecreatedKeepsOnePlanList() {
        MenuScreen menu = Session.signInWithCustomer("doe3@example.com", "Secret#123", "C1001", "Doe");
        tab(menu, 3).getView().findViewById(R.id.button_switch_plan).performClick();
        ActivityController<UpdateSelectedPlan> screen = Robolectric.buildActivity(UpdateSelectedPlan.class, Screens.waitForStarted(menu)).setup();
        Screens.waitUntil(() -> card(screen.get().findViewById(R.id.fragment_container), "Basic Unlimited") != null);
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void onTheConfirmationTheBuyerChangesThePlanTheCardAndTheirDetails() {
        MenuScreen menu = Session.signInAsNewCustomer("edit@example.com", "Secret#123");
        PlanConfirmation confirm = confirmation(choose(menu, "Free Club", IntentKeys.CLUB_PLAN_ZERO));
        assertEquals("USA", text(confirm, R.id.text_view_country));

        // Starting from the free club, the test changes the plan, the card and the name in turn.
        // Each change goes through an editor whose result is delivered back by hand.
        Intent editPlan = startedForResult(confirm, R.id.edit_selected_plan);
        UpdateWashPlan plans = Screens.open(editPlan);
        pickAndReturn(plans, plans.findViewById(android.R.id.content), "5 Basic Washes", R.id.next_button);
        Shadows.shadowOf(confirm).receiveResult(editPlan, Shadows.shadowOf(plans).getResultCode(), Shadows.shadowOf(plans).getResultIntent());
        assertEquals("5 Basic Washes", text(confirm, R.id.text_view_plan_name));
        // Once the plan is a paid one, the confirmation refuses to confirm until a card is
        // entered.
        assertEquals(confirm.getString(R.string.val_cc_enter_card_details), messageAfter(confirm, R.id.button_confirm));

        Intent editCard = startedForResult(confirm, R.id.edit_credit_card);
        EditEnteredCardDetails card = Screens.open(editCard);
        fillCard(card, "4242424242424242");
        card.findViewById(R.id.confirm_button).performClick();
        Shadows.shadowOf(confirm).receiveResult(editCard, Shadows.shadowOf(card).getResultCode(), Shadows.shadowOf(card).getResultIntent());
        // The card returned by the editor is shown masked to its last four digits.
        assertEquals("XXXX-XXXX-XXXX-4242", text(confirm, R.id.text_view_cc_card_number));

        Intent editMe = startedForResult(confirm, R.id.edit_personal_detail);
        MyInfoUpdateActivity me = Screens.open(editMe);
        ((EditText) me.findViewById(R.id.editText_first_name)).setText("Janet");
        dialogAfter(me, R.id.button_confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Shadows.shadowOf(confirm).receiveResult(editMe, Shadows.shadowOf(me).getResultCode(), Shadows.shadowOf(me).getResultIntent());
        Screens.waitUntil(() -> text(confirm, R.id.text_view_name).startsWith("Janet "));

        // The plan picked in the editor, not the free club the test started with, is the one
        // bought.
        assertEquals("5 Basic Washes", text(confirmAndSucceed(confirm), R.id.text_view_plan_name));
    }

    @Test
    public void aDeclinedCardKeepsThePurchaseOpenUntilAnotherCardPays() {
        MenuScreen menu = Session.signInAsNewCustomer("declined@example.com", "Secret#123");
        Intent enterCard = pick(menu, tab(menu, 1).getView(), "10 Deluxe Washes", R.id.next_button);
        // The declined number goes in first. The server's message is read and the same
        // confirmation is kept for the retry.
        PlanConfirmation confirm = confirmation(pay(enterCard, "4000000000000002"));
        assertEquals("Your card was declined.", messageAfter(confirm, R.id.button_confirm));

        Intent editCard = startedForResult(confirm, R.id.edit_credit_card);
        EditEnteredCardDetails card = Screens.open(editCard);
        ((EditText) card.findViewById(R.id.credit_card_number)).setText("4111111111111111");
        card.findViewById(R.id.confirm_button).performClick();
        Shadows.shadowOf(confirm).receiveResult(editCard, Shadows.shadowOf(card).getResultCode(), Shadows.shadowOf(card).getResultIntent());
        assertEquals("10 Deluxe Washes", text(confirmAndSucceed(confirm), R.id.text_view_plan_name));
    }

    @Test
    public void aTabLeftBeforeItLoadsLeavesNoProgressBarShowing() {
        MenuScreen menu = Session.signInAsNewCustomer("quick@example.com", "Secret#123");
        // Resetting clears earlier dialogs, so only those shown from here on are checked.
        ShadowDialog.reset();
        // Gift tapped, then Wash Plan before the gifts are in
        tabs(menu).setCurrentTab(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View washPlan = tab(menu, 1).getView();
        // Once the plan list is in, every dialog shown since the reset, including any progress bar
        // from the Gift tab, must have closed.
        Screens.waitUntil(() -> card(washPlan, "5 Basic Washes") != null);
        Screens.waitUntil(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void leavingTheMenuBeforeTheWashPlanTabLoadsDoesNotCrash() {
        Session.signInAsNewCustomer("leaver@example.com", "Secret#123");
        // Back right after the tap: the plan's sync reports after the menu is gone
        ActivityController<MenuScreen> menu = Robolectric.buildActivity(MenuScreen.class).setup();
        tabs(menu.get()).setCurrentTab(1);
        // Running pending transactions attaches the Wash Plan fragment before the menu is torn
        // down. Idling afterwards runs whatever that fragment posted.
        landing(menu.get()).getChildFragmentManager().executePendingTransactions();
        menu.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Back once the sync is in: the plans' prices come after the menu is gone
        menu = Robolectric.buildActivity(MenuScreen.class).setup();
        // This time tab waits until Wash Plan is shown before the menu is destroyed. The 1.5 s
        // poll gives late callbacks time to run, and the test passes if none of them throws.
        tab(menu.get(), 1);
        menu.pause().stop().destroy();
        final long end = System.currentTimeMillis() + 1500;
        Screens.waitUntil(() -> System.currentTimeMillis() > end);
    }

    // --- the real screens, as a user goes through them ---

    private static LandingScreen landing(MenuScreen menu) {
        // The tabs and their fragments live in the child fragment manager of the fragment tagged
        // landing.
        return (LandingScreen) menu.getSupportFragmentManager().findFragmentByTag("landing");
    }

    private static android.support.v4.app.FragmentTabHost tabs(MenuScreen menu) {
        return landing(menu).getTabHost();
    }

    /** Taps the bottom tab at this position (TabHost is shadowed: its tabs are not views) and returns its fragment. */
    private static Fragment tab(final MenuScreen menu, int position) {
        // The tab is selected by position, and its tag then finds the fragment added for it. The
        // fragment is looked up again after the wait because the wait's lambda cannot return it.
        tabs(menu).setCurrentTab(position);
        final String tag = tabs(menu).getCurrentTabTag();
        Screens.waitUntil(() -> {
            Fragment shown = landing(menu).getChildFragmentManager().findFragmentByTag(tag);
            return shown != null && shown.isVisible() && shown.getView() != null;
        });
        return landing(menu).getChildFragmentManager().findFragmentByTag(tag);
    }

    private static int tabColour(MenuScreen menu, String tag) {
        // The shadowed tab spec gives the indicator as a view, whose background must be a
        // ColorDrawable for the cast to hold.
        View indicator = Shadows.shadowOf(Shadows.shadowOf(tabs(menu)).getSpecByTag(tag)).getIndicatorAsView();
        return ((ColorDrawable) indicator.getBackground()).getColor();
    }

    /** Picks the plan on the Wash Plan tab, goes on, and fills the card screen that follows. */
    private static Intent choose(MenuScreen menu, String title, IntentKeys comingFor) {
        // The purpose extra must match the expected plan kind. A plan routed to the card screen is
        // paid with the default card; anything else is returned unopened.
        Intent next = pick(menu, tab(menu, 1).getView(), title, R.id.next_button);
        assertEquals(comingFor.getKey(), next.getStringExtra(IntentKeys.COMING_FOR.getKey()));
        return next.getComponent().getClassName().equals(EnterCardDetails.class.getName()) ? pay(next) : next;
    }

    /** Ticks the plan with this title in a plan list, taps the button and returns what it started. */
    private static Intent pick(Activity host, final View screen, final String title, int button) {
        // Plan lists load asynchronously, so the helper polls until the card exists before
        // clicking it.
        Screens.waitUntil(() -> card(screen, title) != null);
        card(screen, title).performClick();
        // The button is looked up in the given view, which may be a tab fragment's view or a whole
        // activity's container.
        screen.findViewById(button).performClick();
        return Screens.waitForStarted(host);
    }

    /** Taps the button and returns the screen it started for a result. */
    private static Intent startedForResult(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // A screen started for a result also shows up as a plain started activity. Taking that
        // plain entry off first keeps it from being picked up later as a newly started screen.
        Shadows.shadowOf(screen).getNextStartedActivity();
        return Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** Ticks the plan with this title in a plan list and taps the button that hands it back. */
    private static void pickAndReturn(Activity host, final View screen, final String title, int button) {
        Screens.waitUntil(() -> card(screen, title) != null);
        card(screen, title).performClick();
        screen.findViewById(button).performClick();
        // The button must finish the list screen, leaving its result for the caller to deliver.
        assertTrue(host.isFinishing());
    }

    /** Fills the card screen and returns the confirmation it opens. */
    private static Intent pay(Intent enterCard) {
        // This is the default card number the purchase tests pay with; the declined-card test
        // passes its own.
        return pay(enterCard, "4111111111111111");
    }

    private static Intent pay(Intent enterCard, String number) {
        // The card screen is filled and continued, and the Intent it starts is expected to be the
        // plan confirmation.
        EnterCardDetails enter = Screens.open(enterCard);
        fillCard(enter, number);
        enter.findViewById(R.id.next_button).performClick();
        return Screens.waitForStarted(enter);
    }

    /** Cancels the held Deluxe Unlimited pass plan from My Plan and returns the menu it goes back to. */
    private static MenuScreen cancelDeluxeUnlimited(MenuScreen menu) {
        tab(menu, 3).getView().findViewById(R.id.button_cancel_plan).performClick();
        CancelPlan cancel = Screens.open(Screens.waitForStarted(menu));
        // The plan name loads after the screen opens, so the wait holds out for the exact held
        // plan before confirming.
        Screens.waitUntil(() -> cancel.findViewById(R.id.text_view_plan_name) != null
                && text(cancel, R.id.text_view_plan_name).equals("Deluxe Unlimited"));
        AlertDialog done = dialogAfter(cancel, R.id.button_confirm);
        assertEquals(cancel.getString(R.string.message_after_plan_cancellation), Shadows.shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the cancellation message, OK plus 300 ms of looper time lets the screen start the
        // menu it returns to.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Screens.open(Screens.waitForStarted(cancel));
    }

    /** Taps a My Plan button and returns the screen it opens, once its plan list is in. */
    private static UpdateSelectedPlan fromMyPlan(MenuScreen menu, int button) {
        tab(menu, 3).getView().findViewById(button).performClick();
        // The opened screen's list may still be loading, so callers poll for their card
        // themselves.
        return Screens.open(Screens.waitForStarted(menu));
    }

    private static PlanConfirmation confirmation(Intent intent) {
        // The started screen's class is checked first, so a wrong route fails here with a clear
        // assertion instead of failing later on a cast.
        assertEquals(PlanConfirmation.class.getName(), intent.getComponent().getClassName());
        final PlanConfirmation confirm = Screens.open(intent);
        // The customer's name is filled in after the screen loads, and waiting on it keeps later
        // checks off a half-filled screen.
        Screens.waitUntil(() -> text(confirm, R.id.text_view_name).length() > 0);
        return confirm;
    }

    private static PlanSuccess confirmAndSucceed(PlanConfirmation confirm) {
        confirm.findViewById(R.id.button_confirm).performClick();
        Intent success = Screens.waitForStarted(confirm);
        // Confirm must start PlanSuccess, and the class check catches any other screen.
        assertEquals(PlanSuccess.class.getName(), success.getComponent().getClassName());
        return Screens.open(success);
    }

    private static MenuScreen backToMenu(PlanSuccess success) {
        // OK on the success screen starts the menu, which is opened fresh.
        success.findViewById(R.id.ok_button).performClick();
        return Screens.open(Screens.waitForStarted(success));
    }

    /** The plan card with this title in a plan list, scrolled into view. */
    private static View card(View screen, String title) {
        // A list that does not exist yet yields null, so callers can poll.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_plans);
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            // Only rows that are laid out have view holders, so each position is scrolled to and
            // the main looper idled before its holder is fetched.
            list.scrollToPosition(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder item = list.findViewHolderForAdapterPosition(i);
            if (item != null && title.equals(((TextView) item.itemView.findViewById(R.id.plan_name)).getText().toString())) {
                // The method returns the row's card view, which is the view the tests click.
                return item.itemView.findViewById(R.id.card_view);
            }
        }
        return null;
    }

    /** The date this far from today (UTC), as the app shows dates. */
    private static String shownDate(int field, int amount) {
        // Adding to today in UTC keeps the expected string independent of the machine's time zone.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.add(field, amount);
        // The format is MM/DD/YYYY. Calendar.MONTH counts from 0, so 1 is added; month index 0,
        // for example, prints as 01.
        return String.format("%02d/%02d/%d", date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.YEAR));
    }

    /**
     * Fills all five card fields with values that get past the form's local checks, and only the
     * number varies between calls.
     */
    private static void fillCard(Activity form, String number) {
        ((EditText) form.findViewById(R.id.credit_card_number)).setText(number);
        ((EditText) form.findViewById(R.id.mm)).setText("12");
        ((EditText) form.findViewById(R.id.yy)).setText(Screens.CARD_YEAR);
        ((EditText) form.findViewById(R.id.cvv)).setText("123");
        ((EditText) form.findViewById(R.id.editText_zip_code)).setText("78704");
    }

    /** Taps the button and waits for the dialog it brings up (the server's answer may come first). */
    private static AlertDialog dialogAfter(Activity screen, int button) {
        // Resetting first keeps an older dialog from being taken as the one this click raises.
        ShadowAlertDialog.reset();
        screen.findViewById(button).performClick();
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String messageAfter(Activity screen, int button) {
        AlertDialog dialog = dialogAfter(screen, button);
        String message = Shadows.shadowOf(dialog).getMessage().toString();
        // The dialog is dismissed and the shadow reset, so the next read starts with no dialog.
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    /**
     * Reads a TextView's text from an activity. The overload below does the same for a fragment's
     * view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
