/*
 * Animated phone-number field: digits typed into a hidden 1x1 edit text appear one by one in a
 * full-size text view, fading in, and fade out when erased. Every length change of the edit text
 * becomes an insert or a removal in animatedCharList. That list also carries the phone code and
 * the separator spaces taken from the mask, and the text view's onDraw lays its entries out by
 * measured width. setPhoneNumber fills the list and the edit text at once. setPhoneCode needs a
 * non-null code before any input, because slot positions are counted from its length, and a filled
 * mask triggers onViewFilled with the bare digits.
 */
package com.privilix.privilix.customView.animatedTextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;
import com.privilix.privilix.helpers.KeyboardHelper;
import com.privilix.privilix.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

public class AnimatedEditText extends FrameLayout {

    /**
     * Each space marks a separator position in the displayed number and underscores are digit
     * slots; setPhoneMask turns it into a 10-character input limit.
     */
    private final static String DEFAULT_MASK = "___ ___ __ __";
    private String phoneMask;
    private String phoneCode;
    private Paint paint;
    private AnimatedViewListener animatedViewListener;
    private SubAnimatedEditText subAnimatedEditText;
    private SubAnimatedTextView subAnimatedTextView;
    /**
     * Entries in drawing order; an entry the user erased keeps its place until its fade-out ends.
     */
    private final List<AnimatedChar> animatedCharList = new ArrayList<>();
    /**
     * Set true just before the edit text's content is changed from code; the next onTextChanged
     * then does nothing and puts the flag back to false.
     */
    private boolean customInputText = false;

    public AnimatedEditText(Context context) {
        super(context);
        init();
    }

    public AnimatedEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The edit text is kept at 1x1 so its cursor stays hidden; the typed text is drawn on the TextView instead.
        subAnimatedEditText = new SubAnimatedEditText(getContext());
        subAnimatedEditText.setLayoutParams(
                new LayoutParams(1, 1));
        // Must come after the edit text is created, because the mask's length filter is placed on
        // it.
        setPhoneMask(DEFAULT_MASK);
        addView(subAnimatedEditText);

        subAnimatedTextView = new SubAnimatedTextView(getContext());
        subAnimatedTextView.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        subAnimatedTextView.setTypeface(Utils.getTypeface(getContext(), "futurabook.ttf"));
        subAnimatedTextView.setTextColor(ContextCompat.getColor(subAnimatedEditText.getContext(), R.color.colorAccentBlack));
        subAnimatedTextView.setPadding(0, ConverterHelper.getPxFromDp(getContext(),26), 0, 0);
        subAnimatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

