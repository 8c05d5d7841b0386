/*
 * Robolectric tests that drive the My Info screens against the test backend: showing the
 * customer's record, editing it through the update form and its country and state pickers, the
 * form's field-by-field validation messages, and the About Us screen's texts and link dialogs.
 * Each test signs in through Session and then walks from screen to screen. It clicks a view, takes
 * the started intent with Screens.waitForStarted and builds the next activity with Screens.open.
 * Results are not passed between activities here, so the helpers copy a finished screen's result
 * code and intent into the caller with receiveResult. Loads that run in the background are awaited
 * with Screens.waitUntil on a visible effect.
 */
package com.zensarel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.zensarel.BuildConfig;
import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyInfoJobsTest {

    /** The account's e-mail, which signing in with customer C1001 gives to its back-office record. */
    private static final String EMAIL = "jane@example.com";
    /**
     * The eight My Info labels in the order shown() reads them, which is also the order of the
     * expected lists in the tests.
     */
    private static final int[] INFO_FIELDS = {R.id.textView_name, R.id.textView_address, R.id.textView_city,
            R.id.textView_state, R.id.textView_zip_code, R.id.textView_country, R.id.textView_phone, R.id.textView_email};

    /**
     * Backend rule for every test; the sign-ins, saves and page addresses below all come from it.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Test
    public void myInfoShowsTheCustomerAsTheBackOfficeHasIt() {
        // Signing in as customer C1001 with last name Doe yields the record whose eight fields the
        // list below expects.
        MyInfoActivity info = openMyInfo(Session.signInWithCustomer(EMAIL, "Secret123!", "C1001", "Doe"));
        assertEquals(Arrays.asList("Jane A Doe", "100 Congress Ave", "Austin", "TX", "78701", "USA", "512-555-0111",
                EMAIL), shown(info));
    }

    @Test
    public void editedInfoWithAPickedCountryAndStateIsSavedAndShown() {
        MyInfoActivity info = openMyInfo(Session.signInWithCustomer(EMAIL, "Secret123!", "C1001", "Doe"));
        MyInfoUpdateActivity edit = openEdit(info);
        setText(edit, R.id.editText_address1, "10 Jasper Ave");
        setText(edit, R.id.editText_city, "Edmonton");
        // Canada is picked first; the state picker then offers a row with that country. The state
        // field shows the code AB rather than the row's text, as the next two asserts check.
        pickFrom(edit, R.id.textView_country, "Canada");
        pickFrom(edit, R.id.textView_state, "Alberta, Canada");
        assertEquals("Canada", text(edit, R.id.textView_country));
        assertEquals("AB", text(edit, R.id.textView_state));
        // A six-character Canadian postal code, accepted once a Canadian state is picked; the last
        // test shows the same field rejects an all-digit zip in that case.
        setText(edit, R.id.editText_zip_code_us, "T5J0N3");
        edit.findViewById(R.id.button_confirm).performClick();
        // message() is empty while no alert shows, so this polls until the save's success alert
        // appears.
        Screens.waitUntil(() -> message().equals(edit.getString(R.string.success_update)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs 100 ms of the main looper's posted work after OK, so the screen has had its chance
        // to finish before the check.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(edit.isFinishing());

        // The edit screen's result is not passed back to My Info automatically, so its result code
        // and intent are handed over by hand.
        ShadowActivity shadowEdit = Shadows.shadowOf(edit);
        Shadows.shadowOf(info).receiveResult(new Intent(info, MyInfoUpdateActivity.class),
                shadowEdit.getResultCode(), shadowEdit.getResultIntent());
        // My Info reloads after the result. Waiting for the city label to read Edmonton shows the
        // reload has landed before all eight labels are compared.
        Screens.waitUntil(() -> text(info, R.id.textView_city).equals("Edmonton"));
        assertEquals(Arrays.asList("Jane A Doe", "10 Jasper Ave", "Edmonton", "AB", "T5J0N3", "Canada", "512-555-0111",
                EMAIL), shown(info));
    }

    @Test
    public void editFormNamesEachBadField() {
        MyInfoUpdateActivity edit = openEdit(openMyInfo(
                Session.signInWithCustomer(EMAIL, "Secret123!", "C1001", "Doe")));
        // Each row holds a field, the text to type, and the message expected on Confirm, or null
        // to put a good value back. The rows go field by field, so each bad value is the only one
        // left and its message is the one shown. The last row changes a valid email to another
        // address, which gives email_is_edited rather than an error.
        Object[][] steps = {
                {R.id.editText_first_name, "", R.string.val_first_name},
                {R.id.editText_first_name, "123", R.string.val_first_name_only_numbers},
                {R.id.editText_first_name, "Jane", null},
                {R.id.editText_last_name, "", R.string.val_last_name},
                {R.id.editText_last_name, "42", R.string.val_last_name_only_numbers},
                {R.id.editText_last_name, "Doe", null},
                {R.id.editText_address1, "", R.string.val_address1},
                {R.id.editText_address1, "100 Congress Ave", null},
                {R.id.editText_city, "", R.string.val_city},
                {R.id.editText_city, "Austin", null},
                {R.id.textView_state, "", R.string.val_state},
                {R.id.textView_state, "TX", null},
                {R.id.editText_zip_code_us, "", R.string.val_zip},
                {R.id.editText_zip_code_us, "787", R.string.val_zip_length},
                {R.id.editText_zip_code_us, "78A01", R.string.valid_zipcode},
                {R.id.editText_zip_code_us, "78701", null},
                {R.id.editText_email, "", R.string.val_email},
                {R.id.editText_email, "jane..doe@example.com", R.string.val_email_not_valid},
                {R.id.editText_email, "jane.doe", R.string.val_email_not_valid},
                {R.id.editText_email, EMAIL, null},
                {R.id.editText_phone, "", R.string.val_phone},
                {R.id.editText_phone, "512555", R.string.val_phone_digits},
                {R.id.editText_phone, "5125550111", null},
                {R.id.editText_email, "jane@example.org", R.string.email_is_edited},
        };
        for (Object[] step : steps) {
            // Picker fields such as textView_state are set as plain text; every field is cast to
            // TextView, so both kinds work.
            setText(edit, (Integer) step[0], (String) step[1]);
            if (step[2] != null) {
                edit.findViewById(R.id.button_confirm).performClick();
                // The typed text is the assertion's message, so a failure names the step.
                assertEquals(step[1].toString(), edit.getString((Integer) step[2]), message());
                // Dismissed so message() cannot read this alert again if a later click shows none.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        }
        // A picked Canadian province makes an all-digit zip wrong.
        setText(edit, R.id.editText_email, EMAIL);
        // With the email restored, the form is otherwise valid, so after picking Alberta the
        // all-digit zip 78701 is the only thing left to report.
        pickFrom(edit, R.id.textView_state, "Alberta, Canada");
        setText(edit, R.id.editText_zip_code_us, "78701");
        edit.findViewById(R.id.button_confirm).performClick();
        assertEquals(edit.getString(R.string.valid_zipcode), message());
    }

    @Test
    public void aboutUsShowsTheCarWashTextAndVersionAndOpensTermsAndPrivacy() {
        // the launcher loads the car wash's texts before the user signs in
        Screens.waitForStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        MenuScreen menu = Session.signInWithCustomer(EMAIL, "Secret123!", "C1001", "Doe");
        menu.findViewById(R.id.button_menu).performClick();
        menu.findViewById(R.id.menu_about_us).performClick();
        // Tapping About Us only records a start on the menu; the screen is built from that intent.
        AboutUsActivity about = Screens.open(Screens.waitForStarted(menu));
        assertEquals("We are a family-owned car wash chain in Central Texas.", text(about, R.id.about_us_text));
        // The expected text uses the build's own VERSION_NAME, so it follows whatever version the
        // build carries.
        assertEquals("Version " + BuildConfig.VERSION_NAME, text(about, R.id.version_text));
        // openLink returns the address each label's dialog loaded and leaves the dialog closed, so
        // the next link opens a fresh one.
        assertEquals("http://127.0.0.1:8089/wlm/pages/terms", openLink(about, R.id.term_text));
        assertEquals("http://127.0.0.1:8089/wlm/pages/privacy", openLink(about, R.id.privacy_text));

        // as the page's WebView reports them: a missing image leaves the terms open, a missing page closes them
        TextView link = (TextView) about.findViewById(R.id.term_text);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // The latest dialog is the terms dialog the span's click just opened; its WebView holds
        // the client whose error handling is checked.
        Dialog terms = ShadowDialog.getLatestDialog();
        WebView page = (WebView) terms.findViewById(R.id.terms_text);
        // A 404 with no headers and no body; only its status matters to the checks below.
        WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);
        Shadows.shadowOf(page).getWebViewClient().onReceivedHttpError(page, request(false), notFound);
        assertTrue(terms.isShowing());
        // The same 404 for the main frame closes the dialog.
        Shadows.shadowOf(page).getWebViewClient().onReceivedHttpError(page, request(true), notFound);
        assertFalse(terms.isShowing());
    }

    /** A request of the page itself (main frame) or of one of its resources. */
    private static WebResourceRequest request(boolean mainFrame) {
        // A dynamic proxy answers isForMainFrame with the given flag and returns null for every
        // other method. Any other method with a primitive return type would fail on unboxing, so
        // this request only serves handlers that ask isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    /**
     * Opens the drawer with the menu button, taps My Info and builds the started screen. It then
     * waits until the name label is filled, which marks the record as loaded.
     */
    private static MyInfoActivity openMyInfo(MenuScreen menu) {
        menu.findViewById(R.id.button_menu).performClick();
        menu.findViewById(R.id.menu_my_info).performClick();
        MyInfoActivity info = Screens.open(Screens.waitForStarted(menu));
        Screens.waitUntil(() -> !text(info, R.id.textView_name).isEmpty());
        return info;
    }

    /** Taps Edit and opens the edit screen once its state list has set the zip rules. */
    private static MyInfoUpdateActivity openEdit(MyInfoActivity info) {
        info.findViewById(R.id.text_view_edit_info).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(info).getNextStartedActivityForResult();
        // Pins the request code My Info uses to start the edit screen.
        assertEquals(131, started.requestCode);
        MyInfoUpdateActivity edit = Screens.open(started.intent);
        TextView zip = (TextView) edit.findViewById(R.id.editText_zip_code_us);
        // The zip field gets input filters only once the state list has loaded. Waiting for the
        // first filter keeps the tests from typing a zip before its rules are in place.
        Screens.waitUntil(() -> zip.getFilters().length > 0);
        return edit;
    }

    /** Taps a picker field of the edit screen, picks the row with this text and hands the answer back. */
    private static void pickFrom(MyInfoUpdateActivity edit, int field, String row) {
        edit.findViewById(field).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(edit).getNextStartedActivityForResult();
        // Result code 110 is the same one pick asserts the picker sets. Passing the started intent
        // lets the result be matched to that request.
        Shadows.shadowOf(edit).receiveResult(started.intent, 110, pick(started.intent, row));
    }

    /** Opens the picker, taps the row with this text (scrolling to it) and returns its answer. */
    private static Intent pick(Intent intent, String row) {
        SelectState picker = Screens.open(intent);
        RecyclerView rows = (RecyclerView) picker.findViewById(R.id.recycler_view_state);
        // The adapter is empty while the list loads; waiting for a first row keeps the scan from
        // starting on nothing.
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        int position = 0;
        // Rows are read through rowText without being laid out, so rows far down the list can be
        // compared. The searched text must exist, since the loop has no other stop.
        while (!rowText(rows, position).equals(row)) {
            position++;
        }
        // Only a row scrolled into view gets a laid-out holder that can be clicked; the index is
        // copied to a final variable for the lambda.
        rows.scrollToPosition(position);
        final int at = position;
        Screens.waitUntil(() -> rows.findViewHolderForAdapterPosition(at) != null);
        // Clicking the row's card is what gives the picker its result, which the next assert
        // relies on.
        rows.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.card_view).performClick();
        assertEquals(110, Shadows.shadowOf(picker).getResultCode());
        return Shadows.shadowOf(picker).getResultIntent();
    }

    private static String rowText(RecyclerView rows, int position) {
        // Builds a fresh holder of view type 0 and binds the row into it, so a row's text can be
        // read while it is off screen. The first text in the holder's view is taken as the row's
        // label.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(holder, position);
        return Screens.texts(holder.itemView).get(0);
    }

    /** Taps the link of an about-us label and returns the address its dialog loads, then closes it. */
    private static String openLink(AboutUsActivity about, int label) {
        TextView link = (TextView) about.findViewById(label);
        Spanned text = (Spanned) link.getText();
        // The label's text holds a clickable span; calling its onClick has the same effect as
        // tapping the link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The address comes from the WebView shadow's record of the last URL loaded into the
        // dialog.
        String url = Shadows.shadowOf((WebView) dialog.findViewById(R.id.terms_text)).getLastLoadedUrl();
        // The dialog's close view hides it, which the next line checks.
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        return url;
    }

    private static List<String> shown(MyInfoActivity info) {
        List<String> texts = new ArrayList<>();
        for (int id : INFO_FIELDS) {
            texts.add(text(info, id));
        }
        return texts;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string, not null, when there is no alert or the latest one is hidden,
        // so callers can compare with equals and poll without null checks.
        return dialog == null || !dialog.isShowing() ? "" : Shadows.shadowOf(dialog).getMessage().toString();
    }

    /**
     * Works for any view that is a TextView, including buttons and picker labels.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
