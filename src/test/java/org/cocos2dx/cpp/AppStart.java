/*
 * Walks the app's start the way a user meets it: the splash screen, the switch to AppActivity
 * after four seconds in focus, then the store dialog and its rows. It prints each step rather than
 * checking it.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, which does the host's part: mvn -B test -Dtest=AppStart.
 * It prints what each screen shows and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Gaining window focus is what starts the four-second timer, as LaunchActivityTest checks.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().windowFocusChanged(true).get();
        ImageView splash = (ImageView) ((ViewGroup) launch.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Splash screen shows: drawable/"
                + launch.getResources().getResourceEntryName(shadowOf(splash.getDrawable()).getCreatedFromResId()));

        // Advancing the paused looper clock by four seconds runs the delayed start. Robolectric
        // only records the Intent, so it is used here to build AppActivity by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent intent = shadowOf(launch).getNextStartedActivity();
        AppActivity app = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        System.out.println("Opened: " + app.getClass().getName() + (launch.isFinishing() ? ", splash closed" : ""));

        // The store's inventory answer must run first; otherwise showInAppDialog shows no dialog
        // and the next line finds none.
        shadowOf(Looper.getMainLooper()).idle();
        AppActivity.showInAppDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Store dialog: " + shadowOf(dialog).getTitle());
        for (String row : AppActivityTest.rows(dialog)) System.out.println("  " + row);
    }
}