        addView(subAnimatedTextView);
        // Copies the text view's paint after the typeface and size are applied; this copy, not the
        // text view's own paint, is used for measuring and drawing.
        paint = new Paint(subAnimatedTextView.getPaint());
        paint.setColor(ContextCompat.getColor(subAnimatedEditText.getContext(), R.color.colorAccentBlack));
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
        // So that clearing the edit text in fillAnimatedCharList isn't handled as the user erasing
        // a digit.
        customInputText = true;
        if (phoneCode != null) fillAnimatedCharList(phoneCode);
    }

    public void setPhoneMask(String phoneMask) {
        this.phoneMask = phoneMask;
        subAnimatedEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getCleanText(phoneMask).length())});
    }

    public void setPhoneNumber(String phoneNumber) {
        //remove a leading phone code
        String cleanedPhone = getCleanText(phoneCode);
        // getCleanText drops '+', so a number that already starts with the code's digits loses
        // them: code "+7" with "79161234567" leaves "9161234567".
        if (phoneNumber.startsWith(cleanedPhone)){
            phoneNumber = phoneNumber.substring(cleanedPhone.length());
        }

        StringBuilder composeNumber = new StringBuilder();
        //compose number with phone code
        composeNumber.append(phoneCode);
        composeNumber.append(phoneNumber);

        //apply mask
        for (int i = 0; i < phoneMask.length(); i++) {
            if (phoneMask.charAt(i) == ' ') {
                composeNumber.insert(phoneCode.length() + i, " ");
            }
        }
        fillAnimatedCharList(composeNumber.toString());
        // Set after the list is rebuilt and just before setText, so writing the bare digits back
        // into the edit text doesn't insert them a second time; moving the selection to the end
        // makes new typing append.
        customInputText = true;
        subAnimatedEditText.setText(phoneNumber);
        subAnimatedEditText.setSelection(subAnimatedEditText.length());

    }

    public void setInputType(int type) {
        subAnimatedEditText.setInputType(type);
    }

    public void openKeyboard(Context context) {
        subAnimatedEditText.requestFocus();
        KeyboardHelper.showKeyboard(subAnimatedEditText, context);
    }

    public void setAnimatedViewListener(AnimatedViewListener animatedViewListener) {
        this.animatedViewListener = animatedViewListener;
    }

    /**
     * Only growth or shrinkage matters; a same-length change leaves the list untouched.
     */
    private void onTextChanged(boolean inputted, boolean removed) {
        int position = getLastCharPosition(subAnimatedEditText);
        // The newest character is taken to be the last one in the edit text.
        CharSequence character = inputted ? getLastChar(subAnimatedEditText, position) : null;
        if (character != null) {
            inputChar(subAnimatedTextView, character);
        } else if (removed) {
            removeChar(subAnimatedTextView);
        }

    }

    /**
     * Fills the earliest slot still fading out, so retyping after an erase reuses it instead of
     * appending behind the fading entry; if none is fading, the character goes to the end.
     */
    private void inputChar(TextView view, CharSequence character) {
        int position = animatedCharList.size();
        for (int i = 0; i < animatedCharList.size(); i++) {
            if (animatedCharList.get(i).isDeleting()) {
                position = i;
                break;
            }
        }
        // Cancelling a running delete fade also ends it, so the listener takes the old entry out
        // of the list before the new one is inserted.
        destroyAnimatedCharByPosition(position);
        AnimatedChar animatedChar = new AnimatedChar(character);
        animatedChar.startInsertAnimate(view);
        animatedCharList.add(position, animatedChar);
        inputBreakChar(view, position);
        if (animatedViewListener != null) {
            String previousText = getPreviousText(animatedCharList.size());
            animatedViewListener.onTextChanged(previousText);
        }
        sendCallback();
    }


    /**
     * The separator is inserted at the same position after the digit, pushing the digit one place
     * right. With code "+380", the fourth typed digit lands at position 7, mask index 3 is a
     * space, so a space precedes it.
     */
    private void inputBreakChar(TextView view, int position) {
        int index = position - phoneCode.length();
        if (phoneMask.length() > index && phoneMask.charAt(index) == ' ') {
            AnimatedChar animatedChar = new AnimatedChar(" ");
            animatedChar.startInsertAnimate(view);
            animatedCharList.add(position, animatedChar);
        }
    }

    /**
     * Walks from the end to the first entry not yet fading and starts its fade; the entry leaves
     * the list only when that fade finishes.
     */
    private void removeChar(TextView view) {
        for (int i = animatedCharList.size() - 1; i >= 0; i--) {
            AnimatedChar animatedChar = animatedCharList.get(i);
            if (!animatedChar.isDeleting()) {
                animatedChar.startDeleteAnimate(view, animatedCharList::remove);
                removeBreakChar(view, i);
                if (animatedViewListener != null) {
                    String previousText = getPreviousText(i);
                    animatedViewListener.onTextChanged(previousText);
                }
                break;
            }
        }
    }

    /**
     * Checks the slot before the removed digit: at position 8 with code "+380" the mask index is 8
     * - 1 - 4 = 3, a space, so that separator fades as well.
     */
    private void removeBreakChar(TextView view, int position) {
        int index = position - 1 - phoneCode.length();
        if (index >= 0 && phoneMask.length() > index && phoneMask.charAt(index) == ' ') {
            animatedCharList.get(position - 1).startDeleteAnimate(view, animatedCharList::remove);

        }
    }

    private void destroyAnimatedCharByPosition(int position) {
        if (animatedCharList.size() > position) {
            animatedCharList.get(position).destroy();
        }
    }

    /**
     * Counts only entries not fading; with code "+380" and the default mask, 17 entries mean the
     * view is full, and the reported number has 13 characters once '+' and the spaces are left
     * out.
     */
    private void sendCallback() {
        int count = 0;
        for (AnimatedChar animatedChar : animatedCharList) {
            if (!animatedChar.isDeleting()) count++;
        }
        if (phoneCode.length() + phoneMask.length() == count) {
            StringBuilder builder = new StringBuilder();
            for (AnimatedChar animatedChar : animatedCharList) {
                if (!animatedChar.isDeleting() && !animatedChar.getCharacter().equals("+") && !animatedChar.getCharacter().equals(" ")) {
                    builder.append(animatedChar.getCharacter());
                }
            }
            if (animatedViewListener != null) {
                animatedViewListener.onViewFilled(builder.toString());
            }
        }
    }

    /**
     * Every character of code gets its own fading-in entry; the edit text is emptied afterwards.
     */
    private void fillAnimatedCharList(String code) {
        destroyAnimatedCharList();
        for (int i = 0; i < code.length(); i++) {
            CharSequence character = code.subSequence(i, i + 1);
            AnimatedChar animatedChar = new AnimatedChar(character);
            animatedChar.startInsertAnimate(subAnimatedTextView);
            animatedCharList.add(animatedChar);
        }
        clearViews();
    }

    /**
     * A copy is iterated because destroying a fading entry ends its animation, whose listener then
     * removes it from animatedCharList.
     */
    private void destroyAnimatedCharList() {
        for (AnimatedChar animatedChar : new ArrayList<>(animatedCharList)) {
            animatedChar.destroy();
        }
        animatedCharList.clear();
    }

    /**
     * Returns -1 when the edit text is empty; that value is never read as an index, because an
     * addition always leaves at least one character.
     */
    private int getLastCharPosition(TextView view) {
        if (view != null && view.getText().length() > 0) {
            return view.getText().length() - 1;
        }
        return -1;
    }

    /**
     * x is the left padding plus the measured width of all earlier entries, fading entries
     * included.
     */
    private float getDrawX(TextView view, int position) {
        String previousText = getPreviousText(position);
        float measureText = paint.measureText(previousText);
        return view.getCompoundPaddingLeft() + measureText;
    }

    private CharSequence getLastChar(TextView view, int position) {
        return view.getText().subSequence(position, position + 1);
    }

    /**
     * Joins the first position entries; with an empty list it returns "" without reading position.
     */
    private String getPreviousText(int position) {
        if (animatedCharList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < position; i++) {
                builder.append(animatedCharList.get(i).getCharacter());
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Includes the code, separators and entries still fading, exactly as drawn.
     */
    public String getAllText() {
        if (animatedCharList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < animatedCharList.size(); i++) {
                builder.append(animatedCharList.get(i).getCharacter());
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Removes spaces and '+', so the default mask yields 10 characters and a null code yields "".
     */
    private String getCleanText(String text) {
        if (text == null) return "";
        return text.replaceAll(" ", "").replaceAll("\\+", "");
    }

    private void clearViews() {
        subAnimatedEditText.setText("");
    }


    /**
     * Passed to AnimatedChar.startDeleteAnimate; both views pass a list removal, called with the
     * entry whose fade ended.
     */
    public interface AnimatedListener {
        void animationEnd(AnimatedChar animatedChar);
    }

    public interface AnimatedViewListener {
        void onTextChanged(String text);

        void onViewFilled(String phoneNumber);
    }

    private class SubAnimatedEditText extends AppCompatEditText {

        public SubAnimatedEditText(Context context) {
            super(context);
        }

        @Override
        protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            // Comparing lengthAfter with lengthBefore distinguishes typing from erasing; the flag
            // is cleared on every event, so it silences just one.
            if (!customInputText) {
                AnimatedEditText.this.onTextChanged(lengthAfter > lengthBefore, lengthAfter < lengthBefore);
            }
            customInputText = false;
        }
    }

    private class SubAnimatedTextView extends AppCompatTextView {

        public SubAnimatedTextView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 0; i < animatedCharList.size(); i++) {
                AnimatedChar animatedChar = animatedCharList.get(i);
                animatedChar.draw(canvas, getDrawX(this, i), getLineBounds(0, null), paint);
            }
        }
    }
}
