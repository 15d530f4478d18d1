/*
 * Builds one filter-group row in code: a white vertical container holding a horizontal line of
 * name label, tags label and arrow icon, followed by a separator from CommonViews. The children
 * come from MainViews factories with the ids tv_name, tv_tags and iv_arrow, and both labels are
 * created without text. Nothing is stored, so each call returns a new, unattached row.
 */
package com.privilix.privilix.customView.appViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;

public class RestaurantViews {
    /**
     * Returns the full-width container; the name row is added before the separator, so the
     * separator is drawn below it.
     */
    @SuppressLint("RtlHardcoded")
    public static LinearLayout getFilterGroupItem(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout rootParentLayout = new LinearLayout(context);
        rootParentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite));
        rootParentLayout.setOrientation(LinearLayout.VERTICAL);
        rootParentLayout.setLayoutParams(params);
        rootParentLayout.addView(getLayoutFilterGroupName(context));
        rootParentLayout.addView(CommonViews.getSeparatorView(context, 16, 16));
        return rootParentLayout;
    }

    /**
     * Horizontal row with 16dp side margins and 11dp above and below; Gravity.CENTER centers the
     * three children vertically, and the weighted tags label leaves no spare width to center
     * horizontally.
     */
    private static LinearLayout getLayoutFilterGroupName(Context context) {
        LinearLayout.LayoutParams layoutFilterGroupNameParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutFilterGroupNameParams.leftMargin = ConverterHelper.getPxFromDp(context, 16);
        layoutFilterGroupNameParams.rightMargin = ConverterHelper.getPxFromDp(context, 16);
        layoutFilterGroupNameParams.bottomMargin = ConverterHelper.getPxFromDp(context, 11);
        layoutFilterGroupNameParams.topMargin = ConverterHelper.getPxFromDp(context, 11);
        layoutFilterGroupNameParams.gravity = Gravity.CENTER;
        LinearLayout view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setLayoutParams(layoutFilterGroupNameParams);

        view.addView(RestaurantViews.getFilterGroupName(context));
        view.addView(RestaurantViews.getFilterGroupTags(context));
        view.addView(RestaurantViews.getFilterGroupArrow(context));
        return view;
    }

    /**
     * Name label sized to its text at 14sp in futurabook.ttf, with no line cap and a 16dp gap
     * before the tags label.
     */
    private static TextView getFilterGroupName(Context context) {
        LinearLayout.LayoutParams tvNameParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvNameParams.rightMargin = ConverterHelper.getPxFromDp(context, 16);
        return MainViews.getTextView(context, tvNameParams, R.id.tv_name, 14f, R.color.colorAccentBlack, false, 0f, -1, -1, false, -1, "futurabook.ttf", false);
    }

    @SuppressLint("RtlHardcoded")
    private static TextView getFilterGroupTags(Context context) {
        // A width of 0 with weight 1 gives the tags label all the space left after the name and
        // the arrow; with maxLines 1 and right gravity, long tag text stays on one line, aligned
        // to the right next to the arrow and cut off with an ellipsis at the end.
        LinearLayout.LayoutParams tvTagsParams = new LinearLayout.LayoutParams
                (0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvTagsParams.rightMargin = ConverterHelper.getPxFromDp(context, 16);
        tvTagsParams.weight = 1f;
        return MainViews.getTextView(context, tvTagsParams, R.id.tv_tags, 14f, R.color.colorAccentGreyText, false, 0f, 1, Gravity.RIGHT, false, -1, "futurabook.ttf", false);
    }

    /**
     * Arrow image from rest_arrow, sized to its drawable with a 2dp right margin, so it sits at
     * the row's right edge.
     */
    private static ImageView getFilterGroupArrow(Context context) {
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowParams.rightMargin = ConverterHelper.getPxFromDp(context, 2);
        return MainViews.getImageView(context, arrowParams, R.id.iv_arrow, R.drawable.rest_arrow);
    }
}
