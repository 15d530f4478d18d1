/*
 * Draws a circular loading indicator: a full background ring with a shorter arc on top that keeps
 * growing, shrinking and spinning. The constructors read styled attributes and build the two
 * paints, and onMeasure and onSizeChanged keep the drawing area square and inset by padding and
 * stroke width. resetAnimation chains animSteps step sets from createIndeterminateAnimator into
 * one AnimatorSet. Their update listeners write startAngle, indeterminateSweep and
 * indeterminateRotateOffset and call invalidate, and onDraw reads those three fields. The loop
 * starts on attach when autostart is on, or when the view becomes visible, restarts itself at each
 * end, and stops on detach or when hidden.
 */
package com.privilix.privilix.customView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;

/**
 * Custom view to present user that something is loading.
 */
public class CircularProgressBar extends View {

    /**
     * Smallest sweep in degrees: each cycle starts at it, and the arc shrinks back to it at the
     * end of every step.
     */
    private static final float INDETERMINANT_MIN_SWEEP = 15f;
    /**
     * Side of the square drawing area in pixels. onMeasure sets it without padding, then
     * onSizeChanged sets it from the full view size before updateBounds uses it.
     */
    private int size = 0;
    private boolean autostartAnimation;
    private int thickness;
    private int color;
    private RectF bounds;
    /**
     * These three fields are written by the animator listeners and read in onDraw, which draws the
     * arc from startAngle + indeterminateRotateOffset over indeterminateSweep degrees.
     */
    private float indeterminateSweep;
    private float indeterminateRotateOffset;
    private float startAngle;
    private int colorBg;


    // animation..
    private int animDuration;
    /**
     * Number of chained steps in one cycle. Each step lasts about animDuration / animSteps ms,
     * split into two equal halves.
     */
    private int animSteps;
    private AnimatorSet indeterminateAnimator;
    private ValueAnimator startAngleRotate;
    private ValueAnimator progressAnimator;

    // painting..
    private Paint paint;
    private Paint paintBg;

    public CircularProgressBar(Context context) {
        super(context);

        init(null, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // load the styled attributes and set their properties
        initAttributes(attrs, defStyle);

        // initial setup...
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBg = new Paint();
        updatePaint();
        bounds = new RectF();
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircularProgressView, defStyle, 0);

        Resources res = getResources();
        // The stroke width is a fixed 2 dp converted to pixels, not a styled attribute.
        thickness = ConverterHelper.getPxFromDp(getContext(), 2);
        autostartAnimation = a.getBoolean(
                R.styleable.CircularProgressView_cpb_animAutostart,
                res.getBoolean(R.bool.cpb_default_anim_autostart));

        // The styled start angle becomes the arc's first startAngle. The second half of the first
        // step overwrites it.
        float progress = a.getFloat(
                R.styleable.CircularProgressView_cpb_startAngle,
                res.getInteger(R.integer.cpb_default_start_angle));


        colorBg = a.getColor(
                R.styleable.CircularProgressView_cpb_colorBg,
                ContextCompat.getColor(getContext(), R.color.color_gray_979797));
        startAngle = progress;

        // The arc color is fixed to a resource, while the background ring color comes from
        // attributes.
        color = ContextCompat.getColor(getContext(), R.color.color_white_ffffff);

        animDuration = a.getInteger(
                R.styleable.CircularProgressView_cpb_animDuration,
                res.getInteger(R.integer.cpb_default_anim_duration));
        animSteps = a.getInteger(
                R.styleable.CircularProgressView_cpb_animSteps,
                res.getInteger(R.integer.cpb_default_anim_steps));
        // Recycle only after every attribute has been read, because the TypedArray can't be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // bounds of given size..
        final int paddingX = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingY = this.getPaddingTop() + this.getPaddingBottom();
        int width = getMeasuredWidth() - paddingX;
        int height = getMeasuredHeight() - paddingY;
        // The smaller free side wins so the indicator stays square. For example, a 200x120 measure
        // with 10 px padding on each side gives width 180, height 100, size 100 and a measured
        // size of 120x120.
        int size = (width < height) ? width : height;

        this.size = size;
        setMeasuredDimension(size + paddingX, size + paddingY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // recalculate the size if the view changed.
        this.size = (w < h) ? w : h;
        updateBounds();
    }

    /**
     * Insets the arc oval by the padding and by the stroke width so the centered stroke stays
     * inside the view. For example, size 100, padding 10 and thickness 4 give bounds from 14,14 to
     * 86,86.
     */
    private void updateBounds() {
        int left = this.getPaddingLeft();
        int top = this.getPaddingTop();
        bounds.set(left + thickness, top + thickness,
                size - left - thickness, size - top - thickness);
    }

    /**
     * color, colorBg and thickness are read into the paints only here, and thickness also in
     * updateBounds. paintBg is rebuilt each call.
     */
    private void updatePaint() {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paintBg = new Paint();
        paintBg.setStyle(Paint.Style.STROKE);
        paintBg.setStrokeWidth(thickness);
        paintBg.setAntiAlias(true);
        paintBg.setColor(colorBg);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The larger side of bounds sets the ring radius. With the square bounds from
        // updateBounds, the ring lies exactly on the arc's oval.
        int min = (int) (bounds.height() > bounds.width() ? bounds.height() : bounds.width());

        float radius = min / 2f;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paintBg);
        // The spin offset is added on top of the animated start angle, so the arc creeps forward
        // and also turns as a whole. useCenter false draws an open arc, not a wedge.
        canvas.drawArc(bounds, startAngle + indeterminateRotateOffset,
                indeterminateSweep, false, paint);
        super.onDraw(canvas);
    }

