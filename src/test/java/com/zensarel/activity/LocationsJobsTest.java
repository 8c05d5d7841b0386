/*
 * Robolectric tests for the locations screen opened from the Home tab, run at a screen height of
 * at least 1000dp. openLocations places the device at Round Rock through the location shadow,
 * registers a dialer, and grants or denies the fine-location prompt. The tests then read the
 * markers, the list sorted by distance, each location's bottom sheet and the hours screen. The
 * list and the markers are toggled with the floating button, and the looper is idled so that rows
 * and sheets exist before texts are read. A stopped backend server shows the unreachable message
 * on both the map and the hours screen.
 */
package com.zensarel.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;
import com.zensarel.fragment.BottomSheetFragment;
import com.zensarel.utility.IntentKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding car washes near me, and a location's hours, from the Home tab of a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LocationsJobsTest {

    /**
     * One test reaches the server field of this rule to stop it and simulate an unreachable
     * backend.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Test
    public void nearbyCarWashesOnTheMapAndInTheListWithTheirDetails() {
        MapActivity map = openLocations(home(), true);
        ViewGroup markers = markers(map);
        // The map fragment's view gets one child per location, so four children mean all the
        // locations have loaded.
        Screens.waitUntil(() -> markers.getChildCount() == 4);

        // nearest first, from Round Rock
        RecyclerView list = showList(map);
        List<String> first = Screens.texts(list.getChildAt(0));
        // Rows are sorted by distance from the device. The first row is Round Rock at "0.0 miles";
        // its texts are address, distance, "Directions", the contact label and the phone.
        assertEquals(Arrays.asList("200 N Mays St, \nRound Rock, TX", "0.0 miles", "Directions", "Contact: ",
                "512-555-0103"), first.subList(0, 5));
        assertEquals("10.0 miles", Screens.texts(list.getChildAt(1)).get(1));
        assertEquals("9500 N Lamar Blvd, \nAustin, TX", Screens.texts(list.getChildAt(1)).get(0));
        // The open/closed line depends on the wall clock, so the expected text is built by openNow
        // from the same hours, 08:00 to 20:00.
        assertEquals(openNow("08:00", "20:00", "8:00 PM", "8:00 AM"), Screens.texts(list.getChildAt(1)).get(5));
        assertEquals("100 E 6th St, \nAustin, TX", Screens.texts(list.getChildAt(2)).get(0));

        list.getChildAt(1).findViewById(R.id.get_directions).performClick();
        Intent directions = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions URL uses the device fix as saddr and the location as daddr, both with
        // four decimals.
        assertEquals("https://maps.google.com/maps?saddr=30.5083,-97.6789&daddr=30.3700,-97.6950", directions.getDataString());
        list.getChildAt(1).findViewById(R.id.car_wash_contact).performClick();
        Intent dial = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps only the digits of "512-555-0102".
        assertEquals("tel:5125550102", dial.getDataString());

        // the address leads back to the map and the location's sheet
        list.getChildAt(2).findViewById(R.id.address_of_car_wash).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_view).getVisibility());
        List<String> sheet = Screens.texts(sheet(map).getWindow().getDecorView());
        assertEquals(Arrays.asList("100 E 6th St, \nAustin, TX", "17.0 Miles", "512-555-0101"), sheet.subList(0, 3));
        sheet(map).findViewById(R.id.directions_button).performClick();
        assertEquals("https://maps.google.com/maps?saddr=30.5083,-97.6789&daddr=30.2680,-97.7420",
                shadowOf(map).getNextStartedActivity().getDataString());
        // The sheet is dismissed so the sheet lookup after the marker tap finds the new one.
        sheet(map).dismiss();

        // a marker opens its own location's sheet
        markers.getChildAt(0).performClick();
        Screens.waitUntil(() -> sheet(map) != null);
        assertEquals("200 N Mays St, \nRound Rock, TX", Screens.texts(sheet(map).getWindow().getDecorView()).get(0));
        sheet(map).findViewById(R.id.car_wash_contact).performClick();
        assertEquals("tel:5125550103", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLocationWithoutContactOrHoursShowsNoNumberAndNoOpeningTimes() {
        MapActivity map = openLocations(home(), true);
        ViewGroup markers = markers(map);
        Screens.waitUntil(() -> markers.getChildCount() == 4);

        // San Antonio, the furthest, comes after Downtown's row
        RecyclerView list = showList(map);
        // Row 3 is below the laid-out rows, so the list is scrolled and the test waits until its
        // view holder is bound.
        list.scrollToPosition(3);
        Screens.waitUntil(() -> list.findViewHolderForAdapterPosition(3) != null);
        // With no phone and no hours, the row shows the contact label with no number, and "Closed"
        // where the open-now line would be.
        assertEquals(Arrays.asList("300 Alamo Plaza, \nSan Antonio, TX", "89.0 miles", "Directions", "Contact: ",
                "Closed", "Hours"), Screens.texts(list.findViewHolderForAdapterPosition(3).itemView));
    }

    @Test
    public void hoursOfALocationFromTheListAndFromItsSheet() {
        MapActivity map = openLocations(home(), true);
        ViewGroup markers = markers(map);
        Screens.waitUntil(() -> markers.getChildCount() == 4);

        showList(map).getChildAt(0).findViewById(R.id.hours_of_operation).performClick();
        HoursOfOperation roundRock = Screens.open(shadowOf(map).getNextStartedActivity());
        // The hours screen has a title followed by a day and its hours for each day; a day with no
        // hours reads "Closed".
        assertEquals(Arrays.asList("Hours of Operation", "Monday", "7:00 AM to 8:00 PM", "Tuesday", "7:00 AM to 8:00 PM",
                "Wednesday", "7:00 AM to 8:00 PM", "Thursday", "7:00 AM to 8:00 PM", "Friday", "7:00 AM to 8:00 PM",
                "Saturday", "8:00 AM to 8:00 PM", "Sunday", "Closed"), hours(roundRock));

        // The floating button switches back from the list to the map; marker 2 belongs to 100 E
        // 6th St.
        map.findViewById(R.id.floating_action_button).performClick();
        markers.getChildAt(2).performClick();
        Screens.waitUntil(() -> sheet(map) != null);
        sheet(map).findViewById(R.id.hours_of_operation).performClick();
        HoursOfOperation downtown = Screens.open(shadowOf(map).getNextStartedActivity());
        // Index 0 is the title and each day takes two entries, so Saturday and its hours are at
        // 11–12 and Sunday at 13–14.
        assertEquals(Arrays.asList("Saturday", "7:00 AM to 9:00 PM", "Sunday", "9:00 AM to 6:00 PM"),
                hours(downtown).subList(11, 15));
    }

    @Test
    public void withoutLocationPermissionTheListStillLoadsWithoutDistancesOrDirections() {
        MapActivity map = openLocations(home(), false);
        ViewGroup markers = markers(map);
        Screens.waitUntil(() -> markers.getChildCount() == 4);

        RecyclerView list = showList(map);
        // Without a location fix the row loses its distance and "Directions" texts. The rows keep
        // the same order as in the granted case.
        assertEquals(Arrays.asList("9500 N Lamar Blvd, \nAustin, TX", "Contact: ", "512-555-0102",
                openNow("08:00", "20:00", "8:00 PM", "8:00 AM"), "Hours"), Screens.texts(list.getChildAt(1)));
        assertEquals("200 N Mays St, \nRound Rock, TX", Screens.texts(list.getChildAt(0)).get(0));
        assertEquals("100 E 6th St, \nAustin, TX", Screens.texts(list.getChildAt(2)).get(0));
    }

    @Test
    public void anUnreachableServerIsReported() {
        MenuScreen home = home();
        // The server is stopped only after sign-in, so only the location and hours requests fail.
        backend.server.stop();
        ShadowAlertDialog.reset();
        openLocations(home, true);
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The server could not be reached. Please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();

        // The hours screen is opened directly with location id "3" and reports the same
        // unreachable message.
        Screens.open(new Intent(RuntimeEnvironment.getApplication(), HoursOfOperation.class)
                .putExtra(IntentKeys.LOCATION_ID.getKey(), "3"));
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The server could not be reached. Please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static List<String> hours(HoursOfOperation screen) {
        RecyclerView days = (RecyclerView) screen.findViewById(R.id.recycler_view_hours_of_operation);
        // The screen waits for all seven days, then idles 100 ms of looper time so the rows are
        // drawn before their texts are read.
        Screens.waitUntil(() -> days.getAdapter().getItemCount() == 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return Screens.texts(screen.getWindow().getDecorView());
    }

    private static String openNow(String start, String end, String closing, String opening) {
        Calendar now = Calendar.getInstance();
        // Both the current time and the bounds are zero-padded "HH:mm", so comparing the strings
        // gives time order. For example "19:59" is open, while "20:00" and "07:30" are closed.
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // The start is inclusive and the end exclusive, so exactly 08:00 counts as open and
        // exactly 20:00 as closed.
        boolean open = time.compareTo(start) >= 0 && time.compareTo(end) < 0;
        return open ? "Open now, closing at " + closing : "Closed now, opening at " + opening;
    }

    private static MenuScreen home() {
        return Session.signInAsNewCustomer("finder@example.com", "Secret#123");
    }

    /**
     * Opens the locations from the Home tab and answers the location prompt; a granted permission
     * finds the device at Round Rock. The device has a dialer.
     */
    private static MapActivity openLocations(MenuScreen menu, boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled with a last known fix at 30.5083, -97.6789. This is the saddr in the
        // directions URLs and the origin of the listed distances.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.5083);
        here.setLongitude(-97.6789);
        here.setTime(System.currentTimeMillis());
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A dialer activity with an ACTION_DIAL filter for tel: URIs is registered, so the dial
        // intent has an activity that resolves it.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);

        // The Home tab's button may not exist yet, so the method waits for it before clicking.
        Screens.waitUntil(() -> menu.findViewById(R.id.button_locations) != null);
        menu.findViewById(R.id.button_locations).performClick();
        MapActivity map = Screens.open(Screens.waitForStarted(menu));
        // Idling runs the work posted while the map becomes ready, which includes the permission
        // request checked below.
        shadowOf(Looper.getMainLooper()).idle(); // the map is ready
        // Exactly one permission must have been asked for: fine location.
        String[] asked = shadowOf(map).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked));
        if (grant) {
            // The grant goes into the shadow before the callback, so any later permission check
            // agrees with the result that is delivered.
            shadowOf(app).grantPermissions(asked);
        }
        // Robolectric does not answer permission requests, so the callback is called directly with
        // the screen's own request code.
        map.onRequestPermissionsResult(MapActivity.MY_PERMISSIONS_REQUEST_LOCATION, asked,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return map;
    }

    private static ViewGroup markers(MapActivity map) {
        return (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /**
     * The floating button switches to the list, and 100 ms of looper time lets the rows be laid
     * out.
     */
    private static RecyclerView showList(MapActivity map) {
        map.findViewById(R.id.floating_action_button).performClick();
        RecyclerView list = (RecyclerView) map.findViewById(R.id.recycler_view_locations);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    private static Dialog sheet(MapActivity map) {
        // Idling first lets a pending sheet show. The method returns null when no
        // BottomSheetFragment is showing a dialog, which the tests' waits poll on.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetFragment && ((BottomSheetFragment) f).getDialog() != null
                    && ((BottomSheetFragment) f).getDialog().isShowing()) {
                return ((BottomSheetFragment) f).getDialog();
            }
        }
        return null;
    }
}
