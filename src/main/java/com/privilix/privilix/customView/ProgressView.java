/*
 * Draws a round-capped arc of 270 degrees in the accent color and turns it by moving its start
 * angle through a full circle each second. It repeats without end and redraws on every animation
 * frame until it is stopped or detached.
 */
package com.privilix.privilix.customView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;

/** A spinning arc: start() sets it turning, stop() halts it. */
public class ProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Gives the arc's start angle in degrees; with the linear interpolator the turning speed stays
     * even across the wrap from 360 back to 0.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private float angle;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(ConverterHelper.getPxFromDp(context, 4));
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            angle = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void start() {
        if (!animator.isStarted()) animator.start();
    }

    public void stop() {
        animator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops frame callbacks for a view that is no longer on screen; start must be called again
        // after the view is reattached.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the stroke width keeps the stroke, half of which lies outside the oval,
        // inside the view bounds.
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, angle, 270f, false, paint);
    }
}
