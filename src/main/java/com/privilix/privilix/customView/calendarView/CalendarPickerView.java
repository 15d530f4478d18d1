package com.privilix.privilix.customView.calendarView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privilix.privilix.R;
import com.privilix.privilix.helpers.ConverterHelper;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A scrolling list of months, weeks starting on Monday, in which the user picks a day (SINGLE) or
 * a span of days (RANGE). Days before the minimum date or on/after the maximum date cannot be
 * picked. In RANGE mode the first tap starts a span and a later day ends it, so selectedDates then
 * holds every day from start to end; a tap on an earlier day, or after a finished span, starts a
 * new one. Every tap on a pickable day is reported to the OnDateSelectedListener; selectDate picks
 * by the same rules without reporting. Dates are whole days (00:00 local time).
 */
public class CalendarPickerView extends RecyclerView {

    public enum SelectionMode {
        SINGLE, RANGE
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    private static final int DAYS_IN_WEEK = 7;
    private static final int MAX_WEEKS = 6;

    /** First day of each month shown, in order. */
    private final List<Calendar> months = new ArrayList<>();
    /** The picked days, in ascending order. */
    private final List<Date> selectedDates = new ArrayList<>();
    /** Days strictly inside a finished span, drawn as part of it. */
    private final List<Date> highlightedDates = new ArrayList<>();
    private final MonthAdapter monthAdapter = new MonthAdapter();

