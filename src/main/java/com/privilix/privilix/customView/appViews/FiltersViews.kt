/*
 * Builds three filter panels in code, without XML layouts: one for the hotel list, one for Kassa
 * events and one for Kassa places. Each public builder creates a vertical LinearLayout and appends
 * sections from the private helpers in a fixed order, so the order of the addView calls is the
 * order on screen. Helpers return new views tagged with R.id values, so code holding the tree can
 * find checkboxes, radio groups, the price bar, tag texts and lists by id. The object keeps no
 * state, so every call builds a fresh tree. Sizes go through ConverterHelper.getPxFromDp, text and
 * images through MainViews, and dividers through CommonViews.
 */
package com.privilix.privilix.customView.appViews

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.privilix.privilix.R
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.Utils

object FiltersViews {

    /**
     * Elementary views that build the hotel list filter.
     */

    // Filter view for hotels
    // Фильтр представления для отелей
    fun getHotelFilterItem(context: Context): LinearLayout {
        // The root takes the full width of its parent and only the height its sections need. It is
        // returned unattached, so the caller must add it to a parent itself.
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The bottom margin spaces the whole hotel panel off from whatever the caller places after
        // it.
        params.bottomMargin = ConverterHelper.getPxFromDp(context, 20)

        val view = LinearLayout(context)
        // Vertical orientation stacks each title above its section in the order the calls below
        // run.
        view.orientation = LinearLayout.VERTICAL
        view.layoutParams = params

        // Sort
        view.addView(getFilterTitle(context, R.string.hotel_sort))
        // The sort group has id R.id.radioGroup. Its buttons start unchecked, so the group reports
        // no checked id until the user picks one.
        view.addView(getRadioGroupSort(context))

        // Price
        view.addView(getFilterTitle(context, R.string.hotel_price))
        // The price label (tv_range_price) and the range bar (seek_bar_price) are separate views.
        // Nothing here links them, so any code that updates the label from the bar must look both
        // up by id.
        view.addView(getFilterPriceText(context))
        view.addView(getFilterPriceSeekbar(context))

        // Stars
        view.addView(getFilterTitle(context, R.string.hotel_stars_count))
        // The stars section lists star rows from five down to one, then a text row for hotels
        // without stars.
        view.addView(getLayoutStars(context))

        // Booking Services
        view.addView(getFilterTitle(context, R.string.hotel_booking_services))
        // The section builders from here to Lodging type share one layout. Each is a white
        // vertical block with 16dp side padding and one row per option, with a divider between
        // rows and none after the last. The ids that matter belong to the checkboxes inside the
        // rows, not to the rows.
        view.addView(getLayoutBooking(context))

        // Meals
        view.addView(getFilterTitle(context, R.string.hotel_meal))
        view.addView(getLayoutMeal(context))

        // Payment
        view.addView(getFilterTitle(context, R.string.hotel_pay))
        view.addView(getLayoutPay(context))

        // Hotel services
        view.addView(getFilterTitle(context, R.string.hotel_services_list))
        view.addView(getLayoutServices(context))

        // Lodging type
        view.addView(getFilterTitle(context, R.string.hotel_type_placement))
        view.addView(getLayoutType(context))

        return view
    }

