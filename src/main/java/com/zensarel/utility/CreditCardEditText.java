/*
 * A plain AppCompatEditText subclass with only the XML-inflation constructor, so layouts can
 * declare it under its own type; it adds no behavior.
 */
package com.zensarel.utility;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The card number field of the card screens. The screens group its digits with
 * FourDigitCardFormatWatcher and check it with Validation.hasText.
 */
public class CreditCardEditText extends AppCompatEditText {

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
