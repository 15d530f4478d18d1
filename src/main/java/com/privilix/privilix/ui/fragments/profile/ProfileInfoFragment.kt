/*
 * Shows a profile settings screen inside MainActivity with a passcode lock toggle, a passcode
 * change row, a privacy policy link, an about-service link and a dial button for a contact phone.
 * The view is built in onCreateView, click handlers are wired in onActivityCreated through
 * initViews, and the tab header, action bar and switch state are refreshed in each onResume.
 * Passcode actions launch LockActivity for a result with a "type" extra. onActivityResult then
 * reads LockManager's app lock to resync the switch and the change row. The tariff and service
 * come from the activity's storage, and setTariff derives servicePhone for the phone row.
 */
package com.privilix.privilix.ui.fragments.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.lollipin.managers.LockManager
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.LockActivity
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.PrivacyActivity
import com.privilix.privilix.ui.dialogs.InfoMainDialog
import com.privilix.privilix.ui.fragments.BaseFragment

/**
 * Acts as the host activity's settings listener only between onResume and onPause, and receives
 * tariff updates through onTariffLoaded.
 */
class ProfileInfoFragment : BaseFragment(), IContract.ITabs, IContract.IUrl, MainActivity.OnSettingsFragmentListener {

    /**
     * Reassigned from getActivity() in both initViews and onResume; a missing host leaves it null,
     * while a host that is not a MainActivity makes the cast throw.
     */
    @JvmField
    var activity: MainActivity? = null
    private var rootView: LinearLayout? = null
    private var tariff: Tariff? = null
    private var service: Service? = null
    private var actionBar: ActionBar? = null
    private var rgCategory: LinearLayout? = null
    private var rbInfo: TextView? = null
    private var rbCard: TextView? = null

    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    /**
     * Set only by setTariff; when it is null the phone row is hidden, and the row's click handler
     * relies on that because it dereferences the value with !!.
     */
    private var servicePhone: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is attached into this wrapper, so inflate returns the wrapper and every later
        // lookup goes through rootView or view.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_profile_info, rootView, true)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listener comes from newInstance as a Serializable under "listener"; without
        // arguments it stays null and tapping the card tab does nothing.
        if (arguments != null) {
            val bundle = arguments
            onFragmentChangeListener = bundle!!.get("listener") as OnFragmentChangeListener?
        }
        // Runs here rather than in onCreateView because initViews needs view to be non-null.
        initViews()
    }

    override fun onResume() {
        super.onResume()
        activity = getActivity() as MainActivity?
        activity?.setOnSettingsFragmentListener(this)
        // Views are looked up again on every resume, and actionBar must be set before
        // initActionBar, which does nothing while it is null.
        actionBar = ActionBar(rootView!!.findViewById<FrameLayout>(R.id.ll_action_bar))
        rgCategory = rootView!!.findViewById(R.id.rg_category)
        rbInfo = rootView!!.findViewById(R.id.rb_first)
        rbCard = rootView!!.findViewById(R.id.rb_second)

        initActionBar()

        // Re-read on every resume so the switch matches passcode changes made elsewhere; a missing
        // LockManager or appLock counts as no passcode.
        val switchPass: SwitchCompat = view!!.findViewById(R.id.switchPass)
        switchPass.isChecked = if (LockManager.getInstance() != null && LockManager.getInstance().appLock != null) {
            LockManager.getInstance().appLock.isPasscodeSet
        } else {
            false
        }
    }

    override fun onPause() {
        super.onPause()
        // Undoes the registration made in onResume.
        activity!!.removeOnSettingsFragmentListener()
    }

    override fun onMenuBackPressed(): Boolean {
        return true
    }

    private fun initViews() {
        activity = getActivity() as MainActivity?
        if (activity != null) {
            // service must be assigned before setTariff, which falls back to service.phone when
            // the tariff has no contact phone.
            service = activity!!.storage.service
            tariff = this@ProfileInfoFragment.activity!!.storage.tariff
            setTariff(tariff!!)
        }

        val passPasslock = view!!.findViewById<FrameLayout>(R.id.rlPasslock)
        // The row decides the action because the switch itself is not clickable: a checked switch
        // starts removal (type 1), an unchecked one starts setup (type 0). The switch is not
        // flipped here; onActivityResult updates it.
        passPasslock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val switchPass: SwitchCompat = view!!.findViewById(R.id.switchPass)
                if (switchPass.isChecked) {
                    removePassword()
                } else {
                    setPassword()
                }
            }
        })

        val changePasspasslock = view!!.findViewById<LinearLayout>(R.id.rlChangePasslock)
        changePasspasslock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                changePassword()
            }
        })

        val rlPrivacy = view!!.findViewById<FrameLayout>(R.id.rlPrivacyPolicy)
        rlPrivacy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(activity, PrivacyActivity::class.java))
                if (this@ProfileInfoFragment.activity != null)
                    this@ProfileInfoFragment.activity!!.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        })

        val rlAboutService = view!!.findViewById<LinearLayout>(R.id.rlAboutService)
        rlAboutService.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A null or empty about_service falls back to the fixed PDF address.
                if (service != null && service!!.about_service != null && service!!.about_service.length > 0)
                    openUrl(service!!.about_service)
                else
                    openUrl("https://club.example/files/about.pdf")
            }
        })
        // A long press on the same row shows the build information dialog instead.
        rlAboutService!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                Utils.showAboutBuildDialog(activity)
                return true
            }
        })

        val rlPhone = view!!.findViewById<LinearLayout>(R.id.rlPhone)
        rlPhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callManager(servicePhone!!)
            }
        })

        val switchPass: SwitchCompat = view!!.findViewById(R.id.switchPass)
        // This keeps the switch as a pure display of LockManager state; it changes only in
        // onResume and onActivityResult.
        switchPass.isClickable = false

        detectSwitchPass()

    }

    /**
     * Picks the phone from tariff.contact_phone first, then from service.phone, and otherwise
     * clears it and hides the row. The row is made visible first, so only the last branch hides
     * it. For example, "79001234567" becomes "+79001234567", while "89001234567" and "+7900…" stay
     * unchanged.
     */
    private fun setTariff(tariff: Tariff) {
        view?.findViewById<LinearLayout>(R.id.rlPhone)?.visibility = View.VISIBLE
        // Numbers not starting with "+" or "8" get a "+" prefix
        if ("" != tariff.contact_phone && tariff.contact_phone != null) {
            servicePhone = tariff.contact_phone
            if (!servicePhone!!.startsWith("+") && !servicePhone!!.startsWith("8"))
                servicePhone = "+" + servicePhone!!
        } else if ("" != service!!.phone && service!!.phone != null) {
            servicePhone = service!!.phone
            if (!servicePhone!!.startsWith("+") && !servicePhone!!.startsWith("8"))
                servicePhone = "+" + servicePhone!!
        } else {
            servicePhone = null
            val rlPhone = view!!.findViewById<LinearLayout>(R.id.rlPhone)
            if (rlPhone != null)
                rlPhone.visibility = View.GONE
        }
    }

    /**
     * Mirrors the passcode state onto the change row: with a passcode, the row, icon, text and
     * arrow are enabled on a colorAccentWhite background. Without one, they are disabled on
     * colorAccentWhite20, so the row's click listener does not fire.
     */
    private fun detectSwitchPass() {
        val isPassCode = if (LockManager.getInstance() != null && LockManager.getInstance().appLock != null) {
            LockManager.getInstance().appLock.isPasscodeSet
        } else {
            false
        }
        if(isPassCode) {
            val rlChangePasslock = view!!.findViewById<LinearLayout>(R.id.rlChangePasslock)
            rlChangePasslock.isEnabled = true
            val ivPasscodeChange = view!!.findViewById<ImageView>(R.id.ivPasscodeChange)
            ivPasscodeChange.isEnabled = true
            val tvPasscodeChange = view!!.findViewById<TextView>(R.id.tvPasscodeChange)
            tvPasscodeChange.isEnabled = true
            val ivPasscodeArrow = view!!.findViewById<ImageView>(R.id.ivPasscodeArrow)
            ivPasscodeArrow.isEnabled = true
            view!!.findViewById<LinearLayout>(R.id.rlChangePasslock).setBackgroundColor(
                    ContextCompat.getColor(view!!.findViewById<LinearLayout>(R.id.rlChangePasslock).context,
                            R.color.colorAccentWhite))
        }else {
            val rlChangePasslock = view!!.findViewById<LinearLayout>(R.id.rlChangePasslock)
            rlChangePasslock.isEnabled = false
            val ivPasscodeChange = view!!.findViewById<ImageView>(R.id.ivPasscodeChange)
            ivPasscodeChange.isEnabled = false
            val tvPasscodeChange = view!!.findViewById<TextView>(R.id.tvPasscodeChange)
            tvPasscodeChange.isEnabled = false
            val ivPasscodeArrow = view!!.findViewById<ImageView>(R.id.ivPasscodeArrow)
            ivPasscodeArrow.isEnabled = false
            view!!.findViewById<LinearLayout>(R.id.rlChangePasslock).setBackgroundColor(
                    ContextCompat.getColor(view!!.findViewById<LinearLayout>(R.id.rlChangePasslock).context,
                            R.color.colorAccentWhite20))
        }
    }

    /**
     * type 0 asks LockActivity to set a new passcode; the result is reported under
     * RESULT_PASSCODE.
     */
    private fun setPassword() {
        val intent = Intent(activity, LockActivity::class.java)
        intent.putExtra("type", 0)
        startActivityForResult(intent, RESULT_PASSCODE)
        activity!!.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * type 1 asks LockActivity to remove the passcode, using the same request code as setup.
     */
    private fun removePassword() {
        val intent = Intent(activity, LockActivity::class.java)
        intent.putExtra("type", 1)
        startActivityForResult(intent, RESULT_PASSCODE)
        activity!!.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

    }

    /**
     * type 2 asks LockActivity to change the passcode and uses its own request code,
     * RESULT_PASSCODE_CHANGE.
     */
    private fun changePassword() {
        val intent = Intent(activity, LockActivity::class.java)
        intent.putExtra("type", 2)
        startActivityForResult(intent, RESULT_PASSCODE_CHANGE)
        activity!!.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Surrounding whitespace is trimmed before parsing; a failure such as no app able to open the
     * link is only printed.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url.trim())
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; any
     * launch failure is ignored.
     */
    private fun callManager(phone: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phone")
        try {
            startActivity(intent)
        } catch (ignore: Exception) {
        }

    }

    /**
     * Marks the info tab as active and the card tab as inactive, and gives only the card tab a
     * handler. That handler switches to the fragment that Utils.findFragment returns for the
     * "profile_card_fragment" tag, which it builds with the same listener when needed.
     */
    private fun initActionBar() {
        if (actionBar != null) {
            rbInfo!!.setTextColor(ContextCompat.getColor(rbInfo!!.context, R.color.colorAccentWhite))
            rbInfo!!.setBackgroundResource(R.drawable.ballon_bg_category1_active)
            rbInfo!!.text = getString(R.string.profile_info)

            rbCard!!.setTextColor(ContextCompat.getColor(rbCard!!.context, R.color.colorAccentRed))
            rbCard!!.setBackgroundResource(R.drawable.ballon_bg_category2_inactive)
            rbCard!!.text = getString(R.string.profile_card)

            rbInfo!!.setOnClickListener(null)

            rbCard!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (onFragmentChangeListener != null)
                        onFragmentChangeListener!!.onChangeFragment(
                                Utils.findFragment(fragmentManager, "profile_card_fragment",
                                        ProfileCardFragment.newInstance(onFragmentChangeListener)), "profile_card_fragment")
                }
            })

            with(actionBar!!) {
                setTitle("Я")
                setSearchActionBarOff()
                hideBottomView()

                // Of the four action slots, only the second gets an icon and a listener, which
                // opens the logout confirmation.
                setActionFirstListener(0, null)
                setActionSecondListener(R.drawable.logout, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        logout()
                    }
                })
                setHomeListener(0, null)
                setActionThirdListener(0, null)
                hideStatus()
                hideBottomView()
            }

            rgCategory!!.visibility = View.VISIBLE
        }

    }

    /**
     * Asks for confirmation first: the positive button calls the activity's logout, and the
     * negative one only cancels the dialog.
     */
    private fun logout() {
        val dialog = InfoMainDialog(activity)
        dialog.setMessage(getString(R.string.dialog_exit))
        dialog.setPositiveButton(getString(R.string.dialog_yes), object : InfoMainDialog.OnActionsClickListener {
            override fun onActionClick(dialog: InfoMainDialog) {
                activity!!.logout()
            }
        })
        dialog.setNegativeButton(getString(R.string.dialog_no), object : InfoMainDialog.OnActionsClickListener {
            override fun onActionClick(dialog: InfoMainDialog) {
                dialog.cancel()
            }
        })
        dialog.show()
    }

    /**
     * The keyboard is hidden after any returned result. The switch is resynced from appLock only
     * when resultCode equals RESULT_PASSCODE, and the change row is refreshed after every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        KeyboardHelper.hideKeyboard(activity!!.currentFocus, context)
        if (resultCode == RESULT_PASSCODE) {
            val switchPass: SwitchCompat = view!!.findViewById(R.id.switchPass)
            switchPass.isChecked = LockManager.getInstance().appLock.isPasscodeSet
        }
        detectSwitchPass()
    }

    /**
     * Re-runs the phone selection with a freshly loaded tariff; the stored service is still used
     * as the fallback.
     */
    override fun onTariffLoaded(tariff: Tariff) {
        setTariff(tariff)
    }

    override fun onFragmentFocus() {

    }

    override fun onProfileLoaded(profile: Profile) {
    }

    companion object {
        /**
         * Request codes for LockActivity launches: setup and removal share the first, and changing
         * the passcode uses the second.
         */
        private const val RESULT_PASSCODE = 1280
        private const val RESULT_PASSCODE_CHANGE = 1536

        const val TAG: String = "profile_info_fragment"

        /**
         * Stores the listener as a Serializable under "listener", which onActivityCreated reads
         * back; a null listener leaves the card tab without effect.
         */
        fun newInstance(listener: OnFragmentChangeListener?): ProfileInfoFragment {
            val profileFragment = ProfileInfoFragment()
            val args = Bundle()
            args.putSerializable("listener", listener)
            profileFragment.arguments = args
            return profileFragment
        }
    }
}
