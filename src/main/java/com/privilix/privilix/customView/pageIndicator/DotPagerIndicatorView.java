package com.privilix.privilix.customView.pageIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a pager, one per page (setNoOfPages); the dot of the current page
 * (onPageChange) is drawn solid and larger, the others faded.
 */
public class DotPagerIndicatorView extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int noOfPages;
    private int currentPage;

    public DotPagerIndicatorView(Context context) {
        this(context, null);
    }

    public DotPagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 6 * density;
    }

    public void setNoOfPages(int noOfPages) {
        this.noOfPages = noOfPages;
        if (currentPage >= noOfPages) {
            currentPage = 0;
        }
        requestLayout();
        invalidate();
    }

    public void onPageChange(int position) {
        if (position >= 0 && position < noOfPages) {
            currentPage = position;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(noOfPages * 2 * radius * 1.5f + Math.max(0, noOfPages - 1) * spacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius * 1.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (noOfPages <= 0) {
            return;
        }
        float step = 2 * radius * 1.5f + spacing;
        float total = noOfPages * step - spacing;
        float x = (getWidth() - total) / 2f + radius * 1.5f;
        float y = getHeight() / 2f;
        for (int i = 0; i < noOfPages; i++) {
            boolean selected = i == currentPage;
            dotPaint.setColor(selected ? Color.WHITE : Color.argb(128, 255, 255, 255));
            canvas.drawCircle(x, y, selected ? radius * 1.5f : radius, dotPaint);
            x += step;
        }
    }
}
