/*
 * Renders a list of flight offers as RecyclerView cards. Each card shows the outbound leg (`from`)
 * and, if there is one, the return leg (`to`). For each leg it shows where the first segment
 * departs, where the last segment arrives, a stop count, and the airline logo or a coloured badge
 * with the airline code. The outbound price is shown with the currency symbol. `onBindViewHolder`
 * hands each item to `fillContent`, which sets the card margins, clears recycled icon state, fills
 * both legs and then wires the click callback. The list, listener and currency symbol are fixed at
 * construction and shared by every holder.
 */
package com.privilix.privilix.ui.adapters.awad

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.awad.AviaRouteNew
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.utils.OwnUtils

import java.util.Random

/**
 * A null `aviaTickets` list is treated as empty. `currencySymbol` is appended after the price with
 * a space between them.
 */
class AWADTicketsAdapterNew(private val aviaTickets: List<AviaRouteNew>?, private val onTicketClickListener: OnTicketClickListener?, private val currencySymbol : String) : RecyclerView.Adapter<AWADTicketsAdapterNew.RubricsViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RubricsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_avia_ticket, parent, false)
        return RubricsViewHolder(view)
    }

    override fun onBindViewHolder(holder: RubricsViewHolder, position: Int) {
        // The `!!` holds here because `getItemCount` reports 0 for a null list, so no bind is
        // requested in that case.
        holder.fillContent(aviaTickets!![position])
    }

    override fun getItemCount(): Int {
        // A null list yields 0 items instead of throwing.
        return if (aviaTickets == null) 0 else aviaTickets!!.size
    }

    inner class RubricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Container for the return leg. It is shown only when the ticket has a `to` route.
         */
        private val llBackWay : ConstraintLayout = itemView.findViewById(R.id.ll_back_way)

        private val tvIconOneWay : TextView = itemView.findViewById(R.id.tv_icon_one)
        private val ivIconOneWay : ImageView = itemView.findViewById(R.id.iv_icon_one)
        private val tvDepartFrom : TextView = itemView.findViewById(R.id.tv_depart_from)
        private val tvDepartFromDate : TextView = itemView.findViewById(R.id.tv_depart_from_date)
        private val tvDepartFromTime : TextView = itemView.findViewById(R.id.tv_depart_from_time)
        /**
         * Despite the `iv` prefix, this is a `TextView` that shows the number of outbound stops.
         */
        private val ivDepartFrom : TextView = itemView.findViewById(R.id.tv_depart_count)
        private val tvDepartTo : TextView = itemView.findViewById(R.id.tv_arrive_to)
        private val tvDepartToDate : TextView = itemView.findViewById(R.id.tv_arrive_to_date)
        private val tvDepartToTime : TextView = itemView.findViewById(R.id.tv_depart_to_time)

        private val ivIconBackWay : ImageView = itemView.findViewById(R.id.iv_icon_back)
        private val tvIconBackWay : TextView = itemView.findViewById(R.id.tv_icon_back)
        private val tvDepartFromBack : TextView = itemView.findViewById(R.id.tv_depart_from_back)
        private val tvDepartFromDateBack : TextView = itemView.findViewById(R.id.tv_depart_from_date_back)
        private val tvDepartFromTimeBack : TextView = itemView.findViewById(R.id.tv_depart_from_time_back)
        /**
         * A `TextView` that holds the return-leg stop count, mirroring `ivDepartFrom`.
         */
        private val ivDepartFromBack : TextView = itemView.findViewById(R.id.tv_arrive_count)
        private val tvDepartToBack : TextView = itemView.findViewById(R.id.tv_arrive_to_back)
        private val tvDepartToDateBack : TextView = itemView.findViewById(R.id.tv_arrive_to_date_back)
        private val tvDepartToTimeBack : TextView = itemView.findViewById(R.id.tv_arrive_to_time_back)

        private val tvSum : TextView = itemView.findViewById(R.id.tv_sum)

        @SuppressLint("SetTextI18n")
        fun fillContent(aviaTicket: AviaRouteNew) {
            // Uses the holder's current adapter position, so only the card at position 0 gets the
            // extra top margin.
            setLayoutParams(adapterPosition, itemView)

            // Holders are recycled, so the badge text and image left from a previous item are
            // cleared before this item is filled in.
            tvIconOneWay.visibility = View.GONE
            tvIconBackWay.visibility = View.GONE

            ivIconBackWay.setImageBitmap(null)
            ivIconOneWay.setImageBitmap(null)

            val context : Context = tvDepartFrom.context

            // The palette is read on every bind. Each badge picks its colour at random, so the
            // same ticket may change colour when it is rebound.
            val ticketColors = OwnUtils.getColors(context, R.array.ticket_colors)
            val glideOptions = Utils.getGlideOptionsCenterCrop(false, false)

            if (aviaTicket.from != null) {

                // Requires a non-empty route, because `first()` and `last()` throw on an empty
                // list. With a single segment both values are the same segment.
                val aviaTicketRouteOneWay = aviaTicket.from!!.route.first()
                val aviaTicketRouteOneWayFull = aviaTicket.from!!.route.last()

                if (aviaTicketRouteOneWay != null) {
                    tvDepartFrom.text = aviaTicketRouteOneWay.departure!!.airport_code
                    tvDepartFromDate.text = DateHelper.convertDateToFlightResultDateFormat(aviaTicketRouteOneWay.departure!!.date)
                    tvDepartFromTime.text = DateHelper.convertDateToFlightResultTimeFormat(aviaTicketRouteOneWay.departure!!.date)
                    // The price comes from the first outbound segment only. For example, a price
                    // of 120 with symbol "$" shows "120 $".
                    tvSum.text = "${aviaTicketRouteOneWay.price} ${currencySymbol}"
                    // If the airline URL is non-null and non-empty, the image is loaded through
                    // the helper, which is also given the badge text view. Otherwise a coloured
                    // badge with the airline code is drawn instead.
                    if (aviaTicketRouteOneWay.airline!!.url != null && "" != aviaTicketRouteOneWay.airline!!.url) {
                        Utils.loadTicketIconWithGlide(ivIconOneWay, tvIconOneWay, aviaTicketRouteOneWay.airline!!.url!!, glideOptions)
                    } else {
                        tvIconOneWay.visibility = View.VISIBLE
                        // `nextInt` needs a positive bound, so the `ticket_colors` array must not
                        // be empty.
                        val position = Random().nextInt(ticketColors.size)
                        val drawable = ContextCompat.getDrawable(tvDepartFrom.context, R.drawable.bg_mark_count)
                        // `SRC_IN` keeps the drawable's shape and replaces its colour with the
                        // chosen palette entry.
                        drawable?.colorFilter = PorterDuffColorFilter(ticketColors[position], PorterDuff.Mode.SRC_IN)
                        ivIconOneWay.setImageDrawable(drawable)
                        if (aviaTicketRouteOneWay.airline!!.code != null && aviaTicketRouteOneWay.airline!!.code!!.isNotEmpty()) {
                            // Codes longer than 3 characters are cut to their first 2 characters,
                            // while codes of 1–3 characters are shown whole. For example, "ABCD"
                            // becomes "AB" and "ABC" stays "ABC".
                            if (aviaTicketRouteOneWay.airline!!.code!!.length > 3) {
                                tvIconOneWay.text = aviaTicketRouteOneWay.airline!!.code!!.substring(0, 2)
                            } else {
                                tvIconOneWay.text = aviaTicketRouteOneWay.airline!!.code
                            }
                        } else {
                            // A missing or empty code shows an empty badge rather than the code
                            // from a recycled item.
                            tvIconOneWay.text = ""
                        }
                    }
                }
                // The arrival is taken from the last segment, so a multi-stop trip shows its final
                // destination.
                if (aviaTicketRouteOneWayFull != null) {
                    tvDepartTo.text = aviaTicketRouteOneWayFull.arrival!!.airport_code
                    tvDepartToTime.text = DateHelper.convertDateToFlightResultTimeFormat(aviaTicketRouteOneWayFull.arrival!!.date)
                    tvDepartToDate.text = DateHelper.convertDateToFlightResultDateFormat(aviaTicketRouteOneWayFull.arrival!!.date)
                }

                val size = aviaTicket.from!!.route.size
                // `INVISIBLE` keeps the counter's space in the layout. A 3-segment route shows
                // "2", while a 1-segment route hides the counter even though its text is "0".
                ivDepartFrom.visibility = if (size > 1) View.VISIBLE else View.INVISIBLE
                ivDepartFrom.text = (size - 1).toString()
            }


            // A recycled holder may have been hidden by the `else` branch below, so every
            // return-leg view is made visible again explicitly.
            if (aviaTicket.to != null) {
                llBackWay.visibility = View.VISIBLE
                tvDepartFromBack.visibility = View.VISIBLE
                tvDepartFromDateBack.visibility = View.VISIBLE
                tvDepartFromTimeBack.visibility = View.VISIBLE
                tvDepartToBack.visibility = View.VISIBLE
                tvDepartToDateBack.visibility = View.VISIBLE
                tvDepartToTimeBack.visibility = View.VISIBLE
                // The same non-empty-route precondition applies to the return leg as to the
                // outbound leg.
                val aviaTicketRouteBackWay = aviaTicket.to!!.route.first()
                val aviaTicketRouteBackWayFull = aviaTicket.to!!.route.last()
                if (aviaTicketRouteBackWay != null) {
                    tvDepartFromBack.text = aviaTicketRouteBackWay.departure!!.airport_code
                    tvDepartFromTimeBack.text = DateHelper.convertDateToFlightResultTimeFormat(aviaTicketRouteBackWay.departure!!.date)
                    tvDepartFromDateBack.text = DateHelper.convertDateToFlightResultDateFormat(aviaTicketRouteBackWay.departure!!.date)
                    // The return leg gets its own logo-or-badge decision, so the two legs can show
                    // different airlines and badge colours.
                    if (aviaTicketRouteBackWay.airline!!.url != null && "" != aviaTicketRouteBackWay.airline!!.url) {
                        Utils.loadTicketIconWithGlide(ivIconBackWay, tvIconBackWay, aviaTicketRouteBackWay.airline!!.url!!, glideOptions)
                    } else {
                        tvIconBackWay.visibility = View.VISIBLE
                        val position = Random().nextInt(ticketColors.size)
                        val drawable = ContextCompat.getDrawable(tvDepartFrom.context, R.drawable.bg_mark_count)
                        drawable?.colorFilter = PorterDuffColorFilter(ticketColors[position], PorterDuff.Mode.SRC_IN)
                        ivIconBackWay.setImageDrawable(drawable)
                        if (aviaTicketRouteBackWay.airline!!.code != null && aviaTicketRouteBackWay.airline!!.code!!.isNotEmpty()) {
                            if (aviaTicketRouteBackWay.airline!!.code!!.length > 3) {
                                tvIconBackWay.text = aviaTicketRouteBackWay.airline!!.code!!.substring(0, 2)
                            } else {
                                tvIconBackWay.text = aviaTicketRouteBackWay.airline!!.code
                            }
                        } else {
                            tvIconBackWay.text = ""
                        }
                    }
                }
                if (aviaTicketRouteBackWayFull != null) {
                    tvDepartToBack.text = aviaTicketRouteBackWayFull.arrival!!.airport_code
                    tvDepartToTimeBack.text = DateHelper.convertDateToFlightResultTimeFormat(aviaTicketRouteBackWayFull.arrival!!.date)
                    tvDepartToDateBack.text = DateHelper.convertDateToFlightResultDateFormat(aviaTicketRouteBackWayFull.arrival!!.date)
                }

                // The return stop count follows the same rule as the outbound count: number of
                // segments minus one.
                val size = aviaTicket.to!!.route.size
                ivDepartFromBack.visibility = if (size > 1) View.VISIBLE else View.INVISIBLE
                ivDepartFromBack.text = (size - 1).toString()
            } else {
                // `GONE` collapses the space taken by the return leg, so one-way cards are
                // shorter.
                llBackWay.visibility = View.GONE
                tvDepartFromBack.visibility = View.GONE
                tvDepartFromDateBack.visibility = View.GONE
                tvDepartFromTimeBack.visibility = View.GONE
                tvDepartToBack.visibility = View.GONE
                tvDepartToDateBack.visibility = View.GONE
                tvDepartToTimeBack.visibility = View.GONE
            }

            // The listener is set again on every bind, so a click always reports the item
            // currently shown. If the listener is null, clicks do nothing.
            itemView.setOnClickListener { onTicketClickListener?.onTicketClick(aviaTicket) }
        }
    }

    /**
     * Replaces the item view's layout params with new `LinearLayout` params. These give 16dp side
     * margins, an 8dp bottom margin, and a 16dp top margin only for the first item, where the
     * others get 0. The widths and heights are match-parent and wrap-content.
     */
    private fun setLayoutParams(position: Int, view: View) {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = ConverterHelper.getPxFromDp(view.context, 16)
        params.rightMargin = ConverterHelper.getPxFromDp(view.context, 16)
        params.bottomMargin = ConverterHelper.getPxFromDp(view.context, 8)
        if (position == 0) {
            params.topMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        } else {
            params.topMargin = ConverterHelper.getPxFromDp(view.context, 0)
        }
        view.layoutParams = params
    }

    /**
     * The callback receives the full ticket whose card was tapped.
     */
    interface OnTicketClickListener {
        fun onTicketClick(aviaTicket: AviaRouteNew)
    }

}
