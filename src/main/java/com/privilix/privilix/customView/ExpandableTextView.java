/*
 * Animates a text view between a line-limited height and the height of its whole text. Each change
 * first remeasures the view with the new line limit to learn the target height. It then drives the
 * layout height from the current value to that target through a ValueAnimator, and goes back to
 * wrap_content once the animation ends. The expanded and animating flags are shared by expand()
 * and collapse(), so a call made in the wrong state or during an animation does nothing.
 */
package com.privilix.privilix.customView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shows its first android:maxLines lines while collapsed; expand() grows it to
 * the whole text and collapse() shrinks it back, each animating the height over
 * animationDuration ms with its interpolator.
 */
public class ExpandableTextView extends AppCompatTextView {

    /**
     * Read once in the constructor from the XML or style maxLines, so later setMaxLines calls do
     * not change it; a negative value turns both expand and collapse off.
     */
    private final int collapsedMaxLines;
    private long animationDuration = 300;
    private TimeInterpolator expandInterpolator = new AccelerateDecelerateInterpolator();
    private TimeInterpolator collapseInterpolator = new AccelerateDecelerateInterpolator();
    private boolean expanded;
    private boolean animating;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedMaxLines = getMaxLines();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /** The interpolator of expanding (both share it once set here). */
    public TimeInterpolator getInterpolator() {
        return expandInterpolator;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.expandInterpolator = interpolator;
        this.collapseInterpolator = interpolator;
    }

    public TimeInterpolator getExpandInterpolator() {
        return expandInterpolator;
    }

    public void setExpandInterpolator(TimeInterpolator expandInterpolator) {
        this.expandInterpolator = expandInterpolator;
    }

    public TimeInterpolator getCollapseInterpolator() {
        return collapseInterpolator;
    }

    public void setCollapseInterpolator(TimeInterpolator collapseInterpolator) {
        this.collapseInterpolator = collapseInterpolator;
    }

    /**
     * Grows from the collapsed height to the height of the whole text. Does nothing while already
     * expanded or animating.
     */
    public void expand() {
        // The animating check stops a second animator from starting before the first has restored
        // wrap_content.
        if (expanded || animating || collapsedMaxLines < 0) {
            return;
        }
        // The current measured height is the start value, so the view should already have been
        // laid out; before the first measure it is 0.
        final int startHeight = getMeasuredHeight();
        setMaxLines(Integer.MAX_VALUE);
        // Measuring at exactly the current width with an unbounded height gives the full text
        // height without waiting for a layout pass; for example, 10 lines of 20 px report about
        // 200 px plus padding.
        measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int endHeight = getMeasuredHeight();
        // Flipped before the animation starts, so isExpanded reports the target state while the
        // height is still changing.
        expanded = true;
        animateHeight(startHeight, endHeight, expandInterpolator, null);
    }

    /**
     * Shrinks back to the first collapsed lines. Does nothing while collapsed or animating.
     */
    public void collapse() {
        if (!expanded || animating || collapsedMaxLines < 0) {
            return;
        }
        final int startHeight = getMeasuredHeight();
        setMaxLines(collapsedMaxLines);
        measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int endHeight = getMeasuredHeight();
        // Keep the whole text drawn while the height shrinks; the line limit returns at the end.
        setMaxLines(Integer.MAX_VALUE);
        expanded = false;
        animateHeight(startHeight, endHeight, collapseInterpolator, new Runnable() {
            @Override
            public void run() {
                setMaxLines(collapsedMaxLines);
            }
        });
    }

    private void animateHeight(int from, int to, TimeInterpolator interpolator, final Runnable atEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(animationDuration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Without layout params (no parent yet), the animation still runs but the height
                // stays as it is.
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                    params.height = (Integer) animation.getAnimatedValue();
                    setLayoutParams(params);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end action runs before the height returns to wrap_content, so a collapse is
                // laid out with its restored line limit and not with the full text.
                if (atEnd != null) {
                    atEnd.run();
                }
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                    // Going back to wrap_content lets later text or width changes resize the view
                    // normally instead of keeping the last animated pixel value.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    setLayoutParams(params);
                }
                animating = false;
            }
        });
        animating = true;
        animator.start();
    }
}
