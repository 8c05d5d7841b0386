/*
 * Hosts one plan fragment chosen by the COMING_FOR intent extra, under a toolbar with home and
 * back buttons. onCreate sets the layout, wires the toolbar, and on first creation adds the
 * fragment: WashPlan for SWITCH_PLAN or UPGRADE_CLUB_PLAN, PassPlan for CHANGE_MY_PASS_PLAN, each
 * given the same COMING_FOR value in its arguments. Any other value adds no fragment, leaving the
 * container empty.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.zensarel.R;
import com.zensarel.fragment.PassPlan;
import com.zensarel.fragment.WashPlan;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.IntentKeys;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UpdateSelectedPlan extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private Object valuesFromIntent;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this screen and
        // its fragments.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_selected_plan);

        //call method for initializing views
        initViews();

        // The fragment must be added after setContentView, because it goes into
        // R.id.fragment_container from that layout. A recreated screen gets its fragment back
        // from the saved state.
        if (savedInstanceState == null) {
            loadFragment();
        }
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        //Get a ref of home
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        //Attach a listener
        moveToHome.setOnClickListener(listenersForTheScreen);
        //Get a ref of back button on toolbar
        moveBack = toolBar.findViewById(R.id.image_view_back);
        //attach listener
        moveBack.setOnClickListener(listenersForTheScreen);
    }

    /**
     * The argument bundle hands the COMING_FOR mode on to the fragment; the tags "for_update" and
     * "for_upgrade_club_plan" let findFragmentByTag tell the two WashPlan uses apart.
     */
    private void loadFragment() {
        FragmentManager fragmentManager = UpdateSelectedPlan.this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle data = new Bundle();
        if (getIntent() != null) {
            // The COMING_FOR extra must be present, since equals is called on the value
            // getStringExtra returns.
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.SWITCH_PLAN.getKey())) {
                data.putString(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
                WashPlan washPlan = new WashPlan();
                data.putString(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
                washPlan.setArguments(data);
                // Uses add rather than replace because on first creation the container holds no
                // fragment.
                fragmentTransaction.add(R.id.fragment_container, washPlan, "for_update");
                fragmentTransaction.commit();
            } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                PassPlan passPlan = new PassPlan();
                data.putString(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
                passPlan.setArguments(data);
                fragmentTransaction.add(R.id.fragment_container, passPlan, "for_update");
                fragmentTransaction.commit();
            } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                WashPlan washPlan = new WashPlan();
                data.putString(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                washPlan.setArguments(data);
                fragmentTransaction.add(R.id.fragment_container, washPlan, "for_upgrade_club_plan");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Shared by both toolbar buttons: home goes to the menu screen through ActivityUtils, back
     * simply finishes this activity.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    //move to home
                    ActivityUtils.getInstance().moveToMenuScreen(UpdateSelectedPlan.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.button_confirm:
                    break;
            }
        }
    };

}
