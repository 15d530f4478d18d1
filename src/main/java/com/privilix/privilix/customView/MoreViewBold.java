/*
 * Shows body text cut to a line limit, with a "more"/"less" toggle label below it that appears
 * only once the text overflows. The text view reports each measure pass to checkEllipsize, which
 * makes the toggle visible when the laid-out text has more lines than the limit or its last line
 * is ellipsized. Tapping the toggle alternates between open(), which lifts the limit, and close(),
 * which restores it. Body colors come from a color resource passed to the constructor, or else
 * from the client flag. setText collapses the view and hides the toggle, so the overflow check
 * starts again for the new text.
 */
package com.privilix.privilix.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;
import com.privilix.privilix.helpers.Utils;
import com.privilix.privilix.utils.LongLinkMovementMethod;

public class MoreViewBold extends RelativeLayout
{
    private static final int DEFAULT_LINE_COUNT = 6;

    /**
     * Collapsed line limit. The toggle's click handler compares the text view's current max lines
     * to this value to tell collapsed from expanded.
     */
    private int lineCount = DEFAULT_LINE_COUNT;

    private WrapTextViewOwn tvText;
    private TextView tvMoreLess;
    private SpannableStringBuilder text;
    /**
     * Toggle labels for the collapsed and expanded states. They stay null when the XML does not
     * give them, and the setters only take effect at the next open() or close().
     */
    private String textMore, textLess;

    /**
     * Text sizes in sp for the body and for the toggle.
     */
    private float size = 18, sizeMore = 14;
    /**
     * Color resource id for the body text; -1 means none was passed, so the client flag picks the
     * palette instead.
     */
    private int color = -1;

    /**
     * Picks the white palette and the client drawables; otherwise the black palette and the
     * operator drawables are used.
     */
    private boolean client = false;

