/*
 * Animates a typing indicator: three dots in equal horizontal slots, vertically centered, enlarged
 * one at a time. Each dot rests at half the largest radius, while the dot at position grows from
 * half to full over 200 ms, shaped by FallInterpolator. Every repeat moves position on; after the
 * last step the animator is ended and restarted through a Handler. onDraw sets radiusDotMax from
 * the view's smaller side, and the update listener reads it, so the radii follow the last drawn
 * size. Until animateTyping runs, every radius is 0 and no dot is visible.
 */
package com.privilix.privilix.customView;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.privilix.privilix.utils.FallInterpolator;

public class TypingView extends View
{
    private static final int DEFAULT_DOT_COUNT = 3;
    private static final float DEFAULT_DOT_RATION = 0.5f;
    private static final long DEFAULT_DURATION = 200L;
    private static final long DEFAULT_REPEAT_DELAY = 0L;

    private final int dotCount = DEFAULT_DOT_COUNT;
    private final float dotRatio = DEFAULT_DOT_RATION;

    private Paint circlePaint;

    /**
     * Index of the dot being enlarged; the start, end and cancel callbacks reset it to 0, and each
     * repeat advances it.
     */
    private int position = 0;

    private float radiusDotMax;
    /**
     * Per-dot radii in pixels; each animation frame replaces this with a new array.
     */
    private float[] radiusDots;

    private ValueAnimator valueAnimator;

    public TypingView(Context context)
    {
        super(context);
        init();
    }

    public TypingView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TypingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLACK);

        radiusDots = new float[dotCount];
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int maxWidth = getWidth();
        int maxHeight = getHeight();

        // For a 100 by 30 view, min is 30, so radiusDotMax is 30 / 3 / 2 = 5 in integer division.
        // Slots are 33 px wide, and getOffsetX puts the dot centers at 16, 49 and 82.
        int min = maxWidth > maxHeight ? maxHeight : maxWidth;

        radiusDotMax = min / dotCount / 2;

        float centerY = maxHeight / 2;

        for (int position = 0; position < dotCount; position++)
        {
            float centerX = getOffsetX(maxWidth, position);
            canvas.drawCircle(centerX, centerY, radiusDots[position], circlePaint);
        }
    }

    public void setColor(int color)
    {
        if (circlePaint != null)
            circlePaint.setColor(color);
    }

    public void animateTyping()
    {
        cancelAnimation();

        // Uses a hardware layer while the dots animate; cancelAnimation and endAnimation set the
        // layer type back to none.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        valueAnimator = ValueAnimator.ofFloat(dotRatio, 1f);
        valueAnimator.setDuration(DEFAULT_DURATION);
        valueAnimator.addUpdateListener(animation ->
        {
            float ratio;
            float animatedValue = (float) animation.getAnimatedValue();
            // At ratio 1 the active dot reaches radiusDotMax: with a max of 5 it grows from 2.5 to
            // 5 while the others hold 2.5. When position equals dotCount no index matches, so all
            // three dots rest for that run.
            radiusDots = new float[dotCount];

            for (int i = 0; i < dotCount; i++)
            {
                if (position == i)
                {
                    ratio = animatedValue;
                }
                else
                {
                    ratio = dotRatio;
                }
                radiusDots[i] = radiusDotMax * ratio;
            }
            invalidate();
        });

        valueAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                position = 0;
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                position = 0;
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                position = 0;
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
                // Position steps through 0, 1, 2 and 3 over successive repeats. At 3 the animator
                // is ended, which resets position to 0 through onAnimationEnd, and a fresh start
                // is posted.
                if (position < dotCount)
                {
                    position++;
                }
                else
                {
                    endAnimation();
                    startAnimationWithDelay();
                }
            }
        });
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);

        TimeInterpolator timeInterpolator = new FallInterpolator(0.8f);

        valueAnimator.setInterpolator(timeInterpolator);
        startAnimation();
    }

    public void cancelAnimation()
    {
        setLayerType(LAYER_TYPE_NONE, null);
        if (valueAnimator != null)
            valueAnimator.cancel();
    }

    private void startAnimation()
    {
        if (valueAnimator != null)
            valueAnimator.start();
    }

    private void endAnimation()
    {
        setLayerType(LAYER_TYPE_NONE, null);
        if (valueAnimator != null)
            valueAnimator.end();
    }

    private void startAnimationWithDelay()
    {
        Handler handler = new Handler();
        // The Handler is bound to the calling thread's Looper. Even with a 0 ms delay, the start
        // runs as a later message, not inside the current repeat callback.
        handler.postDelayed(this::startAnimation, DEFAULT_REPEAT_DELAY);
    }

    private float getOffsetX(int maxWidth, int position)
    {
        // Integer division: each dot sits in the middle of its equal-width slot.
        int dotWidth = maxWidth / dotCount;
        return position * dotWidth + dotWidth / 2;
    }
}
