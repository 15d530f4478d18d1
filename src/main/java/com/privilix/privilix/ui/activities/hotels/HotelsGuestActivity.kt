/*
 * Lets the user pick how many adults and children will stay in a hotel, and hands the choice back
 * to the calling screen as an activity result. Starting counts come from the launching intent's
 * extras. The plus and minus buttons change the two counter fields in place, and every exit path
 * builds a text summary from those fields. Done and the toolbar back arrow return RESULT_OK with
 * the counts and summary under the companion keys. The toolbar close icon returns RESULT_CANCELED
 * with no data, and system back returns RESULT_OK with an extra infant entry.
 */
package com.privilix.privilix.ui.activities.hotels

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.ui.activities.BaseActivity

class HotelsGuestActivity : BaseActivity() {

    /**
     * The buttons keep this between 1 and 6, but a value from the intent is taken as is, so it may
     * start outside that range.
     */
    private var adultCount = 1
    /**
     * The buttons keep this between 0 and 4; as with adultCount, a value from the intent is not
     * clamped when it arrives.
     */
    private var childrenCount = 0
    /**
     * Summary returned under PASSENGER. For example, 2 adults and 1 child give "2 ", the adults
     * plural word, ", ", then "1 " and the child plural word.
     */
    private var guestInfo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_hotels_guest)
        if (intent != null) {
            if (intent!!.extras != null) {
                val args = intent!!.extras
                // Each count is overwritten only when its key is present; getIntExtra falls back
                // to the given default if the stored value isn't an Int.
                if (args!!.containsKey(ADULT_COUNT)) {
                    adultCount = intent!!.getIntExtra(ADULT_COUNT, 1)
                }
                if (args.containsKey(CHILDREN_COUNT)) {
                    childrenCount = intent!!.getIntExtra(CHILDREN_COUNT, 0)
                }
            }
        }
        initViews()
    }

    private fun initViews() {
        var tv = findViewById<TextView>(R.id.tvAdultCount) as TextView
        tv.setText("" + adultCount)
        tv = findViewById<TextView>(R.id.tvChildrenCount) as TextView
        tv.setText("" + childrenCount)
        // guestInfo is rebuilt here, on Done and on back, each time from the current counts.
        guestInfo = ""
        // The adult part is skipped when adultCount is 0, so 0 adults and 2 children yield only
        // the children part, with no leading comma.
        if (adultCount > 0) {
            val adultCountS = resources.getQuantityString(R.plurals.hotel_adults_count, adultCount)
            guestInfo = guestInfo + "" + adultCount + " " + adultCountS
            // With no children, the adult part ends with the literal ", без детей"; otherwise it
            // ends with ", " so the children part can follow.
            if (childrenCount > 0)
                guestInfo = "$guestInfo, "
            else
                guestInfo = "$guestInfo, без детей"
        }
        if (childrenCount > 0) {
            val childrenCountS = resources.getQuantityString(R.plurals.hotel_child_count, childrenCount)
            guestInfo = guestInfo + "" + childrenCount + " " + childrenCountS
        }
        val ivMinusAdult = findViewById<ImageView>(R.id.ivMinusAdult) as ImageView
        ivMinusAdult.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Any count of 1 or lower, including a 0 from the intent, becomes 1, so this
                // button never takes adults below one.
                if (adultCount > 1) {
                    adultCount--
                } else {
                    adultCount = 1
                }
                val tv = findViewById<TextView>(R.id.tvAdultCount) as TextView
                tv.setText("" + adultCount)
            }
        })
        val ivPlusAdult = findViewById<ImageView>(R.id.ivPlusAdult) as ImageView
        ivPlusAdult.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Caps adults at 6; a larger starting count stays as it is until minus lowers it.
                if (adultCount < 6) {
                    adultCount++
                }
                val tv = findViewById<TextView>(R.id.tvAdultCount) as TextView
                tv.setText("" + adultCount)
            }
        })
        val ivMinusChildren = findViewById<ImageView>(R.id.ivMinusChildren) as ImageView
        ivMinusChildren.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A count of 0 or lower becomes 0, so children never go negative through this
                // button.
                if (childrenCount > 0) {
                    childrenCount--
                } else {
                    childrenCount = 0
                }
                val tv = findViewById<TextView>(R.id.tvChildrenCount) as TextView
                tv.setText("" + childrenCount)
            }
        })
        val ivPlusChildren = findViewById<ImageView>(R.id.ivPlusChildren) as ImageView
        ivPlusChildren.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Caps children at 4; a larger starting count is left unchanged.
                if (childrenCount < 4) {
                    childrenCount++
                }
                val tv = findViewById<TextView>(R.id.tvChildrenCount) as TextView
                tv.setText("" + childrenCount)
            }
        })
        val tvDone = findViewById<FrameLayout>(R.id.tvGuestDone) as FrameLayout
        tvDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Rebuilds the summary from the counts at tap time, using the same steps as
                // buildGuestInfo.
                guestInfo = ""
                if (adultCount > 0) {
                    val adultCountS = resources.getQuantityString(R.plurals.hotel_adults_count, adultCount)
                    guestInfo = guestInfo + "" + adultCount + " " + adultCountS
                    if (childrenCount > 0)
                        guestInfo = "$guestInfo, "
                    else
                        guestInfo = "$guestInfo, без детей"
                }
                if (childrenCount > 0) {
                    val childrenCountS = resources.getQuantityString(R.plurals.hotel_child_count, childrenCount)
                    guestInfo = guestInfo + "" + childrenCount + " " + childrenCountS
                }
                val returnIntent = Intent()
                returnIntent.putExtra(ADULT_COUNT, adultCount)
                returnIntent.putExtra(CHILDREN_COUNT, childrenCount)
                returnIntent.putExtra(PASSENGER, guestInfo)
                // The caller reads both counts and the summary back with the same companion keys.
                setResult(Activity.RESULT_OK, returnIntent)
                finishActivityWithAnimation()
            }
        })
    }

    /**
     * Done and close both use this; the fade pair is applied right after finish() so the exit
     * animates.
     */
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Returns the summary for the current counts without touching guestInfo; onBackPressed uses
     * it. For example, 1 adult and 0 children give "1 ", the adults plural word for 1, then ", без
     * детей".
     */
    private fun buildGuestInfo(): String {
        var info = ""
        if (adultCount > 0) {
            info = info + adultCount + " " + resources.getQuantityString(R.plurals.hotel_adults_count, adultCount)
            info += if (childrenCount > 0) ", " else ", без детей"
        }
        if (childrenCount > 0) {
            info = info + childrenCount + " " + resources.getQuantityString(R.plurals.hotel_child_count, childrenCount)
        }
        return info
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.hotel_guest_title)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(v: View) {
                // The toolbar back arrow reuses Done's click handler, so it returns the same
                // RESULT_OK data.
                val tvDone = findViewById<FrameLayout>(R.id.tvGuestDone) as FrameLayout
                tvDone.performClick()
            }
        })
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, object : View.OnClickListener {
            override fun onClick(v: View) {
                val returnIntent = Intent()
                // Close returns RESULT_CANCELED with an empty intent, so the caller gets no
                // counts.
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finishActivityWithAnimation()
            }
        })
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    /**
     * Unlike Done, system back also sends INFANT_COUNT as the string "0" and finishes without the
     * fade transition.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra(ADULT_COUNT, adultCount)
        intent.putExtra(CHILDREN_COUNT, childrenCount)
        intent.putExtra(INFANT_COUNT, "0")
        guestInfo = buildGuestInfo()
        intent.putExtra(PASSENGER, guestInfo)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * These extra keys are shared by the launching intent and the result intent.
     */
    companion object {

        const val ADULT_COUNT = "adult_count"
        const val CHILDREN_COUNT = "children_count"
        const val INFANT_COUNT = "infant_count"
        const val PASSENGER = "passenger"
    }
}
