/*
 * Checks LaunchActivity's splash timing. It shows the splashscreen drawable at full height, and
 * once the window has focus it starts AppActivity without animation and finishes itself after
 * exactly four seconds. Losing focus before then starts nothing. Time passes only when idleFor
 * advances the main looper's clock, which lets the tests probe the boundary to the millisecond.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import fr.lanvitra.myblackboard.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void splashOpensAppActivityAfterFourSecondsInFocus() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().windowFocusChanged(true).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ImageView splash = (ImageView) content.getChildAt(0);
        // createdFromResId names the drawable resource the image was loaded from.
        assertEquals(R.drawable.splashscreen, shadowOf(splash.getDrawable()).getCreatedFromResId());
        // Only the height is checked, to confirm the image fills the screen vertically.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);

        ShadowActivity shadow = shadowOf(activity);
        // 3999 ms is one short of the delay, so nothing has started yet; one more millisecond
        // reaches 4000 and the start fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // Masking with NO_ANIMATION checks that flag alone, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Exactly one activity is started, so a second call finds nothing.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void losingFocusBeforeFourSecondsStartsNothing() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup()
                .windowFocusChanged(true).windowFocusChanged(false).get();
        // Focus is lost right after it is gained, and ten seconds runs well past the delay without
        // any start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
