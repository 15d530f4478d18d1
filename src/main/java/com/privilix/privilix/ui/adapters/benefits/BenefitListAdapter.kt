/*
 * Shows a list of benefits in which at most one row is expanded, and falls back to the base
 * adapter's empty state when the list is empty. The index in openedBenefitPosition picks each
 * row's view type: the matching row binds through BenefitsFullViewHolder and every other row
 * through BenefitsSmallViewHolder. Tapping a compact row expands it through itemOpenClose. Tapping
 * the title, image or discount of the expanded row collapses it. Both changes refresh the whole
 * list, so rows are rebound as the other holder type. The search filter is shared by both holders,
 * and each bind highlights the first match in the name.
 */
package com.privilix.privilix.ui.adapters.benefits

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.entities.PlaceArray
import com.privilix.privilix.entities.benefit.BenefitsV2
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter
import com.privilix.privilix.utils.OwnUtils
import java.util.Locale

/**
 * The benefits list may be null in the constructor and in setBenefits. However, every count, type
 * and bind call dereferences it with !!, so it must be non-null before the RecyclerView asks for
 * items. The empty-state text and icon go to the base class.
 */
class BenefitListAdapter(
    private val onDetectClickItemBenefits: OnDetectClickItemBenefits,
    private var benefits: ArrayList<BenefitsV2>?
) : EmptyRecyclerViewAdapter(
    "Нет ни одной скидки",
    R.drawable.benefit_empty_icon
) {

    /**
     * Index of the single expanded row; -1 matches no position, so every row is compact.
     */
    private var openedBenefitPosition = -1
    /**
     * Current search text; while it is empty, highlightSearchResult leaves names unstyled.
     */
    private var filter = ""

    /**
     * Only the two benefit view types are inflated here; any other type, such as the empty-state
     * one, is created by the base class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            BENEFITS_SMALL_VIEW -> BenefitsSmallViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_benefit_small,
                    parent,
                    false
                )
            )
            BENEFITS_FULL_VIEW -> BenefitsFullViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_benefit_full,
                    parent,
                    false
                )
            )
            else -> super.onCreateViewHolder(parent, viewType)
        }

    /**
     * The adapter position indexes benefits directly, so the list must not shrink without a
     * refresh.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BenefitsSmallViewHolder)
            holder.setBenefits(benefits!![position], position)
        else if (holder is BenefitsFullViewHolder)
            holder.setBenefits(benefits!![position], position)
        else if (holder is EmptyViewHolder)
            super.onBindViewHolder(holder, position)
    }

    /**
     * With a non-empty list, the row equal to openedBenefitPosition gets the full layout. For
     * example, with the index at 2, rows 0, 1 and 3 get the small layout and row 2 the full one.
     */
    override fun getItemViewType(position: Int): Int =
        if (benefits!!.size > 0) {
            if (openedBenefitPosition == position) {
                BENEFITS_FULL_VIEW
            } else {
                BENEFITS_SMALL_VIEW
            }
        } else {
            super.getItemViewType(position)
        }

    /**
     * An empty list defers to the base class count, which pairs with the base view type and holder
     * for the empty state.
     */
    override fun getItemCount() = if (benefits!!.size > 0) benefits!!.size else super.getItemCount()

    /**
     * A full refresh is needed because both the count and the view types may change.
     */
    fun setBenefits(benefits: ArrayList<BenefitsV2>?) {
        this.benefits = benefits
        notifyDataSetChanged()
    }

    /**
     * A null query is ignored. An empty query clears the filter and also collapses the expanded
     * row. The method does not notify, so the new filter shows only at the next bind.
     */
    fun setSearchString(query: String?) {
        if (query != null) {
            filter = query
            if (query == "")
                openedBenefitPosition = -1
        }
    }

    /**
     * Compact row: image, name and discount badge; tapping it expands this row.
     */
    inner class BenefitsSmallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rlContent: ConstraintLayout = itemView.findViewById(R.id.rl_content)

        private val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        internal val flImage: FrameLayout = itemView.findViewById(R.id.fl_image)

        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        private val tvDiscount: TextView = itemView.findViewById(R.id.tv_discount)
        private val flDiscount: FrameLayout = itemView.findViewById(R.id.fl_discount)

        /**
         * Views are bound only for a valid, managed benefit; otherwise nothing is rebound and the
         * recycled views keep their earlier content.
         */
        fun setBenefits(v: BenefitsV2?, position: Int) {
            if (v!!.isValid && v.isManaged) {
                setLayoutParams(position, itemView)
                // The image and placeholder background are reset first because the holder is
                // recycled and may still show an earlier benefit's picture.
                ivImage.setImageBitmap(null)
                flImage.setBackgroundResource(R.drawable.balloon_bg_room_image)

                // The listener captures the bind-time position. This stays correct because each
                // toggle rebinds every row through notifyDataSetChanged.
                rlContent.setOnClickListener {
                    itemOpenClose(position)
                    onDetectClickItemBenefits.onClickBenefits(v.id.toString(), position)
                }

                // An image loads only when the image object is valid and managed and has a
                // non-empty url; otherwise the frame is hidden.
                if (v.image != null && v.image!!.isValid && v.image!!.isManaged && v.image!!.url != null && v.image!!.url != "") {
                    flImage.visibility = View.VISIBLE
                    val glideOptions: RequestOptions =
                        Utils.getGlideOptions(false, false)
                    Utils.loadImageWithGlide(
                        ivImage,
                        v.image!!.url,
                        glideOptions,
                        object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                flImage.visibility = View.GONE
                                // Returning false lets Glide carry on with its normal failure
                                // handling on the target.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                flImage.visibility = View.VISIBLE
                                // The placeholder background is removed once a picture is ready so
                                // it doesn't show behind the loaded image.
                                flImage.background = null
                                return false
                            }

                        })
                } else {
                    flImage.visibility = View.GONE
                }
                tvName.text = v.name ?: ""
                tvDiscount.text = v.offer ?: ""
                // A null or blank offer removes the badge entirely (GONE) in the compact row.
                flDiscount.visibility = if (v.offer != null && !v.offer!!.trim().isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                highlightSearchResult(tvName)
            }
        }
    }

    /**
     * Expanded row: adds description, addresses and the action button, and collapses on tap.
     */
    inner class BenefitsFullViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        internal val flImage: FrameLayout = itemView.findViewById(R.id.fl_image)

        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        private val tvDiscount: TextView = itemView.findViewById(R.id.tv_discount)
        private val flDiscount: FrameLayout = itemView.findViewById(R.id.fl_discount)

        private val tvDescription: TextView = itemView.findViewById(R.id.tv_description)

        internal val btnWant: TextView = itemView.findViewById(R.id.btn_want)

        private val llLinks: LinearLayout = itemView.findViewById(R.id.ll_links)
        private val lvAddress: RecyclerView = itemView.findViewById(R.id.lv_address)

        fun setBenefits(v: BenefitsV2?, position: Int) {
            if (v!!.isValid && v.isManaged) {
                setLayoutParams(position, itemView)
                // Passing -1 to itemOpenClose collapses every row, since no position equals -1.
                val onClickListener = View.OnClickListener {
                    itemOpenClose(-1)
                    btnWant.visibility = View.GONE
                }
                tvName.setOnClickListener(onClickListener)
                ivImage.setOnClickListener(onClickListener)
                tvDiscount.setOnClickListener(onClickListener)

                ivImage.setImageBitmap(null)
                flImage.setBackgroundResource(R.drawable.balloon_bg_room_image)

                if (v.image != null && v.image!!.isValid && v.image!!.isManaged && v.image!!.url != null && v.image!!.url != "") {
                    flImage.visibility = View.VISIBLE
                    val glideOptions: RequestOptions =
                        Utils.getGlideOptions(false, false)
                    Utils.loadImageWithGlide(
                        ivImage,
                        v.image!!.url,
                        glideOptions,
                        object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                flImage.visibility = View.GONE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                flImage.visibility = View.VISIBLE
                                flImage.background = null
                                return false
                            }

                        })
                } else {
                    flImage.visibility = View.GONE
                }

                tvName.text = v.name ?: ""
                tvDiscount.text = v.offer ?: ""
                // Unlike the compact row, a blank offer here is INVISIBLE, so the badge keeps its
                // space in the layout.
                flDiscount.visibility = if (v.offer != null && !v.offer!!.trim().isEmpty()) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

                // A null description becomes an empty string, which then hides the text view as
                // blank.
                val description: String = if (v.description != null) {
                    v.description!!
                } else {
                    ""
                }
                tvDescription.text = description
                tvDescription.visibility = if (!description.trim().isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The links block is shown for any non-empty payload. If no place has a non-empty
                // formattedAddress, only the address list inside it is hidden.
                if (v.payload != null && v.payload!!.size > 0) {
                    llLinks.visibility = View.VISIBLE
                    val placeArray: ArrayList<PlaceArray> = ArrayList<PlaceArray>()
                    for (place in v.payload!!) {
                        if (place.formattedAddress != null && place.formattedAddress != ""){
                            placeArray.add(place)
                        }
                    }
                    if (placeArray.size > 0) {
                        // сортировка по сайту, затем по телефону
                        placeArray.sortWith(Comparator { p1, p2 ->
                            var r = 0
                            // Ordering applies only when at least one of the two places has a
                            // website or phone. A place with neither sorts after one that has
                            // either, and two such places count as equal. If
                            // both have websites, they are compared by website. Otherwise, if both
                            // have phones, they are compared by phone. Every other pair counts as
                            // equal (0).
                            if (p1.website != null || p1.phone != null || p2.website != null || p2.phone != null) {

                                if (p1.website == null && p1.phone == null) {
                                    r = if (p2.website == null && p2.phone == null) 0 else 1
                                } else if (p2.website == null && p2.phone == null) {
                                    r = -1
                                } else if (p1.website != null && p2.website != null) {
                                    r = p1.website!!.compareTo(p2.website!!)
                                } else if (p1.phone != null && p2.phone != null) {
                                    // Example: p1 has only a phone and p2 has a website and a
                                    // phone. Both have contact data, but the websites aren't both
                                    // present, so the phones are compared.
                                    r = p1.phone!!.compareTo(p2.phone!!)
                                }
                            }
                            return@Comparator r
                        })
                        lvAddress.visibility = View.VISIBLE
                        // A new nested adapter and layout manager are built on every bind, so the
                        // address list always reflects the current benefit.
                        val adaptorscooter: RecyclerView.Adapter<*> =
                            BenefitAddressListAdapter(
                                lvAddress.context,
                                placeArray
                            )
                        val layoutManager: RecyclerView.LayoutManager =
                            LinearLayoutManager(
                                lvAddress.context,
                                LinearLayoutManager.VERTICAL, false
                            )
                        lvAddress.setLayoutManager(layoutManager)
                        lvAddress.setItemAnimator(DefaultItemAnimator())
                        lvAddress.setAdapter(adaptorscooter)
                    }else{
                        lvAddress.visibility = View.GONE
                    }
                }else{
                    llLinks.visibility = View.GONE
                }

                // The button shows only when the benefit has an action; its click handler reads
                // fields of that action.
                btnWant.visibility = if (v.action != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The action button's text wins; without one, the fixed fallback label is used.
                btnWant.text = if (v.actionButton != null) {
                   v.actionButton?.text
                } else {
                    "Хочу скидку"
                }

                btnWant.setTextColor(
                    if (v.actionButton != null) {
                        Color.parseColor(v.actionButton?.color)
                    } else {
                        ContextCompat.getColor(btnWant.context, R.color.colorAccentRed)
                    }
                )

                // The same color string tints the background; without an action button, null is
                // passed together with R.color.colorAccentRed.
                OwnUtils.setBgColor(
                    if (v.actionButton != null) {
                        v.actionButton?.color
                    } else {
                        null
                    },
                    btnWant.background,
                    btnWant.context,
                    R.color.colorAccentRed
                )

                // The handler dispatches on actionType. The chat and AI cases require the button's
                // context to be a MainActivity, because it is cast directly. An unknown
                // actionType, or an unknown key under direct_to_mp, does nothing.
                btnWant.setOnClickListener {
                    if (v.actionType != null) {
                        when (v.actionType) {
                            "send_to_chat" -> {
                                (btnWant.context as MainActivity).want(
                                    getBenefitWantText(v, btnWant.context)
                                )
                            }
                            "send_to_ai" -> {
                                (btnWant.context as MainActivity).wantBenefit(
                                    getBenefitWantText(v, btnWant.context),
                                    v.action.intent
                                )
                            }
                            "direct_to_mp" -> {
                                // Each marketplace key calls its own callback with the resource id
                                // and the matching fields of the action's meta.
                                when (v.action.key) {
                                    "afisha" -> {
                                        onDetectClickItemBenefits.onMPAfisha(
                                            v.action.resID,
                                            v.action.meta.name,
                                            v.action.meta.cityId,
                                            v.action.meta.dateTo,
                                            v.action.meta.dateFrom
                                        )
                                    }
                                    "hotels" -> {
                                        onDetectClickItemBenefits.onMPHotel(
                                            v.action.resID,
                                            v.action.meta.name,
                                            v.action.meta.city,
                                            v.action.meta.country
                                        )
                                    }
                                    "restaurants" -> {
                                        onDetectClickItemBenefits.onMPRestaurant(
                                            v.action.resID,
                                            v.action.meta.name
                                        )
                                    }
                                }
                            }
                            "direct_to_link" -> {
                                openUrl(v.action.link)
                            }
                        }
                    }
                }
                highlightSearchResult(tvName)
            }
        }

        /**
         * Opens the link with an ACTION_VIEW intent, started from the row's context.
         */
        internal fun openUrl(url: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            tvDescription.context.startActivity(intent)
        }
    }

    private fun setBtnText(v: BenefitsV2, tvVendor: TextView) {
        if (v.wantUrl != null && v.wantUrl!!.isNotEmpty()) {
            tvVendor.text = "Интересно"
        }else{
            tvVendor.text = "Хочу скидку"
        }
    }

    internal fun getBenefitWantText(v: BenefitsV2, context: Context): String {
        var resultString: String = if (v.action.message.isNullOrEmpty()) {
            "${context.getString(R.string.benefit_want_string)} ${v.name}"
        } else {
            v.action.message!!
        }
        if (resultString.contains("@benefit_name@")) {
            resultString = resultString.replace("@benefit_name@", v.name)
        }
        return resultString
    }

    @SuppressLint("DefaultLocale")
    private fun highlightSearchResult(editText: TextView) {
        val mTitle = editText.text.toString()
        if (filter.isNotEmpty()) {
            if (mTitle.lowercase(Locale.getDefault()).contains(filter.lowercase(Locale.getDefault()))) {
                val startPos: Int = mTitle.lowercase(Locale.getDefault()).indexOf(filter.lowercase(Locale.getDefault()))
                if (startPos != -1) {
                    val endPos = startPos + filter.length
                    val spannable: Spannable =
                        Spannable.Factory.getInstance().newSpannable(mTitle)
                    spannable.setSpan(
                        BackgroundColorSpan(
                            ContextCompat.getColor(editText.context, R.color.colorAccentGreyText50)
                        ),
                        startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(editText.context, R.color.colorAccentGreyText)
                        ),
                        startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    editText.setText(spannable, TextView.BufferType.SPANNABLE)
                }
            }
        }
    }

    /**
     * Gives every row 16dp side margins and no bottom margin. Only row 0 gets a 16dp top margin,
     * leaving a gap above the list. The params are set on every bind because a recycled view may
     * carry the other position's top margin.
     */
    private fun setLayoutParams(position: Int, itemView: View) {
        val lp: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        lp.leftMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        lp.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        lp.bottomMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
        if (position == 0) {
            lp.topMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        } else {
            lp.topMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
        }

        itemView.layoutParams = lp
    }

    /**
     * Stores the expanded index and refreshes all rows, which re-evaluates getItemViewType. The
     * previously expanded row becomes compact and the new one becomes full.
     */
    fun itemOpenClose(position: Int) {
        openedBenefitPosition = position
        notifyDataSetChanged()
    }

    /**
     * Callbacks for item taps and for the direct_to_mp actions.
     */
    interface OnDetectClickItemBenefits {
        /**
         * Receives the tapped benefit's id as a string and the row's position.
         */
        fun onClickBenefits(id: String, position: Int)
        fun onMPAfisha(resId: String?, mpName: String?, cityId: Int?, dateTo: String?, dateFrom: String?)
        fun onMPHotel(resId: String?, mpName: String?, city: String?, country: String?)
        fun onMPRestaurant(resId: String?, mpName: String?)
    }

    companion object {

        /**
         * These values come from getItemViewType and are mapped back to holders in
         * onCreateViewHolder.
         */
        private const val BENEFITS_SMALL_VIEW = 0
        private const val BENEFITS_FULL_VIEW = 1
    }

}
