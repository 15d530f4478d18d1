package com.privilix.privilix.customView.appViews;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.chatViews.ChatMainViews;
import com.privilix.privilix.helpers.ConverterHelper;

/**
 * The news row built in code: a card (rl_main) holding the picture frame (fl_image with iv_image
 * and the pb_download spinner), the title (ltv_name) and the date (ltv_date).
 */
public class NewsViews {

    public static LinearLayout getNewsItem(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getLayoutNews(mContext));

        return mainLL;
    }

    private static LinearLayout getLayoutNews(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 12);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setId(R.id.rl_main);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setBackgroundResource(R.color.colorAccentWhite);
        mainLL.setClickable(true);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getNewsImage(mContext));
        mainLL.addView(getNewsName(mContext));
        mainLL.addView(getNewsDate(mContext));

        return mainLL;
    }

    private static FrameLayout getNewsImage(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout frameLayout = new FrameLayout(mContext);
        frameLayout.setId(R.id.fl_image);
        frameLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams imageParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        imageParams.gravity = Gravity.CENTER;

        ImageView imageView = MainViews.getMediaImageView(mContext,
                R.id.iv_image,
                ConverterHelper.getPxFromDp(mContext, 10),
                1.73f,
                imageParams,
                -1);

        frameLayout.addView(imageView);
        // Added after the picture, so the spinner is drawn above it.
        frameLayout.addView(ChatMainViews.getProgressBar(mContext, ConverterHelper.getPxFromDp(mContext, 30)));

        return frameLayout;
    }

    private static TextView getNewsName(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 12);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 12);
        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 10);

        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.ltv_name,
                16,
                R.color.colorAccentBlack,
                false,
                0,
                -1,
                -1,
                false,
                -1,
                "futurabook.ttf",
                false);
    }

    private static TextView getNewsDate(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 12);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 12);
        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 4);
        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 10);

        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.ltv_date,
                12,
                R.color.colorAccentGreyText,
                false,
                0,
                -1,
                -1,
                false,
                -1,
                "futurabook.ttf",
                false);
    }
}
