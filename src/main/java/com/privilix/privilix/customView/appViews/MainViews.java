/*
 * Static factory methods that build image and text views in code, set them up from their arguments
 * and return them with the caller's layout params already attached. Most optional arguments use -1
 * to mean "leave unset": ids, drawables, string resources, max lines, gravity and text padding.
 * colorId in every text factory has no such check and must be a real color resource. The text
 * factories mostly follow one order: typeface, line spacing with 3dp bottom padding, optional line
 * cap with end ellipsis, gravity, visibility, text, caps, then color, sp size, auto-linking and
 * layout params. No method keeps state, so each call yields a fresh view that is not yet attached
 * to a parent.
 */
package com.privilix.privilix.customView.appViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.MediaImageView;
import com.privilix.privilix.customView.roundedImage.PorterShapeImageView;
import com.privilix.privilix.customView.roundedImageHeight.PorterShapeHeightImageView;
import com.privilix.privilix.helpers.ConverterHelper;
import com.privilix.privilix.helpers.Utils;

public class MainViews {
    /**
     * Builds a MediaImageView that crops its image to fill its bounds and passes the caller's
     * radius and ratio straight to MediaImageView; a colorId of -1 leaves the background unset,
     * otherwise the color resource is resolved through ContextCompat.
     */
    @SuppressLint("RtlHardcoded")
    public static ImageView getMediaImageView(Context context, int id, int radius, float ratio, ViewGroup.LayoutParams params, int colorId) {
        MediaImageView view = new MediaImageView(context);
        view.setId(id);
        view.setAdjustViewBounds(true);
        view.setRadius(radius);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // setClipToOutline exists only from API 21, so older devices skip this call and get no
        // outline clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setClipToOutline(true);
        }
        if (colorId != -1) {
            view.setBackgroundColor(ContextCompat.getColor(context, colorId));
        }
        view.setRatio(ratio);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Overload that builds a PorterShapeImageView from a drawable resource and a ratio; drawableId
     * has no -1 check here and is resolved unconditionally, so it must name an existing drawable.
     */
    @SuppressLint("RtlHardcoded")
    public static ImageView getMediaImageView(Context context, int id, ViewGroup.LayoutParams params, int drawableId, float ratio) {
        ImageView view = new PorterShapeImageView(context, ContextCompat.getDrawable(context, drawableId), ratio);
        view.setId(id);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Package-private variant that uses balloon_bg_rest_image twice, as the shape drawable given
     * to PorterShapeHeightImageView and as the view's background, and always assigns
     * R.id.iv_image, so every view built here shares that id.
     */
    @SuppressLint("RtlHardcoded")
    static ImageView getMediaImageViewHeight(Context context, ViewGroup.LayoutParams params) {
        PorterShapeHeightImageView view = new PorterShapeHeightImageView(context, ContextCompat.getDrawable(context, R.drawable.balloon_bg_rest_image));
        view.setId(R.id.iv_image);
        view.setBackgroundResource(R.drawable.balloon_bg_rest_image);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Plain ImageView with separate padding on each side, given in dp; an id or drawableId of -1
     * is skipped, which leaves the view without an id or without an image.
     */
    public static ImageView getImageView(Context context, ViewGroup.LayoutParams params, int id, int drawableId
            , int paddingStart, int paddingTop, int paddingEnd, int paddingBottom) {
        ImageView view = new ImageView(context);
        // setPadding takes left, top, right, bottom, so paddingStart and paddingEnd land on the
        // left and right sides whatever the layout direction.
        view.setPadding(ConverterHelper.getPxFromDp(context, paddingStart), ConverterHelper.getPxFromDp(context, paddingTop)
                , ConverterHelper.getPxFromDp(context, paddingEnd), ConverterHelper.getPxFromDp(context, paddingBottom));
        if (id != -1) {
            view.setId(id);
        }
        if (drawableId != -1) {
            view.setImageResource(drawableId);
        }
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Same as the padded overload but sets no padding, so the view keeps ImageView's default
     * padding.
     */
    public static ImageView getImageView(Context context, ViewGroup.LayoutParams params, int id, int drawableId) {
        ImageView view = new ImageView(context);
        if (id != -1) {
            view.setId(id);
        }
        if (drawableId != -1) {
            view.setImageResource(drawableId);
        }
        view.setLayoutParams(params);
        return view;
    }

    /**
     * paddingDf sets only the left and right sides, while top and bottom are fixed at 8dp; for
     * example, paddingDf 12 gives 12dp on the sides and 8dp above and below, each converted to
     * pixels.
     */
    public static ImageView getImageView(Context context, ViewGroup.LayoutParams params, int id, int drawableId, float paddingDf) {
        ImageView view = new ImageView(context);
        if (id != -1) {
            view.setId(id);
        }
        if (drawableId != -1) {
            view.setImageResource(drawableId);
        }
        view.setPadding(ConverterHelper.getPxFromDp(context, paddingDf), ConverterHelper.getPxFromDp(context, 8)
                , ConverterHelper.getPxFromDp(context, paddingDf), ConverterHelper.getPxFromDp(context, 8));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Like the float-padding overload but takes separate left and right values in whole dp;
     * vertical padding is again fixed at 8dp.
     */
    public static ImageView getImageView(Context context, ViewGroup.LayoutParams params, int id, int drawableId, int paddingStart, int paddingEnd) {
        ImageView view = new ImageView(context);
        if (id != -1) {
            view.setId(id);
        }
        if (drawableId != -1) {
            view.setImageResource(drawableId);
        }
        view.setPadding(ConverterHelper.getPxFromDp(context, paddingStart), ConverterHelper.getPxFromDp(context, 8)
                , ConverterHelper.getPxFromDp(context, paddingEnd), ConverterHelper.getPxFromDp(context, 8));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * TextView with no typeface call, so it keeps the typeface a new TextView starts with. A
     * maxLines, gravity or textId of -1 is skipped, and setHidden makes the view GONE so it takes
     * no layout space until it is shown.
     */
    @SuppressLint("RtlHardcoded")
    public static TextView getCirceRegularTextView(Context context, ViewGroup.LayoutParams params, int id, int textSize,
                                                   int colorId, boolean hasLineSpacing, float lineSpacing, int maxLines,
                                                   int gravity, boolean setHidden, int textId) {
        TextView view = new TextView(context);
        view.setId(id);
        if (hasLineSpacing) {
            // applyDimension turns the dp value into pixels for the display density: 4dp at
            // density 2.0 adds 8px to every line, and the multiplier of 1 leaves line height
            // otherwise unchanged.
            view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing
                    , context.getResources().getDisplayMetrics()), 1);
            // setPadding replaces all four sides, leaving only 3dp at the bottom.
            view.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(context, 3));
        }
        if (maxLines != -1) {
            // setSingleLine(false) lets the text wrap, and setMaxLines then cuts it off at
            // maxLines with an ellipsis at the end; maxLines 2 shows at most two lines.
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (gravity != -1) {
            view.setGravity(gravity);
        }
        if (setHidden) {
            view.setVisibility(View.GONE);
        }
        if (textId != -1) {
            view.setText(context.getString(textId));
        }
        view.setTextColor(ContextCompat.getColor(context, colorId));
        // textSize is read in sp, so it scales with the user's font-size setting; a value of 14
        // gives 14sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // The auto-link mask covers every Linkify pattern, and links are drawn in the same color
        // as the rest of the text.
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Bold variant driven by explicit flags instead of -1 values: maxLines applies only when
     * singleLine is true, gravity only when hasGravity is true, and hasAllCaps uppercases the
     * displayed text. There is no visibility option, and, as in the regular variant, no typeface
     * is set.
     */
    @SuppressLint("RtlHardcoded")
    public static TextView getCirceBoldTextView(Context context, ViewGroup.LayoutParams params, int id, int textSize
            , int colorId, boolean hasLineSpacing, float lineSpacing, boolean singleLine, int maxLines, boolean hasGravity
            , int gravity, boolean hasAllCaps, int textId) {
        TextView view = new TextView(context);
        view.setId(id);
        if (hasLineSpacing) {
            view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing
                    , context.getResources().getDisplayMetrics()), 1);
            view.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(context, 3));
        }
        if (hasAllCaps) {
            view.setAllCaps(true);
        }
        if (singleLine) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (hasGravity) {
            view.setGravity(gravity);
        }
        if (textId != -1) {
            view.setText(context.getString(textId));
        }
        view.setTextColor(ContextCompat.getColor(context, colorId));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Package-private variant that always uses futurabook.ttf through Utils.getTypeface and sets
     * no text, line spacing or line cap; only visibility, color, size, auto-linking and layout
     * params can be set.
     */
    @SuppressLint("RtlHardcoded")
    static TextView getLightTextView(Context context, ViewGroup.LayoutParams params, int id, float textSize, int colorId, boolean setHidden) {
        TextView view = new TextView(context);
        view.setId(id);

        view.setTypeface(Utils.getTypeface(context, "futurabook.ttf"));
        if (setHidden) {
            view.setVisibility(View.GONE);
        }
        view.setTextColor(ContextCompat.getColor(context, colorId));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * General text factory: font is the typeface file name passed to Utils.getTypeface, and
     * isAllCaps uppercases the displayed text; the other options follow the shared -1 order.
     * RestaurantViews builds its filter-group labels with this overload.
     */
    @SuppressLint("RtlHardcoded")
    public static TextView getTextView(Context context, ViewGroup.LayoutParams params, int id, float textSize, int colorId
            , boolean hasLineSpacing, float lineSpacing, int maxLines, int gravity, boolean setHidden, int textId, String font, boolean isAllCaps) {
        TextView view = new TextView(context);
        view.setId(id);

        view.setTypeface(Utils.getTypeface(context, font));
        if (hasLineSpacing) {
            view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing
                    , context.getResources().getDisplayMetrics()), 1);
            view.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(context, 3));
        }
        if (maxLines != -1) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (gravity != -1) {
            view.setGravity(gravity);
        }
        if (setHidden) {
            view.setVisibility(View.GONE);
        }
        if (textId != -1) {
            view.setText(context.getString(textId));
        }
        if(isAllCaps){
            view.setAllCaps(true);
        }
        view.setTextColor(ContextCompat.getColor(context, colorId));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Adds isSetMaxEms, which caps the view width at 10 ems at the current text size; in every
     * other way it matches the previous overload.
     */
    @SuppressLint("RtlHardcoded")
    public static TextView getTextView(Context context, ViewGroup.LayoutParams params, int id, float textSize, int colorId
            , boolean hasLineSpacing, float lineSpacing, int maxLines, int gravity, boolean setHidden, int textId
            , String font, boolean isAllCaps, boolean isSetMaxEms) {
        TextView view = new TextView(context);
        view.setId(id);

        view.setTypeface(Utils.getTypeface(context, font));
        if (hasLineSpacing) {
            view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing
                    , context.getResources().getDisplayMetrics()), 1);
            view.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(context, 3));
        }
        if (maxLines != -1) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (gravity != -1) {
            view.setGravity(gravity);
        }
        if (setHidden) {
            view.setVisibility(View.GONE);
        }
        if (textId != -1) {
            view.setText(context.getString(textId));
        }
        if (isAllCaps) {
            view.setAllCaps(true);
        }
        if(isSetMaxEms) {
            view.setMaxEms(10);
        }
        view.setTextColor(ContextCompat.getColor(context, colorId));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Adds textPadding, which sets the same dp padding on all four sides; a value of -1 skips it.
     */
    @SuppressLint("RtlHardcoded")
    public static TextView getTextView(Context context, ViewGroup.LayoutParams params, int id, float textSize, int colorId
            , boolean hasLineSpacing, float lineSpacing, int maxLines, int gravity, boolean setHidden, int textId
            , String font, boolean isAllCaps, float textPadding) {

        TextView view = new TextView(context);
        view.setId(id);

        view.setTypeface(Utils.getTypeface(context, font));
        if (hasLineSpacing) {
            view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing
                    , context.getResources().getDisplayMetrics()), 1);
            view.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(context, 3));
        }
        // This step runs after the line-spacing padding, so when both apply the uniform
        // textPadding replaces the 3dp bottom padding; textPadding 6 with line spacing on gives
        // 6dp on every side.
        if (textPadding != -1) {
            view.setPadding(ConverterHelper.getPxFromDp(context, textPadding), ConverterHelper.getPxFromDp(context, textPadding)
                    , ConverterHelper.getPxFromDp(context, textPadding), ConverterHelper.getPxFromDp(context, textPadding));
        }
        if (maxLines != -1) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (gravity != -1) {
            view.setGravity(gravity);
        }
        if (setHidden) {
            view.setVisibility(View.GONE);
        }
        if (textId != -1) {
            view.setText(context.getString(textId));
        }
        if(isAllCaps){
            view.setAllCaps(true);
        }
        view.setTextColor(ContextCompat.getColor(context, colorId));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Clickable variant: it attaches the caller's listener and sets 10dp left padding before the
     * shared options run.
     */
    @SuppressLint("RtlHardcoded")
    public static TextView getTextView(Context context, ViewGroup.LayoutParams params, int id, float textSize, int colorId
            , boolean hasLineSpacing, float lineSpacing, int maxLines, int gravity, boolean setHidden, int textId
            , String font, boolean isAllCaps, View.OnClickListener onClickListener) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setTypeface(Utils.getTypeface(context, font));
        view.setOnClickListener(onClickListener);
        view.setPadding(ConverterHelper.getPxFromDp(context, 10), 0, 0, 0);
        if (hasLineSpacing) {
            view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing
                    , context.getResources().getDisplayMetrics()), 1);
            view.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(context, 3));
        }
        if (maxLines != -1) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (gravity != -1) {
            view.setGravity(gravity);
        }
        if (setHidden) {
            view.setVisibility(View.GONE);
        }
        if (textId != -1) {
            view.setText(context.getString(textId));
        }
        if(isAllCaps){
            view.setAllCaps(true);
        }
        view.setTextColor(ContextCompat.getColor(context, colorId));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Clickable variant that takes a literal String instead of a resource id and always calls
     * setText with it; a null String leaves the view empty.
     */
    @SuppressLint("RtlHardcoded")
    public static TextView getTextView(Context context, ViewGroup.LayoutParams params, int id, float textSize
            , int colorId, boolean hasLineSpacing, float lineSpacing, int maxLines, int gravity, boolean setHidden, String text
            , String font, boolean isAllCaps, View.OnClickListener onClickListener) {
        TextView view = new TextView(context);
        view.setId(id);

        view.setTypeface(Utils.getTypeface(context, font));
        view.setOnClickListener(onClickListener);
        view.setPadding(ConverterHelper.getPxFromDp(context, 10), 0, 0, 0);
        if (hasLineSpacing) {
            view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing
                    , context.getResources().getDisplayMetrics()), 1);
            view.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(context, 3));
        }
        if (maxLines != -1) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (gravity != -1) {
            view.setGravity(gravity);
        }
        if (setHidden) {
            view.setVisibility(View.GONE);
        }
        if(isAllCaps){
            view.setAllCaps(true);
        }
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(context, colorId));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * String-text variant with no listener and no 10dp left padding; otherwise it runs the same
     * order as the resource-id overload above.
     */
    public static TextView getTextView(Context context, ViewGroup.LayoutParams params, int id, float textSize
            , int colorId, boolean hasLineSpacing, float lineSpacing, int maxLines, int gravity, boolean setHidden
            , String text, String font, boolean isAllCaps) {
        TextView view = new TextView(context);
        view.setId(id);

        view.setTypeface(Utils.getTypeface(context, font));
        if (hasLineSpacing) {
            view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing
                    , context.getResources().getDisplayMetrics()), 1);
            view.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(context, 3));
        }
        if (maxLines != -1) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (gravity != -1) {
            view.setGravity(gravity);
        }
        if (setHidden) {
            view.setVisibility(View.GONE);
        }
        if(isAllCaps){
            view.setAllCaps(true);
        }
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(context, colorId));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setAutoLinkMask(Linkify.ALL);
        view.setLinkTextColor(ContextCompat.getColor(context, colorId));
        view.setLayoutParams(params);
        return view;
    }
}
