/*
 * Collects a recipient's name, either a phone number or an email address, and a message, in one of
 * two modes set by the COMING_FOR extra. In edit mode the fields are prefilled from intent extras,
 * and a form that passes validation is returned to the caller with RES_CODE_FOR_EDIT_RECIPIENT. In
 * any other mode, the PlanModel from the intent is carried forward with the entered details to
 * EnterCardDetails. strSelected is switched by the two radio rows and decides which contact field
 * is shown and validated. The phone field regroups its digits with dashes as the user types.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RecipientDetail extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome,moveBack,imagePhoneSelected,imageEmailSelected;
    private TextView textRecipient,headerTitle,recipientType,phoneText,button_confirm,emailText;
    private EditText editText_recipient_name,editText_recipient_phone,editText_recipient_email,editText_recipient_message;
    private RelativeLayout phoneButton,emailButton;
    /**
     * Recipient values. In edit mode they are filled from the intent; validateFields then
     * overwrites them from the fields before they are sent on.
     */
    private String strCustomerId,comingFor,strRecipientName,strRecipientEmail,strRecipientPhone,strRecipientMessage;
    /**
     * The active contact channel, "PHONE" or "EMAIL". The default matches the phone radio being
     * checked in initViews, and in edit mode the intent value replaces it.
     */
    private String strSelected="PHONE";

    /**
     * Plan received when not editing. It is only forwarded to EnterCardDetails and is not read on
     * this screen.
     */
    private PlanModel planModel;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its font settings to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient_detail);

        // The order matters: initViews reads comingFor and the recipient values that
        // getValuesFromIntent sets, so the intent must be read first.
        getPref();
        getValuesFromIntent();
        initViews();

    }

    private void initViews()
    {
        toolBar = (Toolbar) findViewById(R.id.toolBar);

        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenerForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenerForTheScreen);

        headerTitle = (TextView) toolBar.findViewById(R.id.header_title);
        // Edit mode changes the toolbar title, the heading and the confirm label; any other
        // comingFor value gets the new-recipient wording.
        if(comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey()))
        {
            headerTitle.setText(getResources().getString(R.string.edit_recipient_detail));
        }
        else
        {
            headerTitle.setText(getResources().getString(R.string.recipient_detail));
        }

        textRecipient = (TextView) findViewById(R.id.text_recipient);

        if(comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey()))
        {
            textRecipient.setText(getResources().getString(R.string.edit_recipient_detail));
        }
        else
        {
            textRecipient.setText(getResources().getString(R.string.recipient_detail));
        }

        phoneButton = (RelativeLayout) findViewById(R.id.phone_button);
        imagePhoneSelected= (ImageView) findViewById(R.id.image_phone_selected);
        // The screen starts with phone chosen, matching the default value of strSelected.
        imagePhoneSelected.setImageResource(R.drawable.ic_radio_button_checked);
        recipientType= (TextView) findViewById(R.id.recipient_type);
        phoneText= (TextView) findViewById(R.id.phone_text);
        phoneButton.setOnClickListener(listenerForTheScreen);

        button_confirm = (TextView) findViewById(R.id.button_confirm);
        if(comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey()))
        {
            button_confirm.setText(getResources().getString(R.string.button_confirm));
        }
        else
        {
            button_confirm.setText(getResources().getString(R.string.button_next));
        }
        button_confirm.setOnClickListener(listenerForTheScreen);

        emailButton = (RelativeLayout) findViewById(R.id.email_button);
        imageEmailSelected= (ImageView) findViewById(R.id.image_email_selected);
        // Email starts unchecked, so only one radio shows as selected.
        imageEmailSelected.setImageResource(R.drawable.ic_radio_button_unchecked);
        emailText= (TextView) findViewById(R.id.email_text);
        emailButton.setOnClickListener(listenerForTheScreen);

        editText_recipient_name= (EditText) findViewById(R.id.editText_recipient_name);
        editText_recipient_phone= (EditText) findViewById(R.id.editText_recipient_phone);
        editText_recipient_email= (EditText) findViewById(R.id.editText_recipient_email);
        editText_recipient_message= (EditText) findViewById(R.id.editText_recipient_message);
        // Gives the message keyboard a Done action; the raw input type sets the keyboard class
        // without changing how the view lays out its text.
        editText_recipient_message.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText_recipient_message.setRawInputType(InputType.TYPE_CLASS_TEXT);

        if(comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey()))
        {
            editText_recipient_name.setText(strRecipientName);
            editText_recipient_message.setText(strRecipientMessage);

            // setPhoneSelected or setEmailSelected runs first so that the matching field is
            // visible and strSelected is set. A stored value other than PHONE or EMAIL keeps the
            // defaults set above and fills neither contact field.
            if(strSelected.equals("PHONE"))
            {
                setPhoneSelected();
                editText_recipient_phone.setText(strRecipientPhone);

            }
            else if(strSelected.equals("EMAIL"))
            {
                setEmailSelected();
                editText_recipient_email.setText(strRecipientEmail);
            }
        }

        // The three overrides do not call super, so the grouping applied is the one in
        // afterTextChanged below.
        editText_recipient_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher()
        {
            //variable keeps track of the event.
            private boolean backspacingFlag = false;
            //variable to check if and some formatting were already made.
            private boolean editedFlag = false;
            //distance of the cursor from the end of the text.
            private int cursorComplement;

            // This also runs for the setText calls made in afterTextChanged, so cursorComplement
            // and backspacingFlag describe the latest change.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //sets the complement of data that already has been added to our field.
                cursorComplement = s.length()-editText_recipient_phone.getSelectionStart();
                //check if user is deleting text
                // [Logical statement - backspacingFlag = deletedText > insertedText ]
                if ( count > after )
                {
                    backspacingFlag = true;
                }
                else
                {
                    backspacingFlag = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //do nothing here
                //we won't use this event.
            }

            // Keeps only the digits and regroups them: six or more digits become 3-3-rest, and
            // three to five become 3-rest. Typing 5 at the end of "555-123" gives digits 5551235
            // and the text "555-123-5"; cursorComplement was 0, so the cursor lands at 9.
            // Deletions are never reformatted, so backspacing over a dash is not undone.
            @Override
            public void afterTextChanged(Editable userInput)
            {
                //get user input.
                String str = userInput.toString();

                //slice input formatting.
                String phone = str.replaceAll("[^\\d]","");

                //skip the change caused by our own formatting.
                if( editedFlag )
                {
                    //skip this event.
                    editedFlag = false;
                    return;
                }

                //check if there are enough data on input
                if( phone.length() >= 6 && !backspacingFlag )
                {
                    //enable the formatting method.
                    editedFlag = true;

                    //formats the input to our phone number standard.
                    String ans = phone.substring(0,3) + "-" + phone.substring(3,6) + "-" + phone.substring(6);
                    // setText re-enters this watcher at once; editedFlag, set just above, makes
                    // that nested call return instead of formatting again.
                    editText_recipient_phone.setText(ans);
                    //keeps the cursor at the same distance from the end.
                    editText_recipient_phone.setSelection(editText_recipient_phone.getText().length() - cursorComplement);
                }

                else if(phone.length() >= 3 && !backspacingFlag )
                {
                    //enable the formatting method.
                    editedFlag = true;

                    //formats the input to our phone number standard.
                    String ans = phone.substring(0,3) + "-" + phone.substring(3);
                    // Example: digits 5551 become "555-1".
                    editText_recipient_phone.setText(ans);
                    //keeps the cursor at the same distance from the end.
                    editText_recipient_phone.setSelection(editText_recipient_phone.getText().length() - cursorComplement);
                }
            }
        });

    }

    private void getPref()
    {
        // Reads the stored customer id from the app's preferences.
        strCustomerId = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID);
    }

    public void getValuesFromIntent()
    {
        if(getIntent()!=null)
        {
            comingFor=getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
            // Edit mode reads the five recipient extras, and any that is absent comes back null;
            // other modes read the plan as a Parcelable.
            if(comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey()))
            {
                strRecipientName=getIntent().getStringExtra(IntentKeys.RECIPIENT_NAME.getKey());
                strRecipientEmail=getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
                strRecipientPhone=getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey());
                strRecipientMessage=getIntent().getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
                strSelected=getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey());
            }
            else
            {
                planModel=getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            }

        }
    }

    /**
     * Switches the form to phone: updates the prompt, shows only the phone field and swaps the
     * radio images. Text already typed in the email field is kept, only hidden.
     */
    private void setPhoneSelected()
    {
        strSelected="PHONE";
        recipientType.setText(getResources().getString(R.string.recipient_mobile_confirmation));
        editText_recipient_email.setVisibility(View.GONE);
        editText_recipient_phone.setVisibility(View.VISIBLE);
        imagePhoneSelected.setImageResource(R.drawable.ic_radio_button_checked);
        imageEmailSelected.setImageResource(R.drawable.ic_radio_button_unchecked);
    }

    /**
     * Mirror of setPhoneSelected for email; the phone text is kept while hidden.
     */
    private void setEmailSelected()
    {
        strSelected="EMAIL";
        recipientType.setText(getResources().getString(R.string.recipient_email_confirmation));
        editText_recipient_email.setVisibility(View.VISIBLE);
        editText_recipient_phone.setVisibility(View.GONE);
        imagePhoneSelected.setImageResource(R.drawable.ic_radio_button_unchecked);
        imageEmailSelected.setImageResource(R.drawable.ic_radio_button_checked);
    }

    /**
     * Reads and normalises the fields, then checks them in order: name present, name not all
     * digits, the chosen contact field, then the message. It stops at the first failure and shows
     * a validation dialog, so only a form that passes every check leaves the screen.
     */
    private void validateFields()
    {
        strRecipientName=editText_recipient_name.getText().toString().trim();
        // Collapses runs of whitespace: "  Ann   Lee " becomes "Ann Lee".
        strRecipientName=strRecipientName.replaceAll("\\s+"," ");
        // The phone is kept untrimmed and with the dashes added by the watcher, and the length
        // check below counts those dashes.
        strRecipientPhone=editText_recipient_phone.getText().toString();
        strRecipientEmail=editText_recipient_email.getText().toString().trim();
        strRecipientMessage=editText_recipient_message.getText().toString().trim();
        strRecipientMessage=strRecipientMessage.replaceAll("\\s+"," ");

        if (strRecipientName.equals(""))
        {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_recipient_name), false);
            return;
        }
        // Rejects names made only of digits such as "12345"; a mix like "Ann2" passes.
        if (strRecipientName.matches("[0-9]+")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_recipient_name_only_numbers), false);
            return;
        }
        if (strSelected.equals("PHONE"))
        {

            if(strRecipientPhone.equals(""))
            {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_recipient_phone), false);
                return;
            }
            // Counts characters, dashes included: "555-123-4567" has 12 and passes, while
            // "555-123-456" has 11 and fails.
            if(strRecipientPhone.length()<12)
            {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_phone_digits), false);
                return;
            }
        }
        if (strSelected.equals("EMAIL"))
        {
            if(strRecipientEmail.equals(""))
            {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_recipient_email), false);
                return;
            }
            // A true result from checkEmailManually is treated as invalid, and the isEmailValid
            // check after it must also pass.
            if(HelperMethods.checkEmailManually(strRecipientEmail))
            {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email_not_valid), false);
                return;
            }
            if(!HelperMethods.isEmailValid(strRecipientEmail))
            {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email_not_valid), false);
                return;
            }

        }
        if (strRecipientMessage.equals(""))
        {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_recipient_message), false);
            return;
        }
        // Edit mode returns all five values to the caller, including the text of the hidden
        // contact field, and closes. Otherwise the flow moves on to card entry.
        if(comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey()))
        {
            Intent intent=new Intent();
            intent.putExtra(IntentKeys.RECIPIENT_NAME.getKey(),strRecipientName);
            intent.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(),strRecipientEmail);
            intent.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(),strRecipientPhone);
            intent.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(),strRecipientMessage);
            intent.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(),strSelected);
            setResult(Constants.RES_CODE_FOR_EDIT_RECIPIENT,intent);
            finish();
        }
        else
        {
            moveToCardScreen();
        }
    }



    private void moveToCardScreen()
    {
        // Carries comingFor and the plan along with the recipient values. This screen is not
        // finished, so it stays on the back stack.
        Intent intent=new Intent(this, EnterCardDetails.class);
        intent.putExtra(IntentKeys.COMING_FOR.getKey(),comingFor);
        intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(),planModel);
        intent.putExtra(IntentKeys.RECIPIENT_NAME.getKey(),strRecipientName);
        intent.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(),strRecipientEmail);
        intent.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(),strRecipientPhone);
        intent.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(),strRecipientMessage);
        intent.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(),strSelected);
        startActivity(intent);

    }

    /**
     * One listener serves every clickable view here; the view id picks the action, and ids not
     * listed do nothing.
     */
    View.OnClickListener listenerForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_confirm:
                    validateFields();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(RecipientDetail.this);
                    break;

                case R.id.image_view_back:
                    // Back closes the screen without setting a result.
                    finish();
                    break;

                case R.id.phone_button:
                    setPhoneSelected();
                    break;

                case R.id.email_button:
                    setEmailSelected();
                    break;

                default:
                    break;
            }

        }
    };
}