    public MoreViewBold(Context context)
    {
        super(context);
        init(null);
    }
    public MoreViewBold(Context context, int color)
    {
        super(context);
        // Assigned before init() so that setupViews() sees it when it picks the body colors.
        this.color=color;
        init(null);
    }
    public MoreViewBold(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public MoreViewBold(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        if (attrs != null)
        {
            // Styleable entries are read by index: 1 is the text, 0 the line limit, 5 and 4 the
            // more and less labels, 7 and 6 the two sizes, and 2 the client flag.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MoreViewBold, 0, 0);

            text = SpannableStringBuilder.valueOf(a.getString(1));
            lineCount = a.getInteger(0, DEFAULT_LINE_COUNT);
            textMore = a.getString(5);
            textLess = a.getString(4);
            size = a.getFloat(7, 18);
            sizeMore = a.getFloat(6, 14);

            client = a.getBoolean(2, false);

            a.recycle();
        }

        // Creates the child views first, because setupViews configures and attaches them.
        initViews();
        setupViews();
    }

    private void initViews()
    {
        tvText = new WrapTextViewOwn(getContext());
        tvMoreLess = new TextView(getContext());
    }

    private void setupViews()
    {
        LinearLayout content = new LinearLayout(getContext());
        content.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content.setOrientation(LinearLayout.VERTICAL);

        addView(content);

        Typeface futuraBold = Utils.getTypeface(getContext(), "futurabook.ttf");

        if (color != -1)
        {
            tvText.setTextColor(ContextCompat.getColor(getContext(), color));
            tvText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentRed));
        }
        else
        {
            if (client) {
                tvText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentWhite));
                tvText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentWhite80));
            } else {
                tvText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentBlack));
                tvText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentBlack80));
            }
        }

        // The toggle color follows the client flag alone, even when a body color was passed.
        if (client)
        {
            tvMoreLess.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentWhite));
        }
        else
        {
            tvMoreLess.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentBlack));
        }

        tvText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tvText.setTypeface(futuraBold);
        tvText.setText(text);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tvText.setLongClickable(true);
        tvText.setMovementMethod(LongLinkMovementMethod.getInstance());
        tvText.setMaxLines(lineCount);
        tvText.setSingleLine(false);
        tvText.setIncludeFontPadding(false);
        // The layout is current after each measure, so checkEllipsize can decide then whether the
        // toggle is needed.
        tvText.setOnMeasureListener(view ->
        {
            checkEllipsize();
        });
        content.addView(tvText);

        Typeface futuraBoldBook = Utils.getTypeface(getContext(), "futurabook.ttf");
        LayoutParams moreLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Leaves a 20 dp gap between the text and the toggle.
        moreLayoutParams.topMargin = ConverterHelper.getPxFromDp(tvText.getContext(), 20);
        tvMoreLess.setLayoutParams(moreLayoutParams);
        tvMoreLess.setTypeface(futuraBoldBook);
        // The toggle starts with the more label but no drawable; a drawable appears only once
        // open() or close() has run.
        tvMoreLess.setText(textMore);
        tvMoreLess.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeMore);
        // A max-line value equal to lineCount means collapsed, so the tap expands; any other
        // value, such as Integer.MAX_VALUE after open(), collapses.
        tvMoreLess.setOnClickListener(v ->
        {
            if (tvText != null)
            {
                if (tvText.getMaxLines() == lineCount)
                    open();
                else
                    close();
            }
        });
        // Stays hidden until checkEllipsize finds overflow.
        tvMoreLess.setVisibility(View.GONE);
        content.addView(tvMoreLess);
    }

    /**
     * Only ever reveals the toggle; hiding it again is left to setText.
     */
    private void checkEllipsize()
    {
        if (text == null)
            return;

        Layout layout = tvText.getLayout();
        if (layout != null)
        {
            // The local shadows the field: the local is the laid-out line count and the field is
            // the limit. With a limit of 6, a layout of 8 lines shows the toggle, and so does a
            // 6-line layout whose last line has ellipsized characters.
            int lineCount = layout.getLineCount();
            // Show "more" when the text has more lines than allowed or the last line is ellipsized
            if (lineCount <= this.lineCount && layout.getEllipsisCount(lineCount - 1) <= 0)
                return;

            tvMoreLess.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lifts the limit, switches the toggle to the less label with its client or operator drawable,
     * then calls the listener if one is set.
     */
    private void open()
    {
        if (tvText != null)
            tvText.setMaxLines(Integer.MAX_VALUE);

        if (tvMoreLess != null)
        {
            tvMoreLess.setText(textLess);
            if (client)
            {
                tvMoreLess.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.read_less_client, 0);
            }
            else
            {
                tvMoreLess.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.read_less_operator, 0);
            }
            // Puts a 3 dp gap between the label and the drawable on its right.
            tvMoreLess.setCompoundDrawablePadding(ConverterHelper.getPxFromDp(tvText.getContext(), 3));
        }

        if (onMoreListener != null)
            onMoreListener.onMoreClick();
    }

    /**
     * Restores the line limit and the more label with its drawable; unlike open(), it makes no
     * listener call.
     */
    private void close()
    {
        if (tvText != null)
            tvText.setMaxLines(lineCount);

        if (tvMoreLess != null)
        {
            tvMoreLess.setText(textMore);
            if (client)
            {
                tvMoreLess.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.read_more_client, 0);
            }
            else
            {
                tvMoreLess.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.read_more_operator, 0);
            }
            tvMoreLess.setCompoundDrawablePadding(ConverterHelper.getPxFromDp(tvText.getContext(), 3));
        }
    }

    public void setText(SpannableStringBuilder text)
    {
        // Collapses first so the new text starts at the line limit, then hides the toggle so the
        // next measure decides afresh whether it overflows.
        close();
        if (tvMoreLess != null)
            tvMoreLess.setVisibility(View.GONE);

        if (tvText != null)
        {
            this.text = text;
            tvText.setText(text);
        }
    }

    public void setTextMore(String textMore)
    {
        this.textMore = textMore;
    }

    public void setTextLess(String textLess)
    {
        this.textLess = textLess;
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener l)
    {
        // The text view is long-clickable and has its own movement method, so the listener is set
        // on it as well as on this layout, letting a long press on either reach it.
        if (tvText != null)
            tvText.setOnLongClickListener(l);
        super.setOnLongClickListener(l);
    }

    public WrapTextViewOwn getTextView() { return tvText; }

    public TextView getMoreView() { return tvMoreLess; }


    //region Listeners

    interface OnMoreListener
    {
        void onMoreClick();
    }

    /**
     * open() calls this only when it is non-null.
     */
    private OnMoreListener onMoreListener;

    //endregion
}
