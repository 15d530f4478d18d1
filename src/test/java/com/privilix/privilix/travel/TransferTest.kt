/*
 * Fills and sends a transfer through TransferMainActivity, opened from the chat through Travel.
 * The place picker is answered with Travel.answer rather than shown, so only the extras it would
 * return are given. The date and time dialogs are set through their own update calls and confirmed
 * with the positive button. The send button shows only once both are chosen. The form's message is
 * then read from the backend with sentToChat and compared field by field.
 */
package com.privilix.privilix.travel

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.travel.Travel.back
import com.privilix.privilix.travel.Travel.next
import com.privilix.privilix.ui.activities.transfer.TransferMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** A transfer from the chat's marketplace menu: places from the place picker, date and time, passengers and seats, sent to the chat. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    /**
     * Set in open() for each test.
     */
    private lateinit var transfer: TransferMainActivity

    @Before
    fun open() {
        // Matches the marketplace button by the start of its label.
        Travel.openFromChat("Трансфер")
        transfer = next()
    }

    @After
    fun close() = Travel.close()

    /** Opens the place picker from a place field (the suggestions need Google Play services) and picks a place in it. */
    private fun choosePlace(field: Int, onMap: Int, name: String, address: String) {
        // Tapping the field and then the map option starts the place picker request.
        transfer.findViewById<View>(field).performClick()
        transfer.findViewById<View>(onMap).performClick()
        // Delivers the picker's result: the name and address extras the form reads.
        Travel.answer(Activity.RESULT_OK, Intent().putExtra("place_name", name).putExtra("place_address", address))
    }

    @Test
    fun transferIsOrderedAndSentToTheChat() {
        choosePlace(R.id.tietTransferFrom, R.id.llDepartMap, "Аэропорт Пулково", "Пулковское ш., 41, Санкт-Петербург")
        choosePlace(R.id.tietTransferTo, R.id.llArriveMap, "Эрмитаж", "Дворцовая пл., 2, Санкт-Петербург")
        // With only the places filled, sending is still hidden.
        assertEquals(View.GONE, transfer.findViewById<View>(R.id.tvTransferSend).visibility)

        // Two days ahead at 14:30, the day and time entered below.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2); set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Opens the date dialog, whose day is set and confirmed.
        transfer.findViewById<View>(R.id.tietDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH]) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The field fills after the dialog's callback.
        Backend.idleUntil { transfer.findViewById<EditText>(R.id.tietDate).text.isNotEmpty() }
        // The time dialog is confirmed with 14:30.
        transfer.findViewById<View>(R.id.tietTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(14, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The send button appears only once the date and the time are both set.
        Backend.idleUntil { transfer.findViewById<View>(R.id.tvTransferSend).visibility == View.VISIBLE }

        transfer.findViewById<EditText>(R.id.tietTransferRoute).setText("SU 26")
        // One press over the form's starting adult gives the two passengers asserted below.
        transfer.findViewById<View>(R.id.ivPlusAdult).performClick()
        // Two presses give a baggage amount of 2.
        repeat(2) { transfer.findViewById<View>(R.id.ivPlusBaggage).performClick() }
        // Picks the child seat and the booster.
        transfer.findViewById<View>(R.id.flTransferChild).performClick()
        transfer.findViewById<View>(R.id.flTransferBooster).performClick()
        // A third child seat is refused.
        transfer.findViewById<View>(R.id.flTransferChild2).performClick()
        // The third seat's box stays unchecked after the tap.
        assertFalse(transfer.findViewById<CheckBox>(R.id.checkBoxChild2Seat).isChecked)
        transfer.findViewById<EditText>(R.id.tietTransferComment).setText("Табличка с фамилией")
        transfer.findViewById<View>(R.id.tvTransferSend).performClick()
        // Sending finishes the screen; back pops it onto the chat.
        back()

        val sent = Travel.sentToChat("transfer")
        // Each place is sent as its name and address on two lines.
        assertEquals("Аэропорт Пулково\nПулковское ш., 41, Санкт-Петербург", sent.get("from").asString)
        assertEquals("Эрмитаж\nДворцовая пл., 2, Санкт-Петербург", sent.get("to").asString)
        // The picked day and time (the seconds are those of the screen's opening).
        assertEquals(day.timeInMillis / 60_000, DateHelper.getDateFromString(sent.get("date").asString).time / 60_000)
        assertEquals("SU 26", sent.get("flight").asString)
        assertEquals(2, sent.get("numberOfPassengers").asInt)
        assertEquals(2, sent.get("baggageAmount").asInt)
        // The child seat and booster are on, and the cradle is off.
        assertTrue(sent.get("childSeat").asBoolean && sent.get("booster").asBoolean && !sent.get("cradle").asBoolean)
        assertEquals("Табличка с фамилией", sent.get("comment").asString)
    }
}
