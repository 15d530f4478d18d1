/*
 * Builds a horizontal row of three tappable text labels on a rounded panel. The constructor sets
 * the panel's corner radius, and setColor later changes its fill. Each label passes its tap to the
 * listener given for it.
 */
package com.privilix.privilix.customView.showcaseviewlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilix.privilix.helpers.ConverterHelper;

/**
 * The message of the guide overlay: a rounded panel with the three actions offered on the
 * highlighted chat message (like, copy, back), each handing its tap to the given listener.
 */
public class GuideMessageView extends LinearLayout {

    /**
     * The constructor sets this shape's corner radius and setColor sets its fill, so the panel's
     * colour can change after the view is built.
     */
    private final GradientDrawable background = new GradientDrawable();

    GuideMessageView(Context context, View.OnClickListener likeBtnListener, View.OnClickListener copyBtnListener,
                     View.OnClickListener backBtnListener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // A 10 dp radius is converted to pixels so the corners match on any screen density.
        background.setCornerRadius(ConverterHelper.getPxFromDp(context, 10));
        setBackground(background);

        // The order of these calls sets the left-to-right order of the labels.
        addView(getActionButton(context, "Нравится", likeBtnListener));
        addView(getActionButton(context, "Копировать", copyBtnListener));
        addView(getActionButton(context, "Назад", backBtnListener));
    }

    private static TextView getActionButton(Context context, String text, View.OnClickListener listener) {
        TextView button = new TextView(context);
        // The same 10 dp padding on every side enlarges each label's tap area.
        int padding = ConverterHelper.getPxFromDp(context, 10);
        button.setPadding(padding, padding, padding, padding);
        button.setText(text);
        button.setTextColor(Color.BLACK);
        // The size is in sp, so it follows the user's font scale.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setOnClickListener(listener);
        return button;
    }

    public void setColor(int color) {
        background.setColor(color);
        // Requests a redraw so the new fill shows.
        invalidate();
    }
}
