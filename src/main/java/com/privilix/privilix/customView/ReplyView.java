/*
 * Fills its bounds with bgColor as a shape whose left corners are rounded by ratio and whose right
 * corners are square. onDraw paints a pie wedge at each corner, then four overlapping rectangles
 * that cover the rest. This happens only on API 18 and above; on older versions only super.onDraw
 * runs. The setters only store their values, which are used at the next onDraw.
 */
package com.privilix.privilix.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.privilix.privilix.R;

public class ReplyView extends View
{
    /**
     * Default corner radius, used directly as canvas pixels.
     */
    private static final float DEFAULT_RATIO = 15;

    private float ratio = DEFAULT_RATIO;

    private int bgColor;

    public ReplyView(Context context)
    {
        super(context);
        init(null);
    }

    public ReplyView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public ReplyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ReplyView, 0, 0);
            ratio = a.getFloat(1, DEFAULT_RATIO);
            // Index 1 is the radius and index 0 the fill color, read as a raw ARGB int. Without
            // attributes bgColor stays 0, which is fully transparent.
            bgColor = a.getInt(0, 0);
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            RectF rect = new RectF(0, 0, getWidth(), getHeight());

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            paint.setColor(bgColor);
            // Corner radii: top-left, top-right, bottom-right, bottom-left
            float[] radius = new float[]{ratio, 0, 0, ratio};

            // Each corner oval has a side twice its radius. A zero radius gives a zero-size oval,
            // so the two right corners draw nothing and the rectangles alone make them square.
            float d0 = 2 * radius[0];
            float d1 = 2 * radius[1];
            float d2 = 2 * radius[2];
            float d3 = 2 * radius[3];

            float r0x = rect.left + radius[0];
            float r0y = rect.top + radius[0];
            float r1x = rect.right - radius[1];
            float r1y = rect.top + radius[1];
            float r2x = rect.right - radius[2];
            float r2y = rect.bottom - radius[2];
            float r3x = rect.left + radius[3];
            float r3y = rect.bottom - radius[3];

            RectF c0 = new RectF(rect.left, rect.top, rect.left + d0, rect.top + d0);
            RectF c1 = new RectF(rect.right - d1, rect.top, rect.right, rect.top + d1);
            RectF c2 = new RectF(rect.right - d2, rect.bottom - d2, rect.right, rect.bottom);
            RectF c3 = new RectF(rect.left, rect.bottom - d3, rect.left + d3, rect.bottom);

            // Angles run clockwise from the positive x axis, so 180 to 270 is the top-left
            // quarter, followed by top-right, bottom-right and bottom-left; useCenter true fills
            // each one as a wedge.
            canvas.drawArc(c0, 180, 90, true, paint);
            canvas.drawArc(c1, 270, 90, true, paint);
            canvas.drawArc(c2, 0, 90, true, paint);
            canvas.drawArc(c3, 90, 90, true, paint);

            // For a 100 by 40 px view with ratio 15, the rectangles are (15,0,100,25),
            // (15,0,100,40), (15,15,100,40) and (0,15,100,25). Together with the left wedges they
            // cover the whole view except outside the two rounded corners.
            canvas.drawRect(rect.left + radius[0], rect.top, rect.right - radius[1], r3y < r2y ? r3y : r2y, paint);
            canvas.drawRect(r0x > r3x ? r0x : r3x, rect.top + radius[1], rect.right, r2y, paint);
            canvas.drawRect(r3x, r0y > r1y ? r0y : r1y, r2x, rect.bottom, paint);
            canvas.drawRect(rect.left, rect.top + radius[0], r2x < r1x ? r2x : r1x, r3y, paint);
        }
        super.onDraw(canvas);
    }

    public float getRatio()
    {
        return ratio;
    }

    public void setRatio(float ratio)
    {
        this.ratio = ratio;
    }

    public int getBgColor()
    {
        return bgColor;
    }

    public void setBgColor(int bgColor)
    {
        this.bgColor = bgColor;
    }
}
