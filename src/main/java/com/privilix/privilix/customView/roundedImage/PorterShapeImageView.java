package com.privilix.privilix.customView.roundedImage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose picture is cut to the shape of a drawable (e.g. a rounded balloon); its
 * height follows its width by ratio (width / height) when the ratio is above 0.
 */
public class PorterShapeImageView extends AppCompatImageView {

    private final Drawable shape;
    private final float ratio;
    private final Paint maskPaint = new Paint();

    public PorterShapeImageView(Context context, Drawable shape, float ratio) {
        super(context);
        this.shape = shape;
        this.ratio = ratio;
        setScaleType(ScaleType.CENTER_CROP);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width / ratio));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shape == null) {
            super.onDraw(canvas);
            return;
        }
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        // The shape is drawn over the picture keeping only the picture's pixels inside it.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), maskPaint);
        shape.setBounds(0, 0, getWidth(), getHeight());
        shape.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
