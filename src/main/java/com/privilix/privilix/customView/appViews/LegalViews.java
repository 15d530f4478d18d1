package com.privilix.privilix.customView.appViews;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;

/**
 * Rows of the legal screens built in code: a discussion, and a template collapsed or expanded.
 */
public class LegalViews {

    /** A discussion: its title, the unread count badge (fl_count, tv_count), date and time. */
    public static LinearLayout getDiscussionFullItem(Context context) {
        LinearLayout main = getRow(context, LinearLayout.HORIZONTAL);
        main.setId(R.id.ll_main);
        main.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        main.addView(getText(context, nameParams, R.id.tv_name, 16, R.color.colorAccentBlack, 2));

        FrameLayout flCount = new FrameLayout(context);
        flCount.setId(R.id.fl_count);
        flCount.setBackgroundResource(R.drawable.bg_mark_count);
        int badge = ConverterHelper.getPxFromDp(context, 22);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, badge);
        countParams.leftMargin = ConverterHelper.getPxFromDp(context, 8);
        flCount.setLayoutParams(countParams);
        flCount.setMinimumWidth(badge);
        FrameLayout.LayoutParams countTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        flCount.addView(getText(context, countTextParams, R.id.tv_count, 12, R.color.colorAccentWhite, 1));
        flCount.setVisibility(FrameLayout.GONE);
        main.addView(flCount);

        LinearLayout dates = new LinearLayout(context);
        dates.setOrientation(LinearLayout.VERTICAL);
        dates.setGravity(Gravity.END);
        LinearLayout.LayoutParams datesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        datesParams.leftMargin = ConverterHelper.getPxFromDp(context, 8);
        dates.setLayoutParams(datesParams);
        dates.addView(getText(context, wrap(), R.id.tv_date, 12, R.color.colorAccentGreyText, 1));
        dates.addView(getText(context, wrap(), R.id.tv_time, 12, R.color.colorAccentGreyText, 1));
        main.addView(dates);
        return main;
    }

    /** An expanded template: its question, and below it the answer (tv_description). */
    public static LinearLayout getTemplateFullItem(Context context) {
        LinearLayout main = getRow(context, LinearLayout.VERTICAL);
        main.addView(getText(context, matchWidth(), R.id.tv_name, 16, R.color.colorAccentBlack, -1));
        LinearLayout.LayoutParams descriptionParams = matchWidth();
        descriptionParams.topMargin = ConverterHelper.getPxFromDp(context, 8);
        main.addView(getText(context, descriptionParams, R.id.tv_description, 14, R.color.colorAccentGreyText, -1));
        return main;
    }

    /** A collapsed template: its question only. */
    public static LinearLayout getTemplateSmallItem(Context context) {
        LinearLayout main = getRow(context, LinearLayout.VERTICAL);
        main.addView(getText(context, matchWidth(), R.id.tv_name, 16, R.color.colorAccentBlack, 2));
        return main;
    }

    private static LinearLayout getRow(Context context, int orientation) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(orientation);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = ConverterHelper.getPxFromDp(context, 16);
        row.setPadding(padding, padding, padding, padding);
        row.setBackgroundResource(R.color.colorAccentWhite);
        return row;
    }

    private static TextView getText(Context context, ViewGroup.LayoutParams params, int id, float textSize, int colorId, int maxLines) {
        return MainViews.getTextView(context, params, id, textSize, colorId, false, 0, maxLines, -1,
                false, "", "futurabook.ttf", false);
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
