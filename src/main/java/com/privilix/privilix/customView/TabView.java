/*
 * Builds a tab item in code: a centered vertical column holding an icon and a small bold white
 * title, with a count badge laid over the frame's top-right corner. The badge is added to the
 * frame after the column, so it draws on top of it. setImage swaps the icon, and setCount shows or
 * hides the badge and sets its text.
 */
package com.privilix.privilix.customView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;

public class TabView extends FrameLayout
{
    public TabView(@NonNull Context context)
    {
        super(context);
        init();
    }

    public TabView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TabView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The title view is not kept in a field, so only these two children can be changed after init.
     */
    private ImageView ivImage;
    private MarkTextView mtvCount;

    private void init()
    {
        // The column fills the frame and centers its children both ways.
        LayoutParams externalLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        externalLayoutParams.gravity = Gravity.CENTER;
        LinearLayout external = new LinearLayout(getContext());
        external.setLayoutParams(externalLayoutParams);
        external.setOrientation(LinearLayout.VERTICAL);
        external.setGravity(Gravity.CENTER);
        addView(external);

        // A shared 2 dp inset, converted to pixels once and used for the icon, title and badge.
        int padding2dp = ConverterHelper.getPxFromDp(getContext(), 2);

        ivImage = new ImageView(getContext());
        LayoutParams ivImageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        ivImage.setPadding(0, padding2dp, 0, padding2dp);
        ivImage.setLayoutParams(ivImageLayoutParams);
        external.addView(ivImage);

        TextView tvTitle = new TextView(getContext());
        tvTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvTitle.setPadding(0, padding2dp, 0, 0);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white_ffffff));
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        tvTitle.setGravity(Gravity.CENTER);
        // Created hidden; nothing in this class makes it visible.
        tvTitle.setVisibility(GONE);
        external.addView(tvTitle);

        mtvCount = new MarkTextView(getContext());
        // Pinned to the frame's top-right with a 5 dp right margin; the three zero margins convert
        // to 0 px.
        LayoutParams mtvCountLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        mtvCountLayoutParams.setMargins(ConverterHelper.getPxFromDp(getContext(), 0), ConverterHelper.getPxFromDp(getContext(), 0), ConverterHelper.getPxFromDp(getContext(), 5), ConverterHelper.getPxFromDp(getContext(), 0));
        mtvCount.setLayoutParams(mtvCountLayoutParams);
        mtvCount.setPadding(padding2dp, padding2dp, padding2dp, padding2dp);
        mtvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        mtvCount.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white_ffffff));
        mtvCount.setGravity(Gravity.CENTER);
        addView(mtvCount);
    }

    public void setImage(@DrawableRes int resImage)
    {
        if (ivImage != null)
            ivImage.setImageResource(resImage);
    }

    /**
     * Counts from 1 to 99 show as they are, and 100 or more show as "99+", so 150 shows 99+. Zero
     * or negative hides the badge but still sets its text, so 0 stores "0" and -3 stores "-3".
     */
    public void setCount(int count)
    {
        if (mtvCount != null)
        {
            if (count > 0)
                mtvCount.setVisibility(VISIBLE);
            else
                mtvCount.setVisibility(GONE);
            if (count >= 100)
                mtvCount.setText("99+");
            else
                mtvCount.setText(String.valueOf(count));
        }
    }
}
