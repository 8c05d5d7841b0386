/*
 * Static helpers that drive Robolectric screens from the test thread. waitUntil pumps the main
 * looper so queued callbacks run, and waitForStarted, open and pick build on it to follow
 * navigation and tap list rows. texts flattens a view tree into its visible strings, and message
 * reads and clears the latest alert.
 */
package com.zensarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * What the job tests share: waiting for the HTTP calls that come back through the main looper,
 * following the screen that an activity started, reading what a screen shows, and the backend
 * replacement.
 */
public final class Screens {

    /** A good card expiry year: three years on, two digits as typed. */
    public static final String CARD_YEAR = String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 3) % 100);

    private Screens() {
    }

    /** A rule: the backend replacement on the port the app's strings name, fresh for each test. */
    public static class Backend extends ExternalResource {

        public BackendServer server;

        @Override
        protected void before() {
            // Port 8089 is fixed here and in balanceOf, so two servers cannot run at once; after
            // stops the server even when the test fails.
            server = BackendServer.start(8089);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** The balance the backend holds for a prepaid code. */
    public static String balanceOf(String code) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8089/dev/prepaid/balance/" + code).openStream()) {
            // The \A delimiter makes the whole stream a single token; an empty body makes next
            // throw NoSuchElementException.
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // Expects the balance under Prepaid.Balance; getString also returns a numeric value as
            // text.
            return new JSONObject(body).getJSONObject("Prepaid").getString("Balance");
        }
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert, which is then dismissed. */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = Shadows.shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        // Clearing the record means a later call cannot read this already dismissed dialog again.
        ShadowAlertDialog.reset();
        return message;
    }

    /** Taps the row of the list that shows the title. */
    public static void pick(Activity screen, int listId, String title) {
        final ViewGroup list = (ViewGroup) screen.findViewById(listId);
        // Rows are added by an adapter after the data arrives, so the loop waits for at least one
        // child; it does not wait for the remaining rows.
        waitUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when one of its visible texts equals the title exactly; the first
            // matching row wins.
            if (texts(list.getChildAt(i)).contains(title)) {
                // The click goes to the card_view inside the row, so every row layout must contain
                // that id.
                list.getChildAt(i).findViewById(R.id.card_view).performClick();
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) {
        // The deadline uses wall-clock time, so it also counts the time that queued tasks take
        // while the looper is idled.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Runs everything queued on the main looper, which is where results handed back
                // from the HTTP threads are handled.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition or from the sleep becomes an AssertionError;
            // reaching the deadline falls through to fail.
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Waits for the next activity that the given one starts, and returns its intent. */
    public static Intent waitForStarted(final Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll pops from the queue of started activities, so an intent taken here is
                // gone for any later caller.
                started[0] = Shadows.shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull(started[0]);
        return started[0];
    }

    /** Builds, starts and shows the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name an explicit component; an implicit intent has no component and
            // causes a NullPointerException here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Every visible text of the view tree, in tree order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view hides its whole subtree, so its children are never read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so typed input is included; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
