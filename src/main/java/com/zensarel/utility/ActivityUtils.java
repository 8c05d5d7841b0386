/*
 * Starts other screens from a given Activity, either keeping the caller on the back stack or
 * closing it, and can reset the whole task to the menu screen. One shared instance is created
 * lazily on first use and holds no state.
 */
package com.zensarel.utility;

import android.app.Activity;
import android.content.Intent;

import com.zensarel.activity.MenuScreen;

/**
 * Moves between screens.
 */
public class ActivityUtils {

    private static ActivityUtils instance;

    public static ActivityUtils getInstance() {
        if (instance == null) {
            instance = new ActivityUtils();
        }
        return instance;
    }

    /**
     * Opens the screen `to`; with finishCurrent, `from` is closed so back does not return to it.
     */
    public void invokeActivity(Activity from, Class<?> to, boolean finishCurrent) {
        from.startActivity(new Intent(from, to));
        if (finishCurrent) {
            from.finish();
        }
    }

    /**
     * Opens MenuScreen as the root of a cleared task, so back cannot return to the screens left.
     */
    public void moveToMenuScreen(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), MenuScreen.class);
        // The Intent is built from the application context, which needs FLAG_ACTIVITY_NEW_TASK to
        // start an Activity; CLEAR_TASK takes effect only together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
