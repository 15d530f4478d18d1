/*
 * Turns a bot visa answer in a chat message into display text and binds it to a row. setMessage
 * runs the shared ChatViewHolder binding first and writes the message time. It then asks
 * getVisaText to build paragraphs from the MessageBotVisa and applies search highlighting and
 * long-press handling. onTextChange repeats only the highlighting on the same MoreView when the
 * search text changes.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.TextView

import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.entities.message.bot.MessageBotVisa
import com.privilix.privilix.interfaces.OnItemMessageListener

class TextBotVisaViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {

    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)

    override fun setMessage(message: Message, isPrinted: Boolean, color: Int, listener: OnItemMessageListener) {
        super.setMessage(message, isPrinted, color, listener)

        tvDate.text = message.time

        // With no visa part the MoreView is not cleared, so it keeps whatever text was last set on
        // it.
        if (message.messageBotVisa != null) {
            val visa = message.messageBotVisa
            mvText.setText(getVisaText(visa))
        }

        highlightSearchResult(mvText.textView, mvText.moreView, false)

        itemView.setOnLongClickListener(this)
        mvText.setOnLongClickListener(this)
    }

    /**
     * Each optional field adds a paragraph that starts with a blank line, or adds nothing when it
     * is null or empty. isRequired chooses between the required-visa texts (on arrival or in
     * advance, both followed by documents) and the visa-free text with its stay time.
     */
    private fun getVisaText(visa: MessageBotVisa): String {
        var text = ""
        val countryName = visa.country.name
        val timeOfValidityAFterArrival = if (visa.validityRequirements !== null && visa.validityRequirements.length > 0)
            "\n\n" + visa.validityRequirements
        else
            ""
        val comment = if (visa.comment !== null && visa.comment.length > 0)
            "\n\n" + visa.comment
        else
            ""
        if (visa.isRequired) {
            // Documents are joined with commas and the trailing comma is cut, so [passport, photo]
            // gives the header and then "passport,photo". An empty list leaves the bare header,
            // and a null list drops the whole section.
            var requiredText = "\n\nДокументы для получения визы:\n"
            if (visa.documents !== null) {
                for (doc in visa.documents) {
                    requiredText = requiredText + doc + ","
                }

                if (requiredText.contains(","))
                    requiredText = requiredText.substring(0, requiredText.lastIndexOf(","))
            } else {
                requiredText = ""
            }
            if (visa.isOnArrival) {
                val timeOfValidity = if (visa.timeOfValidityAfterArrival !== null && visa.timeOfValidityAfterArrival.length > 0)
                    " на срок до " + visa.timeOfValidityAfterArrival
                else
                    ""
                text = "$countryName\n\nГражданам РФ можно получить визу по прибытии $timeOfValidity. $timeOfValidityAFterArrival$comment$requiredText"
            } else {
                text = "$countryName\n\nК сожалению, для граждан РФ визу необходимо оформлять заранее, получение по прибытии невозможно.$comment$requiredText"
            }
        } else {
            val stayTime = if (visa.stayWithoutVisaTime !== null && visa.stayWithoutVisaTime.length > 0)
                ", срок пребывания без визы – до " + visa.stayWithoutVisaTime
            else
                ""
            text = "$countryName\n\nГражданам РФ виза не требуется $stayTime. $timeOfValidityAFterArrival$comment"
        }

        // The consulate site, when present, is appended last in every branch.
        if (visa.embassyWebsite !== null && visa.embassyWebsite.length > 0)
            text += "\n\nСайт консульства: " + visa.embassyWebsite

        return text
    }

    /**
     * Re-highlights the text already bound; the text itself is not rebuilt.
     */
    override fun onTextChange(searchText: String) {
        super.onTextChange(searchText)
        highlightSearchResult(mvText.textView, mvText.moreView, false)
    }
}
