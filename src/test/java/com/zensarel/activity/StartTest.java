/*
 * Robolectric test of the launch path. SplashActivity stores the car wash's settings and texts
 * from the test backend in DRBRememberMePreference and starts the intro slides. Both the skip link
 * and the last slide's proceed button lead to LoginActivity.
 */
package com.zensarel.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Test
    public void launcherLoadsTheCarWashTextsAndTheSlidesLeadToSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intro = Screens.waitForStarted(splash);
        assertEquals(GetStartedActivity.class.getName(), intro.getComponent().getClassName());
        DRBRememberMePreference stored = DRBRememberMePreference.getInstance(splash);
        // The flag and the terms address come from the backend; only the address's local prefix is
        // pinned.
        assertEquals("true", stored.getValue(PreferenceKeys.ENABLE_VACCUM_TIME));
        assertTrue(stored.getValue(PreferenceKeys.TERMS_AND_CONDITION).startsWith("http://127.0.0.1:8089/"));

        GetStartedActivity slides = Screens.open(intro);
        TextView welcome = (TextView) slides.findViewById(R.id.welcome_test);
        // The first slide shows the welcome message the splash stored.
        assertEquals(stored.getValue(PreferenceKeys.WELCOME_MESSAGE), welcome.getText().toString());
        slides.findViewById(R.id.skip_get_started).performClick();
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(slides).getNextStartedActivity().getComponent().getClassName());

        // A second slides screen from the same intent checks the other way to sign-in, untouched
        // by the skip tap above.
        GetStartedActivity again = Screens.open(intro);
        ((ViewPager) again.findViewById(R.id.view_pager_get_started)).setCurrentItem(1);
        // The proceed button exists only once the pager has moved to the second slide and built
        // its page.
        Screens.waitUntil(() -> again.findViewById(R.id.button_proceed) != null);
        // The gifts text is searched across the whole window, since it sits on the second slide's
        // page.
        assertTrue(Screens.texts(again.getWindow().getDecorView()).contains(stored.getValue(PreferenceKeys.GIFTS)));
        again.findViewById(R.id.button_proceed).performClick();
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
