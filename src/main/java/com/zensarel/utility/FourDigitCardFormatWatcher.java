/*
 * Rewrites the text after each user edit: it removes the digit before a lone deleted dash, strips
 * every non-digit, then puts a dash after each fourth digit. The formatting flag marks the
 * watcher's own edits, which fire the callbacks again and must be ignored.
 */
package com.zensarel.utility;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows a card number in groups of four digits joined by "-" ("4242-4242-4242-4242"), whatever
 * is typed or pasted. Anything else than digits is dropped. Callers strip the "-" again.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    private boolean formatting;
    private int deletedDashAt = -1;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A backspace over a "-" alone would only see it put back, so the digit before it goes too.
        deletedDashAt = (!formatting && count == 1 && after == 0 && s.charAt(start) == '-') ? start : -1;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        formatting = true;
        // The dash is gone by now, so deletedDashAt - 1 is the digit before it: erasing the dash
        // of "4242-4" leaves "42424", and this step makes it "4244".
        if (deletedDashAt > 0) {
            s.delete(deletedDashAt - 1, deletedDashAt);
        }
        // Edits in place, so the cursor keeps its place among the digits.
        for (int i = s.length() - 1; i >= 0; i--) {
            if (!Character.isDigit(s.charAt(i))) {
                s.delete(i, i + 1);
            }
        }
        for (int i = 4; i < s.length(); i += 5) {
            s.insert(i, "-");
        }
        formatting = false;
    }
}
