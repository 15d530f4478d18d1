/*
 * Shows KassaCompilation cards, each with a name, a background image and an icon, and tells an
 * OnKassaTypesListener which kind of card was tapped. A null list shows no rows, and setRubrics
 * replaces the list and redraws all rows. Every card gets the same layout params: 16 dp on the
 * left, right and bottom, and none on top.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.kassa.KassaCompilation
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnKassaTypesListener

class KassaCompilationsListAdapter(
    private var kassaCompilations: ArrayList<KassaCompilation>?,
    private val onKassaCompilationListener: OnKassaTypesListener?
) :
    RecyclerView.Adapter<KassaCompilationsListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_afisha_compilation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This is reached only when getItemCount is above 0, which requires a non-null list.
        val actionCompilation = kassaCompilations!![position]
        holder.setCompilations(actionCompilation)
    }

    override fun getItemCount(): Int {
        return kassaCompilations?.size ?: 0
    }

    /**
     * Runs on every bind and replaces whatever layout params the row had before.
     */
    private fun setLayoutParams(view: View) {
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        param.leftMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        param.rightMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        param.bottomMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        param.topMargin = ConverterHelper.getPxFromDp(view.context, 0)
        view.layoutParams = param
    }

    fun setRubrics(kassaCompilations: ArrayList<KassaCompilation>?) {
        this.kassaCompilations = kassaCompilations
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_compilations)
        private val ivContent: ImageView = itemView.findViewById(R.id.iv_content)
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)

        fun setCompilations(kassaCompilation: KassaCompilation) {
            setLayoutParams(itemView)
            tvName.text = kassaCompilation.name

            // Both image loads share one set of center-crop options, and neither passes a load
            // listener.
            val requestOptions = Utils.getGlideOptionsCenterCrop(true, false)
            Utils.loadImageWithListener(
                ivContent,
                kassaCompilation.image.url,
                requestOptions,
                null
            )
            Utils.loadImageWithListener(
                ivIcon,
                kassaCompilation.icon.url,
                requestOptions,
                null
            )

            // Only the exact, case-sensitive value "Place" goes to onPlaceCompilationClick, and
            // any other value goes to onEventCompilationClick. Both callbacks receive externalType
            // itself, not the compilation.
            itemView.setOnClickListener {
                onKassaCompilationListener?.run {
                    if (kassaCompilation.externalType == "Place") {
                        onPlaceCompilationClick(kassaCompilation.externalType)
                    } else {
                        onEventCompilationClick(kassaCompilation.externalType)
                    }
                }
            }

        }
    }

}
