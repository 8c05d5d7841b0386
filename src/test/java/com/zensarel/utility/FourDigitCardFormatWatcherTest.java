/*
 * Drives FourDigitCardFormatWatcher through a real EditText so that its callbacks run on every
 * edit: whole strings set at once, single appended digits, and deletions. The expected text always
 * has a dash after each group of four digits and never has a trailing dash. Spaces and misplaced
 * dashes are dropped.
 */
package com.zensarel.utility;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FourDigitCardFormatWatcherTest {

    @Test
    public void cardNumberIsGroupedByFourAsTypedPastedAndDeleted() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new FourDigitCardFormatWatcher());

        // pasted, or set back from the stored card
        field.setText("4242424242424242");
        assertEquals("4242-4242-4242-4242", field.getText().toString());
        // Spaces and dashes in the wrong places are normalised to the same grouping as plain
        // digits.
        field.setText("4242 4242-42424242");
        assertEquals("4242-4242-4242-4242", field.getText().toString());

        // typed one digit at a time
        field.setText("");
        for (char c : "12345".toCharArray()) {
            field.getText().append(c);
        }
        assertEquals("1234-5", field.getText().toString());

        // no trailing "-" is left after a backspace, and a backspace over a "-" takes its digit
        int end = field.getText().length();
        // Removing the 5 from "1234-5" must also drop the dash that would otherwise be left at the
        // end.
        field.getText().delete(end - 1, end);
        assertEquals("1234", field.getText().toString());
        field.setText("1234-5678");
        // Index 4 is the dash, and deleting it also removes the 4 before it. The digits 123 and
        // 5678 then regroup as 1235-678.
        field.getText().delete(4, 5);
        assertEquals("1235-678", field.getText().toString());

        // what the card screens send: the digits alone
        assertEquals("1235678", field.getText().toString().replace("-", ""));
    }
}
