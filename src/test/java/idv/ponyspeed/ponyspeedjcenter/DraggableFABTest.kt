/*
 * Robolectric tests that drive a DraggableFAB with synthetic touch sequences and check how it
 * follows a drag, when a touch counts as a click, how SavePosition stores and restores the drop
 * point through shared preferences, and how busy mode spins the button and reroutes clicks. Every
 * button gets id 42, so a button built after another button's drag reads what that drag saved.
 */
package idv.ponyspeed.ponyspeedjcenter

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DraggableFABTest {
    /**
     * All buttons share this themed application context, so preferences written by one button are
     * visible to the next.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.support.v7.appcompat.R.style.Theme_AppCompat)

    /**
     * SavePosition comes only from the attribute set; the fixed id matters because the test below
     * expects the preference file LastValues42 for it.
     */
    private fun fab(save: Boolean = false) =
            DraggableFAB(context, Robolectric.buildAttributeSet()
                    .apply { if (save) addAttribute(R.attr.SavePosition, "true") }.build()).also { it.id = 42 }

    // DOWN at (0, 0), then `moves` MOVEs, the i-th at (20 i, 40 i), then UP at the last point.
    private fun drag(fab: DraggableFAB, moves: Int) {
        // Each event has down time and event time 0 and reaches the button through
        // dispatchTouchEvent, as if delivered by the view tree.
        fun send(action: Int, i: Int) =
                fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f * i, 40f * i, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..moves) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, moves)
    }

    /**
     * A one-element array lets the listener lambda increment the count, which the caller reads
     * back after each drag.
     */
    private fun clicks(fab: DraggableFAB): IntArray = IntArray(1).also { n -> fab.setOnClickListener { n[0]++ } }

    @Test
    fun savePositionIsReadFromLayoutAttributes() {
        assertTrue(fab(save = true).SavePosition)
        assertFalse(fab().SavePosition)
    }

    @Test
    fun dragMovesTheButtonUnderTheFingerKeepingTheGrabOffset() {
        val fab = fab()
        fab.x = 30f
        drag(fab, 5)
        // The grab offset is 30 - 0 = 30 and the last move is at (100, 200), so x ends at 130 and
        // y at 0 + 200.
        assertEquals(130f, fab.x, 0.01f)
        assertEquals(200f, fab.y, 0.01f)
    }

    @Test
    fun dragMovesTheEnclosingViewInsteadAndRestoresIt() {
        val fab = fab(save = true)
        val enclosing = FrameLayout(context)
        enclosing.x = 30f
        // With an enclosing view set, the drag moves that view by the same arithmetic and the
        // button itself stays at 0.
        fab.EnclosingView = enclosing
        drag(fab, 5)
        assertEquals(130f, enclosing.x, 0.01f)
        assertEquals(200f, enclosing.y, 0.01f)
        assertEquals(0f, fab.x, 0.01f)
        // A new button with the same id restores the saved point onto its own enclosing view at
        // first layout, not onto itself.
        val restored = fab(save = true)
        restored.EnclosingView = FrameLayout(context)
        restored.layout(0, 0, 56, 56)
        assertEquals(130f, restored.EnclosingView!!.x, 0.01f)
        assertEquals(0f, restored.x, 0.01f)
    }

    @Test
    fun aTouchWithFewerThanFourMovesIsAClick() {
        val fab = fab()
        val clicks = clicks(fab)
        drag(fab, 0)
        assertEquals(1, clicks[0])
        // Three moves still count as a click; four make it a drag, so the count stays at 2.
        drag(fab, 3)
        assertEquals(2, clicks[0])
        drag(fab, 4)
        assertEquals(2, clicks[0])
    }

    @Test
    fun withSavePositionTheDropPointIsRestoredOnceWhenANewButtonIsFirstSized() {
        drag(fab(save = true), 4)
        val fab = fab(save = true)
        // Four moves end at (80, 160), which is restored at this first sizing; the later resize
        // leaves the hand-set x alone.
        fab.layout(0, 0, 56, 56)
        assertEquals(80f, fab.x, 0.01f)
        assertEquals(160f, fab.y, 0.01f)
        fab.x = 5f
        fab.layout(0, 0, 60, 60)
        assertEquals(5f, fab.x, 0.01f)
    }

    @Test
    fun withoutSavePositionNothingIsSavedOrRestored() {
        drag(fab(), 4)
        val prefs = context.getSharedPreferences("LastValues42", Context.MODE_PRIVATE)
        assertTrue(prefs.all.isEmpty())
        // A value planted under the position key must still be ignored when SavePosition is off.
        prefs.edit().putFloat("pfabLastPostionX", 100f).commit()
        val fab = fab()
        fab.x = 5f
        fab.layout(0, 0, 56, 56)
        assertEquals(5f, fab.x, 0.01f)
    }

    @Test
    fun resetForgetsTheSavedPosition() {
        val saver = fab(save = true)
        drag(saver, 4)
        saver.Reset()
        // The stored (0, 0) counts as nothing saved: the button stays where it is.
        val fab = fab(save = true)
        fab.x = 5f
        fab.layout(0, 0, 56, 56)
        assertEquals(5f, fab.x, 0.01f)
    }

    @Test
    fun busySpinsOneLinearTurnPerSecondUntilStopped() {
        val fab = fab()
        fab.StartBusy()
        assertTrue(fab.IsBusy)
        val looper = shadowOf(Looper.getMainLooper())
        // Runs queued main-looper tasks one at a time until the uptime clock reaches the target,
        // which advances the spin animation.
        fun stepTo(time: Long) { while (SystemClock.uptimeMillis() < time) looper.runOneTask() }
        stepTo(SystemClock.uptimeMillis() + 500)
        val (t1, r1) = SystemClock.uptimeMillis() to fab.rotation
        stepTo(t1 + 1000)
        val (t2, r2) = SystemClock.uptimeMillis() to fab.rotation
        assertTrue(r1 > 0f)
        // 0.36 degrees per millisecond is 360 degrees per 1000 ms, one turn per second at a
        // constant rate.
        assertEquals(0.36f, (r2 - r1) / (t2 - t1), 0.001f)
        fab.StopBusy()
        assertFalse(fab.IsBusy)
        assertEquals(0f, fab.rotation, 0f)
    }

    @Test
    fun whileBusyAClickGoesToTheBusyListener() {
        val fab = fab()
        val clicks = clicks(fab)
        fab.StartBusy()
        drag(fab, 0)
        assertEquals(1, clicks[0])
        var busyClicks = 0
        // Before a busy listener was set, the busy click went to the normal listener; after this,
        // it goes only to the busy one.
        fab.setOnClickedWhenBusyListener { busyClicks++ }
        drag(fab, 0)
        assertEquals(1, busyClicks)
        assertEquals(1, clicks[0])
    }
}