    /**
     * The ids run from top to bottom rather than by star count. For example, checkBox1 is the
     * 5-star row, checkBox2 is the 4-star row, and checkBox6 is the no-stars row, so code that
     * maps ids to star counts must follow this order.
     */
    private fun getLayoutStars(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        val view = LinearLayout(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        // Top and bottom padding are zero because each row adds its own 12dp of vertical padding.
        view.setPadding(ConverterHelper.getPxFromDp(context, 16), 0, ConverterHelper.getPxFromDp(context, 16), 0)
        view.gravity = Gravity.CENTER_VERTICAL
        view.orientation = LinearLayout.VERTICAL
        view.layoutParams = params

        // Максимальное число звёзд отеля
        // Maximum number of stars in the hotel
        view.addView(getLayoutFilterStars(context, 5, R.id.checkBox1))
        view.addView(CommonViews.getSeparatorView(context))
        view.addView(getLayoutFilterStars(context, 4, R.id.checkBox2))
        view.addView(CommonViews.getSeparatorView(context))
        view.addView(getLayoutFilterStars(context, 3, R.id.checkBox3))
        view.addView(CommonViews.getSeparatorView(context))
        view.addView(getLayoutFilterStars(context, 2, R.id.checkBox4))
        view.addView(CommonViews.getSeparatorView(context))
        view.addView(getLayoutFilterStars(context, 1, R.id.checkBox5))
        view.addView(CommonViews.getSeparatorView(context))
        // The last row uses the generic text checkbox, so it shows a label and
        // flight_check_selector. The star rows above show an image and a bare selector_hotels_sort
        // box.
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBox6, R.string.hotel_stars_count_0))
        return view
    }

    /**
     * Booking options are two text checkbox rows, checkBoxWithoutCard and checkBoxFreeCancel.
     */
    private fun getLayoutBooking(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        val view = LinearLayout(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        view.setPadding(ConverterHelper.getPxFromDp(context, 16), 0, ConverterHelper.getPxFromDp(context, 16), 0)
        view.gravity = Gravity.CENTER_VERTICAL
        view.orientation = LinearLayout.VERTICAL
        view.layoutParams = params


        // Бронирование с оплатой при заселении
        // Booking with payment upon registration
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxWithoutCard, R.string.hotel_booking_without_card))
        view.addView(CommonViews.getSeparatorView(context))
        // Бесплатная отмена бронирования
        // Cancel booking for free
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxFreeCancel, R.string.hotel_booking_free_cancel))
        return view
    }

    /**
     * Meal options are four text checkbox rows, each read back by its own checkbox id.
     */
    private fun getLayoutMeal(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        val view = LinearLayout(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        view.setPadding(ConverterHelper.getPxFromDp(context, 16), 0, ConverterHelper.getPxFromDp(context, 16), 0)
        view.gravity = Gravity.CENTER_VERTICAL
        view.orientation = LinearLayout.VERTICAL
        view.layoutParams = params

        // Завтрак
        // Breakfast
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxBreakfast, R.string.hotel_breakfast))
        view.addView(CommonViews.getSeparatorView(context))
        // Полупансион
        // Half board
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxPansion, R.string.hotel_polupansion))
        view.addView(CommonViews.getSeparatorView(context))
        // Полный пансион
        // Full board
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxFullPansion, R.string.hotel_pansion))
        view.addView(CommonViews.getSeparatorView(context))
        // Всё включено
        // Everything is included
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxAllInclusive, R.string.hotel_all_inclusive))
        return view
    }

    /**
     * Payment options are two text checkbox rows, checkBoxPaymentNow and checkBoxPaymentHotel.
     */
    private fun getLayoutPay(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        val view = LinearLayout(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        view.setPadding(ConverterHelper.getPxFromDp(context, 16), 0, ConverterHelper.getPxFromDp(context, 16), 0)
        view.gravity = Gravity.CENTER_VERTICAL
        view.orientation = LinearLayout.VERTICAL
        view.layoutParams = params

        // Оплата сейчас
        // Pay now
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxPaymentNow, R.string.hotel_pay_now))
        view.addView(CommonViews.getSeparatorView(context))
        // Оплата в отеле
        // Pay in the hotel
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxPaymentHotel, R.string.hotel_pay_in_hotel))
        return view
    }

    /**
     * Hotel services are seven text checkbox rows, from free internet to bar, with six dividers
     * between them.
     */
    private fun getLayoutServices(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        val view = LinearLayout(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        view.setPadding(ConverterHelper.getPxFromDp(context, 16), 0, ConverterHelper.getPxFromDp(context, 16), 0)
        view.gravity = Gravity.CENTER_VERTICAL
        view.orientation = LinearLayout.VERTICAL
        view.layoutParams = params

        // free internet
        // бесплатный интернет
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxFreeInternet, R.string.hotel_free_internet))
        view.addView(CommonViews.getSeparatorView(context))
        // parking
        // парковка
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxParking, R.string.hotel_parking))
        view.addView(CommonViews.getSeparatorView(context))
        // transfer
        // трансфер
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxTransfer, R.string.hotel_transfer))
        view.addView(CommonViews.getSeparatorView(context))
        // swimming pool
        // бассейн
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxSwimmingPool, R.string.hotel_swimming_pool))
        view.addView(CommonViews.getSeparatorView(context))
        // fitness
        // фитнес
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxFitness, R.string.hotel_fitness))
        view.addView(CommonViews.getSeparatorView(context))
        // SPA-зоны
        // SPA zone
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxSpa, R.string.hotel_spa))
        view.addView(CommonViews.getSeparatorView(context))
        // bar
        // бар
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxBar, R.string.hotel_bar))
        return view
    }

    /**
     * Lodging types are five text checkbox rows. Their ids keep the spelling used in R.id, such as
     * checkBoxKemping.
     */
    private fun getLayoutType(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        val view = LinearLayout(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        view.setPadding(ConverterHelper.getPxFromDp(context, 16), 0, ConverterHelper.getPxFromDp(context, 16), 0)
        view.gravity = Gravity.CENTER_VERTICAL
        view.orientation = LinearLayout.VERTICAL
        view.layoutParams = params

        // hotel
        // отель
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxHotel, R.string.hotel_type_hotel))
        view.addView(CommonViews.getSeparatorView(context))
        // hostel
        // хостел
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxHostel, R.string.hotel_type_hostel))
        view.addView(CommonViews.getSeparatorView(context))
        // apartment
        // квартира
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxApartment, R.string.hotel_type_apartment))
        view.addView(CommonViews.getSeparatorView(context))
        // house
        // дом
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxHouse, R.string.hotel_type_home))
        view.addView(CommonViews.getSeparatorView(context))
        // camping
        // кемпинг
        view.addView(getLayoutFilterTextCheckbox(context, R.id.checkBoxKemping, R.string.hotel_type_camping))
        return view
    }

    /**
     * Section titles get 30dp above them, 18dp before their content, and 16dp on each side, which
     * lines them up with the 16dp padding of the sections.
     */
    private fun getFilterTitle(context: Context, titleID: Int): TextView {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = ConverterHelper.getPxFromDp(context, 30)
        params.bottomMargin = ConverterHelper.getPxFromDp(context, 18)
        params.leftMargin = ConverterHelper.getPxFromDp(context, 16)
        params.rightMargin = ConverterHelper.getPxFromDp(context, 16)

        // This call differs from the price label call in MainViews.getTextView only in the id
        // argument, the text size (18 here, 12 there) and the string.
        return MainViews.getTextView(context, params, -1, 18.toFloat(), R.color.colorAccentBlack,
                false, 0.toFloat(), -1, -1,
                false, titleID, "futurabook.ttf", false)
    }

    /**
     * The group uses the RadioGroup default vertical orientation. The dividers are plain views
     * inside the group. RadioGroup only tracks RadioButton children for mutual exclusion, so the
     * dividers do not affect which button is checked.
     */
    private fun getRadioGroupSort(context: Context): RadioGroup {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val view = RadioGroup(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        view.id = R.id.radioGroup
        // Side padding is 16dp to match the checkbox sections, and vertical spacing comes from
        // each button's own 12dp padding.
        view.setPadding(ConverterHelper.getPxFromDp(context, 16), 0, ConverterHelper.getPxFromDp(context, 16), 0)
        view.layoutParams = params

        view.addView(getRadioButton(context, R.id.radioButtonPriceHigh, R.string.hotel_sort_price_AZ))
        view.addView(CommonViews.getSeparatorView(context))

        view.addView(getRadioButton(context, R.id.radioButtonPriceLow, R.string.hotel_sort_price_ZA))
        view.addView(CommonViews.getSeparatorView(context))

        view.addView(getRadioButton(context, R.id.radioButtonRating, R.string.hotel_sort_rating))
        return view
    }

    /**
     * Both the hotel sort group and the event sort group use this builder, so a change here
     * restyles both. The idText argument becomes the view id, and text is a string resource.
     */
    private fun getRadioButton(context: Context, idText: Int, text: Int): RadioButton {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.START
        params.weight = 1.toFloat()

        val button = RadioButton(context)
        button.typeface = Utils.getTypeface(context, "futurabook.ttf")
        button.setPadding(0, ConverterHelper.getPxFromDp(context, 12), 0, ConverterHelper.getPxFromDp(context, 12))
        button.id = idText
        // textAlignment and layoutDirection exist only from API 17, so the checks keep older
        // devices from calling them. Below 17 the button keeps its default alignment and
        // direction.
        if (Build.VERSION.SDK_INT >= 17) {
            button.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        }
        button.setButtonDrawable(R.drawable.flight_check_selector)
        if (Build.VERSION.SDK_INT >= 17) {
            // An RTL layout direction moves the button drawable to the far end of the row.
            // TEXT_ALIGNMENT_TEXT_START follows the direction of the text itself, so a
            // left-to-right label stays at the left.
            button.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        button.text = context.getString(text)

        // убираем тень из под кнопки
        // remove shadow from button
        button.background = null
        button.setTextColor(ContextCompat.getColor(context, R.color.colorAccentBlack))
        // SP units scale with the user's font size setting, so 14sp can become larger on screen.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Every button starts unchecked, so no sort option is preselected in either group.
        button.isChecked = false
        button.layoutParams = params
        return button
    }

    /**
     * The label has id tv_range_price and starts with R.string.hotel_price_100. It keeps that text
     * until other code replaces it.
     */
    private fun getFilterPriceText(context: Context): TextView {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = ConverterHelper.getPxFromDp(context, 10)
        params.bottomMargin = ConverterHelper.getPxFromDp(context, 18)
        params.leftMargin = ConverterHelper.getPxFromDp(context, 16)
        params.rightMargin = ConverterHelper.getPxFromDp(context, 16)

        // The label uses 12 as its size, smaller than the 18 of section titles, and sits 10dp
        // below the Price title.
        return MainViews.getTextView(context, params, R.id.tv_range_price, 12.toFloat(), R.color.colorAccentBlack,
                false, 0.toFloat(), -1, -1,
                false, R.string.hotel_price_100, "futurabook.ttf", false)
    }

    /**
     * The bar has 9dp side margins rather than the 16dp used elsewhere, and it sits directly under
     * the price label inside the same vertical root.
     */
    private fun getFilterPriceSeekbar(context: Context): CrystalRangeSeekbar {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )

        params.leftMargin = ConverterHelper.getPxFromDp(context, 9)
        params.rightMargin = ConverterHelper.getPxFromDp(context, 9)

        // The bar track uses colorAccentWhite. The part between the two thumbs uses
        // colorAccentRed.
        val paintGray = ContextCompat.getColor(context, R.color.colorAccentWhite)
        val paintRed = ContextCompat.getColor(context, R.color.colorAccentRed)

        val seekBar = CrystalRangeSeekbar(context)
        seekBar.id = R.id.seek_bar_price
        seekBar.setBarColor(paintGray)
        seekBar.setBarHighlightColor(paintRed)
        seekBar.setCornerRadius(10f)
        seekBar.setDataType(2)
        // Both thumbs use icon_filter_count for their normal and highlight drawables, so a thumb
        // looks the same while it is being dragged.
        seekBar.setLeftThumbDrawable(R.drawable.icon_filter_count)
        seekBar.setRightThumbDrawable(R.drawable.icon_filter_count)
        seekBar.setLeftThumbHighlightDrawable(R.drawable.icon_filter_count)
        seekBar.setRightThumbHighlightDrawable(R.drawable.icon_filter_count)
        seekBar.layoutParams = params
        return seekBar
    }

    /**
     * Each row pairs one star image with a bare checkbox. starsCount picks the image, and
     * checkBoxId tags the checkbox.
     */
    private fun getLayoutFilterStars(context: Context, starsCount: Int, checkBoxId: Int): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        val linearLayout = LinearLayout(context)
        linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        linearLayout.setPadding(0, ConverterHelper.getPxFromDp(context, 12), 0, ConverterHelper.getPxFromDp(context, 12))
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.layoutParams = params

        // Only the values 1 to 5 match a branch. For example, 3 adds star_3_inactive with id
        // iv_star3. Any other count adds no image, and the row holds only the checkbox.
        when (starsCount) {
            1 -> linearLayout.addView(getStarImage(context, R.drawable.star_1_inactive, R.id.iv_star1))
            2 -> linearLayout.addView(getStarImage(context, R.drawable.star_2_inactive, R.id.iv_star2))
            3 -> linearLayout.addView(getStarImage(context, R.drawable.star_3_inactive, R.id.iv_star3))
            4 -> linearLayout.addView(getStarImage(context, R.drawable.star_4_inactive, R.id.iv_star4))
            5 -> linearLayout.addView(getStarImage(context, R.drawable.star_5_inactive, R.id.iv_star5))
        }

        // The checkbox is added after the image and carries weight 1, so it fills the rest of the
        // row and its drawable ends up at the far edge.
        linearLayout.addView(getCheckboxStar(context, checkBoxId))
        return linearLayout
    }

    /**
     * The image keeps its drawable's natural size. The right margin uses the float overload of
     * getPxFromDp to keep a gap of 4.2dp from the checkbox.
     */
    private fun getStarImage(context: Context, drawableID: Int, starID: Int): ImageView {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.rightMargin = ConverterHelper.getPxFromDp(context, 4.2.toFloat())

        return MainViews.getImageView(context, params, starID, drawableID)
    }

    /**
     * The star checkbox has no text, because the star image before it acts as its label. It uses
     * selector_hotels_sort, unlike the text checkboxes.
     */
    private fun getCheckboxStar(context: Context, starsCountID: Int): CheckBox {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.weight = 1.toFloat()

        val checkBox = CheckBox(context)
        checkBox.id = starsCountID
        // убираем тень из под кнопки
        // remove shadow from button
        checkBox.background = null
        // This uses the same API 17 checks as getRadioButton, so the drawable sits at the row end
        // on newer devices.
        if (Build.VERSION.SDK_INT >= 17) {
            checkBox.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        }
        checkBox.setButtonDrawable(R.drawable.selector_hotels_sort)
        if (Build.VERSION.SDK_INT >= 17) {
            checkBox.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        checkBox.layoutParams = params
        return checkBox
    }

    /**
     * This builds a labelled checkbox styled like getRadioButton. It sets no padding of its own,
     * because the wrapping row supplies 12dp above and below, and it sets no initial checked
     * state.
     */
    private fun getCheckbox(context: Context, id: Int, text: Int): CheckBox {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.weight = 1.toFloat()

        val checkBox = CheckBox(context)
        checkBox.id = id
        // убираем тень из под кнопки
        // remove shadow from button
        checkBox.background = null
        // The same API 17 checks as in getRadioButton put the drawable at the row end while the
        // label stays at its text start.
        if (Build.VERSION.SDK_INT >= 17) {
            checkBox.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        }
        checkBox.setButtonDrawable(R.drawable.flight_check_selector)
        if (Build.VERSION.SDK_INT >= 17) {
            checkBox.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        checkBox.typeface = Utils.getTypeface(context, "futurabook.ttf")
        checkBox.text = context.getString(text)
        checkBox.setTextColor(ContextCompat.getColor(context, R.color.colorAccentBlack))
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        checkBox.layoutParams = params
        return checkBox
    }

    /**
     * Each text option is wrapped in its own horizontal row. The id goes to the checkbox, not to
     * the row, so lookups by that id return the CheckBox.
     */
    private fun getLayoutFilterTextCheckbox(context: Context, id: Int, textCheckBox: Int): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        val linearLayout = LinearLayout(context)
        linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentWhite))
        // The 12dp vertical padding on the row sets the spacing between options, since the section
        // containers add none.
        linearLayout.setPadding(0, ConverterHelper.getPxFromDp(context, 12), 0, ConverterHelper.getPxFromDp(context, 12))
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.layoutParams = params

        // чекбоксы
        // checkboxes
        linearLayout.addView(getCheckbox(context, id, textCheckBox))

        return linearLayout
    }

