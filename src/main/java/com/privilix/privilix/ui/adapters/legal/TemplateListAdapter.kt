/*
 * Lists legal templates as collapsed rows, of which at most one is expanded at a time to show its
 * HTML answer. The single openedTemplatePosition drives getItemViewType, so tapping a collapsed
 * row opens it and tapping the expanded row closes it, each followed by a full rebind that swaps
 * the view types. When the result set is empty, item count, view type, holder creation and binding
 * all fall back to EmptyRecyclerViewAdapter. Both holders apply the same margins, with extra top
 * space on the first row.
 */
package com.privilix.privilix.ui.adapters.legal

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.legal.LegalTemplate
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

import io.realm.RealmResults

class TemplateListAdapter(val onDetectClickItemTemplate: OnDetectClickItemTemplate,
                          private val templates: RealmResults<LegalTemplate>?
) : EmptyRecyclerViewAdapter("Нет ни одного запроса", R.drawable.icon_legal_empty) {
    /**
     * Row currently shown expanded, or -1 when none is; only one row can match at a time.
     */
    private var openedTemplatePosition = -1

    interface OnDetectClickItemTemplate {
        fun onClickTemplate(templateId: String?, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TEMPLATE_SMALL_VIEW -> return TemplateSmallViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_template_small, parent, false))
            TEMPLATE_FULL_VIEW -> TemplateFullViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_template_full, parent, false))
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TemplateSmallViewHolder) {
            holder.setTemplates(templates!![position], position)
        } else if (holder is TemplateFullViewHolder) {
            holder.setTemplates(templates!![position])
        } else if (holder is EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With templates present, exactly the row equal to openedTemplatePosition uses the full
        // layout; with none, the parent's empty-state type is used.
        return if (templates!!.size > 0) if (openedTemplatePosition == position) TEMPLATE_FULL_VIEW else TEMPLATE_SMALL_VIEW else super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        // An empty result set defers to the parent's count for its placeholder row.
        return if (templates!!.size > 0) templates.size else super.getItemCount()
    }

    inner class TemplateSmallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        /**
         * Tapping records this row as opened before reporting the template id, as a string, and
         * the bound position to the callback.
         */
        fun setTemplates(template: LegalTemplate?, position: Int) {
            setLayoutParams(itemView, adapterPosition)
            itemView.setOnClickListener { v ->
                itemOpenClose(position)
                onDetectClickItemTemplate.onClickTemplate(template!!.id.toString(), position)
            }
            if (template!!.question != null) {
                tvName.text = template.question
            } else {
                tvName.text = ""
            }
        }

    }

    inner class TemplateFullViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvDescription: TextView = itemView.findViewById(R.id.tv_description)
        fun setTemplates(template: LegalTemplate?) {
            setLayoutParams(itemView, adapterPosition)
            // Passing -1 collapses this row, since no position matches it.
            itemView.setOnClickListener { v -> itemOpenClose(-1) }
            if (template!!.question != null) {
                tvName.text = template.question
            } else {
                tvName.text = ""
            }
            // Answers that are null or empty hide the description view instead of leaving blank
            // space.
            if (template.answer != null && ("" != template.answer)) {
                // The flagged fromHtml overload exists only from API 24, so older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Html.fromHtml tends to add trailing newlines from block tags, which trim
                    // removes before display.
                    tvDescription.text = trim(Html.fromHtml(template.answer, Html.FROM_HTML_MODE_LEGACY))
                } else tvDescription.text = trim(Html.fromHtml(template.answer))
                tvDescription.visibility = View.VISIBLE
            } else tvDescription.visibility = View.GONE
        }
    }

    /**
     * notifyDataSetChanged rebinds every row so the previously expanded row reverts to the small
     * layout as well.
     */
    fun itemOpenClose(openedTemplatePosition: Int) {
        this.openedTemplatePosition = openedTemplatePosition
        notifyDataSetChanged()
    }

    private fun setLayoutParams(view: View, position: Int) {
        val param = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Side margins are 16dp, and only the first row gets a 26dp top margin, spacing the list
        // from what is above it.
        param.setMargins(ConverterHelper.getPxFromDp(view.context, 16), if (position == 0) ConverterHelper.getPxFromDp(view.context, 26f) else ConverterHelper.getPxFromDp(view.context, 0), ConverterHelper.getPxFromDp(view.context, 16f), ConverterHelper.getPxFromDp(view.context, 0))
        view.layoutParams = param
    }

    companion object {
        private const val TEMPLATE_SMALL_VIEW = 0
        private const val TEMPLATE_FULL_VIEW = 1

        // Strips leading and trailing whitespace as defined by Character.isWhitespace
        private fun trim(sequence: CharSequence): CharSequence {
            var start = 0
            var end = sequence.length
            while (start < end && Character.isWhitespace(sequence[start])) start++
            while (end > start && Character.isWhitespace(sequence[end - 1])) end--
            return sequence.subSequence(start, end)
        }
    }
}
