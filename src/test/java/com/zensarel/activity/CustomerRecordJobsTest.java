/*
 * Robolectric tests for attaching a customer record to a freshly signed-in account on
 * UpdateCustomerRecord, and for the sign-up form reached from it. The attach can happen by looking
 * up a code with a last name or card digits, by registering as new, or by scanning a barcode
 * produced from a synthetic camera frame. Each test runs against the Screens.Backend rule. The
 * lookUp and confirm helpers type the relevant fields, click the screen's button and return
 * whatever the imported message helper reports, so each assertion checks the answer to exactly one
 * submission.
 */
package com.zensarel.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.IntentKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.zensarel.activity.AccountJobsTest.message;
import static com.zensarel.activity.AccountJobsTest.text;
import static com.zensarel.activity.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attaching the account to a car-wash customer on UpdateCustomerRecord (looked up by code and last
 * name or card digits, new, or scanned).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerRecordJobsTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own backend
     * from this rule.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    /**
     * A code starting with "C" is looked up with the last name "Doe". The assertions then check
     * the stored customer code and the plan that the My Plan tab shows for it.
     */
    @Test
    public void lookUpAClubCustomerByLastNameAndLandInTheMenuWithItsPlan() {
        // The fourth argument goes into the look-up form; for this club code it is a last name,
        // not card digits.
        MenuScreen menu = Session.signInWithCustomer("jane@example.com", "Password1", "C1001", "Doe");
        // The code is stored exactly as it was entered, with no prefix added.
        assertEquals("C1001", DRBPreference.getInstance(menu).getValue(PreferenceKeys.CUSTOMER_CODE_KEY));
        View plan = myPlan(menu);
        assertEquals("5 Basic Washes", ((android.widget.TextView) plan.findViewById(R.id.text_view_plan_name)).getText().toString());
        // A club customer's plan offers an upgrade; the pass customer in the next test is offered
        // a cancel button instead.
        assertEquals(View.VISIBLE, plan.findViewById(R.id.button_upgrade_plan).getVisibility());
    }

    @Test
    public void lookUpAPassCustomerByCardDigitsAndLandInTheMenuWithItsPlan() {
        // For the "R" code the fourth argument is the last four card digits, "1111".
        MenuScreen menu = Session.signInWithCustomer("john@example.com", "Password1", "R1002", "1111");
        assertEquals("R1002", DRBPreference.getInstance(menu).getValue(PreferenceKeys.CUSTOMER_CODE_KEY));
        View plan = myPlan(menu);
        assertEquals("Deluxe Unlimited", ((android.widget.TextView) plan.findViewById(R.id.text_view_plan_name)).getText().toString());
        assertEquals(View.VISIBLE, plan.findViewById(R.id.button_cancel_plan).getVisibility());
    }

    @Test
    public void registerAsANewCustomerWithoutAPlan() {
        MenuScreen menu = Session.signInAsNewCustomer("new@example.com", "Password1");
        // Only the "M" prefix of the assigned code is checked, because the digits after it are
        // generated.
        assertTrue(DRBPreference.getInstance(menu).getValue(PreferenceKeys.CUSTOMER_CODE_KEY).startsWith("M"));
        assertEquals(View.VISIBLE, myPlan(menu).findViewById(R.id.text_view_no_plan).getVisibility());
    }

    /**
     * The scan round trip is driven by hand. The scan screen is started for a result, built from
     * the captured intent, fed one preview frame that holds a barcode, and its result is passed
     * back to the record screen.
     */
    @Test
    public void scanTheCustomerCodeIntoTheForm() throws Exception {
        UpdateCustomerRecord record = Session.signInToNewAccount("scan@example.com", "Password1");
        // The camera permission is granted before the scan button is clicked, so the click runs
        // with the permission already held.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        record.findViewById(R.id.button_scan).performClick();
        // Robolectric only records started activities, so the scan screen is built from the
        // recorded intent and later returns its result through receiveResult.
        Intent scanIntent = shadowOf(record).getNextStartedActivityForResult().intent;
        ScanBarcode scan = Robolectric.buildActivity(ScanBarcode.class, scanIntent).setup().get();

        // The Camera instance that the scan screen opened is read from its private "camera" field,
        // so frames can be pushed through that camera's shadow.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The barcode spans the full preview width and only the top half of its height, so the
        // rows below it stay blank.
        BitMatrix code = new MultiFormatWriter().encode("$C1001", BarcodeFormat.CODE_128, size.width, size.height / 2);
        // Width×height×3/2 is the size of a YUV 4:2:0 preview buffer: a full-size luma plane
        // followed by chroma at half that size. For a 640×480 preview this is 307200 + 153600 =
        // 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written. A set module becomes 0 (black), and every other
                // pixel, including all rows below the code, becomes 255, which the cast stores as
                // the byte 0xFF. The chroma bytes stay 0.
                frame[y * size.width + x] = (byte) (y < code.getHeight() && code.get(x, y) ? 0 : 255);
            }
        }
        // The frame is handed to the preview callback that the scan screen registered; decoding it
        // is what makes the screen finish.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing());
        // The scan screen's result code and intent are delivered to the record screen as its
        // onActivityResult answer.
        shadowOf(record).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The form shows the scanned text with its "$" still in front.
        assertEquals("$C1001", text(record, R.id.bar_code_customer));

        Session.lookUp(record, text(record, R.id.bar_code_customer), "Doe");
        // The next screen receives "C1001" without the "$", so the record screen strips the prefix
        // before looking the code up.
        assertEquals("C1001", Screens.waitForStarted(record).getStringExtra(PreferenceKeys.CODE.getKey()));
    }

    /**
     * These look-ups pass validation, but the backend's answer blocks the attach. A wrong last
     * name, an unknown code and wrong card digits all give the same not-found message, while R1003
     * is refused as a plan being discontinued.
     */
    @Test
    public void lookUpAnswersThatStopTheAttachShowTheirMessages() {
        UpdateCustomerRecord record = Session.signInToNewAccount("miss@example.com", "Password1");
        assertEquals(record.getString(R.string.customer_not_found), lookUp(record, "C1001", "Smith", ""));
        assertEquals(record.getString(R.string.customer_not_found), lookUp(record, "C1004", "Brown", ""));
        assertEquals(record.getString(R.string.look_up_plan_discontinuing), lookUp(record, "R1003", "Garcia", "4242"));
        assertEquals(record.getString(R.string.customer_not_found), lookUp(record, "R1002", "Smith", "9999"));
        // a club customer looked up with card digits is found by the club look-up it falls back to
        assertEquals(record.getString(R.string.look_up_successfull), lookUp(record, "C1001", "Doe", "1111"));
    }

    /**
     * The messages come in a fixed priority. With every field empty the last-name message wins
     * over the code message. A code of one space counts as missing, and exactly four card digits
     * are required.
     */
    @Test
    public void customerFormShowsItsValidationMessages() {
        UpdateCustomerRecord record = Session.signInToNewAccount("form@example.com", "Password1");
        assertEquals(record.getString(R.string.val_last_name), lookUp(record, "", "", ""));
        assertEquals(record.getString(R.string.val_bar_code), lookUp(record, " ", "Doe", ""));
        assertEquals(record.getString(R.string.val_last_four_digit), lookUp(record, "C1001", "Doe", "111"));
        assertEquals(record.getString(R.string.val_last_name), lookUp(record, "C1001", "", "1111"));
        assertEquals(record.getString(R.string.val_bar_code), lookUp(record, "", "Doe", "1111"));
    }

    /**
     * Each confirm fills in one more field and expects the message for the next check that fails.
     * Together the steps walk the sign-up form's validation order field by field.
     */
    @Test
    public void newCustomerFormShowsItsValidationMessages() {
        UpdateCustomerRecord record = Session.signInToNewAccount("form@example.com", "Password1");
        record.findViewById(R.id.button_register_customer).performClick();
        SignUpActivity form = Screens.open(Screens.waitForStarted(record));
        // The email field is emptied first, so the email check later in the sequence has nothing
        // to accept until it is typed in.
        type(form, R.id.editText_email, "");
        assertEquals(form.getString(R.string.val_first_name), confirm(form, R.id.editText_first_name, ""));
        // A first name made only of digits is rejected with its own message, separate from the
        // empty-name message.
        assertEquals(form.getString(R.string.val_first_name_only_numbers), confirm(form, R.id.editText_first_name, "123"));
        assertEquals(form.getString(R.string.val_last_name), confirm(form, R.id.editText_first_name, "Jane"));
        assertEquals(form.getString(R.string.val_last_name_only_numbers), confirm(form, R.id.editText_last_name, "45"));
        assertEquals(form.getString(R.string.val_address1), confirm(form, R.id.editText_last_name, "Tester"));
        assertEquals(form.getString(R.string.val_city), confirm(form, R.id.editText_address1, "1 Main St"));
        assertEquals(form.getString(R.string.val_state), confirm(form, R.id.editText_city, "Austin"));
        form.findViewById(R.id.textView_state).performClick();
        // The state field opens a chooser for a result. The chooser is answered directly with TX
        // in USA, after which the US zip field is the one that gets checked.
        Intent state = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(state, Constants.RES_CODE_SELECTED, new Intent()
                .putExtra(IntentKeys.SELECTED.getKey(), "TX").putExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey(), "USA"));
        assertEquals(form.getString(R.string.val_zip), confirm(form, R.id.editText_zip_code_us, ""));
        // Four digits fail the length check; "M5V2T6" fails the zip-format check; "78701" passes.
        assertEquals(form.getString(R.string.val_zip_length), confirm(form, R.id.editText_zip_code_us, "7870"));
        assertEquals(form.getString(R.string.valid_zipcode), confirm(form, R.id.editText_zip_code_us, "M5V2T6"));
        assertEquals(form.getString(R.string.val_email), confirm(form, R.id.editText_zip_code_us, "78701"));
        assertEquals(form.getString(R.string.val_email_not_valid), confirm(form, R.id.editText_email, "form@example"));
        assertEquals(form.getString(R.string.val_phone), confirm(form, R.id.editText_email, "form@example.com"));
        // The phone "512-555-010" holds nine digits, so it fails the digit-count check.
        assertEquals(form.getString(R.string.val_phone_digits), confirm(form, R.id.editText_phone, "512-555-010"));
    }

    /**
     * Fields typed earlier are left as they are, so successive calls build up one complete form.
     */
    private static String confirm(SignUpActivity form, int field, String value) {
        type(form, field, value);
        form.findViewById(R.id.button_confirm).performClick();
        return message();
    }

    /**
     * All three fields are typed on every call, so no value carries over from the previous
     * look-up; an empty string leaves a field empty.
     */
    private static String lookUp(UpdateCustomerRecord record, String code, String lastName, String last4) {
        type(record, R.id.bar_code_customer, code);
        type(record, R.id.customer_last_name, lastName);
        type(record, R.id.credit_card_customer, last4);
        record.findViewById(R.id.button_look_up_customer_record).performClick();
        return message();
    }

    /** Opens the menu's My Plan tab and waits for it to show the plan records. */
    private static View myPlan(MenuScreen menu) {
        // The menu's tabs live in the platform tabhost; the My Plan tab is selected by its tag,
        // "MY PLAN".
        FragmentTabHost tabs = (FragmentTabHost) menu.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("MY PLAN");
        // The plan fragment loads its records asynchronously, so the method waits until the
        // plan-name view exists before returning the tab content.
        Screens.waitUntil(() -> menu.findViewById(R.id.text_view_plan_name) != null);
        Screens.waitUntil(() -> true);
        return menu.findViewById(R.id.bottom_tab_content);
    }
}
