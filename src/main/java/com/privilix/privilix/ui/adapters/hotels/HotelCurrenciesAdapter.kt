/*
 * Shows a selectable list of hotel currencies, marking the one equal to defaultCurrency with a
 * check mark and dark text while all others get grey text and no mark. Each row binds from the
 * currencies list, and tapping a row refreshes the list and passes that currency to
 * OnChangeCurrencyListener, which is where the choice leaves the adapter.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.CurrencyHotel

class HotelCurrenciesAdapter(
    private val currencies: ArrayList<CurrencyHotel>?,
    private val onChangeCurrencyListener: OnChangeCurrencyListener,
    private val defaultCurrency: CurrencyHotel?
) : RecyclerView.Adapter<HotelCurrenciesAdapter.RubricsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RubricsViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_currency, parent, false)
    )

    /**
     * The !! cannot fire on a null list, because getItemCount then reports 0 and no row is ever
     * bound.
     */
    override fun onBindViewHolder(holder: RubricsViewHolder, position: Int) = holder.fillContent(currencies!![position])

    override fun getItemCount() = currencies?.size ?: 0

    inner class RubricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val ivChecked: ImageView = itemView.findViewById(R.id.iv_checked)

        fun fillContent(currency: CurrencyHotel) {
            // With a code the label joins name and code with a comma, so name Euro and code EUR
            // give "Euro, EUR".
            tvName.text = if (currency.code != null) {
                currency.name + ", " + currency.code
            } else {
                currency.name
            }

            if (defaultCurrency != null) {
                // Rows are matched with equals, and visibility and colour are set in every branch
                // so a recycled row never keeps the previous row's state.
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


            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    ivChecked.visibility = View.VISIBLE
                    tvName.setTextColor(ContextCompat.getColor(tvName.context, R.color.colorAccentGreyText))
                    // notifyDataSetChanged schedules a rebind of every row, and each rebind
                    // recomputes its mark and colour from defaultCurrency.
                    notifyDataSetChanged()
                    onChangeCurrencyListener.onChangeCurrency(currency)
                }
            })
        }
    }

    interface OnChangeCurrencyListener {
        fun onChangeCurrency(currency: CurrencyHotel)
    }
}
