/*
 * Tests that drive ScreenControl against a real Robolectric Activity window and check the window
 * flags, brightness, orientation and bar state it leaves behind. The field initializers give each
 * test a fresh activity, content root and ScreenControl. Time is advanced by idling the main
 * looper, so the delayed work these tests wait for runs at a fixed point.
 */
package com.alnenor.reader

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.core.view.WindowCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = View(activity).also { activity.setContentView(it) }
    private val screen = ScreenControl(activity, root)
    /**
     * Infix `and` binds tighter than `!=`, so this reads as (flags and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private val keptOn get() = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
    /**
     * Runs every main-looper callback that falls due within the given number of minutes.
     */
    private fun pass(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun chromeAndDisplayAreAppliedToTheWindow() {
        // An unparseable colour is expected to give null, and a valid one gives its parsed int.
        assertNull(screen.setChrome("not a colour", dark = true))
        assertEquals(Color.BLACK, screen.setChrome("#000000", dark = true))
        assertFalse(WindowCompat.getInsetsController(activity.window, root).isAppearanceLightStatusBars)
        // The status bar colour is expected to be left at 0 rather than set to the chrome colour.
        assertEquals(0, activity.window.statusBarColor)
        screen.setDisplay(2.0, -1, hide = true, hideNav = true, orientation = "landscape")
        // A requested brightness of 2.0 is expected to be clamped to the 1.0f maximum.
        assertEquals(1.0f, activity.window.attributes.screenBrightness)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(screen.hideStatusBar && screen.hideNavBar)
        screen.setDisplay(-1.0, -1, hide = false)
        // Brightness -1 is expected to pass through as -1.0f, the window's "no override" value.
        assertEquals(-1.0f, activity.window.attributes.screenBrightness)
        assertFalse(screen.hideStatusBar || screen.hideNavBar)
    }

    @Test
    fun timedLockHoldsTheScreenUntilAMinuteAfterTheLastActivity() {
        screen.setDisplay(-1.0, 1, hide = false)
        screen.onResume()
        assertTrue(keptOn)
        // Trace: the lock is on at 0 s, activity comes at 40 s, and 80 s is still inside its
        // minute. One more minute gives 100 s, and the flag must then be clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        screen.onUserActivity()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertTrue(keptOn)
        pass(1)
        assertFalse(keptOn)
    }

    @Test
    fun lockSettingFollowsSystemOrHoldsWhileResumed() {
        // Lock value -1 leaves the flag unset, so the system timeout governs.
        screen.setDisplay(-1.0, -1, hide = false)
        screen.onResume()
        assertFalse(keptOn)
        screen.setDisplay(-1.0, 0, hide = false)
        // With lock value 0, a full hour passes and the flag must still be set.
        pass(60)
        assertTrue(keptOn)
        screen.onPause()
        assertFalse(keptOn)
    }
}