    private Calendar minDay;
    /** Exclusive: this day and later cannot be picked. */
    private Calendar maxDay;
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    /** Labels of the week's columns; index 1 is Monday and 7 is Sunday, index 0 is unused. */
    private String[] shortWeekdays = defaultWeekdays();
    private OnDateSelectedListener onDateSelectedListener;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, VERTICAL, false));
        setAdapter(monthAdapter);
    }

    /**
     * Shows the months from minDate's to the one before maxDate's day, with nothing picked and in
     * SINGLE mode until the initializer says otherwise.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        Calendar min = dayOf(minDate);
        Calendar max = dayOf(maxDate);
        if (!min.before(max)) {
            throw new IllegalArgumentException("minDate must be before maxDate: " + minDate + " / " + maxDate);
        }
        minDay = min;
        maxDay = max;
        selectionMode = SelectionMode.SINGLE;
        selectedDates.clear();
        highlightedDates.clear();

        months.clear();
        Calendar month = (Calendar) min.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar lastDay = (Calendar) max.clone();
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
        while (!month.after(lastDay)) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        monthAdapter.notifyDataSetChanged();
        return new FluentInitializer();
    }

    public class FluentInitializer {

        /** Column labels, Monday at index 1 to Sunday at index 7. */
        public FluentInitializer setShortWeekdays(String[] weekdays) {
            if (weekdays != null && weekdays.length > DAYS_IN_WEEK) {
                shortWeekdays = weekdays;
                monthAdapter.notifyDataSetChanged();
            }
            return this;
        }

        public FluentInitializer inMode(SelectionMode mode) {
            selectionMode = mode;
            selectedDates.clear();
            highlightedDates.clear();
            monthAdapter.notifyDataSetChanged();
            return this;
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        onDateSelectedListener = listener;
    }

    /**
     * Picks the given day as a tap would, without telling the listener, and scrolls to its month.
     * Returns false, picking nothing, for a null date or one outside the allowed days.
     */
    public boolean selectDate(Date date) {
        if (date == null || !isSelectable(dayOf(date))) {
            return false;
        }
        Date day = dayOf(date).getTime();
        pick(day);
        int month = monthIndex(day);
        if (month >= 0) {
            scrollToPosition(month);
        }
        return true;
    }

    /** The first picked day, or null when nothing is picked. */
    public Date getSelectedDate() {
        return selectedDates.isEmpty() ? null : selectedDates.get(0);
    }

    /** The picked days in ascending order (in RANGE mode every day of the span). */
    public List<Date> getSelectedDates() {
        return new ArrayList<>(selectedDates);
    }

    public void clearSelectedDates() {
        selectedDates.clear();
        monthAdapter.notifyDataSetChanged();
    }

    public void clearHighlightedDates() {
        highlightedDates.clear();
        monthAdapter.notifyDataSetChanged();
    }

    private void onDayTapped(Date day) {
        Date replaced = pick(day);
        if (onDateSelectedListener != null) {
            if (replaced != null) {
                onDateSelectedListener.onDateUnselected(replaced);
            }
            onDateSelectedListener.onDateSelected(day);
        }
    }

    /**
     * Applies the mode's rules for a picked day. Returns the day it replaced in SINGLE mode, else
     * null.
     */
    private Date pick(Date day) {
        Date replaced = null;
        if (selectionMode == SelectionMode.RANGE && selectedDates.size() == 1 && !day.before(selectedDates.get(0))) {
            Date start = selectedDates.get(0);
            if (day.after(start)) {
                Calendar cursor = dayOf(start);
                cursor.add(Calendar.DAY_OF_MONTH, 1);
                highlightedDates.clear();
                while (cursor.getTime().before(day)) {
                    selectedDates.add(cursor.getTime());
                    highlightedDates.add(cursor.getTime());
                    cursor.add(Calendar.DAY_OF_MONTH, 1);
                }
                selectedDates.add(day);
            }
        } else {
            if (selectionMode == SelectionMode.SINGLE && !selectedDates.isEmpty() && !selectedDates.get(0).equals(day)) {
                replaced = selectedDates.get(0);
            }
            selectedDates.clear();
            highlightedDates.clear();
            selectedDates.add(day);
        }
        monthAdapter.notifyDataSetChanged();
        return replaced;
    }

    private boolean isSelectable(Calendar day) {
        return minDay != null && !day.before(minDay) && day.before(maxDay);
    }

    private int monthIndex(Date day) {
        Calendar calendar = dayOf(day);
        for (int i = 0; i < months.size(); i++) {
            Calendar month = months.get(i);
            if (month.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && month.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                return i;
            }
        }
        return -1;
    }

    private static Calendar dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static String[] defaultWeekdays() {
        // DateFormatSymbols starts at Sunday (index 1); the columns start at Monday.
        String[] symbols = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        String[] weekdays = new String[DAYS_IN_WEEK + 1];
        weekdays[0] = "";
        for (int column = 1; column <= DAYS_IN_WEEK; column++) {
            weekdays[column] = symbols[column % DAYS_IN_WEEK + 1];
        }
        return weekdays;
    }

    private class MonthAdapter extends RecyclerView.Adapter<MonthViewHolder> {

        @NonNull
        @Override
        public MonthViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MonthViewHolder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(@NonNull MonthViewHolder holder, int position) {
            holder.bind(months.get(position));
        }

        @Override
        public int getItemCount() {
            return months.size();
        }
    }

    /** One month: its title, the weekday row and six rows of day cells. */
    private class MonthViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView[] headers = new TextView[DAYS_IN_WEEK];
        private final LinearLayout[] weeks = new LinearLayout[MAX_WEEKS];
        private final TextView[] cells = new TextView[DAYS_IN_WEEK * MAX_WEEKS];

        MonthViewHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout month = (LinearLayout) itemView;
            month.setOrientation(LinearLayout.VERTICAL);
            month.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            int padding = ConverterHelper.getPxFromDp(context, 8);
            month.setPadding(padding, padding, padding, padding);

            title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(ContextCompat.getColor(context, R.color.colorAccentBlack));
            title.setPadding(0, padding, 0, padding);
            month.addView(title);

            LinearLayout headerRow = newRow(context);
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                headers[i] = newCell(context);
                headers[i].setTextColor(ContextCompat.getColor(context, R.color.colorAccentGreyText));
                headerRow.addView(headers[i]);
            }
            month.addView(headerRow);

            for (int week = 0; week < MAX_WEEKS; week++) {
                weeks[week] = newRow(context);
                for (int i = 0; i < DAYS_IN_WEEK; i++) {
                    TextView cell = newCell(context);
                    cell.setOnClickListener(view -> {
                        // Blank cells and days outside the allowed range carry no pickable day.
                        if (view.isEnabled() && view.getTag() instanceof Date) {
                            onDayTapped((Date) view.getTag());
                        }
                    });
                    cells[week * DAYS_IN_WEEK + i] = cell;
                    weeks[week].addView(cell);
                }
                month.addView(weeks[week]);
            }
        }

        void bind(Calendar firstDay) {
            Context context = itemView.getContext();
            String name = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(firstDay.getTime());
            title.setText(name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1));
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                headers[i].setText(shortWeekdays[i + 1]);
            }

            // Monday is column 0: Calendar numbers Sunday 1 ... Saturday 7.
            int offset = (firstDay.get(Calendar.DAY_OF_WEEK) + 5) % DAYS_IN_WEEK;
            int daysInMonth = firstDay.getActualMaximum(Calendar.DAY_OF_MONTH);
            Calendar today = dayOf(new Date());
            Calendar day = (Calendar) firstDay.clone();
            for (int index = 0; index < cells.length; index++) {
                TextView cell = cells[index];
                int dayOfMonth = index - offset + 1;
                if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                    cell.setText("");
                    cell.setTag(null);
                    cell.setEnabled(false);
                    cell.setBackground(null);
                    continue;
                }
                day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date date = day.getTime();
                boolean selectable = isSelectable(day);
                boolean selected = selectedDates.contains(date);
                boolean highlighted = highlightedDates.contains(date);
                cell.setText(String.valueOf(dayOfMonth));
                cell.setTag(date);
                cell.setEnabled(selectable);
                cell.setSelected(selected);
                cell.setTypeface(day.equals(today) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                if (selected && !highlighted) {
                    cell.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    cell.setTextColor(ContextCompat.getColor(context, R.color.colorAccentWhite));
                } else if (selected || highlighted) {
                    cell.setBackgroundColor(ContextCompat.getColor(context, R.color.color_b5b9c9_20));
                    cell.setTextColor(ContextCompat.getColor(context, R.color.colorAccentBlack));
                } else {
                    cell.setBackground(null);
                    cell.setTextColor(ContextCompat.getColor(context,
                            selectable ? R.color.colorAccentBlack : R.color.colorAccentGreyText));
                }
            }
            for (int week = 0; week < MAX_WEEKS; week++) {
                boolean used = week * DAYS_IN_WEEK - offset + 1 <= daysInMonth;
                weeks[week].setVisibility(used ? View.VISIBLE : View.GONE);
            }
        }

        private LinearLayout newRow(Context context) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return row;
        }

        private TextView newCell(Context context) {
            TextView cell = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ConverterHelper.getPxFromDp(context, 40), 1);
            cell.setLayoutParams(params);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            return cell;
        }
    }
}
