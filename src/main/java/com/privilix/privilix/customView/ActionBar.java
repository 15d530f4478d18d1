package com.privilix.privilix.customView;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.KeyboardHelper;

/**
 * The app's own action bar, built into a screen's ll_action_bar container: a title with a status
 * line, a home button, three action slots and a text button (exit), a search mode that reports
 * each change of its text, the two-tab category row rg_category (rb_first, rb_second; hidden until
 * a screen shows it) and a bottom line. A slot given icon 0 is hidden and loses its listener.
 * Building a new bar over the same container replaces the old one.
 */
public class ActionBar {

    /** Receives the search text as it changes; onLeft/onRight step through the found items. */
    public interface OnSearchChange {
        void onChange(String string);

        void onLeft();

        void onRight();
    }

    private final FrameLayout container;
    private final View titleBlock;
    private final TextView tvTitle;
    private final TextView tvStatus;
    private final View llSearch;
    private final EditText etSearch;
    private final ImageView ivSearchClear;
    private final TextView tvSearchCancel;
    private final TextView tvExit;
    private final ImageView ivHome;
    private final ImageView ivFirst;
    private final ImageView ivSecond;
    private final ImageView ivThird;
    private final View vBottom;
    private TextWatcher searchWatcher;

    public ActionBar(FrameLayout container) {
        this.container = container;
        container.removeAllViews();
        View root = LayoutInflater.from(container.getContext()).inflate(R.layout.action_bar, container, true);
        titleBlock = root.findViewById(R.id.ab_title_block);
        tvTitle = root.findViewById(R.id.ab_title);
        tvStatus = root.findViewById(R.id.ab_status);
        llSearch = root.findViewById(R.id.ab_search);
        etSearch = root.findViewById(R.id.etSearch);
        ivSearchClear = root.findViewById(R.id.ab_search_clear);
        tvSearchCancel = root.findViewById(R.id.ab_search_cancel);
        tvExit = root.findViewById(R.id.ab_exit);
        ivHome = root.findViewById(R.id.ab_home);
        ivFirst = root.findViewById(R.id.ab_action_first);
        ivSecond = root.findViewById(R.id.ab_action_second);
        ivThird = root.findViewById(R.id.ab_action_third);
        vBottom = root.findViewById(R.id.ab_bottom);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitle(int titleRes) {
        tvTitle.setText(titleRes);
    }

    public void setTitleIsVisible() {
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void hideStatus() {
        tvStatus.setVisibility(View.GONE);
    }

    public void hideBottomView() {
        vBottom.setVisibility(View.GONE);
    }

    public void showActionBar() {
        container.setVisibility(View.VISIBLE);
    }

    public void hideActionBar() {
        container.setVisibility(View.GONE);
    }

    public void setHomeListener(int iconRes, View.OnClickListener listener) {
        setSlot(ivHome, iconRes, listener);
    }

    public void setActionFirstListener(int iconRes, View.OnClickListener listener) {
        setSlot(ivFirst, iconRes, listener);
    }

    public void setActionSecondListener(int iconRes, View.OnClickListener listener) {
        setSlot(ivSecond, iconRes, listener);
    }

    public void setActionThirdListener(int iconRes, View.OnClickListener listener) {
        setSlot(ivThird, iconRes, listener);
    }

    /** A text button at the end of the bar; an empty or null text hides it. */
    public void setExitListener(String text, View.OnClickListener listener) {
        boolean visible = text != null && !text.isEmpty();
        tvExit.setText(text);
        tvExit.setOnClickListener(visible ? listener : null);
        tvExit.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Clears the home button, the three action slots and the exit button. */
    public void setAllActionListener() {
        setSlot(ivHome, 0, null);
        setSlot(ivFirst, 0, null);
        setSlot(ivSecond, 0, null);
        setSlot(ivThird, 0, null);
        setExitListener(null, null);
    }

    /** Switches to search mode: the title gives way to an empty search field whose text goes to the listener. */
    public void setSearchActionBar(final OnSearchChange listener) {
        etSearch.removeTextChangedListener(searchWatcher);
        etSearch.setText("");
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) listener.onChange(s.toString());
            }
        };
        etSearch.addTextChangedListener(searchWatcher);
        titleBlock.setVisibility(View.GONE);
        llSearch.setVisibility(View.VISIBLE);
        etSearch.requestFocus();
        KeyboardHelper.showKeyboard(etSearch, etSearch.getContext());
    }

    /** Leaves search mode without reporting a change: the field is emptied and the title comes back. */
    public void setSearchActionBarOff() {
        etSearch.removeTextChangedListener(searchWatcher);
        searchWatcher = null;
        etSearch.setText("");
        KeyboardHelper.hideKeyboard(etSearch, etSearch.getContext());
        llSearch.setVisibility(View.GONE);
        titleBlock.setVisibility(View.VISIBLE);
    }

    /** Empties the search field; the listener gets the empty text. */
    public void clearSearchActionBar() {
        etSearch.setText("");
    }

    public void setSearchHint(String hint) {
        etSearch.setHint(hint);
    }

    public void setSearchCancelInvisible(boolean invisible) {
        tvSearchCancel.setVisibility(invisible ? View.GONE : View.VISIBLE);
    }

    public void setSearchCancelListener(View.OnClickListener listener) {
        tvSearchCancel.setOnClickListener(listener);
    }

    public void setSearchClearListener(View.OnClickListener listener) {
        ivSearchClear.setOnClickListener(listener);
    }

    private static void setSlot(ImageView slot, int iconRes, View.OnClickListener listener) {
        if (iconRes == 0) {
            slot.setImageDrawable(null);
            slot.setOnClickListener(null);
            slot.setVisibility(View.GONE);
        } else {
            slot.setImageResource(iconRes);
            slot.setOnClickListener(listener);
            slot.setVisibility(View.VISIBLE);
        }
    }
}
