/*
 * Lets the user choose how many adults, children and infants travel and which cabin class, then
 * hands that choice back to the calling screen as an activity result. Counts start from intent
 * extras and are then changed by plus and minus buttons within fixed bounds. The two class rows
 * act as a toggle pair that clear each other. Done turns the fields, which every click listener
 * shares, into a readable summary and returns it with the raw values. The back arrow and system
 * back both go through Done, while the close icon cancels.
 */
package com.privilix.privilix.ui.activities.awad

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.ui.activities.BaseActivity

class AWADPassengersActivity : BaseActivity() {

    /**
     * Adults stay between 1 and 6 through the buttons, but a count read from the intent is not
     * clamped, so plus leaves an out-of-range value as it is.
     */
    private var adultCount = 1
    private var childrenCount: Int = 0
    private var infantCount: Int = 0
    /**
     * Holds "E", "B", or "" when neither class box is checked, and is returned unchanged under
     * CLASS.
     */
    private var classInfo: String? = null
    private var passengersInfo: String? = null
    private var resultPassengersInfo: String? = null
    /**
     * Set only when a class box becomes checked, so it can hold an old label while classInfo is
     * "". It is read only when classInfo is non-empty.
     */
    private var resultClassInfo: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_awad_passengers)

        if (intent != null && intent.extras != null) {
            // Each key is read only when present, so a missing extra keeps the field's starting
            // value.
            if (intent.extras!!.containsKey(ADULT_COUNT)){
               adultCount =  intent.getIntExtra(ADULT_COUNT, 1)
            }
            if (intent.extras!!.containsKey(CHILDREN_COUNT)) {
                childrenCount = intent.getIntExtra(CHILDREN_COUNT, 0)
            }
            if (intent.extras!!.containsKey(INFANT_COUNT)) {
                infantCount = intent.getIntExtra(INFANT_COUNT, 0)
            }
        }
        initViews()
    }

    private fun initViews(){
        // Economy is selected on every launch, because no class extra is read from the intent.
        classInfo = "E"
        resultClassInfo = getString(R.string.economy_class)
        findViewById<CheckBox>(R.id.checkBoxClassEconomy).isChecked = true
        setCount(findViewById(R.id.tvAdultCount), adultCount)
        setCount(findViewById(R.id.tvChildrenCount), childrenCount)
        setCount(findViewById(R.id.tvInfantCount), infantCount)


        findViewById<ImageView>(R.id.ivMinusAdult).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Pressing minus at 1 leaves the count at 1, so at least one adult always remains.
                adultCount = if (adultCount > 1) adultCount-1 else 1
                setCount(findViewById(R.id.tvAdultCount), adultCount)
            }

        })

        findViewById<ImageView>(R.id.ivPlusAdult).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                adultCount = if (adultCount < 6) adultCount+1 else adultCount
                setCount(findViewById(R.id.tvAdultCount), adultCount)
            }
        })

        findViewById<ImageView>(R.id.ivMinusChildren).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Children range from 0 to 4, with the cap applied in the plus listener below.
                childrenCount = if (childrenCount > 0) childrenCount-1 else 0
                setCount(findViewById(R.id.tvChildrenCount), childrenCount)
            }
        })

        findViewById<ImageView>(R.id.ivPlusChildren).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                childrenCount = if (childrenCount < 4) childrenCount+1 else childrenCount
                setCount(findViewById(R.id.tvChildrenCount), childrenCount)
            }
        })

        findViewById<ImageView>(R.id.ivMinusInfant).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                infantCount = if (infantCount > 0) infantCount-1 else 0
                setCount(findViewById(R.id.tvInfantCount), infantCount)
            }
        })

        findViewById<ImageView>(R.id.ivPlusInfant).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Infants are capped at 2 and, through the minus listener, floored at 0.
                infantCount = if (infantCount < 2) infantCount+1 else infantCount
                setCount(findViewById(R.id.tvInfantCount), infantCount)
            }
        })

        findViewById<LinearLayout>(R.id.llClassBusiness).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // Tapping business twice leaves both boxes unchecked, and classInfo then becomes
                // "".
                findViewById<CheckBox>(R.id.checkBoxClassBusiness).isChecked = !findViewById<CheckBox>(R.id.checkBoxClassBusiness).isChecked
                findViewById<CheckBox>(R.id.checkBoxClassEconomy).isChecked = false
                if (findViewById<CheckBox>(R.id.checkBoxClassBusiness).isChecked){
                    resultClassInfo = getString(R.string.business_class)
                    classInfo = "B"
                }else{
                    classInfo = ""
                }

            }
        })

        findViewById<LinearLayout>(R.id.llClassEconomy).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                findViewById<CheckBox>(R.id.checkBoxClassBusiness).isChecked = false
                findViewById<CheckBox>(R.id.checkBoxClassEconomy).isChecked = !findViewById<CheckBox>(R.id.checkBoxClassEconomy).isChecked
                if (findViewById<CheckBox>(R.id.checkBoxClassEconomy).isChecked){
                    resultClassInfo = getString(R.string.economy_class)
                    classInfo = "E"
                }else{
                    classInfo = ""
                }

            }
        })

        findViewById<FrameLayout>(R.id.tvPassengerDone).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                passengersInfo = ""
                // A comma follows a part only when a later part will be added, so there is never a
                // trailing separator.
                if (adultCount > 0) {
                    // The count is formatted with its plural resource, so 1 and 2 can pick
                    // different word forms.
                    val adults = resources.getQuantityString(R.plurals.adults_count, adultCount)
                    passengersInfo += "$adultCount $adults"
                    if (childrenCount > 0 || infantCount > 0){
                        passengersInfo += ", "
                    }
                }

                if (childrenCount > 0) {
                    val children = resources.getQuantityString(R.plurals.child_count, childrenCount)
                    passengersInfo += "$childrenCount $children"
                    if (infantCount > 0){
                        passengersInfo += ", "
                    }
                }

                if (infantCount > 0) {
                    val infant = resources.getQuantityString(R.plurals.infant_count, infantCount)
                    passengersInfo += "$infantCount $infant"
                }

                // For 2 adults, 0 children, 1 infant and economy, the summary becomes "2 <adults>,
                // 1 <infant>, <economy label>". With no passengers, it is the class label alone.
                // With neither passengers nor a class, it stays "".
                resultPassengersInfo = if (passengersInfo != "") {
                    if (classInfo != null && classInfo != "") {
                        "$passengersInfo, $resultClassInfo"
                    } else {
                        "$passengersInfo"
                    }
                } else  {
                    if (classInfo != null && classInfo != "") {
                        "$resultClassInfo"
                    } else {
                        passengersInfo
                    }
                }

                 // The result uses the same keys the screen reads on launch, so the caller can
                 // pass these values back in to restore the counts.
                 val result = Intent()
                 result.putExtra(ADULT_COUNT, adultCount)
                 result.putExtra(CHILDREN_COUNT, childrenCount)
                 result.putExtra(INFANT_COUNT, infantCount)
                 result.putExtra(CLASS, classInfo)
                 result.putExtra(PASSENGER, resultPassengersInfo)
                 setResult(RESULT_OK, result)
                 finishActivityWithAnimation()
            }
        })
    }

    private fun setCount(tvCount: TextView?, count: Int){
        tvCount!!.text = count.toString()
    }

    private fun finishActivityWithAnimation(){
        finish()
        // Called after finish() so that the exit uses the fade transition instead of the default
        // one.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Going back returns the current selection, the same as pressing Done.
    private fun finishActivityOnBack(){
        // This works only after initViews has set the Done listener, and it sends the caller
        // RESULT_OK with the current values.
        findViewById<FrameLayout>(R.id.tvPassengerDone).performClick()
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.passengers)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finishActivityOnBack()
            }
        })
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Cancelling returns an intent with no extras, so the caller gets none of the
                // counts or class chosen here.
                val result = Intent()
                setResult(RESULT_CANCELED, result)
                finishActivityWithAnimation()
            }
        })
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    override fun onBackPressed() {
        // super is not called: Done's listener calls finish itself, which avoids finishing twice.
        finishActivityOnBack()
    }

    /**
     * These keys serve both as incoming intent extras and as result extras.
     */
    companion object {
        const val ADULT_COUNT = "adult_count"
        const val CHILDREN_COUNT = "children_count"
        const val INFANT_COUNT = "infant_count"
        const val CLASS = "class"
        const val PASSENGER = "passenger"
    }
}
