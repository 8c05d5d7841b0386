/*
 * Exercises the HelperMethods string utilities: email checks, phone and card masking, two-decimal
 * prices, 12-hour clock text, opening-hours checks, UTC expiry dates against today, and barcode
 * and URL-encoding conversions. Tests that depend on the clock work out their expectations from
 * the current time. The date test swaps the default time zone and restores it in a finally block
 * so that later tests see the usual zone.
 */
package com.zensarel.utility;

import com.zensarel.data.constant.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HelperMethodsTest {

    @Test
    public void emailChecksRejectBadAddressesAndPassGoodOnes() {
        // checkEmailManually answers true for a bad address
        for (String bad : new String[]{".john@example.com", "john..doe@example.com", "john@.example.com",
                "john.-_doe@example.com", "john_-.doe@example.com", "john_.-doe@example.com"}) {
            // Passing the address as the assertion message names whichever bad address failed.
            assertTrue(bad, HelperMethods.checkEmailManually(bad));
        }
        assertFalse(HelperMethods.checkEmailManually("john.doe@example.com"));

        assertTrue(HelperMethods.isEmailValid("john.doe@example.com"));
        assertTrue(HelperMethods.isEmailValid("j_doe+wash@mail.example.co"));
        // Each rejected value lacks a part a valid address needs: a local part, an @, a domain
        // with a dot, or freedom from spaces.
        for (String bad : new String[]{"", "john", "john@", "john.example.com", "john doe@example.com", "john@example"}) {
            assertFalse(bad, HelperMethods.isEmailValid(bad));
        }
    }

    @Test
    public void phoneAndCardNumbersAreMaskedForDisplay() {
        // the profile screen needs at least 12 characters and strips the dashes before sending
        String phone = HelperMethods.maskPhoneNumber("5125550101");
        // Ten digits split 3-3-4 into a 12-character string, and removing the dashes gives back
        // the input.
        assertEquals("512-555-0101", phone);
        assertEquals("5125550101", phone.replace("-", ""));
        // Input that is already masked comes back unchanged, and an empty string stays empty.
        assertEquals("512-555-0101", HelperMethods.maskPhoneNumber("512-555-0101"));
        assertEquals("", HelperMethods.maskPhoneNumber(""));

        // Only the last four digits stay visible, and the first twelve become X in groups of four.
        assertEquals("XXXX-XXXX-XXXX-4242", HelperMethods.maskNumber("4242424242424242"));
        // a 15-digit card keeps its own last four
        assertEquals("XXXXXXXXXXX0005", HelperMethods.maskNumber("378282246310005").replace("-", ""));
    }

    @Test
    public void pricesShowTwoDecimals() {
        assertEquals("7.50", HelperMethods.formatPrice("7.5"));
        assertEquals("25.00", HelperMethods.formatPrice("25"));
        assertEquals("0.00", HelperMethods.formatPrice("0"));
        // 19.995 must show as 20.00, so the value is rounded up at the third decimal rather than
        // cut off.
        assertEquals("20.00", HelperMethods.formatPrice("19.995"));
        // a missing bonus or balance shows as zero
        assertEquals("0.00", HelperMethods.formatPrice(null));
        assertEquals("0.00", HelperMethods.formatPrice(""));
    }

    @Test
    public void hoursReadAs12HourTimesAndOpenNow() throws ParseException {
        // Hours after 12 drop by 12 and take PM, hour 0 shows as 12 AM and hour 12 as 12 PM, with
        // no leading zero on the hour.
        assertEquals("7:00 AM", HelperMethods.getTimeIn12HoursBy24("07:00"));
        assertEquals("9:30 PM", HelperMethods.getTimeIn12HoursBy24("21:30"));
        assertEquals("12:00 AM", HelperMethods.getTimeIn12HoursBy24("00:00"));
        assertEquals("12:00 PM", HelperMethods.getTimeIn12HoursBy24("12:00"));

        // hour picks a window that cannot contain the current time: 00:00-01:00 from 02:00 on,
        // otherwise 22:00-23:00.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // open all day (but the last minute), and a one-hour window away from now
        assertTrue(HelperMethods.isTimeBetweenTwoTime("00:00", "23:59")
                || Calendar.getInstance().get(Calendar.MINUTE) == 59);
        assertFalse(hour >= 2 ? HelperMethods.isTimeBetweenTwoTime("00:00", "01:00")
                : HelperMethods.isTimeBetweenTwoTime("22:00", "23:00"));
        // Text that is not in HH:mm form must raise ParseException rather than return false.
        try {
            HelperMethods.isTimeBetweenTwoTime("7 am", "21:00");
            fail("a time that is not HH:mm must throw ParseException");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void utcDatesShowTheirOwnDayAndCompareWithToday() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // midnight UTC is still the day before in Texas: the UTC day must be shown
            TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
            // getDateFromUtc must format the instant in UTC as MM/dd/yyyy, because the default
            // zone would give the day before.
            assertEquals("08/14/2025", HelperMethods.getDateFromUtc("2025-08-14T00:00:00Z"));

            // wire writes a local calendar day with a fixed midnight time and a literal Z, the
            // form compareUTCDateFromCurrent reads.
            SimpleDateFormat wire = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.US);
            Calendar day = Calendar.getInstance();
            // The same Calendar moves one day at a time, so yesterday, today and tomorrow must map
            // to PASSED, EQUAL and VALID in turn.
            day.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals(Constants.EXPIRY_DATE_IS_PASSED, HelperMethods.compareUTCDateFromCurrent(wire.format(day.getTime())));
            day.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(Constants.EXPIRY_DATE_IS_EQUAL, HelperMethods.compareUTCDateFromCurrent(wire.format(day.getTime())));
            day.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(Constants.EXPIRY_DATE_IS_VALID, HelperMethods.compareUTCDateFromCurrent(wire.format(day.getTime())));

            // Unparsable text must give a result other than the three verdicts, not an exception.
            String unknown = HelperMethods.compareUTCDateFromCurrent("next month");
            assertFalse(unknown.equals(Constants.EXPIRY_DATE_IS_PASSED) || unknown.equals(Constants.EXPIRY_DATE_IS_EQUAL)
                    || unknown.equals(Constants.EXPIRY_DATE_IS_VALID));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void barCodeAndPathConversionsRoundTrip() throws Exception {
        // changeToApiBarCode strips the leading $ from both C and R codes.
        assertEquals("C1001", HelperMethods.changeToApiBarCode("$C1001"));
        assertEquals("R2002", HelperMethods.changeToApiBarCode("$R2002"));
        assertEquals("C1001", HelperMethods.changeToApiBarCode(HelperMethods.changeToShowingBarCode("C1001")));
        // The vacuum wallet display form must also convert back to the bare code.
        assertEquals("W00001002", HelperMethods.changeToApiBarCode(HelperMethods.showingVacuumWalletBarCode("W00001002")));
        // the shown barcode differs from the bare code, which the scan screen sends as typed
        assertFalse(HelperMethods.changeToShowingBarCode("C1001").equals("C1001"));

        // callers encode once more; the backend decodes until the text stops changing
        String code = "C 10/01";
        // encodeCustomerCode must percent-encode slashes and spaces, so that a single URL decode
        // restores the code.
        String once = HelperMethods.encodeCustomerCode(code);
        assertFalse(once.contains("/") || once.contains(" "));
        assertEquals(code, URLDecoder.decode(once, "UTF-8"));
        String name = "O'Neil Smith";
        // The name is encoded twice, once by encodeLastName and once by URLEncoder, so two decodes
        // recover it.
        assertEquals(name, URLDecoder.decode(URLDecoder.decode(
                URLEncoder.encode(HelperMethods.encodeLastName(name), "UTF-8"), "UTF-8"), "UTF-8"));
    }
}
