/*
 * Lists legal templates from a live Realm result as an accordion in which at most one row is
 * expanded. The adapter stores the index of the expanded row, and getItemViewType picks the full
 * layout for that index and the small layout for all others. Any click or Realm change reloads the
 * whole list. Clicking a small row expands it and reports the template id and position to the
 * callback, while clicking the expanded row collapses all rows.
 */
package com.privilix.privilix.ui.adapters.legal;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.appViews.LegalViews;
import com.privilix.privilix.entities.legal.LegalTemplate;

import io.realm.RealmResults;

public class LegalTemplateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;

    private RealmResults<LegalTemplate> templates;

    private final OnDetectClickItemTemplate onDetectClickItemTemplate;

    private final int TEMPLATE_SMALL_VIEW = 0;
    private final int TEMPLATE_FULL_VIEW = 1;
    /**
     * -1 means no row is expanded.
     */
    private int openedTemplatePosition = -1;

    public LegalTemplateListAdapter(Context context, OnDetectClickItemTemplate onDetectClickItemTemplate, RealmResults<LegalTemplate> templates) {
        this.context = context;
        this.onDetectClickItemTemplate = onDetectClickItemTemplate;
        this.templates = templates;
        // Every change to the results rebinds all rows, with no per-item animations.
        this.templates.addChangeListener(legalTemplates -> notifyDataSetChanged());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            // The full item is built from the adapter's stored context, while the small item uses
            // the parent's context.
            case TEMPLATE_FULL_VIEW: return new TemplateFullViewHolder(LegalViews.getTemplateFullItem(context));
            case TEMPLATE_SMALL_VIEW: return new TemplateSmallViewHolder(LegalViews.getTemplateSmallItem(parent.getContext()));
            default: return new TemplateSmallViewHolder(LegalViews.getTemplateSmallItem(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // With no default branch, a holder of any other view type is left unbound.
        switch (holder.getItemViewType()) {
            case TEMPLATE_FULL_VIEW: ((TemplateFullViewHolder)holder).setTemplates(templates.get(position)); break;
            case TEMPLATE_SMALL_VIEW: ((TemplateSmallViewHolder)holder).setTemplates(templates.get(position), position); break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (openedTemplatePosition == position) {
            return TEMPLATE_FULL_VIEW;
        } else {
            return TEMPLATE_SMALL_VIEW;
        }
    }

    @Override
    public int getItemCount() {
        return templates != null ? templates.size() : 0;
    }

    /**
     * Only one index is stored, so expanding a row collapses the one open before it, and -1
     * collapses all rows.
     */
    public void itemOpenClose(int position) {
        this.openedTemplatePosition = position;
        notifyDataSetChanged();
    }


    class TemplateSmallViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;

        TemplateSmallViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_name);
        }

        void setTemplates(LegalTemplate template, int position) {
            // The position is captured at bind time and goes both to the expand step and to the
            // callback, together with the template id as a string.
            itemView.setOnClickListener(view -> {
                itemOpenClose(position);
                onDetectClickItemTemplate.onClickTemplate(String.valueOf(template.getId()), position);
            });
            // A null question shows an empty name rather than keeping the text from the holder's
            // previous binding.
            if (template.getQuestion() != null) {
                tvName.setText(template.getQuestion());
            } else {
                tvName.setText("");
            }

        }
    }

    class TemplateFullViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final TextView tvDescription;

        TemplateFullViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_name);
            tvDescription = view.findViewById(R.id.tv_description);
        }

        void setTemplates(LegalTemplate template) {
            itemView.setOnClickListener(view -> itemOpenClose(-1));
            if (template.getQuestion() != null) {
                tvName.setText(template.getQuestion());
            } else {
                tvName.setText("");
            }

            // The answer is treated as HTML; a null or empty answer hides the description view
            // entirely.
            if (template.getAnswer() != null && !"".equals(template.getAnswer())) {
                CharSequence answer;
                // API 24 and later use the flag-taking fromHtml, and older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    answer = trim(Html.fromHtml(template.getAnswer(), Html.FROM_HTML_MODE_LEGACY));
                else
                    answer = trim(Html.fromHtml(template.getAnswer()));
                tvDescription.setText(answer);
                tvDescription.setVisibility(View.VISIBLE);
            } else {
                tvDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Strips leading and trailing whitespace, such as the newlines fromHtml leaves after block
     * elements, while keeping the spans. For example "\n\nText\n" has start moved to 2 and end
     * moved to 6, giving "Text". All-whitespace input gives an empty sequence.
     */
    private static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end);
    }

    /**
     * Receives the clicked template's id as a string and its adapter position.
     */
    public interface OnDetectClickItemTemplate {
        void onClickTemplate(String benefitId, int position);
    }
}
