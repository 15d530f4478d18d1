package com.privilix.privilix.customView;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose width shrinks to its longest line when the text wraps (a plain TextView keeps
 * the full width), and which reports every measure to its listener.
 */
public class WrapTextViewOwn extends AppCompatTextView {

    public interface OnMeasureListener {
        void onMeasure(View view);
    }

    private OnMeasureListener onMeasureListener;

    public WrapTextViewOwn(Context context) {
        super(context);
    }

    public WrapTextViewOwn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
        this.onMeasureListener = onMeasureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout != null && layout.getLineCount() > 1) {
            float widest = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                widest = Math.max(widest, layout.getLineWidth(i));
            }
            int width = (int) Math.ceil(widest) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            if (width < getMeasuredWidth()) {
                setMeasuredDimension(width, getMeasuredHeight());
            }
        }
        if (onMeasureListener != null) onMeasureListener.onMeasure(this);
    }
}
