/*
 * Checks that BaseActivity finishes itself once its idle timeout runs out, that a touch restarts
 * the count, and that a timeout of 0 leaves the activity open. The clock of the Robolectric main
 * looper is advanced by hand to play out the time.
 */
package com.tormerix.base.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.tormerix.utils.GlobalTransData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BaseActivity's idle timeout: 60 s once the terminal's data are loaded, none when it is 0. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void idleTimeoutFinishesAfterItsTimeOnly() {
		// Loading GlobalTransData first gives the activity its 60-second timeout.
		GlobalTransData.getInstance().init(RuntimeEnvironment.getApplication());
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		// The touch at 50 s restarts the count. Fifty-nine seconds later the activity is still
		// open, even though 109 s have passed since setup, and 2 s more bring it to 61 s and
		// finish it.
		activity.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());

		BaseActivity untimed = Robolectric.buildActivity(BaseActivity.class).setup().get();
		untimed.setTimeoutSec(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("a timeout of 0 sets none", untimed.isFinishing());
	}
}
