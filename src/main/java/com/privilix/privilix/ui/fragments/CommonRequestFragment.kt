/*
 * Builds a vertical RecyclerView in code and fills it with the stored common requests of one
 * rubric. newInstance carries the rubric id in the fragment arguments, and onCreateView reads it
 * back there when the view is built.
 */
package com.privilix.privilix.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.ui.adapters.CommonRequestsListAdapter
import com.privilix.privilix.utils.DatabaseUtils

/**
 * One page of CommonRequestsActivity: the stored common requests of one rubric.
 */
class CommonRequestFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(inflater.context)
        recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        // The rubric id is null when the argument is missing, and it is passed to DatabaseUtils
        // unchanged.
        recyclerView.adapter = CommonRequestsListAdapter(DatabaseUtils.getCommonRequestsFromDB(arguments?.getString(RUBRIC_ID)))
        return recyclerView
    }

    companion object {
        private const val RUBRIC_ID = "rubric_id"

        @JvmStatic
        fun newInstance(rubricId: String?): CommonRequestFragment {
            return CommonRequestFragment().apply {
                // The id is stored in arguments rather than a field, so a fragment the system
                // recreates reads the same rubric.
                arguments = Bundle().apply { putString(RUBRIC_ID, rubricId) }
            }
        }
    }
}
