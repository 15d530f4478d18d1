/*
 * Binds a possibly null Realm result set of common requests to a RecyclerView, with one text row
 * per result built by CommonViews and filled by the inner view holder.
 */
package com.privilix.privilix.ui.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews
import com.privilix.privilix.entities.CommonRequests

import io.realm.RealmResults

class CommonRequestsListAdapter(private val commonRequests: RealmResults<CommonRequests>?) : RecyclerView.Adapter<CommonRequestsListAdapter.RubricsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonRequestsListAdapter.RubricsViewHolder {
        return RubricsViewHolder(CommonViews.getCommonRequestItem(parent.context))
    }

    override fun onBindViewHolder(holder: CommonRequestsListAdapter.RubricsViewHolder, position: Int) {
        // The force unwrap cannot fail for a null list, because getItemCount then reports 0 and no
        // row is ever bound.
        holder.fillContent(commonRequests!![position])
    }

    override fun getItemCount(): Int {
        return commonRequests?.size ?: 0
    }

    inner class RubricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_common_requests)

        fun fillContent(requests: CommonRequests?) {
            // Only the request's text is shown. The row keeps no reference to the request.
            tvName.text = requests!!.text
        }
    }

}
