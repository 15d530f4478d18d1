/*
 * Builds Android view trees in code for list rows, image pages, compilation cards, filter rows,
 * tab bars and dim-backed dialogs, each returned by a static factory method. Every public method
 * creates a root container and gives it layout params whose sizes and margins come from
 * ConverterHelper.getPxFromDp. It then adds children from private helpers in a fixed order: that
 * order sets stacking in a FrameLayout and top-to-bottom or left-to-right placement in a
 * LinearLayout. Most children get fixed resource ids so callers can find them later and fill in
 * text, images or checked state. The class keeps no fields, and each call returns new views that
 * are not yet attached to a parent.
 */
package com.privilix.privilix.customView.appViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.TouchImageView;
import com.privilix.privilix.customView.chatViews.ChatMainViews;
import com.privilix.privilix.helpers.ConverterHelper;
import com.privilix.privilix.helpers.Utils;

/**
 * Every member is static and no field exists, so calls never share state; RtlHardcoded is
 * suppressed on many methods to silence lint's warning about left/right-specific gravity and
 * margins.
 */
public class CommonViews {

    /**
     * Full-width rule with id R.id.view; its height is ConverterHelper.getPxFromDp(mContext, 1),
     * and its LinearLayout.LayoutParams suit the LinearLayout parents that every caller in this
     * class adds it to.
     */
    @SuppressLint("RtlHardcoded")
    public static View getSeparatorView(Context mContext) {

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        ConverterHelper.getPxFromDp(mContext, 1));

