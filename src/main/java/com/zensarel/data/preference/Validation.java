/*
 * Checks EditText input; hasText trims first, so "  " counts as empty and " a" as text.
 */
package com.zensarel.data.preference;

import android.widget.EditText;

public class Validation {

    /**
     * True when the field holds something other than blanks.
     */
    public static boolean hasText(EditText editText) {
        return editText.getText().toString().trim().length() > 0;
    }
}
