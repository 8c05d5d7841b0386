/*
 * Shows the home tab: it inflates its layout and wires three text buttons to one shared click
 * listener. The listener opens the map, wallet or vacuum time activity, chosen by the tapped
 * view's id. At creation, the vacuum button is hidden unless the stored flag is exactly "true".
 */
package com.zensarel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.activity.MapActivity;
import com.zensarel.activity.MyWallet;
import com.zensarel.activity.VacuumTimeActivity;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;

/**
 * Home tab: the locations, the wallet and, when the car wash enables it, vacuum time.
 */
public class HomeFragment extends Fragment {

    /**
     * Assigned in initViews during onCreateView, and null before the view exists.
     */
    private TextView buttonLocations, buttonWallet, buttonVacuumTime;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        buttonLocations = (TextView) view.findViewById(R.id.button_locations);
        buttonWallet = (TextView) view.findViewById(R.id.button_wallet);
        buttonVacuumTime = (TextView) view.findViewById(R.id.button_vacuum_time);
        buttonLocations.setOnClickListener(listenersForTheScreen);
        buttonWallet.setOnClickListener(listenersForTheScreen);
        buttonVacuumTime.setOnClickListener(listenersForTheScreen);
        // Shown only when the car wash enables vacuum time, as on the intro slides.
        if (!DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.ENABLE_VACCUM_TIME).equals("true")) {
            // A missing flag reads "" from getValue, and "TRUE" fails the case-sensitive equals,
            // so both cases hide the button.
            buttonVacuumTime.setVisibility(View.GONE);
        }
    }

    /**
     * As a field initializer, it exists before initViews attaches it to the buttons; an id other
     * than the three falls to default and does nothing.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_locations:
                    startActivity(new Intent(getActivity(), MapActivity.class));
                    break;
                case R.id.button_wallet:
                    startActivity(new Intent(getActivity(), MyWallet.class));
                    break;
                case R.id.button_vacuum_time:
                    startActivity(new Intent(getActivity(), VacuumTimeActivity.class));
                    break;
                default:
                    break;
            }
        }
    };
}