        View view = new View(mContext);
        view.setId(R.id.view);
        view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorGraySeparator));
        view.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * leftPadding and rightPadding are applied as left and right margins of the line, not as
     * padding, so they shorten the drawn line instead of insetting inside it; getFilterGroupItem,
     * for example, passes 28 and 16, leaving getPxFromDp(28) of space before the line and
     * getPxFromDp(16) after it.
     */
    @SuppressLint("RtlHardcoded")
    public static View getSeparatorView(Context mContext, int leftPadding, int rightPadding) {

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        ConverterHelper.getPxFromDp(mContext, 1));
        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, leftPadding);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, rightPadding);

        View view = new View(mContext);
        view.setId(R.id.view);
        view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorGraySeparator));
        view.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * All four values become margins through the helper, so top and bottom add empty space around
     * the thin line; unlike the other two overloads this one never calls setId, so a lookup by
     * R.id.view will not find a separator made here.
     */
    @SuppressLint("RtlHardcoded")
    public static View getSeparatorView(Context mContext, int leftPadding, int rightPadding, int topPadding, int bottomPadding) {

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        ConverterHelper.getPxFromDp(mContext, 1));
        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, leftPadding);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, rightPadding);
        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, bottomPadding);
        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, topPadding);

        View view = new View(mContext);
        view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorGraySeparator));
        view.setLayoutParams(layoutParams);

        return view;
    }


    /*
    Empty list view
     */
    public static LinearLayout getEmptyItem(Context mContext) {
        // Root fills the parent both ways and centers its children horizontally; the placeholder
        // icon is added before the message text so the icon sits on top, and the ids
        // R.id.ll_search, R.id.iv_image and R.id.tv_text are the handles a caller uses to reach
        // the parts.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setId(R.id.ll_search);
        mainLL.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getEmptyImage(mContext));
        mainLL.addView(getEmptyText(mContext));

        return mainLL;
    }

    /**
     * Square icon of getPxFromDp(45) per side, pushed down by a top margin of getPxFromDp(50);
     * MainViews.getImageView receives R.drawable.icon_nophoto together with id R.id.iv_image.
     */
    private static ImageView getEmptyImage(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ConverterHelper.getPxFromDp(mContext, 45),
                        ConverterHelper.getPxFromDp(mContext, 45));

        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 50);

        return MainViews.getImageView(mContext,
                layoutParams,
                R.id.iv_image,
                R.drawable.icon_nophoto);
    }

    /**
     * Full-width message with side margins of getPxFromDp(40), so the text is confined to the
     * width left between them; the helper is called with float values 13.4f and 50.0f here, and
     * Gravity.CENTER goes to MainViews.getTextView with the futurabook.ttf font name.
     */
    private static TextView getEmptyText(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 40);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 40);
        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 13.4f);
        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 50.0f);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.tv_text,
                18,
                R.color.colorAccentBlack,
                false,
                0,
                -1,
                Gravity.CENTER,
                false,
                -1,
                "futurabook.ttf",
                false);
    }


    /*
    Country select item
     */
    public static LinearLayout getCountryItem(Context mContext) {
        // Row for one country: a vertical block inset getPxFromDp(16) on each side, holding the
        // text-and-checkbox row first and the separator second, so the line is drawn under the row
        // and shares its side insets.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 16);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 16);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getCountryContent(mContext));
        // Uses the no-margin separator overload, so the line spans exactly the block's inset
        // width.
        mainLL.addView(getSeparatorView(mContext));

        return mainLL;
    }

    /**
     * Horizontal row; the text is added before the checkbox, so in left-to-right order the
     * checkbox sits at the right end.
     */
    private static LinearLayout getCountryContent(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setOrientation(LinearLayout.HORIZONTAL);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getCountryText(mContext));
        mainLL.addView(getCountryCheckbox(mContext));

        return mainLL;
    }

    /**
     * Textless checkbox whose background is cleared and whose button image is
     * R.drawable.selector_hotels_sort, so both checked and unchecked looks come from that
     * selector; R.id.checkbox is the same id the filter rows below use, so code reading any of
     * these rows finds the box the same way.
     */
    private static CheckBox getCountryCheckbox(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        CheckBox checkBox = new CheckBox(mContext);
        checkBox.setId(R.id.checkbox);
        checkBox.setBackground(null);
        checkBox.setButtonDrawable(R.drawable.selector_hotels_sort);
        checkBox.setLayoutParams(layoutParams);

        return checkBox;
    }

    /**
     * The fixed height of getPxFromDp(55) sets the height of the whole country row, since the
     * checkbox only wraps its content.
     */
    private static TextView getCountryText(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        ConverterHelper.getPxFromDp(mContext, 55));

        // MATCH_PARENT width plus weight 1: the horizontal LinearLayout first measures the text at
        // full width, then takes the overflow caused by the checkbox back from the weighted text,
        // so the checkbox keeps its own width at the row end.
        layoutParams.weight = 1;

        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.text_country,
                18,
                R.color.colorAccentBlack,
                false,
                0,
                -1,
                Gravity.CENTER_VERTICAL | Gravity.START,
                false,
                -1,
                "futurabook.ttf",
                false);
    }


    /*
    Image and progress item
     */
    public static FrameLayout getImageAndProgressItem(Context mContext, int colorId) {
        // Frame around a single pager image; the only child added is the image, so no progress
        // view is part of this tree.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout mainLayout = new FrameLayout(mContext);
        // colorId goes to setBackgroundResource, so it must be a resource id such as a color or
        // drawable resource, not a packed color value; 0 leaves the frame without a background.
        mainLayout.setBackgroundResource(colorId);
        mainLayout.setLayoutParams(layoutParams);

        mainLayout.addView(getPagerImage(mContext));

        return mainLayout;
    }

    /**
     * Hotel image and progress item
     */
    public static FrameLayout getHotelImageAndProgressItem(Context mContext) {
        // FrameLayout draws children in add order, so the progress bar added second is drawn over
        // the hotel image; swapping the two addView calls would hide the bar behind the image.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout mainLayout = new FrameLayout(mContext);
        mainLayout.setLayoutParams(layoutParams);

        mainLayout.addView(getHotelImage(mContext));
        // The value getPxFromDp(30) is passed to ChatMainViews.getProgressBar for this bar.
        mainLayout.addView(ChatMainViews.getProgressBar(mContext, ConverterHelper.getPxFromDp(mContext, 30)));

        return mainLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static ImageView getPagerImage(Context mContext) {
        // Height starts at 0 and the image is centered in the frame; the id R.id.iv_content is
        // shared with the hotel and compilation images, so holders reach the picture of any of
        // these items the same way.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0);

        layoutParams.gravity = Gravity.CENTER;

        // Passes 0, 1.4f and MATCH_PARENT to MainViews.getMediaImageView, where getImage passes
        // getPxFromDp(10) and 1.73f in the same positions.
        return MainViews.getMediaImageView(mContext,
                R.id.iv_content,
                0,
                1.4f,
                layoutParams,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    @SuppressLint("RtlHardcoded")
    private static ImageView getHotelImage(Context mContext) {
        // Uses the getMediaImageView overload taking a drawable resource and a float, here
        // R.drawable.balloon_bg_hotel_item_image and 1.75f, rather than the two-int form used by
        // getPagerImage and getImage.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0);

        layoutParams.gravity = Gravity.CENTER;

        return MainViews.getMediaImageView(mContext,
                R.id.iv_content,
                layoutParams,
                R.drawable.balloon_bg_hotel_item_image,
                1.75f);
    }


    @SuppressLint("RtlHardcoded")
    private static ImageView getImage(Context mContext) {
        // Only getCompilationItem uses this image; it has the same call shape as getPagerImage,
        // differing by getPxFromDp(10) in place of 0 and 1.73f in place of 1.4f.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0);

        layoutParams.gravity = Gravity.CENTER;

        return MainViews.getMediaImageView(mContext,
                R.id.iv_content,
                ConverterHelper.getPxFromDp(mContext, 10),
                1.73f,
                layoutParams,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }


    /**
     * Frame that fills its parent in both directions and holds one TouchImageView as its only
     * child.
     */
    public static FrameLayout getTouchImageAndProgressItem(Context mContext) {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        FrameLayout mainLayout = new FrameLayout(mContext);
        mainLayout.setLayoutParams(layoutParams);

        mainLayout.addView(getTouchImage(mContext));

        return mainLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static ImageView getTouchImage(Context mContext) {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        // The TouchImageView is returned as ImageView, so a caller needing its own methods must
        // cast the view found under R.id.iv_image.
        ImageView imageView = new TouchImageView(mContext);
        imageView.setId(R.id.iv_image);
        imageView.setLayoutParams(layoutParams);

        return imageView;
    }



    /*
    Compilation item
     */
    public static FrameLayout getCompilationItem(Context mContext) {
        // Compilation card: a FrameLayout stacking three full-size layers in add order, so the
        // icon and title layer is drawn above the overlay and the overlay above the picture;
        // margins of getPxFromDp(8) on left, right and bottom with no top margin mean stacked
        // cards are separated by the bottom margin alone.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 8);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 8);
        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 8);

        FrameLayout mainLayout = new FrameLayout(mContext);
        mainLayout.setId(R.id.rl_content);
        mainLayout.setLayoutParams(layoutParams);

        // Image first, overlay second, info third; moving the overlay after the info layer would
        // draw it over the icon and title.
        mainLayout.addView(getImage(mContext));
        mainLayout.addView(getCompilationForeground(mContext));
        mainLayout.addView(getLayoutCompilationInfo(mContext));

        return mainLayout;
    }

    /**
     * Overlay layer that draws only the ballon_bg_compilation foreground; since FrameLayout does
     * not accept LinearLayout.LayoutParams as its own, addView converts them to FrameLayout
     * params, which keeps the MATCH_PARENT sizes used here.
     */
    private static FrameLayout getCompilationForeground(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        FrameLayout foregroundLayout = new FrameLayout(mContext);
        // The overlay drawable is set as this layout's foreground, drawn over the compilation
        // image.
        foregroundLayout.setForeground(ContextCompat.getDrawable
                (mContext, R.drawable.ballon_bg_compilation));
        foregroundLayout.setLayoutParams(layoutParams);

        return foregroundLayout;
    }

    /**
     * Full-size transparent layer whose two children are placed only by their own gravity, not
     * relative to each other, so a tall title anchored at the bottom can grow upward over the icon
     * strip.
     */
    private static FrameLayout getLayoutCompilationInfo(Context mContext) {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        FrameLayout mainLayout = new FrameLayout(mContext);
        mainLayout.setLayoutParams(layoutParams);

        mainLayout.addView(getLayoutCompilationIcon(mContext));
        mainLayout.addView(getCompilationName(mContext));

        return mainLayout;
    }

    /**
     * Full-width strip at the card top, getPxFromDp(16) below its edge, with the ring drawable as
     * background; FrameLayout takes the larger of the icon's height and the background's minimum
     * height as the strip's wrap-content height.
     */
    private static FrameLayout getLayoutCompilationIcon(Context mContext) {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.TOP;
        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 16);

        FrameLayout mainLayout = new FrameLayout(mContext);
        // The ring background is drawn across the whole strip's bounds, while the icon inside is
        // centered within it.
        mainLayout.setBackgroundResource(R.drawable.restaurants_compilations_ring);
        mainLayout.setLayoutParams(layoutParams);

        mainLayout.addView(getCompilationIcon(mContext));

        return mainLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static ImageView getCompilationIcon(Context mContext) {
        // Square view of getPxFromDp(47) centered in the ring strip; no drawable is set here, so
        // the icon must be loaded into R.id.iv_icon by the caller.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ConverterHelper.getPxFromDp(mContext, 47),
                        ConverterHelper.getPxFromDp(mContext, 47));

        layoutParams.gravity = Gravity.CENTER;

        ImageView mImageView = new ImageView(mContext);
        mImageView.setId(R.id.iv_icon);
        mImageView.setLayoutParams(layoutParams);

        return mImageView;
    }

    @SuppressLint("RtlHardcoded")
    private static TextView getCompilationName(Context mContext) {
        // Title anchored to the card bottom with getPxFromDp(16) inset on left, right and bottom;
        // R.id.tv_compilations is the handle for setting the name.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 16);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 16);
        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 16);

        // Passes 20, the color color_white_ffffff and 3 in the eighth position, where most other
        // calls in this class pass -1.
        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.tv_compilations,
                20,
                R.color.color_white_ffffff,
                false,
                0,
                3,
                Gravity.BOTTOM | Gravity.LEFT,
                false,
                -1,
                "futurabook.ttf",
                false);
    }


    /*
    Age filer item group
     */
    @SuppressLint("RtlHardcoded")
    public static LinearLayout getAgeFilterGroupItem(Context mContext) {
        // Age filter block: the text-and-checkbox row followed by a separator, both indented
        // together by 32 on the left and 16 on the right through the helper, so the line starts
        // under the row's text rather than at the screen edge.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.gravity = Gravity.LEFT;
        linearLayoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 16);
        linearLayoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 32);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setGravity(Gravity.LEFT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getLayoutFilterAgeTextCheckbox(mContext));
        linearLayout.addView(getSeparatorView(mContext));

        return linearLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static LinearLayout getLayoutFilterAgeTextCheckbox(Context mContext) {
        // Horizontal row padded getPxFromDp(12) above and below, so the spacing sits inside the
        // row and is part of its height; the text is added before the checkbox, placing the box at
        // the right end.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(0, ConverterHelper.getPxFromDp(mContext, 12),
                0, ConverterHelper.getPxFromDp(mContext, 12));
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getAgeText(mContext));
        linearLayout.addView(getAgeCheckbox(mContext));

        return linearLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static TextView getAgeText(Context mContext) {
        // Same weight arrangement as getCountryText: MATCH_PARENT width with weight 1, so the text
        // gives up exactly the checkbox's width and the box stays at the row end; R.id.tv_name is
        // the lookup id.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.START;
        layoutParams.weight = 1;

        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.tv_name,
                14,
                R.color.colorAccentBlack,
                false,
                0,
                -1,
                Gravity.LEFT,
                false,
                -1,
                "futurabook.ttf",
                false);
    }

    @SuppressLint("RtlHardcoded")
    private static CheckBox getAgeCheckbox(Context mContext) {
        // Checkbox styled as a label with its own 14 sp text, the futurabook.ttf typeface from
        // Utils.getTypeface and a color state list; its button image comes from the same selector
        // as the country checkbox.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.START;

        CheckBox checkBox = new CheckBox(mContext);
        checkBox.setId(R.id.checkbox);
        checkBox.setGravity(Gravity.LEFT);
        checkBox.setBackground(null);
        // View.setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so calling it on older
        // devices would fail with NoSuchMethodError; there only Gravity.LEFT applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBox.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        checkBox.setButtonDrawable(R.drawable.selector_hotels_sort);
        // With LAYOUT_DIRECTION_RTL a CompoundButton draws its button drawable on the right and
        // places its text to the left of it; this call is likewise guarded because
        // setLayoutDirection first appears in API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        checkBox.setTypeface(Utils.getTypeface(mContext, "futurabook.ttf"));
        // A color state list instead of a single color, so the label color can change with the
        // view state as R.color.filter_text_color_selector defines; getFilterGroupChecked uses one
        // fixed color instead.
        checkBox.setTextColor(ContextCompat.getColorStateList(mContext, R.color.filter_text_color_selector));
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        checkBox.setLayoutParams(layoutParams);

        return checkBox;
    }


    /*
    Genres filer item group
     */
    @SuppressLint("RtlHardcoded")
    public static LinearLayout getGenresFilterGroupItem(Context mContext) {
        // Same block as the age filter (32 left, 16 right, row then separator), but its row holds
        // only the self-labelled checkbox from getFilterGroupChecked, with no separate text view.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.gravity = Gravity.LEFT;
        linearLayoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 16);
        linearLayoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 32);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setGravity(Gravity.LEFT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getLayoutFilterGenreTextCheckbox(mContext));
        linearLayout.addView(getSeparatorView(mContext));

        return linearLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static LinearLayout getLayoutFilterGenreTextCheckbox(Context mContext) {
        // Unlike the general filter row, this row has no margins of its own; all indentation comes
        // from the enclosing block.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setPadding(0, ConverterHelper.getPxFromDp(mContext, 12),
                0, ConverterHelper.getPxFromDp(mContext, 12));
        linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getFilterGroupChecked(mContext));

        return linearLayout;
    }

    /*
    Filter item group
     */
    @SuppressLint("RtlHardcoded")
    public static LinearLayout getFilterGroupItem(Context mContext) {
        // General filter block with an opaque colorAccentWhite background; the block spans the
        // full width while the inset sits on the inner row.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccentWhite));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getLayoutFilterTextCheckbox(mContext));
        // The separator's margins of 28 and 16 against the row's 32 and 16 make the line start 4
        // helper units left of the row content and end flush with it on the right.
        linearLayout.addView(getSeparatorView(mContext, 28, 16));

        return linearLayout;
    }

    private static LinearLayout getLayoutFilterTextCheckbox(Context mContext) {
        // Row with its own left margin of getPxFromDp(32), right margin of getPxFromDp(16) and
        // getPxFromDp(12) vertical padding, holding only the checkbox; it uses
        // Gravity.CENTER_VERTICAL without LEFT.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 32);
        linearLayoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 16);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setPadding(0, ConverterHelper.getPxFromDp(mContext, 12),
                                0, ConverterHelper.getPxFromDp(mContext, 12));
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getFilterGroupChecked(mContext));

        return linearLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static TextView getFilterGroupChecked(Context mContext) {
        // The declared return type is TextView although the object is a CheckBox; CheckBox extends
        // TextView, so callers needing isChecked must cast the view found under R.id.checkbox.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.gravity = Gravity.START;
        // MATCH_PARENT width with weight 1 lets the checkbox fill the row alone, so with the RTL
        // direction set below, the box lands at the row's right edge and its touch area spans the
        // row width.
        linearLayoutParams.weight = 1;

        CheckBox checkBox = new CheckBox(mContext);
        checkBox.setId(R.id.checkbox);
        checkBox.setGravity(Gravity.LEFT);
        checkBox.setBackground(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBox.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        checkBox.setButtonDrawable(R.drawable.selector_hotels_sort);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        checkBox.setTypeface(Utils.getTypeface(mContext, "futurabook.ttf"));
        // A fixed colorAccentBlack, unlike the state list of the age checkbox, so the label color
        // stays the same when checked.
        checkBox.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentBlack));
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        checkBox.setLayoutParams(linearLayoutParams);

        return checkBox;
    }

    /*
    Search item
     */
    public static LinearLayout getSearchItem(Context mContext) {
        // Search result row: a vertical block inset getPxFromDp(16) on each side, holding the
        // name-and-address block and then a separator sharing those insets.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 16);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 16);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getLayoutSearch(mContext));
        mainLL.addView(getSeparatorView(mContext));

        return mainLL;
    }

    private static LinearLayout getLayoutSearch(Context mContext) {
        // getPxFromDp(8) above and below is set as margins, so the separator added after this
        // block in getSearchItem sits 8 helper units below the address.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 8);
        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 8);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getSearchName(mContext));
        mainLL.addView(getSearchAddress(mContext));

        return mainLL;
    }

    private static TextView getSearchName(Context mContext) {
        // The getPxFromDp(3) bottom margin is the only gap between name and address; -1 goes in
        // the ninth argument, where other calls in this class pass a Gravity constant.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 3);

        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.tv_name,
                16,
                R.color.colorAccentBlack,
                false,
                0,
                -1,
                -1,
                false,
                -1,
                "futurabook.ttf",
                false);
    }

    private static TextView getSearchAddress(Context mContext) {
        // Differs from the name text only by id R.id.tv_address, the number 12 instead of 16, the
        // colorAccentGreyText color and the missing bottom margin.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.tv_address,
                12,
                R.color.colorAccentGreyText,
                false,
                0,
                -1,
                -1,
                false,
                -1,
                "futurabook.ttf",
                false);
    }


    /**
     * Wraps the single request row in a vertical LinearLayout with no margins and no other
     * children.
     */
    public static LinearLayout getCommonRequestItem(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getLayoutCommonRequest(mContext));

        return mainLL;
    }

    private static LinearLayout getLayoutCommonRequest(Context mContext) {
        // Horizontal row with getPxFromDp(16) above and below; the short dash comes first and the
        // request text second.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 16);
        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 16);

        LinearLayout mainLL = new LinearLayout(mContext);
        mainLL.setOrientation(LinearLayout.HORIZONTAL);
        mainLL.setLayoutParams(layoutParams);

        mainLL.addView(getCommonRequestView(mContext));
        mainLL.addView(getCommonRequestName(mContext));

        return mainLL;
    }

    private static View getCommonRequestView(Context mContext) {
        // Short dash getPxFromDp(12) wide and getPxFromDp(1) tall in color_b5b9c9_20; the row sets
        // no gravity, so without the top margin of getPxFromDp(10) the dash would sit at the very
        // top of the row.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ConverterHelper.getPxFromDp(mContext, 12),
                        ConverterHelper.getPxFromDp(mContext, 1));

        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 11);
        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 10);

        View view = new View(mContext);
        view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_b5b9c9_20));
        view.setLayoutParams(layoutParams);

        return view;
    }

    private static TextView getCommonRequestName(Context mContext) {
        // Width 0 with weight 1 gives the text all width left after the dash and the margins: on a
        // row 360 units wide, the text gets 360 − (11 + 12) − (11 + 11) = 315 units.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 11);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 11);
        layoutParams.weight = 1;

        return MainViews.getLightTextView(mContext,
                layoutParams,
                R.id.tv_common_requests,
                12.7f,
                R.color.color_000105,
                false);
    }


    /*
    Tabs radio buttons
     */
    public static FrameLayout getTabsItem(Context mContext, int radioGroupId, int firstTabTextId, int secondTabTextId) {
        // Centered wrap-content frame around the tab group; the caller picks radioGroupId so two
        // tab bars on one screen have distinct ids, and passes string resource ids for the two
        // labels.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;

        FrameLayout mainLayout = new FrameLayout(mContext);
        mainLayout.setLayoutParams(layoutParams);

        mainLayout.addView(getRadioGroupTabs(mContext, radioGroupId, firstTabTextId, secondTabTextId));

        return mainLayout;
    }

    private static RadioGroup getRadioGroupTabs(Context mContext, int radioGroupId, int firstTabTextId, int secondTabTextId) {
        // Horizontal group of two buttons, R.id.rb_first checked and R.id.rb_second unchecked;
        // RadioGroup keeps at most one child checked and records an already checked child's id
        // when it is added, so getCheckedRadioButtonId reports R.id.rb_first right after
        // construction.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;

        RadioGroup mRadioGroup = new RadioGroup(mContext);
        mRadioGroup.setId(radioGroupId);
        mRadioGroup.setGravity(Gravity.CENTER);
        mRadioGroup.setOrientation(RadioGroup.HORIZONTAL);
        mRadioGroup.setLayoutParams(layoutParams);

        // Each button gets its id inside getRadioButton before addView, because the group reads
        // the id at add time and assigns one of its own to a child that has none.
        mRadioGroup.addView(getRadioButton(mContext, R.id.rb_first, firstTabTextId, true));
        mRadioGroup.addView(getRadioButton(mContext, R.id.rb_second, secondTabTextId, false));

        return mRadioGroup;
    }

    private static RadioButton getRadioButton(Context mContext, int radioButtonId, int radioButtonTextId, boolean checked) {
        // Fixed height of getPxFromDp(35) with getPxFromDp(8) on each side, so the two tabs sit 8
        // + 8 = 16 helper units apart.
        android.widget.RadioGroup.LayoutParams layoutParams =
                new android.widget.RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        ConverterHelper.getPxFromDp(mContext, 35));

        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 8);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 8);

        RadioButton radioButton = new RadioButton(mContext);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setTypeface(Utils.getTypeface(mContext, "futurabook.ttf"));
        radioButton.setId(radioButtonId);
        radioButton.setBackground(null);
        radioButton.setPadding(0, 0, 0, ConverterHelper.getPxFromDp(mContext, 3));
        // The default radio circle is replaced by R.drawable.sub_category_background_selector and
        // the background is cleared, so a tab's checked look comes from that selector and its text
        // color from R.color.text_color_selector.
        radioButton.setButtonDrawable(R.drawable.sub_category_background_selector);
        // radioButtonTextId must be a string resource id; getString throws
        // Resources.NotFoundException for an id that is not one.
        radioButton.setText(mContext.getString(radioButtonTextId));
        radioButton.setTextColor(ContextCompat.getColorStateList(mContext, R.color.text_color_selector));
        // The text size is in sp, so it follows the system font scale while the button height
        // stays fixed at 35 units.
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.7f);
        radioButton.setChecked(checked);
        radioButton.setLayoutParams(layoutParams);

        return radioButton;
    }

    /**
     * Standalone centered label with View.NO_ID, so it cannot be found by id and is reached only
     * through the returned reference.
     */
    public static TextView getTabName(Context mContext) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;

        return MainViews.getTextView(mContext,
                layoutParams,
                View.NO_ID,
                16,
                R.color.colorAccentBlack,
                false,
                0,
                -1,
                Gravity.CENTER,
                false,
                -1,
                "futurabook.ttf",
                false);
    }


    /*
    Dialog items
     */
    public static LinearLayout getCallDialogItem(Context mContext) {
        // Full-size dim layer in colorAccentBlack40 that centers the dialog card and then adds a
        // second action row outside the card. The tree therefore holds two views with id
        // R.id.ll_action and two each of R.id.btn_positive and R.id.btn_negative; findViewById on
        // the root returns the first match in child order, which is the set inside the card.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        linearLayoutParams.gravity = Gravity.CENTER;

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccentBlack40));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getLayoutDialogItem(mContext));
        linearLayout.addView(getLayoutCallAction(mContext));

        return linearLayout;
    }

    public static LinearLayout getDialogItem(Context mContext) {
        // Same dim full-size layer as getCallDialogItem but holding only the card, so
        // R.id.ll_action, R.id.btn_positive and R.id.btn_negative each appear once.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        linearLayoutParams.gravity = Gravity.CENTER;

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccentBlack40));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getLayoutDialogItem(mContext));

        return linearLayout;
    }

    private static LinearLayout getLayoutDialogItem(Context mContext) {
        // The card: wrap-content size, getPxFromDp(50) from each side and
        // R.drawable.ballon_bg_weather behind it; the title block is added before the action row,
        // so the buttons appear under the title, and R.id.ll_dialog identifies the card.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // In a vertical parent only the horizontal part of this gravity takes effect; the card's
        // vertical centering comes from the parent's own setGravity(Gravity.CENTER).
        linearLayoutParams.gravity = Gravity.CENTER;
        linearLayoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 50);
        linearLayoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 50);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // setMinimumWidth keeps the card at least getPxFromDp(210) wide even when its content is
        // narrower.
        linearLayout.setMinimumWidth(ConverterHelper.getPxFromDp(mContext, 210));
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setId(R.id.ll_dialog);
        linearLayout.setBackgroundResource(R.drawable.ballon_bg_weather);
        // Padding order is left, top, right, bottom: 18, 20, 18 and 10 through the helper, so the
        // top inset is larger than the bottom one.
        linearLayout.setPadding(ConverterHelper.getPxFromDp(mContext, 18),
                ConverterHelper.getPxFromDp(mContext, 20),
                ConverterHelper.getPxFromDp(mContext, 18),
                ConverterHelper.getPxFromDp(mContext, 10));
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getLayoutTitle(mContext));
        linearLayout.addView(getLayoutAction(mContext));

        return linearLayout;
    }

    private static LinearLayout getLayoutTitle(Context mContext) {
        // Full-width vertical block with the image above the title text.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getDialogImage(mContext));
        linearLayout.addView(getDialogTitle(mContext));

        return linearLayout;
    }

    private static ImageView getDialogImage(Context mContext) {
        // Wrap-content image with getPxFromDp(10) above and below, centered horizontally; -1 goes
        // in the slot where getEmptyImage passes a drawable, so the picture must be set through
        // R.id.iv_title.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 10);
        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 10);
        layoutParams.gravity = Gravity.CENTER;

        return MainViews.getImageView(mContext,
                layoutParams,
                R.id.iv_title,
                -1);
    }

    private static TextView getDialogTitle(Context mContext) {
        // Title with a getPxFromDp(9) gap below it and 16 on each side; it is the only getTextView
        // call here with true in the sixth position and -2 in the seventh, where all the others
        // pass false and 0.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 9);

        layoutParams.leftMargin = ConverterHelper.getPxFromDp(mContext, 16);
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(mContext, 16);

        layoutParams.gravity = Gravity.CENTER;

        return MainViews.getTextView(mContext,
                layoutParams,
                R.id.tv_title,
                18,
                R.color.colorAccentBlack,
                true,
                -2,
                -1,
                Gravity.CENTER,
                false,
                -1,
                "futurabook.ttf",
                false);
    }

    @SuppressLint("RtlHardcoded")
    private static LinearLayout getLayoutCallAction(Context mContext) {
        // Full-width centered row placed below the card, with margins of getPxFromDp(6) above and
        // getPxFromDp(23) below; it reuses R.id.ll_action and both button ids from the row inside
        // the card.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER;
        linearLayoutParams.topMargin = ConverterHelper.getPxFromDp(mContext, 6);
        linearLayoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 23);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setId(R.id.ll_action);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(linearLayoutParams);

        // The positive button is added first, so it sits left of the negative one.
        linearLayout.addView(getDialogButtonName(mContext, R.id.btn_positive));
        linearLayout.addView(getDialogButtonName(mContext, R.id.btn_negative));

        return linearLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static LinearLayout getLayoutAction(Context mContext) {
        // Action row inside the card with only a getPxFromDp(8) bottom margin; Gravity.CENTER
        // keeps the two buttons centered when the row is wider than they are.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER;

        linearLayoutParams.bottomMargin = ConverterHelper.getPxFromDp(mContext, 8);

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setId(R.id.ll_action);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.addView(getDialogButtonName(mContext, R.id.btn_positive));
        linearLayout.addView(getDialogButtonName(mContext, R.id.btn_negative));

        return linearLayout;
    }

    @SuppressLint("RtlHardcoded")
    private static TextView getDialogButtonName(Context mContext, int textViewId) {
        // Both dialog buttons are text views built here, told apart only by textViewId;
        // wrap-content params without margins leave any spacing between them to the view itself.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // This call alone adds a fourteenth argument, 15, and passes true in the tenth and
        // thirteenth positions, where all other getTextView calls in this class pass false.
        return MainViews.getTextView(mContext,
                layoutParams,
                textViewId,
                14,
                R.color.colorAccentBlack,
                false,
                0,
                -1,
                Gravity.CENTER,
                true,
                -1,
                "futurabook.ttf",
                true,
                15);
    }

    /**
     * Each call builds a new list from two mutually exclusive specs: the negated state_selected
     * matches any state set without selected, and the plain one matches when selected is present.
     * ColorStateList returns the color of the first spec that matches, so a selected view gets
     * colorAccentWhite and any other gets colorAccentBlack; no view in this class applies it.
     */
    public static ColorStateList getColorStateList(Context mContext) {
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_selected}, // not selected
                new int[]{android.R.attr.state_selected}  // selected
        };
        final int[] colors = new int[]{
                ContextCompat.getColor(mContext, R.color.colorAccentBlack),
                ContextCompat.getColor(mContext, R.color.colorAccentWhite)
        };
        return new ColorStateList(states, colors);
    }
}
