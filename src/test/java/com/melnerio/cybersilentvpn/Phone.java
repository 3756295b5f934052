/*
 * Gives the tests two helpers: waitFor alternates between running the main looper and short sleeps
 * until a condition holds or ten seconds pass, and connectScreen builds ConnectActivity with a
 * login's extras and waits for its loading dialog to close.
 */
package com.melnerio.cybersilentvpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** What the tests do as the phone: wait for the app's answers, open the connect screen as a log in does. */
final class Phone {

    /** Runs the main looper until the condition holds; answers from the stand-ins come on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs the main-looper tasks that other threads have posted so far, so each
            // check sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("the app did not get there in time");
            Thread.sleep(20);
        }
    }

    /** The connect screen with the extras that LoginActivity gives it, once its server list is loaded. */
    static ActivityController<ConnectActivity> connectScreen(boolean autoconnect) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)
                .putExtra("username", "alice").putExtra("password", "wonderland").putExtra("autoconnect", autoconnect);
        // setup takes the activity through create, start and resume before the wait begins.
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        // the progress dialog shows while the list loads
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }
}
