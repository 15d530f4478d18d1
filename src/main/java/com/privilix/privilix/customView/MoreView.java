/*
 * Shows text clipped to a set number of lines, with a toggle label below it that expands the text
 * to full length and collapses it again. Styled attributes or a constructor argument fill the
 * fields. initViews then creates the text view and the toggle, and setupViews stacks them in a
 * vertical LinearLayout, styles them and wires the listeners. Each measure of the text view runs
 * checkEllipsize, which reveals the toggle when the text needs more lines than allowed. A toggle
 * click chooses open or close by comparing the current max lines with lineCount, and setText
 * resets to the collapsed state.
 */
package com.privilix.privilix.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.util.Linkify;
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

/**
 * Custom view to present text content inside a TextView and handle "Read More"
 */
public class MoreView extends RelativeLayout {

    /**
     * Line limit used when no attribute gives one.
     */
    private static final int DEFAULT_LINE_COUNT = 6;
    // region views
    private WrapTextViewOwn tvText;
    private TextView tvMoreLess;
    // endregion

    private int lineCount = DEFAULT_LINE_COUNT;
    /**
     * Color resource id for the body text, or -1 for none, in which case client picks the palette.
     */
    private int color = -1;
    private String text;
    private String textMore;
    private String textLess;
    /**
     * Picks the light (true) or dark (false) text colors and the matching toggle icons.
     */
    private boolean client = false;

    // region listeners
    interface OnMoreListener {
        void onMoreClick();
    }

    private OnMoreListener onMoreListener;
    // endregion

    public MoreView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Only this constructor sets color. With no attributes, the text, the labels and client keep
     * their defaults until the setters are called.
     */
    public MoreView(Context context, int color) {
        super(context);
        this.color = color;
        init(null);
    }

    public MoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MoreView, 0, 0);

            // text
            text = a.getString(R.styleable.MoreView_more_text);
            lineCount = a.getInteger(R.styleable.MoreView_more_line_count, DEFAULT_LINE_COUNT);
            textMore = a.getString(R.styleable.MoreView_more_more_text);
            textLess = a.getString(R.styleable.MoreView_more_less_text);
            client = a.getBoolean(R.styleable.MoreView_client, false);

            a.recycle();
        }
        initViews();
        setupViews();
    }

    private void initViews() {
        tvText = new WrapTextViewOwn(getContext());
        tvMoreLess = new TextView(getContext());
    }

    /**
     * The label is stored for the next open or close, and the label already shown doesn't change.
     */
    public void setTextMore(String textMore) {
        this.textMore = textMore;
    }

    public void setTextLess(String textLess) {
        this.textLess = textLess;
    }

    private void setupViews() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        this.addView(ll);

        Typeface tf = Utils.getTypeface(getContext(), "futurabook.ttf");

        // A given color overrides the client palette for the body text and uses a fixed red accent
        // for links, while the toggle color still follows client.
        if (color != -1) {
            tvText.setTextColor(ContextCompat.getColor(getContext(), color));
            tvText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentRed));
        } else {
            if (client) {
                tvText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentWhite));

                tvText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentWhite80));
            } else {
                tvText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentBlack));

                tvText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentBlack80));
            }
        }

        if (client) {
            tvMoreLess.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentWhite));
        } else {
            tvMoreLess.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccentBlack));
        }

        tvText.setLayoutParams((new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)));
        tvText.setTypeface(tf);
        tvText.setText(text);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        tvText.setLongClickable(true);
        tvText.setAutoLinkMask(Linkify.ALL);
        tvText.setMovementMethod(LongLinkMovementMethod.getInstance());
        tvText.setMaxLines(lineCount);
        tvText.setSingleLine(false);
        tvText.setIncludeFontPadding(false);
        // The measure listener calls checkEllipsize, so the toggle's visibility follows the text
        // as it is actually laid out.
        tvText.setOnMeasureListener(view -> checkEllipsize());
        ll.addView(tvText);

        tf = Utils.getTypeface(getContext(), "futurabook.ttf");

        LayoutParams mLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mLayout.topMargin = ConverterHelper.getPxFromDp(tvText.getContext(), 20);
        tvMoreLess.setLayoutParams(mLayout);
        tvMoreLess.setTypeface(tf);
        // The toggle starts with the more label and no icon. close, which setText calls, adds the
        // icon.
        tvMoreLess.setText(textMore);
        tvMoreLess.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tvMoreLess.setOnClickListener(view -> {
            if (tvText != null) {
                // maxLines equal to lineCount means collapsed, so this click expands. open sets
                // Integer.MAX_VALUE, so the next click collapses.
                if (tvText.getMaxLines() == lineCount) {
                    open();
                } else {
                    close();
                }
            }
        });
        // Stays hidden until checkEllipsize finds text that doesn't fit.
        tvMoreLess.setVisibility(View.GONE);
        ll.addView(tvMoreLess);
    }

    private void checkEllipsize() {
        if (text != null) {
            int lines;
            Layout l = tvText.getLayout();
            if (l != null) {
                int ellipsisCount;
                lines = l.getLineCount();
                // Text that fits in lineCount lines, with no ellipsis on its last line, keeps the
                // toggle hidden. With lineCount 6, a 4-line layout returns here and a 9-line
                // layout shows the toggle. This method only ever shows the toggle, so it stays
                // visible after open for collapsing.
                if (lines <= lineCount) {
                    ellipsisCount = l.getEllipsisCount(lines - 1);
                    if (ellipsisCount <= 0) {
                        return;
                    }
                }
                tvMoreLess.setVisibility(VISIBLE);
            }
        }
    }

    private void open() {
        if (tvText != null) {
            // Unlimited lines show the whole text and make the click handler's next comparison
            // choose close.
            tvText.setMaxLines(Integer.MAX_VALUE);
        }

        if (tvMoreLess != null) {
            tvMoreLess.setText(textLess);
            if (client) {
                tvMoreLess.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.read_less_client, 0);
            } else {
                tvMoreLess.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.read_less_operator, 0);
            }

            tvMoreLess.setCompoundDrawablePadding(ConverterHelper.getPxFromDp(tvText.getContext(), 3));
        }

        // The listener is told only on expand, never on collapse.
        if (onMoreListener != null) {
            onMoreListener.onMoreClick();
        }
    }

    private void close() {
        if (tvText != null) {
            tvText.setMaxLines(lineCount);
        }

        if (tvMoreLess != null) {
            tvMoreLess.setText(textMore);
            if (client) {
                tvMoreLess.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.read_more_client, 0);
            } else {
                tvMoreLess.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.read_more_operator, 0);
            }
            tvMoreLess.setCompoundDrawablePadding(ConverterHelper.getPxFromDp(tvText.getContext(), 3));
        }
    }

    public void setText(String text) {

        // Collapse first so the toggle gets the more label and icon back, then hide it. On the
        // next measure, checkEllipsize decides whether the new text needs the toggle.
        close();
        if (tvMoreLess != null) {
            tvMoreLess.setVisibility(GONE);
        }
        if (tvText != null) {
            this.text = text;
            tvText.setText(this.text);
        }
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener listener) {
        // tvText is long-clickable and takes long presses on itself, so the listener goes on it as
        // well as on this layout.
        if (tvText != null) {
            tvText.setOnLongClickListener(listener);
        }
        super.setOnLongClickListener(listener);
    }

    public WrapTextViewOwn getTextView() {
        return tvText;
    }

    public TextView getMoreView() {
        return tvMoreLess;
    }
}