    /**
     * Start the animation of the progress
     */
    public void startAnimation() {
        resetAnimation();
    }

    /**
     * reset/restart animations of the progress..
     */
    private void resetAnimation() {
        // stop any previous animations..
        if (startAngleRotate != null && startAngleRotate.isRunning()) {
            startAngleRotate.cancel();
        }
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        // A running loop is cancelled before it is replaced; otherwise two sets would write the
        // same fields at once.
        if (indeterminateAnimator != null && indeterminateAnimator.isRunning()) {
            indeterminateAnimator.cancel();
        }
        // Each cycle starts from the minimum sweep, the first value the first step's sweep
        // animator produces.
        indeterminateSweep = INDETERMINANT_MIN_SWEEP;
        // indeterminate animation..
        indeterminateAnimator = new AnimatorSet();
        AnimatorSet prevSet = null, nextSet;
        // builder.after chains the steps, so step k starts only when step k-1 ends, and each step
        // picks up the angles where the previous one stopped.
        for (int k = 0; k < animSteps; k++) {
            nextSet = createIndeterminateAnimator(k);
            AnimatorSet.Builder builder = indeterminateAnimator.play(nextSet);
            if (prevSet != null)
                builder.after(prevSet);
            prevSet = nextSet;
        }

        // once we are done with the animation.. repeat infinitely.
        indeterminateAnimator.addListener(new AnimatorListenerAdapter() {
            // Cancelling an Animator also fires onAnimationEnd, so this flag stops a cancel from
            // restarting the loop. Each cycle gets a new listener, so the flag starts false.
            boolean wasCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                wasCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!wasCancelled) {
                    resetAnimation();
                }
            }
        });

        indeterminateAnimator.start();
    }

    /**
     * Stops the animation of the progress
     */
    private void stopAnimation() {
        if (this.startAngleRotate != null) {
            this.startAngleRotate.cancel();
            this.startAngleRotate = null;
        }

        if (this.progressAnimator != null) {
            this.progressAnimator.cancel();
            this.progressAnimator = null;
        }

        if (this.indeterminateAnimator != null) {
            this.indeterminateAnimator.cancel();
            this.indeterminateAnimator = null;
        }
    }

    private AnimatorSet createIndeterminateAnimator(float step) {
        // With animSteps 3, maxSweep = 360*2/3 + 15 = 255 and start = -90 + step*240. Three steps
        // move the tail 720 degrees, a whole number of turns, so the next cycle starts without a
        // jump.
        final float maxSweep = 360f * (animSteps - 1) / animSteps + INDETERMINANT_MIN_SWEEP;
        final float start = -90f + step * (maxSweep - INDETERMINANT_MIN_SWEEP);

        // animating the arc's sweep angle
        ValueAnimator sweepAnimator = ValueAnimator.ofFloat(INDETERMINANT_MIN_SWEEP, maxSweep);
        // Each of the four animators lasts animDuration / animSteps / 2 ms with integer division.
        // For example, 2000 ms over 4 steps gives 250 ms per half.
        sweepAnimator.setDuration(animDuration / animSteps / 2);
        sweepAnimator.setInterpolator(new DecelerateInterpolator(1));
        sweepAnimator.addUpdateListener(animation -> {
            indeterminateSweep = (Float) animation.getAnimatedValue();
            invalidate();
        });

        // animating the arc's start angle
        ValueAnimator rotateAnimator1 = ValueAnimator.ofFloat(
                step * 720f / (animSteps), (720f * (step + 0.5f)) / (animSteps));
        // The spin offset covers 720 / animSteps degrees per step, half here and half in
        // rotateAnimator2, so one cycle spins the arc through two full turns.
        rotateAnimator1.setDuration(animDuration / animSteps / 2);
        rotateAnimator1.setInterpolator(new LinearInterpolator());
        rotateAnimator1.addUpdateListener(animation -> indeterminateRotateOffset = (Float) animation.getAnimatedValue());


        ValueAnimator sweepAnimator2 = ValueAnimator.ofFloat(start, start + maxSweep - INDETERMINANT_MIN_SWEEP);
        sweepAnimator2.setDuration(animDuration / animSteps / 2);
        sweepAnimator2.setInterpolator(new DecelerateInterpolator(1));
        sweepAnimator2.addUpdateListener(animation -> {
            startAngle = (Float) animation.getAnimatedValue();
            // The head, startAngle + sweep, stays at start + maxSweep while the tail catches up.
            // The sweep falls from maxSweep to the minimum, for example from 255 to 15 with three
            // steps.
            indeterminateSweep = maxSweep - startAngle + start;
            invalidate();
        });

        // animating the arc's start angle
        ValueAnimator rotateAnimator2 = ValueAnimator.ofFloat(
                (720f * (step + 0.5f)) / (animSteps), (step + 1) * 720f / (animSteps));
        rotateAnimator2.setDuration(animDuration / animSteps / 2);
        rotateAnimator2.setInterpolator(new LinearInterpolator());
        rotateAnimator2.addUpdateListener(animation -> indeterminateRotateOffset = (Float) animation.getAnimatedValue());

        // run..
        AnimatorSet set = new AnimatorSet();
        set.play(sweepAnimator).with(rotateAnimator1);
        // The second half starts after rotateAnimator1. sweepAnimator has the same duration, so
        // the two halves run back to back.
        set.play(sweepAnimator2).with(rotateAnimator2).after(rotateAnimator1);
        return set;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start..
        if (autostartAnimation) {
            // Autostart applies only on attach. Otherwise the loop starts through startAnimation
            // or setVisibility(VISIBLE).
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here ends the self-restarting loop so it stops invalidating a detached view.
        super.onDetachedFromWindow();

        // clean up..
        stopAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // Acts only on a real change, so repeated calls with the same visibility don't restart the
        // animation from its first step.
        if (visibility != oldVisibility) {
            if (visibility == View.VISIBLE) {
                resetAnimation();
            } else if (visibility == View.GONE || visibility == View.INVISIBLE) {
                stopAnimation();
            }
        }
    }

    /**
     * onDraw uses the given paint as it is, without the style and width that updatePaint applies.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setSize(int size) {
        // The next onMeasure or onSizeChanged overwrites this value, and bounds are recalculated
        // only in onSizeChanged.
        this.size = size;
    }

    public void setAutostartAnimation(boolean autostartAnimation) {
        this.autostartAnimation = autostartAnimation;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
