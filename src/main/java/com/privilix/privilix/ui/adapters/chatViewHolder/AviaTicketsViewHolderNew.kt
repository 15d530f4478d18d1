/*
 * Binds a chat message carrying air-ticket data into a card with an outbound leg, an optional
 * return leg, airline logos or coloured code badges, and a price. setMessage first cancels any
 * currency lookup still pending from an earlier bind. It then sets the balloon background and
 * fixed prompt text, builds routes from the message's tickets and hands the first route to
 * setTicketInfo. setTicketInfo fills every view and stores the raw price in the price field, after
 * which MyTaskOnGetCurrency resolves the currency off the main thread and appends it to that price
 * in tvSum. Because holders are reused, each bind explicitly resets icons and visibility before
 * filling them.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.awad.AviaRouteNew
import com.privilix.privilix.entities.awad.AviaTicketNew
import com.privilix.privilix.entities.awad.AviaTicketRoute
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.utils.OwnUtils

import java.util.ArrayList
import java.util.Random

/**
 * A chat view holder for ticket messages; the service and tariff arguments are passed straight to
 * ChatViewHolder and not used here.
 */
class AviaTicketsViewHolderNew(view: View, service: Service?, tariff: Tariff?) : ChatViewHolder(view, service, tariff) {


    private val tvDate: TextView = view.findViewById(R.id.tv_date)

    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)

    private val llBackWay: ConstraintLayout = view.findViewById(R.id.ll_back_way)

    private val tvIconOneWay: TextView = view.findViewById(R.id.tv_icon_one)
    private val ivIconOneWay: ImageView = view.findViewById(R.id.iv_icon_one)
    private val tvDepartFrom: TextView = view.findViewById(R.id.tv_depart_from)
    private val tvDepartFromDate: TextView = view.findViewById(R.id.tv_depart_from_date)
    private val tvDepartFromTime: TextView = view.findViewById(R.id.tv_depart_from_time)
    private val ivDepartFrom: TextView = view.findViewById(R.id.tv_depart_count)
    private val tvDepartTo: TextView = view.findViewById(R.id.tv_arrive_to)
    private val tvDepartToDate: TextView = view.findViewById(R.id.tv_arrive_to_date)
    private val tvDepartToTime: TextView = view.findViewById(R.id.tv_depart_to_time)

    private val ivIconBackWay: ImageView = view.findViewById(R.id.iv_icon_back)
    private val tvIconBackWay: TextView = view.findViewById(R.id.tv_icon_back)
    private val tvDepartFromBack: TextView = view.findViewById(R.id.tv_depart_from_back)
    private val tvDepartFromDateBack: TextView = view.findViewById(R.id.tv_depart_from_date_back)
    private val tvDepartFromTimeBack: TextView = view.findViewById(R.id.tv_depart_from_time_back)
    private val ivDepartFromBack: TextView = view.findViewById(R.id.tv_arrive_count)
    private val tvDepartToBack: TextView = view.findViewById(R.id.tv_arrive_to_back)
    private val tvDepartToDateBack: TextView = view.findViewById(R.id.tv_arrive_to_date_back)
    private val tvDepartToTimeBack: TextView = view.findViewById(R.id.tv_arrive_to_time_back)

    private val tvSum: TextView = view.findViewById(R.id.tv_sum)

    private val tvTitleDepart: TextView = view.findViewById(R.id.tv_title_depart)
    private val tvDateDepart: TextView = view.findViewById(R.id.tv_date_depart)

    private val tvTitleArrive: TextView = view.findViewById(R.id.tv_title_arrive)
    private val tvDateArrive: TextView = view.findViewById(R.id.tv_date_arrive)

    /**
     * The raw price text of the first outbound segment. setTicketInfo writes it and onPostExecute
     * reads it, so it must be set before the currency task finishes.
     */
    private var price: String? = null

    /**
     * The lookup started by the latest bind. It is kept so a rebind of this reused holder can
     * cancel it before it writes into the view.
     */
    private var currencyTask: MyTaskOnGetCurrency? = null

    override fun setMessage(message: Message, isGrouped: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isGrouped, position, onItemMessageListener)
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a lookup from the
        // previous message cannot overwrite tvSum after rebinding. Passing false lets a running
        // lookup end without interrupting its thread.
        currencyTask?.cancel(false)
        currencyTask = null
        // The balloon background reflects delivery state: undelivered messages get their own
        // balloon and all others the sent balloon.
        if (message.isNotDelivered) {
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        } else {
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }

        tvDate.text = message.time

        // The prompt text is the same for every ticket message, whatever tickets it holds.
        mvText.setText("Предложите лучшую стоимость для данных перелетов")

        if (message.messagePartsAviaTicketNew != null) {
            val messagePartsAviaTicketNew = message.messagePartsAviaTicketNew
            if (messagePartsAviaTicketNew != null) {
                if (messagePartsAviaTicketNew.aviaTickets != null && messagePartsAviaTicketNew.aviaTickets.size > 0) {
                    if (messagePartsAviaTicketNew.aviaTickets.size > 0) {
                        // The ticket list is copied into a new ArrayList for Utils.getAviaRoutes.
                        // Only the first resulting route is displayed and priced, and any further
                        // routes are ignored.
                        val aviaRoutes = Utils.getAviaRoutes(ArrayList<AviaTicketNew>(messagePartsAviaTicketNew.aviaTickets))
                        if (aviaRoutes.isNotEmpty()) {
                            val aviaRoute = aviaRoutes[0]
                            setTicketInfo(aviaRoute)

                            // The task starts after setTicketInfo, so price already holds this
                            // route's value when onPostExecute reads it. If no tickets or routes
                            // are found, no task is started.
                            currencyTask = MyTaskOnGetCurrency(itemView.context).apply { execute(aviaRoute) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the outbound block from aviaRouteNew.from and either fills or hides the return block
     * from aviaRouteNew.to, taking each leg's endpoints from its first and last segments.
     */
    private fun setTicketInfo(aviaRouteNew: AviaRouteNew) {
        // Badges and images are cleared first because a reused view may still show the previous
        // message's airline icon. The branches below switch on only what they need.
        tvIconOneWay.visibility = GONE
        tvIconBackWay.visibility = GONE
        ivIconBackWay.setImageBitmap(null)
        ivIconOneWay.setImageBitmap(null)

        // The colour list must hold at least one entry, since Random.nextInt(colors.size) throws
        // when the bound is zero.
        val colors = OwnUtils.getColors(tvDate.context, R.array.ticket_colors)
        val options = Utils.getGlideOptionsCenterCrop(false, false)

        aviaRouteNew.from?.let { from ->
            if (from.route != null && from.route.isNotEmpty()) {
                // The first and last segments give the leg's overall endpoints. For segments A→B
                // and B→C, the title reads "A - C" and the date comes from A's departure.
                val aviaTicketRouteFirst: AviaTicketRoute? = from.route.first()
                val aviaTicketRouteLast: AviaTicketRoute? = from.route.last()

                if (aviaTicketRouteFirst != null && aviaTicketRouteLast != null) {
                    tvTitleDepart.text =
                        "${aviaTicketRouteFirst.departure!!.airport_code} - ${aviaTicketRouteLast.arrival!!.airport_code}"

                    tvDateDepart.text = DateHelper.convertDateToFlightResultDayFormat(aviaTicketRouteFirst.departure!!.date)
                }


                aviaTicketRouteFirst?.let { aviaTicketRoute ->
                    tvDepartFrom.text = aviaTicketRoute.departure!!.airport_code

                    tvDepartFromDate.text = DateHelper.convertDateToFlightResultDateFormat(
                        aviaTicketRoute.departure!!.date
                    )

                    tvDepartFromTime.text = DateHelper.convertDateToFlightResultTimeFormat(
                        aviaTicketRoute.departure!!.date
                    )

                    // Only the first outbound segment supplies the price. tvSum shows it without a
                    // currency until the task appends one.
                    price = aviaTicketRoute.price
                    tvSum.text = price

                    // With a non-empty logo URL, Glide loads the logo and is also handed the badge
                    // text view. Otherwise a coloured badge with the airline code is drawn.
                    if (aviaTicketRoute.airline!!.url != null && "" != aviaTicketRoute.airline!!.url) {
                        Utils.loadTicketIconWithGlide(
                            ivIconOneWay,
                            tvIconOneWay,
                            aviaTicketRoute.airline!!.url,
                            options
                        )
                    } else {
                        // No airline logo: show a randomly coloured badge with the airline code instead
                        tvIconOneWay.visibility = VISIBLE
                        // A new random index is picked on every bind, so the same airline's badge
                        // can change colour when the row is rebound.
                        val colorPos = Random().nextInt(colors.size)
                        val drawable: Drawable? = ContextCompat.getDrawable(tvDepartFrom.context, R.drawable.bg_mark_count)
                        // SRC_IN keeps the drawable's shape but fills it entirely with the chosen
                        // colour.
                        drawable?.colorFilter = PorterDuffColorFilter(colors[colorPos], PorterDuff.Mode.SRC_IN)
                        ivIconOneWay.setImageDrawable(drawable)
                        if (aviaTicketRoute.airline!!.code != null && aviaTicketRoute.airline!!.code!!.isNotEmpty()) {
                            // Codes longer than three characters are cut to their first two, so
                            // "ABCD" shows "AB". Codes of one to three characters are shown whole,
                            // and a missing or empty code leaves the badge blank.
                            if (aviaTicketRoute.airline!!.code!!.length > 3) {
                                tvIconOneWay.text = aviaTicketRoute.airline!!.code!!.substring(0, 2)
                            } else {
                                tvIconOneWay.text = aviaTicketRoute.airline!!.code
                            }
                        } else {
                            tvIconOneWay.text = ""
                        }
                    }
                }

                aviaTicketRouteLast?.let { aviaTicketRoute ->
                    tvDepartTo.text = aviaTicketRoute.arrival!!.airport_code

                    tvDepartToTime.text = DateHelper.convertDateToFlightResultTimeFormat(aviaTicketRoute.arrival!!.date)
                    tvDepartToDate.text = DateHelper.convertDateToFlightResultDateFormat(aviaTicketRoute.arrival!!.date)
                }

                // depCount is the number of segments in the outbound leg.
                val depCount = from.route.size
                if (depCount > 1) {
                    ivDepartFrom.visibility = VISIBLE
                } else {
                    ivDepartFrom.visibility = GONE
                }
                // The label shows one less than the segment count: three segments show "2" with
                // the label visible. A single segment writes "0" but keeps the label hidden.
                ivDepartFrom.text = (depCount - 1).toString()
            }
        }

        // The return block is shown only when to exists and has at least one segment. Otherwise
        // the else branch hides every return view.
        if (aviaRouteNew.to != null && aviaRouteNew.to!!.route != null && !aviaRouteNew.to!!.route.isEmpty()) {

            // Every return view is made visible explicitly because an earlier bind of this reused
            // holder may have hidden it.
            llBackWay.visibility = VISIBLE

            tvDepartFromBack.visibility = VISIBLE
            tvDepartFromDateBack.visibility = VISIBLE
            tvDepartFromTimeBack.visibility = VISIBLE

            tvDepartToBack.visibility = VISIBLE
            tvDepartToDateBack.visibility = VISIBLE
            tvDepartToTimeBack.visibility = VISIBLE

            tvDateArrive.visibility = VISIBLE
            tvTitleArrive.visibility = VISIBLE

            // The same first/last logic as the outbound leg applies: the title spans the first
            // departure to the last arrival of the return segments.
            val aviaTicketRouteFirst: AviaTicketRoute? = aviaRouteNew.to!!.route.first()
            val aviaTicketRouteLast: AviaTicketRoute? = aviaRouteNew.to!!.route.last()

            if (aviaTicketRouteFirst != null && aviaTicketRouteLast != null) {
                tvTitleArrive.setText("${aviaTicketRouteFirst.departure!!.airport_code} - ${aviaTicketRouteLast.arrival!!.airport_code}")

                tvDateArrive.text = DateHelper.convertDateToFlightResultDayFormat(aviaTicketRouteFirst.departure!!.date)
            }


            aviaTicketRouteFirst?.let { aviaTicketRoute ->
                tvDepartFromBack.text = aviaTicketRoute.departure!!.airport_code

                tvDepartFromTimeBack.text = DateHelper.convertDateToFlightResultTimeFormat(aviaTicketRoute.departure!!.date)
                tvDepartFromDateBack.text = DateHelper.convertDateToFlightResultDateFormat(aviaTicketRoute.departure!!.date)

                // The return leg picks its logo or badge independently of the outbound leg, so the
                // two legs can differ.
                if (aviaTicketRoute.airline!!.url != null && "" != aviaTicketRoute.airline!!.url) {

                    Utils.loadTicketIconWithGlide(
                        ivIconBackWay,
                        tvIconBackWay,
                        aviaTicketRoute.airline!!.url,
                        options
                    )
                } else {
                    tvIconBackWay.visibility = VISIBLE
                    val colorPos = Random().nextInt(colors.size)
                    // The context comes from an outbound view, which shares the item's context
                    // with the return views.
                    val drawable: Drawable? = ContextCompat.getDrawable(tvDepartFrom.context, R.drawable.bg_mark_count)
                    drawable?.colorFilter = PorterDuffColorFilter(colors[colorPos], PorterDuff.Mode.SRC_IN)
                    ivIconBackWay.setImageDrawable(drawable)

                    if (aviaTicketRoute.airline!!.code != null && aviaTicketRoute.airline!!.code!!.isNotEmpty()) {
                        if (aviaTicketRoute.airline!!.code!!.length > 3) {
                            tvIconBackWay.setText(aviaTicketRoute.airline!!.code!!.substring(0, 2))
                        } else {
                            tvIconBackWay.setText(aviaTicketRoute.airline!!.code)
                        }
                    } else {
                        tvIconBackWay.text = ""
                    }
                }
            }

            aviaTicketRouteLast?.let { aviaTicketRoute ->
                tvDepartToBack.text = aviaTicketRoute.arrival!!.airport_code

                tvDepartToTimeBack.text = DateHelper.convertDateToFlightResultTimeFormat(aviaTicketRoute.arrival!!.date)
                tvDepartToDateBack.text = DateHelper.convertDateToFlightResultDateFormat(aviaTicketRoute.arrival!!.date)
            }

            // The return connection label follows the same rule as outbound: the label shows
            // segments minus one and is visible only when there are two or more segments.
            val depCount = aviaRouteNew.to!!.route.size
            if (depCount > 1) {
                ivDepartFromBack.visibility = VISIBLE
            } else {
                ivDepartFromBack.visibility = GONE
            }
            ivDepartFromBack.text = (depCount - 1).toString()

            // The holder itself handles long presses on the text balloon. The listener is
            // registered in both branches, so it applies whether or not there is a return leg.
            mvText.setOnLongClickListener(this)

        } else {
            llBackWay.visibility = GONE

            tvDepartFromBack.visibility = GONE
            tvDepartFromDateBack.visibility = GONE
            tvDepartFromTimeBack.visibility = GONE

            tvDepartToBack.visibility = GONE
            tvDepartToDateBack.visibility = GONE
            tvDepartToTimeBack.visibility = GONE

            tvDateArrive.visibility = GONE
            tvTitleArrive.visibility = GONE

            mvText.setOnLongClickListener(this)
        }
    }

    /**
     * As an inner class, the task holds a reference to the holder so it can write tvSum, and the
     * context is kept for the lookup. The lint warning about this retained reference is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    inner class MyTaskOnGetCurrency(private val context: Context) : AsyncTask<AviaRouteNew, Void, String>() {

        /**
         * This runs on a background thread. It resolves the currency from listSendedTicket of the
         * route passed to execute, which is always the route setTicketInfo just displayed.
         */
        override fun doInBackground(vararg params: AviaRouteNew): String? {
            return Utils.getCurrency(params[0].listSendedTicket!!.currency, context)
        }

        /**
         * This runs on the main thread and appends the result after the stored price with a space,
         * so price "12000" and result "X" give "12000 X".
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            tvSum.text = "$price $result"
        }
    }
}
