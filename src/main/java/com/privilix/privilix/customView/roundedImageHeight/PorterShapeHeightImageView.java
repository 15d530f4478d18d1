package com.privilix.privilix.customView.roundedImageHeight;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privilix.privilix.customView.roundedImage.PorterShapeImageView;

/** A PorterShapeImageView sized by its layout params alone (no ratio). */
public class PorterShapeHeightImageView extends PorterShapeImageView {

    public PorterShapeHeightImageView(Context context, Drawable shape) {
        super(context, shape, 0);
    }
}
