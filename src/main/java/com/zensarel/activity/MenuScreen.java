/*
 * Acts as the signed-in home screen. LandingScreen fills the landing container, and a menu button
 * shows or hides a drop-down. The drop-down's entries open the info, password and about screens,
 * or sign out. One click listener serves all five views and closes the drop-down for every choice
 * except the toggle itself.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.fragment.LandingScreen;
import com.zensarel.utility.ActivityUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The home screen after sign-in: hosts LandingScreen with the bottom tabs, and a menu for my info,
 * the password, about us and signing out.
 */
public class MenuScreen extends AppCompatActivity {

    private TextView buttonMenu, menuMyInfo, menuChangePassword, menuAboutUs, menuSignOut;
    private LinearLayout menuLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy fonts apply only through this wrapped context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_screen);
        initViews();
        // On recreation the fragment manager restores LandingScreen itself, so adding it again
        // would stack a second copy. The "landing" tag lets it be found later.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.landing_container, new LandingScreen(), "landing").commit();
        }
    }

    private void initViews() {
        buttonMenu = (TextView) findViewById(R.id.button_menu);
        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        menuMyInfo = (TextView) findViewById(R.id.menu_my_info);
        menuChangePassword = (TextView) findViewById(R.id.menu_change_password);
        menuAboutUs = (TextView) findViewById(R.id.menu_about_us);
        menuSignOut = (TextView) findViewById(R.id.menu_sign_out);
        buttonMenu.setOnClickListener(listenersForTheScreen);
        menuMyInfo.setOnClickListener(listenersForTheScreen);
        menuChangePassword.setOnClickListener(listenersForTheScreen);
        menuAboutUs.setOnClickListener(listenersForTheScreen);
        menuSignOut.setOnClickListener(listenersForTheScreen);
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing the menu before acting means it is already shut when the user returns from
            // the opened screen.
            if (v.getId() != R.id.button_menu) {
                menuLayout.setVisibility(View.GONE);
            }
            switch (v.getId()) {
                case R.id.button_menu:
                    // The button flips the current state: a visible menu becomes gone, and a gone
                    // one becomes visible.
                    menuLayout.setVisibility(menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    break;
                case R.id.menu_my_info:
                    startActivity(new Intent(MenuScreen.this, MyInfoActivity.class));
                    break;
                case R.id.menu_change_password:
                    startActivity(new Intent(MenuScreen.this, ChangePasswordActivity.class));
                    break;
                case R.id.menu_about_us:
                    startActivity(new Intent(MenuScreen.this, AboutUsActivity.class));
                    break;
                case R.id.menu_sign_out:
                    // LoginActivity signs the current user out in its onResume.
                    Intent intent = new Intent(MenuScreen.this, LoginActivity.class);
                    // Clearing the task removes this screen and everything under it, so back from
                    // the login screen cannot reach the signed-in screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
