/*
 * Opens PaymentActivity on a signed-in session, picks the second tariff and sends card details
 * with three outcomes: an incomplete form, a number the backend refuses, and a number it accepts.
 * payments() counts the backend's payment records for the test phone, so comparing the count
 * before and after shows whether a post reached it. The last test leaves the screen before the
 * answer arrives.
 */
package com.privilix.privilix.start

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.ui.activities.PaymentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * PaymentActivity from its own intent lists the tariffs; the chosen one's form, filled from
 * the profile, posts the card to the stand-in. An incomplete card is refused by the form, a card
 * number the stand-in refuses shows the error and lets the user send again.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()

    @After fun close() = Backend.closeActivities()

    /**
     * Returns the backend's payment records for one phone, in the order it returns them; last() is
     * taken as the newest.
     */
    private fun payments() = Backend.admin("records/payments").getAsJsonArray("result").map { it.asJsonObject }
        .filter { it.get("phone").asString == "79001234567" }

    /**
     * Waits until a dialog is showing, then returns its title text.
     */
    private fun dialog(): String {
        Backend.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text.toString()
    }

    /** Signed in, PaymentActivity from its own intent with the second tariff's form open. */
    private fun secondTariffForm(): PaymentActivity {
        Backend.signedInMain()
        val payment = Backend.follow(Intent(app, PaymentActivity::class.java), PaymentActivity::class.java).get()
        val tariffs = payment.findViewById<RecyclerView>(R.id.rv_tariffs)
        // Waits for three adapter items and three laid-out rows, because getChildAt(1) below needs
        // the second row attached.
        Backend.idleUntil { tariffs.adapter!!.itemCount == 3 && tariffs.childCount == 3 }
        tariffs.getChildAt(1).findViewById<View>(R.id.iv_arrow).performClick()
        // The form is added after the tap, so the card field appears in the hierarchy only later.
        Backend.idleUntil { payment.findViewById<View>(R.id.et_card_number) != null }
        return payment
    }

    @Test
    fun chosenTariffAndCardReachTheStandIn() {
        val payment = secondTariffForm()
        val before = payments().size
        assertEquals("РК Клуб Премиум", payment.findViewById<TextView>(R.id.tv_tariff_name).text.toString())
        assertEquals("Иван", payment.findViewById<EditText>(R.id.et_first_name).text.toString())
        fun field(id: Int, text: String) = payment.findViewById<EditText>(id).setText(text)
        val send = payment.findViewById<View>(R.id.btn_send)

        field(R.id.et_card_holder_name, "IVAN PETROV")
        field(R.id.et_card_month, "12")
        field(R.id.et_card_year, "28")
        field(R.id.et_card_number, "4111 1111 1111 1112")
        send.performClick()
        // Without a CVV, the form refuses with a toast and posts nothing.
        assertEquals(app.getString(R.string.fill_all_card_fields), ShadowToast.getTextOfLatestToast())

        field(R.id.et_card_cvv, "123")
        send.performClick()
        // This number differs from the accepted one only in its last digit, yet the backend
        // refuses it and records no payment.
        assertEquals(app.getString(R.string.send_payment_info_error), dialog())
        assertEquals(before, payments().size)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        // After the error the button is clickable again, so the user can send once more.
        assertTrue(send.isClickable)

        field(R.id.et_card_number, "4111 1111 1111 1111")
        send.performClick()
        assertEquals(app.getString(R.string.send_payment_info_successfull), dialog())
        val posted = payments().last()
        // The second row of the list posts tariff id 2.
        assertEquals("2", posted.get("tariff_id").asString)
        // The backend stores the card masked to its last four digits.
        assertEquals("**** 1111", posted.get("card").asString)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        // Confirming the success dialog closes the screen.
        assertTrue(payment.isFinishing)
    }

    @Test
    fun answerComingAfterTheUserLeftShowsNothing() {
        val payment = secondTariffForm()
        val before = payments().size
        fun field(id: Int, text: String) = payment.findViewById<EditText>(id).setText(text)
        field(R.id.et_card_holder_name, "IVAN PETROV")
        field(R.id.et_card_month, "12")
        field(R.id.et_card_year, "28")
        field(R.id.et_card_number, "4111 1111 1111 1111")
        field(R.id.et_card_cvv, "123")
        payment.findViewById<View>(R.id.btn_send).performClick()
        // The screen is finished and left before the backend answers.
        payment.finish()
        Backend.back()
        // The new record shows the request was handled; settle then lets the answer reach the
        // closed screen.
        Backend.idleUntil { payments().size == before + 1 }
        Backend.settle()
        // No dialog may be showing for a screen the user has already left.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
