/*
 * Builds the ImageView that shows a sticker in a chat and tags it with R.id.iv_sticker, so callers
 * get a ready-made view with fixed height and LinearLayout placement.
 */
package com.privilix.privilix.customView.appViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.MediaImageView;
import com.privilix.privilix.helpers.ConverterHelper;

public class ChatViews {
    @SuppressLint("RtlHardcoded")
    public static ImageView getChatStickerItem(Context context) {
        // These are LinearLayout params, so the center gravity is honoured only when the view goes
        // into a LinearLayout; height is pinned at 48dp while width follows the image.
        LinearLayout.LayoutParams ivStickerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ConverterHelper.getPxFromDp(context, 48)
        );
        ivStickerParams.topMargin = ConverterHelper.getPxFromDp(context, 1);
        ivStickerParams.gravity = Gravity.CENTER;
        ImageView view = new MediaImageView(context);
        view.setId(R.id.iv_sticker);
        view.setScaleType(ImageView.ScaleType.FIT_START);
        view.setLayoutParams(ivStickerParams);
        return view;
    }
}