//====================================================================================================================================================

    /**
     * Elementary views that build the Kassa event list filter.
     */

    @JvmStatic
    fun getKassaEventFilterItem(context: Context): LinearLayout {
        // The event panel sits 16dp below what comes before it. It has id ll_filters_events and a
        // plain white background.
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = ConverterHelper.getPxFromDp(context, 16)

        val view = LinearLayout(context)
        view.id = R.id.ll_filters_events
        view.orientation = LinearLayout.VERTICAL
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white_ffffff))
        view.layoutParams = params

        // Genres
        view.addView(getLayoutGenresTitle(context))
        view.addView(CommonViews.getSeparatorView(context,16,16,0,0))
        view.addView(getLayoutGenresList(context))

        // Age
        view.addView(getLayoutAgeTitle(context))
        view.addView(getLayoutAgeList(context))

        // Sort
        view.addView(CommonViews.getSeparatorView(context,16,16,12,12))
        view.addView(getLayoutSortTitle(context))
        view.addView(CommonViews.getSeparatorView(context,16,16,12,4))
        // This group also gets id R.id.radioGroup, the same id as the hotel sort group, so a
        // lookup by that id searches whichever tree it is given.
        view.addView(getRadioGroupEventSort(context))

        return view
    }

    @SuppressLint("RtlHardcoded")
    private fun getLayoutGenresTitle(context: Context):LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = ConverterHelper.getPxFromDp(context, 12)
        params.leftMargin = ConverterHelper.getPxFromDp(context, 16)
        params.bottomMargin = ConverterHelper.getPxFromDp(context, 12)
        params.gravity = Gravity.CENTER_VERTICAL

        val linearLayout = LinearLayout(context)
        // The row has id ll_filters_genre, while the list it heads has id ll_filters_genre_list.
        linearLayout.id = R.id.ll_filters_genre
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        linearLayout.layoutParams = params

        // сам заголовок
        // the header itself
        linearLayout.addView(getTitle(context, R.string.kassa_genres, false))
        // тэги выбранных элементов
        // tags of selected items
        linearLayout.addView(getList(context, R.id.tv_filters_genre_tags))
        // стрелка вниз, показать все
        // down arrow, show all
        linearLayout.addView(getArrow(context))
        return linearLayout
    }

    /**
     * The title wraps its text. titleIsEarlier set to true adds weight 1, so the title takes the
     * leftover width. For example, getLayoutSortTitle passes true because it has no tag text,
     * which pushes the arrow to the right edge. The other headers pass false because their tag
     * text takes that weight instead.
     */
    private fun getTitle(context: Context, title: Int, titleIsEarlier:Boolean): TextView {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.rightMargin = ConverterHelper.getPxFromDp(context, 16)
        if (titleIsEarlier) params.weight = 1.toFloat()

        return MainViews.getTextView(
                context,
                params,
                -1,
                14.toFloat(),
                R.color.colorAccentBlack,
                false,
                0.toFloat(),
                1,
                16,
                false,
                title,
                "futurabook.ttf",
                false)
    }

    @SuppressLint("RtlHardcoded")
    private fun getList(context: Context, id:Int): TextView {
        val params = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.rightMargin = ConverterHelper.getPxFromDp(context, 16)
        params.weight = 1.toFloat()

        // The tag text uses colorAccentGreyText to set it apart from the black title. Its id, such
        // as tv_filters_genre_tags, is how code elsewhere writes the chosen items into it.
        return MainViews.getTextView(
                context,
                params,
                id,
                14.toFloat(),
                R.color.colorAccentGreyText,
                false,
                0.toFloat(),
                1,
                5,
                false,
                -1,
                "futurabook.ttf",
                false)
    }

    /**
     * The arrow is a plain image with no id and no click listener. Every header adds a new arrow
     * image.
     */
    private fun getArrow(context: Context): ImageView {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.rightMargin = ConverterHelper.getPxFromDp(context, 16)
        return MainViews.getImageView(context, params, -1, R.drawable.rest_arrow)
    }

    @SuppressLint("RtlHardcoded")
    private fun getLayoutGenresList(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val linearLayout = LinearLayout(context)
        linearLayout.id = R.id.ll_filters_genre_list
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.visibility = View.GONE
        linearLayout.layoutParams = params

        // список
        // list
        linearLayout.addView(getRecyclerView(context, R.id.rv_filters_events_genres))
        // разделитель
        // divider
        linearLayout.addView(CommonViews.getSeparatorView(context,16,16,0,0))
        return linearLayout
    }

    /**
     * The RecyclerView gets no LayoutManager and no adapter here, so it shows no items until the
     * caller finds it by id and sets both.
     */
    private fun getRecyclerView(context: Context, rvID: Int): RecyclerView {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val view = RecyclerView(context)
        view.id = rvID
        // With nested scrolling off and wrap_content height, the list does not scroll on its own
        // and moves with any scrolling parent.
        view.isNestedScrollingEnabled = false
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.layoutParams = params
        return view
    }

    @SuppressLint("RtlHardcoded")
    private fun getLayoutAgeTitle(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = ConverterHelper.getPxFromDp(context, 12)
        params.leftMargin = ConverterHelper.getPxFromDp(context, 16)
        params.gravity = Gravity.CENTER_VERTICAL

        val linearLayout = LinearLayout(context)
        linearLayout.id = R.id.ll_filters_age
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        linearLayout.layoutParams = params

        // сам заголовок
        // the header itself
        linearLayout.addView(getTitle(context, R.string.kassa_min_age, false))
        // тэги выбранных элементов
        // tags of selected items
        linearLayout.addView(getList(context, R.id.tv_filters_age_tags))
        // стрелка вниз, показать все
        // down arrow, show all
        linearLayout.addView(getArrow(context))
        return linearLayout
    }

    @SuppressLint("RtlHardcoded")
    private fun getLayoutAgeList(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val linearLayout = LinearLayout(context)
        linearLayout.id = R.id.ll_filters_age_list
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.visibility = View.GONE
        linearLayout.layoutParams = params

        // разделитель
        // divider
        linearLayout.addView(CommonViews.getSeparatorView(context,16,16,12,0))
        // список
        // list
        linearLayout.addView(getRecyclerView(context, R.id.rv_filters_events_age))
        return linearLayout
    }

    @SuppressLint("RtlHardcoded")
    private fun getLayoutSortTitle(context: Context): LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = ConverterHelper.getPxFromDp(context, 16)
        params.gravity = Gravity.CENTER_VERTICAL

        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        linearLayout.layoutParams = params

        // сам заголовок
        // the header itself
        linearLayout.addView(getTitle(context, R.string.kassa_sort_by, true))
        // стрелка вниз, показать все
        // down arrow, show all
        linearLayout.addView(getArrow(context))
        return linearLayout
    }

    /**
     * The 32dp left margin indents the buttons past the 16dp headers. The group sets no
     * background, so the white of the panel shows through.
     */
    private fun getRadioGroupEventSort(context: Context): RadioGroup {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = ConverterHelper.getPxFromDp(context, 32)
        params.rightMargin = ConverterHelper.getPxFromDp(context, 16)

        val view = RadioGroup(context)
        view.id = R.id.radioGroup
        view.layoutParams = params

        // по рейтингу
        // by rating
        view.addView(getRadioButton(context, R.id.rb_rating, R.string.kassa_sort_by_rating))
        view.addView(CommonViews.getSeparatorView(context))
        // по просмотрам
        // by views
        view.addView(getRadioButton(context, R.id.rb_viewcount, R.string.kassa_sort_viewes))
        view.addView(CommonViews.getSeparatorView(context))
        // по дате
        // by date
        view.addView(getRadioButton(context, R.id.rb_date, R.string.kassa_sort_by_date))
        return view
    }

