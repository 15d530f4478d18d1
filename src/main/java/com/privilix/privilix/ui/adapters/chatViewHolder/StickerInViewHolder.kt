/*
 * Shows an incoming sticker message by looking up the sticker key from messagePartsSticker in the
 * default Realm and loading the sticker's url into ivContent through Utils.loadImageWithGlide,
 * with the progress bar shown meanwhile. openPicture remembers the URL this holder last started
 * loading, so rebinding the same holder to the same sticker returns early without clearing or
 * reloading the image. Paths that show no sticker fall through to a reset block that clears
 * openPicture and the bitmap.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Sticker
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnItemMessageListener
import io.realm.Realm

class StickerInViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {
    private val ivContent: ImageView = itemView.findViewById(R.id.iv_content)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.pb_download)
    /**
     * URL of the sticker last loaded into this recycled holder, or null after a reset. It is
     * compared by string equality on each bind.
     */
    private var openPicture: String?=null
    override fun setMessage(message: Message, isDateEnabled: Boolean, textSize: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isDateEnabled, textSize, onItemMessageListener)
        tvDate.text = message.time
        if (message.messagePartsSticker!=null) {
            if (message.messagePartsSticker!!.key != null) {
                // use closes the Realm after the query, and findFirst yields null when no Sticker
                // has that key, which leads to the hidden branch.
                val sticker = Realm.getDefaultInstance().use { realm -> realm.where(Sticker::class.java).equalTo("key", message.messagePartsSticker?.key).findFirst() }

                if (sticker != null && sticker.url != null && sticker.url!!.url != null) {
                    ivContent.visibility = View.VISIBLE
                    // For example, a holder bound to URL A and rebound to another row with URL A
                    // returns here with the image untouched, while URL B clears the view and
                    // starts a new load.
                    if (openPicture!=null && openPicture.equals(sticker.url!!.url)){
                        // already showing this sticker
                        return
                    }else{
                        openPicture = sticker.url!!.url
                        ivContent.setImageBitmap(null)
                        ivContent.setBackgroundResource(R.drawable.balloon_bg_message_operator)
                        progressBar.visibility = View.VISIBLE
                        val options = Utils.getGlideOptionsFitCenter(true, true)
                        Utils.loadImageWithGlide(ivContent, sticker.url!!.url, progressBar, options, R.drawable.balloon_bg_message_operator)
                        return
                    }
                } else {
                    ivContent.visibility = View.GONE
                }
            }
        }else{
            ivContent.visibility = View.GONE
        }
        // Runs on every path that does not show a sticker above.
        openPicture = null
        ivContent.setImageBitmap(null)
        ivContent.setBackgroundResource(R.drawable.balloon_bg_message_operator)
        progressBar.visibility = View.VISIBLE
    }
}
