/*
 * Draws four concentric stroked rings that pulse outward from the view's center, shifted by
 * offsetX and offsetY. startRippleAnimation runs two endless two-second animators together: one
 * grows the base radius from 0 to 300 px, and the other fades the whole view's alpha from 0 to 1
 * and back to 0. Each update redraws the view. The stored AnimatorSet is cancelled on detach and
 * restarted on reattach. stopRippleAnimation hides the view and drops the set, so a later reattach
 * does not restart it.
 */
package com.privilix.privilix.customView;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;

public class RipplePulseLayout extends View
{
    private static final int RING_COUNT = 4;
    private static final int RING_WIDTH = 100;
    private static final int RING_DISTANCE = 300;
    private static final float RING_RATIO_SCALE = 1.3f;
    /**
     * Gap added after each ring is scaled: 100 × 1.4 = 140 px.
     */
    private static final float RING_RATIO_POSITION = RING_WIDTH * 1.4f;
    private static final int ANIMATION_TIME = 2000;
    private static final float INTERPOLATOR_FACTOR = 1.0f;

    /**
     * Stroke-only paint RING_WIDTH wide, so each ring is a 100 px band centered on its radius.
     */
    private Paint paint;

    /**
     * Subtracted from the center, so positive values move the rings left and up.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;

    private float radius = 0.0f;

    private AnimatorSet animatorSet;

    public RipplePulseLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public RipplePulseLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RipplePulseLayout(Context context)
    {
        super(context);
        init(context);
    }

    public RipplePulseLayout(Context context, float ox, float oy)
    {
        super(context);
        offsetX = ox;
        offsetY = oy;
        init(context);
    }

    private void init(Context context)
    {
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.color_bg_EBF0F6));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(RING_WIDTH);
    }

    public void startRippleAnimation()
    {
        // Drives the view's own alpha, not the paint's. Each run goes 0 to 1 to 0, so reversing
        // keeps the same shape. Both animators last ANIMATION_TIME and start together, so alpha is
        // back at 0 when the radius restarts from 0.
        ValueAnimator paintAlphaAnimation = ValueAnimator.ofFloat(0.0f, 1.0f, 0.0f);
        paintAlphaAnimation.setRepeatCount(ValueAnimator.INFINITE);
        paintAlphaAnimation.setRepeatMode(ValueAnimator.REVERSE);
        paintAlphaAnimation.setInterpolator(new LinearInterpolator());
        paintAlphaAnimation.setDuration(ANIMATION_TIME);
        paintAlphaAnimation.addUpdateListener(valueAnimator ->
        {
            float alpha = (float) valueAnimator.getAnimatedValue();
            setAlpha(alpha);
            invalidate();
        });

        ValueAnimator paintMaxRadiusAnimation = ValueAnimator.ofInt(0, RING_DISTANCE);
        paintMaxRadiusAnimation.setRepeatCount(ValueAnimator.INFINITE);
        paintMaxRadiusAnimation.setDuration(ANIMATION_TIME);
        // Decelerating growth: the rings expand fast at first and slow down as they near
        // RING_DISTANCE.
        paintMaxRadiusAnimation.setInterpolator(new DecelerateInterpolator(INTERPOLATOR_FACTOR));
        paintMaxRadiusAnimation.addUpdateListener(valueAnimator ->
        {
            // ofInt yields Integer values; the cast unboxes each one before it widens into the
            // float field.
            radius = (int) valueAnimator.getAnimatedValue();
            invalidate();
        });

        // Cancels any running set first, so a second start does not leave two sets updating the
        // same fields.
        if (animatorSet != null)
        {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(paintAlphaAnimation, paintMaxRadiusAnimation);
        animatorSet.start();
    }

    /**
     * Hides the view and cancels the animators from startRippleAnimation. This class
     * has no call that makes the view visible again.
     */
    public void stopRippleAnimation()
    {
        setVisibility(INVISIBLE);
        if (animatorSet != null)
        {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts a set that onDetachedFromWindow cancelled. After stopRippleAnimation the set is
        // null, so nothing restarts.
        if (animatorSet != null && !animatorSet.isStarted())
        {
            animatorSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (animatorSet != null)
        {
            animatorSet.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        float ringRadius = radius;

        // Each ring's radius is the previous one times 1.3 plus 140. At base radius 100 the rings
        // sit at 100, 270, 491 and 778.3 px; at base radius 0 they sit at 0, 140, 322 and 558.6
        // px.
        for (int ring = 0; ring < RING_COUNT; ring++)
        {
            canvas.drawCircle(centerX - offsetX, centerY - offsetY, ringRadius, paint);

            ringRadius *= RING_RATIO_SCALE;
            ringRadius += RING_RATIO_POSITION;
        }
    }
}
