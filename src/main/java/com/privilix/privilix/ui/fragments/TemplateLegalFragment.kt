/*
 * Shows the legal templates of one rubric as a vertical list, reloaded from the database each time
 * the fragment resumes and after every data-manager callback. newInstance stores the rubric id in
 * both the field and the arguments, and onCreateView reads it back from the arguments. setupViews
 * builds a new adapter and layout manager on each call. onClickTemplate scrolls with whichever
 * layout manager was built most recently.
 */
package com.privilix.privilix.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.privilix.privilix.R
import com.privilix.privilix.customView.UpdatedRecyclerView
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.adapters.legal.TemplateListAdapter
import com.privilix.privilix.utils.DatabaseUtils

class TemplateLegalFragment : Fragment(), TemplateListAdapter.OnDetectClickItemTemplate, OnDataManagerListener {


    /**
     * Replaced on every setupViews call and null until the first onResume; onClickTemplate skips
     * scrolling while it is null.
     */
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Set through newInstance and also put in arguments, so a fragment the system recreates
     * reads it back from there.
     */
    private var rubricId = 1

    companion object {
        fun newInstance(rubricId: Int): TemplateLegalFragment {
            val fragment = TemplateLegalFragment()
            fragment.setRubricId(rubricId)
            val args = Bundle()
            args.putInt("rubricId", rubricId)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_legal_template, container, false)
        // Without arguments or the key, the field keeps its current value: 1, or whatever
        // newInstance set.
        rubricId = arguments?.getInt("rubricId", rubricId) ?: rubricId

        return view
    }


    override fun onResume() {
        super.onResume()

        setupViews()
    }

    private fun setupViews() {
        // requireView throws when there is no view, so this must run between onCreateView and the
        // view's destruction.
        val templateList = DatabaseUtils.getLegalTemplateFromDB(rubricId)

        val templateListAdapter = TemplateListAdapter(this, templateList)
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        linearLayoutManager!!.isSmoothScrollbarEnabled = true

        requireView().findViewById<UpdatedRecyclerView>(R.id.recyclerView).setLayoutManager(linearLayoutManager)
        requireView().findViewById<UpdatedRecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        requireView().findViewById<UpdatedRecyclerView>(R.id.recyclerView).setAdapter(templateListAdapter)
        requireView().findViewById<UpdatedRecyclerView>(R.id.recyclerView).setVerticalScrollBarEnabled(true)
    }

    fun notifyVisibleRange() {
        // Does nothing before onCreateView, after the view is gone, or when the layout lacks the
        // recycler view.
        if (view?.findViewById<UpdatedRecyclerView>(R.id.recyclerView) != null) {
            requireView().findViewById<UpdatedRecyclerView>(R.id.recyclerView).notifyVisibleRange()
        }
    }

    private fun setRubricId(rubricId: Int) {
        this.rubricId = rubricId
    }

    override fun onClickTemplate(text: String?, position: Int) {
        // Copied into a local so the null check smart-casts, since the field is a mutable
        // property.
        val linearLayoutManager = linearLayoutManager
        val ctx = context

        if (linearLayoutManager != null && ctx != null) {
            // Puts the clicked row at the top, inset by the value ConverterHelper derives from 2
            // for this context; the text argument is not used.
            linearLayoutManager.scrollToPositionWithOffset(position, ConverterHelper.getDpFromPx(ctx, 2))
        }
    }

    override fun onDataManagerSuccess(code: Int, data: Bundle?) {
        // Success and error are handled the same way, with the list reloaded from the database;
        // code and data are ignored.
        setupViews()
    }

    override fun onDataManagerError(code: Int, data: Bundle?) {
        setupViews()
    }

}