//====================================================================================================================================================

    /**
     * Elementary views that build the Kassa place filter.
     */

    @JvmStatic
    fun getKassaPlaceFilterItem(context: Context): LinearLayout {
        // The whole place panel starts as View.GONE, unlike the event panel, so nothing in it
        // shows until the caller changes the visibility of ll_filters_place.
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = ConverterHelper.getPxFromDp(context, 26)

        val view = LinearLayout(context)
        view.id = R.id.ll_filters_place
        view.orientation = LinearLayout.VERTICAL
        view.visibility = View.GONE
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white_ffffff))
        view.layoutParams = params

        // The place panel has only a category header, a divider with 11-unit values on both sides
        // to match the header's 11dp left margin, and a RecyclerView.
        view.addView(getLayoutGategoryTitle(context))
        view.addView(CommonViews.getSeparatorView(context,11,11,10,0))
        // rv_filters_place has no LayoutManager or adapter yet, so the caller must set both before
        // any category appears.
        view.addView(getRecyclerView(context, R.id.rv_filters_place))

        return view
    }

    @SuppressLint("RtlHardcoded")
    private fun getLayoutGategoryTitle(context: Context):LinearLayout {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = ConverterHelper.getPxFromDp(context, 10)
        params.leftMargin = ConverterHelper.getPxFromDp(context, 11)
        params.gravity = Gravity.CENTER_VERTICAL

        val linearLayout = LinearLayout(context)
        linearLayout.id = R.id.ll_filters_places
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        linearLayout.layoutParams = params

        // сам заголовок
        // the header itself
        linearLayout.addView(getTitle(context, R.string.kassa_categories, false))
        // тэги выбранных элементов
        // tags of selected items
        linearLayout.addView(getList(context, R.id.tv_filters_places_tags))
        // стрелка вниз, показать все
        // down arrow, show all
        linearLayout.addView(getArrow(context))
        return linearLayout
    }
}
