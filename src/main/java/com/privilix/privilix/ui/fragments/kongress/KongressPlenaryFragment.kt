/*
 * Shows one plenary session's details, or an empty placeholder, inside a wrapper layout with a
 * custom action bar, and lets the user confirm the session. One of the two newInstance factories
 * writes the arguments, and onActivityCreated reads them back. It chooses setupViews or
 * setupEmptyViews by whether the name key is present, then configures the action bar. Confirming
 * passes the stored dates, location, comment and congress name to the host activity through
 * OnPlenaryListener, then asks the fragment-change listener to pop this fragment by its tag.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.fragments.BaseFragment

class KongressPlenaryFragment : BaseFragment(), ActionBar.OnSearchChange {

    private var onFragmentChangeListener: OnFragmentChangeListener? = null

    private var activity: MainActivity? = null
    /**
     * Wrapper created in onCreateView; the inflated layout is attached into it, so every
     * findViewById here searches its children.
     */
    private var rootView: LinearLayout? = null

    private var title: String? = null

    private var name: String = ""
    private var dateFrom: String = ""
    private var dateTo: String = ""
    private var location: String = ""
    private var comment: String = ""
    private var description: String = ""

    private var kongressName: String? = null

    private var onPlenaryListener: OnPlenaryListener? = null

    private var actionBar: ActionBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with attachToRoot set to true adds the layout as a child of this LinearLayout,
        // and the wrapper itself becomes the fragment's view.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_kongress_plenary, rootView, true)

        findViews()

        return rootView
    }

    private fun findViews() {
        // Must run after inflation, because rootView is set only in onCreateView and the !! throws
        // while it is null.
        actionBar = ActionBar(rootView!!.findViewById<FrameLayout>(R.id.ll_action_bar))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so requireView() in setupViews and setupEmptyViews finds the
        // inflated layout.
        activity = getActivity() as MainActivity?

        if (arguments != null) {
            // Read under a literal key that both factories also write; it is null when a null
            // listener was passed.
            onFragmentChangeListener = arguments!!.get("listener") as OnFragmentChangeListener?
            title = arguments!!.get(TITLE) as String?

            if (arguments!!.get(NAME) == null) {
                setupEmptyViews()
            } else {
                // Once NAME is present, each string read next except KONGRESS_NAME is cast to a
                // non-null String, so a missing or null value among them throws.
                name = arguments!!.get(NAME) as String
                dateFrom = arguments!!.get(DATE_FROM) as String
                dateTo = arguments!!.get(DATE_TO) as String
                location = arguments!!.get(LOCATION) as String
                comment = arguments!!.get(WISHES) as String
                description = arguments!!.get(DESCRIPTION) as String
                kongressName = arguments!!.get(KONGRESS_NAME) as String?
                setupViews()
            }
        }

        initActionBar()
    }

    private fun setupViews() {
        requireView().findViewById<ConstraintLayout>(R.id.llFields).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.llEmpty).visibility = View.GONE

        // Resolved only on the filled branch, so the confirm button is the only place that uses
        // it.
        onPlenaryListener = activity as OnPlenaryListener?

        requireView().findViewById<TextView>(R.id.tvName).text = name
        requireView().findViewById<TextView>(R.id.tvDescription).text = comment

        val date: String = DateHelper.convertStringTo_ddMMMyyyy(dateFrom)
        requireView().findViewById<TextView>(R.id.tvDate).text = date

        // For example, if the helper returns "10:00" and "12:30", the time row reads "10:00 -
        // 12:30".
        val time = "${DateHelper.convertStringTo_HHmm(dateFrom)} - ${DateHelper.convertStringTo_HHmm(dateTo)}"
        requireView().findViewById<TextView>(R.id.tvTime).text = time

        requireView().findViewById<TextView>(R.id.tvAddress).text = location

        // Sends the stored values with isReady set to true, then leaves the screen; either call is
        // skipped silently when its listener is null.
        requireView().findViewById<TextView>(R.id.tvReady).setOnClickListener {
            if (onPlenaryListener != null)
                onPlenaryListener!!.onPlenarySend(dateFrom, dateTo, location, comment, kongressName, true)

            if (onFragmentChangeListener != null)
                onFragmentChangeListener!!.onBackPressedFragment(TAG)
        }
    }

    private fun setupEmptyViews() {
        requireView().findViewById<ConstraintLayout>(R.id.llFields).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.llEmpty).visibility = View.VISIBLE
    }

    private fun initActionBar() {
        if (actionBar != null) {
            actionBar!!.setTitle("Заказ места и Услуги быстрого доступа")

            actionBar!!.setSearchActionBarOff()

            actionBar!!.hideBottomView()

            actionBar!!.setActionFirstListener(0, null)
            actionBar!!.setActionSecondListener(0, null)
            actionBar!!.setActionThirdListener(0, null)
            // The back arrow pops this fragment by TAG, the same call the confirm button makes.
            actionBar!!.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if (onFragmentChangeListener != null)
                        onFragmentChangeListener!!.onBackPressedFragment(TAG)
                }
            })
            actionBar!!.hideStatus()
            actionBar!!.hideBottomView()
        }
    }

    fun notifyVisibleRange() {
    }

    companion object {
        /**
         * Identifier handed to onBackPressedFragment by both the back arrow and the confirm
         * button.
         */
        const val TAG = "kongress_plenary_fragment"

        const val TITLE = "kongress_plenary_title"
        const val NAME = "plenary_name"
        const val DATE_FROM = "plenary_date_from"
        const val DATE_TO = "plenary_date_to"
        const val LOCATION = "plenary_location"
        const val WISHES = "plenary_wishes"
        const val DESCRIPTION = "plenary_description"
        const val KONGRESS_NAME = "kongress_name"

        /**
         * Builds a fragment for the filled layout; every key is written, so onActivityCreated can
         * read every string. The comment argument is stored under WISHES.
         */
        fun newInstance(listener: OnFragmentChangeListener?, title: String?, name: String, dateFrom: String, dateTo: String,
                        location: String, comment: String, descriprion: String, kongressName: String?): KongressPlenaryFragment {
            val fragment = KongressPlenaryFragment()
            val args = Bundle()

            // putSerializable compiles here only because the listener type is accepted as
            // Serializable.
            args.putSerializable("listener", listener)
            args.putString(TITLE, title)
            args.putString(NAME, name)
            args.putString(DATE_FROM, dateFrom)
            args.putString(DATE_TO, dateTo)
            args.putString(LOCATION, location)
            args.putString(WISHES, comment)
            args.putString(DESCRIPTION, descriprion)
            args.putString(KONGRESS_NAME, kongressName)

            fragment.arguments = args

            return fragment
        }

        /**
         * Writes only the listener and title, so the fragment opens on the empty placeholder.
         */
        fun newInstance(listener: OnFragmentChangeListener?, title: String?): KongressPlenaryFragment {
            val fragment = KongressPlenaryFragment()
            val args = Bundle()

            args.putSerializable("listener", listener)
            args.putString(TITLE, title)

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Expected from the host activity; setupViews casts MainActivity to it and calls it when the
     * user confirms.
     */
    interface OnPlenaryListener { fun onPlenarySend(dateFrom: String, dateTo: String, location: String, comment: String, kongressName: String?, isReady: Boolean) }

    /**
     * Callbacks from ActionBar.OnSearchChange; initActionBar turns search off, and these bodies
     * stay empty.
     */
    override fun onChange(string: String) {
    }

    override fun onLeft() {
    }

    override fun onRight() {
    }

}
