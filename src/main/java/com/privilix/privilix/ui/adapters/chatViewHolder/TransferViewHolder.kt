/*
 * Shows a client's transfer request in a chat row. The MoreView holds a fixed request sentence,
 * and the other fields show departure time and date, from and to points, route, passenger and
 * baggage counts, child-seat icons and an optional comment, all taken from messagePartsTransfer.
 * setMessage first runs the shared ChatViewHolder binding, then blanks every text field, and fills
 * the fields only if transfer parts exist. DateHelper turns the server date into separate time and
 * date strings.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnItemMessageListener

class TransferViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {

    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)

    private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
    private val tvDepartDate: TextView = itemView.findViewById(R.id.tv_date_depart)
    private val tvDepartFrom: TextView = itemView.findViewById(R.id.tv_depart_from)
    private val tvArriveTo: TextView = itemView.findViewById(R.id.tv_arrive_to)
    private val tvRoute: TextView = itemView.findViewById(R.id.tv_route)
    private val tvComment: TextView = itemView.findViewById(R.id.tv_transfer_comment)
    private val tvAdult: TextView = itemView.findViewById(R.id.tv_adult)
    private val tvBaggage: TextView = itemView.findViewById(R.id.tv_baggage)
    private val llComment: View = itemView.findViewById(R.id.view10)
    private val ivChild2: ImageView = itemView.findViewById(R.id.iv_child2)
    private val ivChild: ImageView = itemView.findViewById(R.id.iv_child)
    private val ivBooster: ImageView = itemView.findViewById(R.id.iv_booster)
    private val ivRoute: ImageView = itemView.findViewById(R.id.imageView9)

    override fun setMessage(message: Message, isPrinted: Boolean, color: Int, listener: OnItemMessageListener) {
        super.setMessage(message, isPrinted, color, listener)

        tvDate.text = message.time
        mvText.setText("Организуйте трансфер, пожалуйста")
        // Texts are blanked before the null check, so a message without transfer parts shows empty
        // fields rather than values left from an earlier bind.
        tvTime.text = ""
        tvDepartDate.text = ""
        tvDepartFrom.text = ""
        tvArriveTo.text = ""

        tvComment.text = ""
        tvRoute.text = ""

        tvAdult.text = ""
        tvBaggage.text = ""

        if (message.messagePartsTransfer !== null) {
            val transfer = message.messagePartsTransfer
            if (transfer !== null) {

                // A conversion failure is only logged. If the time conversion throws, both time
                // and date stay blank; if only the date conversion throws, the time is still
                // shown.
                try {
                    var time: String? = DateHelper.convertDateToTransferTimeFormatFromServer(transfer.date)
                    tvTime.text = time

                    time = DateHelper.convertDateToTransferDateFormatFromServer(transfer.date)
                    tvDepartDate.text = time
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                tvDepartFrom.text = transfer.from
                tvArriveTo.text = transfer.to

                tvRoute.text = transfer.route
                // The route text and its icon are shown together, and only for a non-empty route.
                tvRoute.visibility = if (transfer.route !== null && transfer.route.length != 0) View.VISIBLE else View.GONE
                ivRoute.visibility = if (transfer.route !== null && transfer.route.length != 0) View.VISIBLE else View.GONE

                // Counts are shown with an x prefix, so a passengerCount of 2 gives "x 2".
                var adult = "x " + (transfer.passengerCount)
                tvAdult.text = adult

                adult = "x " + (transfer.baggageCount)
                tvBaggage.text = adult

                ivChild2.visibility = if (transfer.isChild2Seat) View.VISIBLE else View.GONE
                ivChild.visibility = if (transfer.isChildSeat) View.VISIBLE else View.GONE
                ivBooster.visibility = if (transfer.isBooster) View.VISIBLE else View.GONE

                // The comment text and its container view are shown or hidden together.
                if (transfer.comment != null && transfer.comment.length > 0) {
                    tvComment.visibility = View.VISIBLE
                    llComment.visibility = View.VISIBLE
                    tvComment.text = transfer.comment
                } else {
                    tvComment.visibility = View.GONE
                    llComment.visibility = View.GONE
                }
            }
        }
        // Long press is attached to the MoreView only, not to itemView as in the visa and
        // transport holders.
        mvText.setOnLongClickListener(this)
    }

}
