package com.privilix.privilix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.privilix.privilix.customView.lollipin.managers.LockManager
import com.privilix.privilix.ui.activities.LockActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The PIN lock job (J5) through the app's own start: the Application from the manifest enables the
 * lock, and LockActivity sets, checks, changes and removes the passcode from keypad clicks.
 */
@RunWith(RobolectricTestRunner::class)
class LockTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    private val keys = listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)

    private fun lockScreen(type: Int): LockActivity = Robolectric.buildActivity(LockActivity::class.java,
            Intent(app, LockActivity::class.java).putExtra("type", type)).setup().get()

    private fun LockActivity.enter(vararg pins: String) = pins.forEach { pin ->
        pin.forEach { findViewById<View>(keys[it - '0'])!!.performClick() }
    }

    private fun LockActivity.passed() = isFinishing && shadowOf(this).resultCode == Activity.RESULT_OK

    private val passcodeSet get() = LockManager.getInstance().appLock.isPasscodeSet

    @Test
    fun setPinThenUnlockOnlyWithIt() {
        assertTrue(app is PrivilixApplication)
        // The Application set Realm's default configuration and enabled the app lock.
        Realm.getDefaultInstance().close()
        assertTrue(LockManager.getInstance().appLock != null)
        assertFalse(passcodeSet)

        val set = lockScreen(0)
        set.enter("1234", "1234")
        assertTrue(set.passed())
        assertTrue(passcodeSet)
        // Stored as a salted hash: the digits appear nowhere in the lock's preferences.
        val stored = app.getSharedPreferences("app_lock", Context.MODE_PRIVATE).all.values
        assertFalse(stored.any { it.toString().contains("1234") })

        val unlock = lockScreen(4)
        unlock.enter("4321")
        assertFalse(unlock.passed())
        assertEquals(View.VISIBLE, unlock.findViewById<TextView>(R.id.tvMessage)!!.visibility)
        unlock.enter("1234")
        assertTrue(unlock.passed())
    }

    @Test
    fun mismatchChangeAndRemove() {
        // The second entry differs from the first: nothing is stored, the screen asks again.
        val set = lockScreen(0)
        set.enter("1234", "1243")
        assertFalse(set.isFinishing)
        assertFalse(passcodeSet)
        set.enter("1111", "1111")
        assertTrue(set.passed())

        val change = lockScreen(2)
        change.enter("2222")
        assertFalse(change.isFinishing)
        change.enter("1111", "2222", "2222")
        assertTrue(change.passed())

        val remove = lockScreen(1)
        remove.enter("1111")
        assertNotEquals(Activity.RESULT_OK, shadowOf(remove).resultCode)
        assertTrue(passcodeSet)
        remove.enter("2222")
        assertTrue(remove.passed())
        assertFalse(passcodeSet)
    }
}
