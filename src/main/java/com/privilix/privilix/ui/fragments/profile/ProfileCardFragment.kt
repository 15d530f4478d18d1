/*
 * Shows the user's profile card: the layout is inflated into a LinearLayout that this fragment
 * creates, then filled with the stored name and card end date and styled with a shared text
 * gradient. onCreateView must run first, because initViews and onResume reach views through
 * rootView with !!. The listener comes from the arguments in onActivityCreated. Each onResume
 * looks up the action bar and the two tab views again, marks the card tab as current and wires the
 * info tab so that the listener swaps in ProfileInfoFragment.
 */
package com.privilix.privilix.ui.fragments.profile

import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.StringFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class ProfileCardFragment : BaseFragment(), IContract.ITabs, IContract.IUrl {

    /**
     * Stays null when there are no arguments or a null listener was stored; in that case tapping
     * the info tab does nothing.
     */
    private var onFragmentChangeListener: OnFragmentChangeListener? = null

    private var rootView: LinearLayout? = null

    private var activity: MainActivity? = null
    private var actionBar: ActionBar? = null

    private var rbInfo: TextView? = null
    private var rbCard: TextView? = null
    private var rgCategory: LinearLayout? = null

    override fun onMenuBackPressed(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The layout is inflated with attachToRoot true, so its content becomes a child of this
        // code-built LinearLayout, and that wrapper is what the fragment returns.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_profile_card, rootView, true)

        return rootView
    }

    //-----------------------------------------------------------------------------------------------
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Arguments are only present when the fragment was built through newInstance.
        if (arguments != null) {
            onFragmentChangeListener = arguments!!.get(ARG_LISTENER) as OnFragmentChangeListener?
        }

        initViews()
    }

    //-----------------------------------------------------------------------------------------------
    private fun initViews() {

        // A missing activity gives null and skips the text fill, but a host of another type makes
        // the cast throw ClassCastException.
        activity = getActivity() as MainActivity?
        if (activity != null) {
            if (activity!!.storage != null) {
                val profile = activity!!.storage.profile
                val name = profile.firstName + " " + profile.lastName
                (rootView!!.findViewById(R.id.tvNameUser) as TextView).text = name
                // convertDate returns null when endDate fails to parse, which leaves the card date
                // empty.
                val date = convertDate(profile.endDate)
                (rootView!!.findViewById(R.id.tvNumberCard) as TextView).text = date
            }
        }
        // The gradient runs horizontally across tvVIPLounge's width: colorGradient1 up to 1%,
        // blending into colorGradient2 by 57%, then solid colorGradient2. With CLAMP, the edge
        // colours continue past both ends. For a width of 200 px, that gives gradient1 to 2 px, a
        // blend to 114 px, and gradient2 after that. The other labels reuse this shader object, so
        // they are painted with the same spans, measured in tvVIPLounge's dimensions.
        val textShader = LinearGradient(
            0f, 0f,
            (rootView!!.findViewById(R.id.tvVIPLounge) as TextView).width.toFloat(),
            (rootView!!.findViewById(R.id.tvVIPLounge) as TextView).textSize,
            intArrayOf(
                ContextCompat.getColor((rootView!!.findViewById(R.id.tvVIPLounge) as TextView).context, R.color.colorGradient1),
                ContextCompat.getColor((rootView!!.findViewById(R.id.tvVIPLounge) as TextView).context, R.color.colorGradient1),
                ContextCompat.getColor((rootView!!.findViewById(R.id.tvVIPLounge) as TextView).context, R.color.colorGradient2),
                ContextCompat.getColor((rootView!!.findViewById(R.id.tvVIPLounge) as TextView).context, R.color.colorGradient2),
                ContextCompat.getColor((rootView!!.findViewById(R.id.tvVIPLounge) as TextView).context, R.color.colorGradient2),
                ContextCompat.getColor((rootView!!.findViewById(R.id.tvVIPLounge) as TextView).context, R.color.colorGradient2)
            ),
            floatArrayOf(0.0f, 0.01f, 0.57f, 0.63f, 0.68f, 1f), Shader.TileMode.CLAMP
        )
        (rootView!!.findViewById(R.id.tvVIPLounge) as TextView).paint.shader = textShader

        (rootView!!.findViewById(R.id.tvVIPLounge3) as TextView).paint.shader = textShader
        (rootView!!.findViewById(R.id.tvRussia) as TextView).paint.shader = textShader
        (rootView!!.findViewById(R.id.tvUk) as TextView).paint.shader = textShader
        (rootView!!.findViewById(R.id.tvUsa) as TextView).paint.shader = textShader
        (rootView!!.findViewById(R.id.tvSwitz) as TextView).paint.shader = textShader
        (rootView!!.findViewById(R.id.tvPremium) as TextView).paint.shader = textShader

        StringFormat.stripUnderlines((rootView!!.findViewById(R.id.tvVIPLounge5) as TextView))

        StringFormat.stripUnderlines((rootView!!.findViewById(R.id.tvVIPLounge7) as TextView))

        StringFormat.stripUnderlines((rootView!!.findViewById(R.id.tvVIPLounge9) as TextView))

        StringFormat.stripUnderlines((rootView!!.findViewById(R.id.tvVIPLounge11) as TextView))

    }

    //-----------------------------------------------------------------------------------------------
    private fun convertDate(stringDate: String?): String? {
        // Input must match year-month-day, 'T', then hours, minutes, seconds and milliseconds.
        // Output is a two-digit month and a two-digit year separated by a slash.
        val form = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)

        // date format that we want
        val fmt = SimpleDateFormat("MM/yy", Locale.US)
        // Keeps null if parsing throws ParseException. Only that exception is caught, so a null
        // stringDate raises NullPointerException at the !! and reaches the caller.
        var dateFormated: String? = null
        try {
            // SimpleDateFormat is lenient by default and parses from the start of the text.
            // Trailing characters after a matching prefix are ignored.
            val formDate = form.parse(stringDate!!)
            dateFormated = fmt.format(formDate!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return dateFormated
    }

    //-----------------------------------------------------------------------------------------------
    override fun onResume() {
        super.onResume()

        // Views are looked up again on every resume, which needs rootView from onCreateView; the
        // action bar wrapper is rebuilt each time.
        activity = getActivity() as MainActivity?
        actionBar = ActionBar(rootView!!.findViewById<FrameLayout>(R.id.ll_action_bar))
        rgCategory = rootView!!.findViewById(R.id.rg_category)
        rbInfo = rootView!!.findViewById(R.id.rb_first)
        rbCard = rootView!!.findViewById(R.id.rb_second)
        initActionBar()
    }

    //-----------------------------------------------------------------------------------------------
    private fun initActionBar() {
        if (actionBar != null) {
            (actionBar as ActionBar).setTitle("Я")
            (actionBar as ActionBar).setSearchActionBarOff()
            (actionBar as ActionBar).hideBottomView()
            (actionBar as ActionBar).setAllActionListener()
            (actionBar as ActionBar).hideStatus()
            (actionBar as ActionBar).hideBottomView()
            // Card tab is styled as active (white text, active background) and info tab as
            // inactive (red text), since this screen is the card.
            rgCategory!!.visibility = View.VISIBLE
            rbCard!!.setTextColor(ContextCompat.getColor(rbCard!!.context, R.color.colorAccentWhite))
            rbCard!!.setBackgroundResource(R.drawable.ballon_bg_category2_active)
            rbCard!!.text = getString(R.string.profile_card)
            rbInfo!!.setTextColor(ContextCompat.getColor(rbInfo!!.context, R.color.colorAccentRed))
            rbInfo!!.setBackgroundResource(R.drawable.ballon_bg_category1_inactive)
            rbInfo!!.text = getString(R.string.profile_info)

            (rbCard as TextView).setOnClickListener(null)
            (rbInfo as TextView).setOnClickListener {
                if (onFragmentChangeListener != null) {
                    // ProfileMainFragment's onChangeFragment reacts only to the tag and builds its
                    // own info fragment, so the instance passed here is not the one shown.
                    onFragmentChangeListener!!.onChangeFragment(
                        Utils.findFragment(
                            fragmentManager, "profile_info_fragment",
                            ProfileInfoFragment.newInstance(onFragmentChangeListener)
                        ), "profile_info_fragment"
                    )
                }
            }

        }
    }

    companion object {

        /**
         * Used by ProfileMainFragment both as the transaction tag and as the key in its
         * onChangeFragment switch.
         */
        const val TAG = "profile_card_fragment"
        private const val ARG_LISTENER = "listener"

        @JvmStatic
        fun newInstance(listener: OnFragmentChangeListener?): ProfileCardFragment {

            val fragment = ProfileCardFragment()
            val args = Bundle()
            // The listener is carried through the arguments Bundle as a Serializable and read back
            // in onActivityCreated.
            args.putSerializable(ARG_LISTENER, listener)
            fragment.arguments = args
            return fragment
        }
    }
}
