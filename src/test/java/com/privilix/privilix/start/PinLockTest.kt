package com.privilix.privilix.start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.customView.lollipin.managers.LockManager
import com.privilix.privilix.ui.activities.LockActivity
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.PasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The PIN set from the profile tab is asked for when the user returns to the app and at the
 * next launch, and only the right one lets through; PasswordActivity sets, changes and removes it
 * through LockActivity.
 */
@RunWith(RobolectricTestRunner::class)
class PinLockTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val keys = listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)
    private val passcodeSet get() = LockManager.getInstance().appLock.isPasscodeSet

    @After fun close() = Backend.closeActivities()

    /** The lock screen the app opens next (from [intent] when given), checked for its type, with [pins] typed on its keypad. */
    private fun lock(type: Int, vararg pins: String, intent: Intent = Backend.started()): LockActivity {
        val lock = Backend.follow(intent, LockActivity::class.java).get()
        assertEquals(type, lock.intent.getIntExtra("type", -1))
        lock.enter(*pins)
        return lock
    }

    private fun LockActivity.enter(vararg pins: String) = pins.forEach { pin -> pin.forEach { findViewById<View>(keys[it - '0']).performClick() } }

    private fun LockActivity.passed() = isFinishing && shadowOf(this).resultCode == Activity.RESULT_OK

    @Test
    fun pinSetInProfileIsAskedOnReturnAndAtLaunch() {
        val controller = Backend.signedInMain()
        val main = controller.get()
        main.findViewById<TabLayout>(R.id.tlPager).getTabAt(4)!!.select()
        main.findViewById<View>(R.id.rlPasslock).performClick()
        assertTrue(lock(0, "1234", "1234").passed())
        Backend.back()
        assertTrue(main.findViewById<SwitchCompat>(R.id.switchPass).isChecked)

        // Back from the background: the PIN screen, a wrong PIN keeps it, the right one lets through.
        controller.pause().stop()
        controller.restart().resume()
        val unlock = lock(4, "4321")
        assertFalse(unlock.passed())
        assertEquals(View.VISIBLE, unlock.findViewById<TextView>(R.id.tvMessage).visibility)
        unlock.enter("1234")
        assertTrue(unlock.passed())
        assertTrue(Backend.back().get() is MainActivity)

        // Launched again: the splash asks for the PIN, then goes on to main.
        Backend.closeActivities()
        assertTrue(lock(4, "1234", intent = Backend.launcher()).passed())
        Backend.back()
        Backend.follow(MainActivity::class.java)
        // The splash, finished on its way to main, asks for the PIN no second time.
        Backend.settle()
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == LockActivity::class.java.name })
    }

    @Test
    fun passwordScreenSetsChangesAndRemovesThePin() {
        val screen = Backend.follow(Intent(app, PasswordActivity::class.java), PasswordActivity::class.java).get()
        val set = screen.findViewById<View>(R.id.ll_set_password)
        val change = screen.findViewById<View>(R.id.ll_change_password)
        val remove = screen.findViewById<View>(R.id.ll_remove_password)
        assertFalse(change.isEnabled)
        set.performClick()
        // A second entry that differs from the first stores nothing, and the screen asks again.
        val setting = lock(0, "2222", "2223")
        assertFalse(setting.isFinishing || passcodeSet)
        setting.enter("2222", "2222")
        assertTrue(setting.passed())
        Backend.back()
        assertTrue(passcodeSet)
        assertEquals(View.GONE, set.visibility)
        assertEquals(View.VISIBLE, remove.visibility)

        change.performClick()
        assertTrue(lock(2, "2222", "3333", "3333").passed())
        Backend.back()
        remove.performClick()
        val wrong = lock(1, "2222")
        assertFalse(wrong.isFinishing)
        wrong.enter("3333")
        assertTrue(wrong.passed())
        Backend.back()
        assertFalse(passcodeSet)
        assertEquals(View.VISIBLE, set.visibility)
        assertEquals(View.GONE, remove.visibility)
    }
}
