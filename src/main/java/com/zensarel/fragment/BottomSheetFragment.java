/*
 * Shows a bottom sheet with one car wash's details, built from the fragment arguments: origin
 * coordinates under "lat" and "lng" and a CarWashLocation parcel. setupDialog inflates the layout
 * and fills in the distance, address, phone and open or closed status, then wires the views.
 * Tapping the phone opens the dialer directly, while taps on the hours and directions views go
 * through onClick. The coordinates and location that onClick reads are stored by setupDialog, so
 * setupDialog must run before any click.
 */
package com.zensarel.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.activity.HoursOfOperation;
import com.zensarel.data.CarWashLocation;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.google.android.gms.common.util.NumberUtils;

import java.text.ParseException;

public class BottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    private TextView car_wash_distance;
    private TextView car_wash_address;
    private TextView hours_of_operation;
    private TextView directions_button;
    private TextView car_wash_contact;
    private TextView car_wash_hours;
    /**
     * Origin coordinates from the arguments, used only as the start point of the directions link.
     */
    private String lat;
    private String lng;
    private CarWashLocation carWashLocation;
    private final String COMMA_WITH_SPACE = ", ";
    private TextView car_wash_name;
    private String strCarWashName;
    private String strCarWashAddress;
    TextView textCarWashName, textCarWashAddress, textCarWashDirection;
    Button textCarWashHours;

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.fragment_bottom_sheet, null);
        dialog.setContentView(view);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        BottomSheetBehavior behavior = BottomSheetBehavior.from(((View) view.getParent()));

        //set the peek height to 85% of the display height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Multiplying before dividing keeps integer precision. A 1920-pixel-high display gives
        // 1920 * 85 = 163200, then / 100 = 1632 pixels.
        behavior.setPeekHeight((displayMetrics.heightPixels) * 85 / 100);

        // Arguments are required here, because the lat, lng and location entries are read without
        // null checks.
        Bundle bundle = getArguments();

        lat = bundle.getString("lat");
        lng = bundle.getString("lng");

        //get the carwash obj
        carWashLocation = bundle.getParcelable(IntentKeys.CAR_WASH_DETAIL.getKey());

        car_wash_distance = (TextView) view.findViewById(R.id.car_wash_distance);
        car_wash_address = (TextView) view.findViewById(R.id.car_wash_address);
        hours_of_operation = (TextView) view.findViewById(R.id.hours_of_operation);
        directions_button = (TextView) view.findViewById(R.id.directions_button);

        car_wash_contact = (TextView) view.findViewById(R.id.car_wash_contact);
        car_wash_hours = (TextView) view.findViewById(R.id.car_wash_hours);

        car_wash_contact.setText(HelperMethods.maskPhoneNumber(carWashLocation.getContact()));

        // Underlines the whole masked number, from 0 to its length. This spanned text replaces the
        // plain text set on the line above.
        SpannableString content = new SpannableString(HelperMethods.maskPhoneNumber(carWashLocation.getContact()));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        car_wash_contact.setText(content);
        car_wash_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialer gets the raw contact value, not the masked form that is shown.
                String number = carWashLocation.getContact();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));

                // Starting the intent only when some activity can handle ACTION_DIAL avoids an
                // ActivityNotFoundException. On a device with no dialer, the tap does nothing.
                if (getContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(intent);
                }
            }
        });

        //getDistance of this carwash from current location
        String distanceInMili = carWashLocation.getDistance();

        //check it is not null and is a number
        if (distanceInMili != null && NumberUtils.isNumeric(distanceInMili)) {

            // The value is parsed only after the isNumeric check.
            double distanceInMile = Double.parseDouble(distanceInMili);

            //round it to two decimal places
            double distance = Math.round(distanceInMile * 100d) / 100d;
            car_wash_distance.setText(distance + " " + "Miles");

        } else {

            // Without a usable distance, the directions button is hidden along with the distance.
            car_wash_distance.setVisibility(View.GONE);
            directions_button.setVisibility(View.GONE);

        }

        // Joins the non-empty parts with ", " and puts the city on a new line. Each getter must
        // return non-null, since equals is called on it. For "12 Main St", "", "Springfield", "IL"
        // the result is "12 Main St, \nSpringfield, IL".
        String address = "";

        //get the address
        if (!carWashLocation.getAddress1().equals("")) {
            address = carWashLocation.getAddress1();
        }

        if (!carWashLocation.getAddress2().equals("")) {

            if (address.equals("")) {
                address = carWashLocation.getAddress2();
            } else {
                address = address + COMMA_WITH_SPACE + carWashLocation.getAddress2();
            }
        }

        if (!carWashLocation.getCity().equals("")) {

            if (address.equals("")) {
                address = carWashLocation.getCity();
            } else {
                address = address + ", " + "\n" + carWashLocation.getCity();
            }
        }

        if (!carWashLocation.getState().equals("")) {

            if (address.equals("")) {
                address = carWashLocation.getState();
            } else {
                address = address + COMMA_WITH_SPACE + carWashLocation.getState();
            }
        }

        // Equal start and end times are treated as closed, and the closed string resource is
        // shown.
        if (!carWashLocation.getStartTime().equals(carWashLocation.getEndTime())) {

            try {
                // On a ParseException the hours view keeps its layout text and only a stack trace
                // is printed.
                if (HelperMethods.isTimeBetweenTwoTime(carWashLocation.getStartTime(), carWashLocation.getEndTime())) {

                    car_wash_hours.setText("Open now, closing at " + HelperMethods.getTimeIn12HoursBy24(carWashLocation.getEndTime()).toUpperCase());

                } else {

                    car_wash_hours.setText("Closed now, opening at " + HelperMethods.getTimeIn12HoursBy24(carWashLocation.getStartTime()).toUpperCase());
                }

            } catch (ParseException e) {

                e.printStackTrace();
            }

        } else {

            car_wash_hours.setText(getActivity().getResources().getString(R.string.closed));
        }

        car_wash_address.setText(address);

        hours_of_operation.setOnClickListener(this);
        directions_button.setOnClickListener(this);
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onClick(View v) {
        // Handles the hours and directions views, whose listener is this fragment. Any other id is
        // ignored.
        switch (v.getId()) {

            case R.id.hours_of_operation:
                Intent intent = new Intent(getActivity(), HoursOfOperation.class);
                // HoursOfOperation gets only the location id under LOCATION_ID.
                intent.putExtra(IntentKeys.LOCATION_ID.getKey(), carWashLocation.getLocationId());
                startActivity(intent);
                break;

            case R.id.directions_button:

                String origin = lat + "," + lng;
                String destination = carWashLocation.getLatitude() + "," + carWashLocation.getLongitude();

                // The URL is the resource prefix, then "lat,lng", then "&daddr=" and the
                // destination. With origin "40.1,-75.2" and destination "40.3,-75.0", the suffix
                // is "40.1,-75.2&daddr=40.3,-75.0".
                Intent _intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.google_navigation_url) + origin + "&daddr=" + destination));
                startActivity(_intent);
                break;
        }
    }
}
