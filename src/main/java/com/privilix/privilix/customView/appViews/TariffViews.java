package com.privilix.privilix.customView.appViews;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;
import com.privilix.privilix.helpers.Utils;

/**
 * Builds the tariff list item in code: name and price beside the arrow that chooses the tariff,
 * the "more" toggle and the description it opens (hidden at first).
 */
public class TariffViews {

    public static LinearLayout getTariffItem(Context mContext) {
        int padding = ConverterHelper.getPxFromDp(mContext, 16);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setPadding(padding, padding, padding, padding);
        mainLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(mContext);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(mContext);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        texts.addView(getText(mContext, R.id.tv_tariff_name, 18, R.color.colorAccentBlack));
        texts.addView(getText(mContext, R.id.tv_tariff_price, 16, R.color.colorAccentBlack));
        header.addView(texts);

        int arrowSize = ConverterHelper.getPxFromDp(mContext, 40);
        ImageView ivArrow = MainViews.getImageView(mContext, new LinearLayout.LayoutParams(arrowSize, arrowSize),
                R.id.iv_arrow, R.drawable.rest_arrow, 8f);
        header.addView(ivArrow);
        mainLL.addView(header);

        TextView tvAbout = getText(mContext, R.id.tv_tariff_about, 14, R.color.color_gray_979797);
        tvAbout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        int aboutPadding = ConverterHelper.getPxFromDp(mContext, 8);
        tvAbout.setPadding(aboutPadding * 2, aboutPadding, aboutPadding * 2, aboutPadding);
        tvAbout.setBackgroundResource(R.drawable.tariff_close_bg);
        tvAbout.setText(R.string.main_tariff_about);
        mainLL.addView(tvAbout);

        TextView tvDescription = getText(mContext, R.id.tv_tariff_description, 14, R.color.colorAccentBlack);
        tvDescription.setVisibility(View.GONE);
        mainLL.addView(tvDescription);

        return mainLL;
    }

    private static TextView getText(Context mContext, int id, float textSize, int colorId) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ConverterHelper.getPxFromDp(mContext, 4);
        TextView view = new TextView(mContext);
        view.setId(id);
        view.setLayoutParams(params);
        view.setTypeface(Utils.getTypeface(mContext, "futurabook.ttf"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setTextColor(ContextCompat.getColor(mContext, colorId));
        return view;
    }
}
