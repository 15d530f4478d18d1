// Stand-in for the crystalrangeseekbar library's range seek bar (the registry does not serve the
// library): a bar with a min and a max thumb over a value range, dragged by touch, reporting the
// selected range to its listener. Only the members the app calls.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

public class CrystalRangeSeekbar extends View {

    /** Values of setDataType: the Number type the selected values are reported as. */
    private static final int DATA_TYPE_LONG = 0;
    private static final int DATA_TYPE_DOUBLE = 1;
    private static final int DATA_TYPE_INTEGER = 2;
    private static final int DATA_TYPE_FLOAT = 3;

    /** Receives the selected range whenever it changes. */
    public interface OnRangeSeekbarChangeListener {
        void valueChanged(Number minValue, Number maxValue);
    }

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float thumbSize;
    private final float barHeight;

    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float maxStartValue = 100f;
    /** Selected values as positions on the bar, 0..1. */
    private float normalizedMin = 0f;
    private float normalizedMax = 1f;
    private int dataType = DATA_TYPE_INTEGER;
    private int barColor = Color.GRAY;
    private int barHighlightColor = Color.RED;
    private float cornerRadius = 0f;
    private Drawable leftThumb;
    private Drawable rightThumb;
    private Drawable leftThumbHighlight;
    private Drawable rightThumbHighlight;
    private int pressedThumb = THUMB_NONE;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View. The library reads its range, colours and thumbs from XML
     * attributes, but this stub reads none of them and takes these values only from the setters.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbSize = 24 * density;
        barHeight = 4 * density;
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    public CrystalRangeSeekbar setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public CrystalRangeSeekbar setBarColor(int barColor) {
        this.barColor = barColor;
        return this;
    }

    public CrystalRangeSeekbar setBarHighlightColor(int barHighlightColor) {
        this.barHighlightColor = barHighlightColor;
        return this;
    }

    public CrystalRangeSeekbar setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public CrystalRangeSeekbar setLeftThumbDrawable(int drawableId) {
        leftThumb = ContextCompat.getDrawable(getContext(), drawableId);
        return this;
    }

    public CrystalRangeSeekbar setRightThumbDrawable(int drawableId) {
        rightThumb = ContextCompat.getDrawable(getContext(), drawableId);
        return this;
    }

    public CrystalRangeSeekbar setLeftThumbHighlightDrawable(int drawableId) {
        leftThumbHighlight = ContextCompat.getDrawable(getContext(), drawableId);
        return this;
    }

    public CrystalRangeSeekbar setRightThumbHighlightDrawable(int drawableId) {
        rightThumbHighlight = ContextCompat.getDrawable(getContext(), drawableId);
        return this;
    }

    /**
     * Takes the range and start values set before: the thumbs move to the start values (kept
     * inside the range, min not above max), and the listener gets the new selection.
     */
    public void apply() {
        normalizedMin = toNormalized(minStartValue);
        normalizedMax = Math.max(normalizedMin, toNormalized(maxStartValue));
        invalidate();
        notifyListener();
    }

    public Number getSelectedMinValue() {
        return asDataType(toValue(normalizedMin));
    }

    public Number getSelectedMaxValue() {
        return asDataType(toValue(normalizedMax));
    }

    /** The listener is told the current selection at once, then on every change. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private float toNormalized(float value) {
        if (maxValue <= minValue) {
            return 0f;
        }
        return Math.min(1f, Math.max(0f, (value - minValue) / (maxValue - minValue)));
    }

    private float toValue(float normalized) {
        return minValue + normalized * (maxValue - minValue);
    }

    private Number asDataType(float value) {
        switch (dataType) {
            case DATA_TYPE_LONG:
                return (long) Math.round((double) value);
            case DATA_TYPE_DOUBLE:
                return (double) value;
            case DATA_TYPE_INTEGER:
                return Math.round(value);
            default:
                return value;
        }
    }

    private float barLeft() {
        return getPaddingLeft() + thumbSize / 2f;
    }

    private float barWidth() {
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - thumbSize);
    }

    private float toScreenX(float normalized) {
        return barLeft() + normalized * barWidth();
    }

    private float toNormalizedX(float x) {
        float width = barWidth();
        if (width <= 0f) {
            return 0f;
        }
        return Math.min(1f, Math.max(0f, (x - barLeft()) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight() + (int) (thumbSize * 4);
        int height = (int) Math.ceil(thumbSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = barLeft();
        float right = left + barWidth();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(barColor);
        rect.set(left, centerY - barHeight / 2f, right, centerY + barHeight / 2f);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        paint.setColor(barHighlightColor);
        rect.set(toScreenX(normalizedMin), centerY - barHeight / 2f, toScreenX(normalizedMax), centerY + barHeight / 2f);
        canvas.drawRect(rect, paint);

        drawThumb(canvas, toScreenX(normalizedMin), centerY,
                pressedThumb == THUMB_MIN && leftThumbHighlight != null ? leftThumbHighlight : leftThumb);
        drawThumb(canvas, toScreenX(normalizedMax), centerY,
                pressedThumb == THUMB_MAX && rightThumbHighlight != null ? rightThumbHighlight : rightThumb);
    }

    private void drawThumb(Canvas canvas, float x, float y, Drawable drawable) {
        float half = thumbSize / 2f;
        if (drawable != null) {
            drawable.setBounds((int) (x - half), (int) (y - half), (int) (x + half), (int) (y + half));
            drawable.draw(canvas);
        } else {
            paint.setColor(barHighlightColor);
            canvas.drawCircle(x, y, half, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                if (pressedThumb == THUMB_NONE) {
                    return false;
                }
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != THUMB_NONE) {
                    moveThumb(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != THUMB_NONE) {
                    moveThumb(event.getX());
                }
                pressedThumb = THUMB_NONE;
                setPressed(false);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The thumb under x (within one thumb size); the nearer one when both are. */
    private int thumbAt(float x) {
        float minDistance = Math.abs(x - toScreenX(normalizedMin));
        float maxDistance = Math.abs(x - toScreenX(normalizedMax));
        if (minDistance > thumbSize && maxDistance > thumbSize) {
            return THUMB_NONE;
        }
        if (minDistance == maxDistance) {
            // Both thumbs stand together: moving right can only take the max, left the min.
            return x > toScreenX(normalizedMax) ? THUMB_MAX : THUMB_MIN;
        }
        return minDistance < maxDistance ? THUMB_MIN : THUMB_MAX;
    }

    private void moveThumb(float x) {
        float normalized = toNormalizedX(x);
        if (pressedThumb == THUMB_MIN) {
            normalizedMin = Math.min(normalized, normalizedMax);
        } else if (pressedThumb == THUMB_MAX) {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
        notifyListener();
    }
}
