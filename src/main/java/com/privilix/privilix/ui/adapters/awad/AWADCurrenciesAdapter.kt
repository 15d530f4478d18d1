/*
 * Lists currencies for selection and marks the one equal to defaultCurrency with a check icon and
 * dark text, while the rest stay grey and unchecked. Tapping a row shows its check, asks for every
 * row to be rebound and passes the currency to OnChangeCurrencyListener.
 */
package com.privilix.privilix.ui.adapters.awad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.CurrencyAWAD

class AWADCurrenciesAdapter(private val stringArrayList: ArrayList<CurrencyAWAD>?, val onChangeCurrencyListener: OnChangeCurrencyListener, private val defaultCurrency: CurrencyAWAD?) : RecyclerView.Adapter<AWADCurrenciesAdapter.RubricsViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RubricsViewHolder {
        return RubricsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_currency, parent, false))
    }

    override fun onBindViewHolder(holder: RubricsViewHolder, position: Int) {
        holder.fillContent(stringArrayList!![position])
    }

    override fun getItemCount(): Int {
        return stringArrayList?.size ?: 0
    }

    inner class RubricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById<TextView>(R.id.tv_name)
        val ivChecked: ImageView = itemView.findViewById(R.id.iv_checked)
        fun fillContent(currency: CurrencyAWAD) {
            // A currency with a code reads as "name, code", and one without a code shows only the
            // name.
            val name = if (currency.code != null) currency.name + ", " + currency.code else currency.name
            tvName.text = name
            // Styling depends only on the fixed defaultCurrency, compared with ==. When it is
            // null, no row is marked.
            if (defaultCurrency != null) {
                if (currency == defaultCurrency) {
                    ivChecked.visibility = View.VISIBLE
                    tvName.setTextColor(ContextCompat.getColor(tvName.context, R.color.colorAccentBlack))
                } else {
                    ivChecked.visibility = View.GONE
                    tvName.setTextColor(ContextCompat.getColor(tvName.context, R.color.colorAccentGreyText))
                }
            } else {
                ivChecked.visibility = View.GONE
                tvName.setTextColor(ContextCompat.getColor(tvName.context, R.color.colorAccentGreyText))
            }
            // The listener is set anew on each bind, so it captures the currency currently shown
            // in this holder.
            itemView.setOnClickListener {
                ivChecked.visibility = View.VISIBLE
                tvName.setTextColor(ContextCompat.getColor(tvName.context, R.color.colorAccentGreyText))
                notifyDataSetChanged()
                onChangeCurrencyListener.onChangeCurrency(currency)
            }
        }
    }

    /**
     * Receives the tapped currency after the list has been asked to redraw.
     */
    interface OnChangeCurrencyListener {
        fun onChangeCurrency(currency: CurrencyAWAD)
    }
}
